package com.ly.flow.repository.data.bo;

import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;

import java.util.List;

import lombok.Data;

/**
 * A stored node: the class names of its handlers and selectors, and the beans they resolve to.
 */
@Data
public class FlowNodeBo {
    private String id;
    private String name;
    private String alias;
    private String candidate;
    private String type;
    private List<String> flowHandlers;
    private String flowSelector;
    private String flowCandidateSelector;
    private List<SimpleFlowHandler> simpleFlowHandlers;
    private SimpleFlowSelector simpleFlowSelector;
    private SimpleFlowCandidateSelector simpleFlowCandidateSelector;
}
