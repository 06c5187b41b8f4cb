/*
 * Maps one row of the simple_flow_template_context table for MyBatis-Plus: a context key, a value
 * and a value-class string tied to a template id, with the id assigned on insert when unset.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

@TableName("simple_flow_template_context")
@Data
public class FlowTemplateContextEntity {

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String templateId;
    @MPSIndex
    private String contextKey;
    private String contextValue;
    private String contextValueClass;

}
