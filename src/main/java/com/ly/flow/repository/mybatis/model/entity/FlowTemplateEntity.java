package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A template; its context, edges and nodes are rows of their own tables.
 */
@TableName("simple_flow_template")
@Data
public class FlowTemplateEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
