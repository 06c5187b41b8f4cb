/*
 * Maps a simple_flow_node_instance row holding only id and nodeId. The instance it belongs to is
 * reached through the link-table rows, not through a column here.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A node instance, running the instance node nodeId.
 */
@TableName("simple_flow_node_instance")
@Data
public class FlowNodeInstanceEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String nodeId;
}
