/*
 * Mirrors SimpleFlowInstance field by field so parseInstance can copy each one. nodes and
 * nodeInstances are keyed by string, and any field the reading service leaves null stays null in
 * the engine model.
 */
package com.ly.flow.repository.data.bo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A stored instance, filled by the inject methods of FlowInstanceMapperService.
 */
@Data
public class FlowInstanceBo {
    private String id;
    private String templateId;
    private FlowTemplateBo template;
    private Map<String, Object> context;
    private List<FlowHistoryBo> histories;
    private List<FlowEdgeBo> edges;
    private Map<String, FlowNodeBo> nodes;
    private Map<String, FlowNodeInstanceBo> nodeInstances;
    private List<String> currentNodeInstanceIds;
}
