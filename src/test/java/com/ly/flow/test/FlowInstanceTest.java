/*
 * Round-trips a whole flow instance through the repository: its template link, context, nodes with
 * a handler bean, an edge, node instances, current ids and a history. It then resyncs the instance
 * with a smaller context, one current id, an empty node-instance map and null histories. The reads
 * show which stored parts are replaced and which are kept. Single-item queries must also find the
 * instance's edge, node and node instance, and unknown ids must fail with fixed messages.
 */
package com.ly.flow.test;

import static com.ly.flow.test.FlowTestApplication.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;
import com.ly.flow.test.FlowTestApplication.ApproveHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest
class FlowInstanceTest {

    @Autowired
    SimpleFlowRepository repository;

    @Autowired
    ApplicationContext beans;

    @Test
    void storesAnInstanceAndKeepsItsRowsAndLinksInStepOnResync() {
        SimpleFlowTemplate template = new SimpleFlowTemplate();
        template.setId("i-template");
        template.setContext(Map.of("kind", "leave"));
        // The instance names its template only by templateId, so the template is stored first for
        // read.getTemplate() to resolve.
        assertTrue(repository.syncFlowTemplate(template));
        SimpleFlowEdge edge = new SimpleFlowEdge();
        edge.setId("i-edge");
        edge.setStartId("i-a");
        edge.setNextId("i-b");
        SimpleFlowHistory history = new SimpleFlowHistory();
        history.setId("i-history");
        history.setNodeInstanceId("i-n1");
        history.setFormData(Map.of("done", true));
        SimpleFlowInstance instance = new SimpleFlowInstance();
        instance.setId("i-1");
        instance.setTemplateId("i-template");
        instance.setContext(Map.of("k1", "v1", "k2", 2L));
        // Map keys equal the node ids, and the edge's start and next ids point at these keys.
        instance.setNodes(Map.of("i-a", node("i-a", beans.getBean(ApproveHandler.class)), "i-b", node("i-b")));
        instance.setEdges(List.of(edge));
        instance.setNodeInstances(Map.of("i-n1", nodeInstance("i-n1", "i-a"), "i-n2", nodeInstance("i-n2", "i-b")));
        instance.setCurrentNodeInstanceIds(List.of("i-n1", "i-n2"));
        instance.setHistories(List.of(history));
        assertTrue(repository.syncFlowInstance(instance));

        SimpleFlowInstance read = repository.queryFlowInstance("i-1");
        assertEquals(Map.of("kind", "leave"), read.getTemplate().getContext());
        assertEquals(Map.of("k1", "v1", "k2", 2L), read.getContext());
        // assertSame requires the handler read back to be the context's bean itself, resolved from
        // the context rather than built anew.
        assertSame(beans.getBean(ApproveHandler.class), read.getNodes().get("i-a").getFlowHandlers().get(0));
        assertEquals("name i-a", read.getEdges().get(0).getStart().getName());
        assertEquals("name i-b", read.getEdges().get(0).getNext().getName());
        assertEquals(Set.of("i-n1", "i-n2"), read.getNodeInstances().keySet());
        assertEquals("name i-b", read.getNodeInstances().get("i-n2").getNode().getName());
        // Only the set of current ids is compared, because the order they come back in is not
        // checked here.
        assertEquals(Set.of("i-n1", "i-n2"), Set.copyOf(read.getCurrentNodeInstanceIds()));
        assertEquals("i-1", read.getHistories().get(0).getInstanceId());
        assertEquals(Map.of("done", true), read.getHistories().get(0).getFormData());
        assertEquals("i-a", read.getHistories().get(0).getNodeInstance().getNodeId());
        assertEquals("i-b", repository.queryFlowInstanceEdge("i-edge").getNextId());
        assertEquals("name i-a", repository.queryFlowInstanceNode("i-a").getName());
        assertEquals(List.of(beans.getBean(ApproveHandler.class)), repository.queryFlowInstanceNode("i-a").getFlowHandlers());

        // For the resync, the context loses k2, the current ids shrink to i-n2, the node instances
        // are emptied and the histories are nulled.
        instance.setContext(Map.of("k1", "v1"));
        instance.setCurrentNodeInstanceIds(List.of("i-n2"));
        instance.setNodeInstances(Map.of());
        instance.setHistories(null);
        assertTrue(repository.syncFlowInstance(instance));

        read = repository.queryFlowInstance("i-1");
        assertEquals(Map.of("k1", "v1"), read.getContext());
        assertEquals(List.of("i-n2"), read.getCurrentNodeInstanceIds());
        assertEquals(Map.of(), read.getNodeInstances());
        assertEquals("i-n1", repository.queryFlowNodeInstance("i-n1").getId());
        // Unlike the empty map, null histories leave the stored history in place: it is still
        // there, one entry.
        assertEquals(1, read.getHistories().size());

        // Each query method has its own message, checked word for word on this line and the next
        // two.
        assertEquals("查询流程实例失败", assertThrows(RuntimeException.class, () -> repository.queryFlowInstance("i-none")).getMessage());
        assertEquals("查询流程实例节点失败", assertThrows(RuntimeException.class, () -> repository.queryFlowInstanceNode("i-none")).getMessage());
        assertEquals("查询流程实例边失败", assertThrows(RuntimeException.class, () -> repository.queryFlowInstanceEdge("i-none")).getMessage());
    }

    /**
     * Builds a node instance holding only an id and the id of the node it runs.
     */
    private static SimpleFlowNodeInstance nodeInstance(String id, String nodeId) {
        SimpleFlowNodeInstance nodeInstance = new SimpleFlowNodeInstance();
        nodeInstance.setId(id);
        nodeInstance.setNodeId(nodeId);
        return nodeInstance;
    }
}
