package com.ly.flow.core.model.base;

import java.util.Map;

import lombok.Data;

/**
 * A step of an instance's history, with its node instance, its form data and the history before it.
 */
@Data
public class SimpleFlowHistory {
    private String id;
    private String instanceId;
    private String nodeInstanceId;
    private SimpleFlowNodeInstance nodeInstance;
    private String prevId;
    private SimpleFlowHistory prevHistory;
    private Map<String, Object> formData;
}
