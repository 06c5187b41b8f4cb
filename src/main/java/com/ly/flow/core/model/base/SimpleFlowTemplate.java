package com.ly.flow.core.model.base;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A flow template: its context, its edges and the nodes they join, by node id.
 */
@Data
public class SimpleFlowTemplate {
    private String id;
    private Map<String, Object> context;
    private List<SimpleFlowEdge> edges;
    private Map<String, SimpleFlowNode> nodes;
}
