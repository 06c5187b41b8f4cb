package com.ly.flow.repository.data.form;

import lombok.Data;

/**
 * An edge of a template to store.
 */
@Data
public class FlowTemplateEdgeForm {
    private String id;
    private String templateId;
    private String startId;
    private String nextId;
    private String type;
}
