/*
 * Lombok @Data entity for simple_flow_node_instance_form that stores one form key and its string
 * value for a node instance.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

@TableName("simple_flow_node_instance_form")
@Data
public class FlowNodeInstanceFormEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String nodeInstanceId;
    @MPSIndex
    private String formKey;
    private String formValue;
    private String formValueClass;
    /**
     * Unlike FlowNodeInstanceGlobalFormEntity, each row here also records an approver beside its
     * form key.
     */
    @MPSIndex
    private String approver;
}
