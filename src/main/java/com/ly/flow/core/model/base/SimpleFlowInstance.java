package com.ly.flow.core.model.base;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A running flow: its template, context, histories, edges, nodes and node instances by id, and
 * the ids of the node instances it stands at.
 */
@Data
public class SimpleFlowInstance {
    private String id;
    private String templateId;
    private SimpleFlowTemplate template;
    private Map<String, Object> context;
    private List<SimpleFlowHistory> histories;
    private List<SimpleFlowEdge> edges;
    private Map<String, SimpleFlowNode> nodes;
    private Map<String, SimpleFlowNodeInstance> nodeInstances;
    private List<String> currentNodeInstanceIds;
}
