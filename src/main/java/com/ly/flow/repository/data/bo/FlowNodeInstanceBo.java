package com.ly.flow.repository.data.bo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A stored node instance, filled by the inject methods of FlowNodeInstanceMapperService.
 */
@Data
public class FlowNodeInstanceBo {
    private String id;
    private String nodeId;
    private FlowNodeBo node;
    private List<String> prevNodeInstanceIds;
    private Map<String, Object> formData;
    private Map<String, Map<String, Object>> localFormData;
    private List<String> approvers;
    private List<String> originApprovers;
}
