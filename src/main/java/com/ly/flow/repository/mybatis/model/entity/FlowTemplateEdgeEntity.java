package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * An edge of a template, from the node startId to the node nextId.
 */
@TableName("simple_flow_template_edge")
@Data
public class FlowTemplateEdgeEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String templateId;
    private String startId;
    private String nextId;
    private String type;
}
