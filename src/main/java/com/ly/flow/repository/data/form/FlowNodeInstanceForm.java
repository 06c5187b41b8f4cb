package com.ly.flow.repository.data.form;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A node instance to store. A null collection leaves the stored rows alone.
 */
@Data
public class FlowNodeInstanceForm {
    private String id;
    private String nodeId;
    private List<String> prevNodeInstanceIds;
    private Map<String, Object> formData;
    private Map<String, Map<String, Object>> localFormData;
    private List<String> approvers;
    private List<String> originApprovers;
}
