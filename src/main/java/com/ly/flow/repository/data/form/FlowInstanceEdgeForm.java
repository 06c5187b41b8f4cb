package com.ly.flow.repository.data.form;

import lombok.Data;

/**
 * An edge of an instance to store.
 */
@Data
public class FlowInstanceEdgeForm {
    private String id;
    private String instanceId;
    private String startId;
    private String nextId;
    private String type;
}
