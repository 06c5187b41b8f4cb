package com.ly.flow.core.model.base;

import lombok.Data;

/**
 * An edge from its start node to its next node.
 */
@Data
public class SimpleFlowEdge {
    private String id;
    private String startId;
    private String nextId;
    private String type;
    private SimpleFlowNode start;
    private SimpleFlowNode next;
}
