/*
 * Declares a read by id for each stored kind and a boolean-returning sync that writes a whole
 * object. Edges and instance nodes have no sync of their own, so they are written only inside the
 * template or instance they belong to. Template nodes and instance nodes are also read through
 * separate methods.
 */
package com.ly.flow.core.engine;

import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;

/**
 * Where the engine reads and writes its templates, instances, node instances and histories.
 */
public interface SimpleFlowRepository {

    SimpleFlowInstance queryFlowInstance(String id);

    SimpleFlowTemplate queryFlowTemplate(String id);

    SimpleFlowHistory queryFlowHistory(String id);

    SimpleFlowNodeInstance queryFlowNodeInstance(String id);

    SimpleFlowNode queryFlowInstanceNode(String id);

    /**
     * Reads a node stored through syncFlowTemplateNode, as opposed to the instance-node read
     * above.
     */
    SimpleFlowNode queryFlowTemplateNode(String id);

    SimpleFlowEdge queryFlowInstanceEdge(String id);

    SimpleFlowEdge queryFlowTemplateEdge(String id);

    boolean syncFlowInstance(SimpleFlowInstance instance);

    boolean syncFlowTemplate(SimpleFlowTemplate template);

    boolean syncFlowHistory(SimpleFlowHistory history);

    boolean syncFlowNodeInstance(SimpleFlowNodeInstance nodeInstance);

    boolean syncFlowTemplateNode(SimpleFlowNode node);
}
