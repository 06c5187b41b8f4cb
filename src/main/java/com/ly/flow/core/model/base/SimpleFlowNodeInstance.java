package com.ly.flow.core.model.base;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One run of an instance node: the node instances before it, its form data, each approver's own
 * form data, its approvers and its origin approvers.
 */
@Data
public class SimpleFlowNodeInstance {
    private String id;
    private String nodeId;
    private SimpleFlowNode node;
    private List<String> prevNodeInstanceIds;
    private Map<String, Object> formData;
    private Map<String, Map<String, Object>> localFormData;
    private List<String> approvers;
    private List<String> originApprovers;
}
