package com.ly.flow.core.model.base;

import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;

import java.util.List;

import lombok.Data;

/**
 * A node of a template or an instance, with the handler and selector beans it runs.
 */
@Data
public class SimpleFlowNode {
    private String id;
    private String name;
    private String alias;
    private String candidate;
    private String type;
    private List<SimpleFlowHandler> flowHandlers;
    private SimpleFlowSelector flowSelector;
    private SimpleFlowCandidateSelector flowCandidateSelector;
}
