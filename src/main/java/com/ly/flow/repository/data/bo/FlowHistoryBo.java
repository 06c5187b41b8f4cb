package com.ly.flow.repository.data.bo;

import java.util.Map;

import lombok.Data;

/**
 * A stored history, filled by the inject methods of FlowHistoryMapperService.
 */
@Data
public class FlowHistoryBo {
    private String id;
    private String instanceId;
    private String nodeInstanceId;
    private FlowNodeInstanceBo nodeInstance;
    private String prevId;
    private FlowHistoryBo prevHistory;
    private Map<String, Object> formData;
}
