/*
 * Lombok @Data entity for simple_flow_node_instance_approver that pairs one node instance id with
 * one approver per row.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

@TableName("simple_flow_node_instance_approver")
@Data
public class FlowNodeInstanceApproverEntity {
    /**
     * MyBatis-Plus generates this id on insert when it is null, because the type is ASSIGN_ID.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String nodeInstanceId;
    @MPSIndex
    private String approver;
}
