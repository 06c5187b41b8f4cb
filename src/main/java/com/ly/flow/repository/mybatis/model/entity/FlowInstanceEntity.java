/*
 * Maps a simple_flow_instance row holding only id and templateId. The instance's context, edges,
 * nodes and node-instance links are rows of other tables keyed by instanceId.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * An instance of the template templateId.
 */
@TableName("simple_flow_instance")
@Data
public class FlowInstanceEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String templateId;
}
