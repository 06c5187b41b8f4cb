/*
 * Lombok @Data entity for simple_flow_node_instance_global_form that holds one form key and value
 * per row for a node instance, with no approver column.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

@TableName("simple_flow_node_instance_global_form")
@Data
public class FlowNodeInstanceGlobalFormEntity {
    /**
     * MyBatis-Plus assigns this id on insert when it is null (ASSIGN_ID).
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String nodeInstanceId;
    @MPSIndex
    private String formKey;
    private String formValue;
    private String formValueClass;
}
