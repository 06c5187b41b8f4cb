/*
 * Lombok @Data entity for simple_flow_node_instance_origin_approver. It has the same shape as the
 * approver entity but maps to a separate table.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

@TableName("simple_flow_node_instance_origin_approver")
@Data
public class FlowNodeInstanceOriginApproverEntity {
    /**
     * Left null before insert, this id is generated by MyBatis-Plus under ASSIGN_ID.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String nodeInstanceId;
    @MPSIndex
    private String approver;
}
