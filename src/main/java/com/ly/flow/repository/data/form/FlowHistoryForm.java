package com.ly.flow.repository.data.form;

import java.util.Map;

import lombok.Data;

/**
 * A history to store. A null form data map leaves the stored rows alone.
 */
@Data
public class FlowHistoryForm {
    private String id;
    private String instanceId;
    private String nodeInstanceId;
    private String prevId;
    private Map<String, Object> formData;
}
