package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A template node; flowHandlers holds the handler class names joined by commas.
 */
@TableName("simple_flow_node")
@Data
public class FlowNodeEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String name;
    private String alias;
    private String candidate;
    private String type;
    private String flowHandlers;
    private String flowSelector;
    private String flowCandidateSelector;
}
