package com.ly.flow.repository.data.form;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * An instance to store. A null collection leaves the stored rows alone.
 */
@Data
public class FlowInstanceForm {
    private String id;
    private String templateId;
    private Map<String, Object> context;
    private List<FlowHistoryForm> histories;
    private List<FlowInstanceEdgeForm> edges;
    private List<FlowInstanceNodeForm> nodes;
    private List<FlowNodeInstanceForm> nodeInstances;
    private List<String> currentNodeInstanceIds;
}
