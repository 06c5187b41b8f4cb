package com.ly.flow.repository.data.form;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A template to store. A null context or edge list leaves the stored rows alone.
 */
@Data
public class FlowTemplateForm {
    private String id;
    private Map<String, Object> context;
    private List<FlowTemplateEdgeForm> edges;
}
