/*
 * Lombok @Data entity for simple_flow_node_instance_prev; each row links a node instance id to the
 * id of a previous node instance.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

@TableName("simple_flow_node_instance_prev")
@Data
public class FlowNodeInstancePrevEntity {
    /**
     * MyBatis-Plus generates this id on insert when it is null, per ASSIGN_ID.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String nodeInstanceId;
    @MPSIndex
    private String prevNodeInstanceId;
}
