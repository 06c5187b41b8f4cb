package com.ly.flow.repository.data.form;

import java.util.List;

import lombok.Data;

/**
 * A template node to store; FlowNodeMapperService stores the class names in the node's columns.
 */
@Data
public class FlowNodeForm {
    private String id;
    private String name;
    private String alias;
    private String candidate;
    private String type;
    private List<String> flowHandlerClasses;
    private String flowSelectorClass;
    private String flowCandidateSelectorClass;
}
