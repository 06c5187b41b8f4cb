/*
 * Stores template nodes on their own, then a template that links them only through an edge. It
 * reads the template back and checks that nodes, edges, handlers and selectors resolve to the
 * context's beans, and that null context values are dropped. A resync then shows a null edge list
 * keeps the stored edges. The second test stores a node whose handler and selector classes have no
 * beans, and expects the read to drop them instead of failing.
 */
package com.ly.flow.test;

import static com.ly.flow.test.FlowTestApplication.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowTemplate;
import com.ly.flow.test.FlowTestApplication.ApproveHandler;
import com.ly.flow.test.FlowTestApplication.DeptCandidateSelector;
import com.ly.flow.test.FlowTestApplication.LeaderSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest
class FlowTemplateTest {

    @Autowired
    SimpleFlowRepository repository;

    @Autowired
    ApplicationContext beans;

    @Test
    void storesATemplateAndReadsItBackWithItsNodesAndBeans() {
        // Each node carries one bean of each kind (handler, selector, candidate selector), so all
        // three are checked on the way back.
        SimpleFlowNode apply = node("t-apply", beans.getBean(ApproveHandler.class));
        apply.setFlowSelector(beans.getBean(LeaderSelector.class));
        apply.setFlowCandidateSelector(beans.getBean(DeptCandidateSelector.class));
        // The template refers to nodes only through edge ids, so each node is synced by itself
        // before the template.
        assertTrue(repository.syncFlowTemplateNode(apply));
        assertTrue(repository.syncFlowTemplateNode(node("t-end")));
        SimpleFlowEdge edge = new SimpleFlowEdge();
        edge.setId("t-edge");
        edge.setStartId("t-apply");
        edge.setNextId("t-end");
        SimpleFlowTemplate template = new SimpleFlowTemplate();
        template.setId("t-leave");
        Map<String, Object> context = new HashMap<>(Map.of("days", 3L, "title", "leave"));
        context.put("empty", null);
        template.setContext(context);
        template.setEdges(List.of(edge));
        assertTrue(repository.syncFlowTemplate(template));

        SimpleFlowTemplate read = repository.queryFlowTemplate("t-leave");
        assertEquals(Map.of("days", 3L, "title", "leave"), read.getContext());
        SimpleFlowEdge readEdge = read.getEdges().get(0);
        assertEquals("name t-apply", readEdge.getStart().getName());
        assertEquals("name t-end", readEdge.getNext().getName());
        // assertSame shows the handler and selector on the read node are the context's own beans,
        // not copies.
        assertSame(beans.getBean(ApproveHandler.class), readEdge.getStart().getFlowHandlers().get(0));
        assertSame(beans.getBean(LeaderSelector.class), readEdge.getStart().getFlowSelector());
        assertSame(beans.getBean(DeptCandidateSelector.class), read.getNodes().get("t-apply").getFlowCandidateSelector());
        // A node saved with no handlers reads back with an empty list, not null.
        assertEquals(List.of(), read.getNodes().get("t-end").getFlowHandlers());
        assertEquals("t-end", repository.queryFlowTemplateEdge("t-edge").getNextId());
        SimpleFlowNode single = repository.queryFlowTemplateNode("t-apply");
        assertEquals("name t-apply", single.getName());
        assertEquals(List.of(beans.getBean(ApproveHandler.class)), single.getFlowHandlers());
        assertSame(beans.getBean(LeaderSelector.class), single.getFlowSelector());
        assertSame(beans.getBean(DeptCandidateSelector.class), single.getFlowCandidateSelector());
        assertEquals(List.of(), repository.queryFlowTemplateNode("t-end").getFlowHandlers());

        template.setContext(Map.of("title", "leave again"));
        template.setEdges(null);
        assertTrue(repository.syncFlowTemplate(template));
        read = repository.queryFlowTemplate("t-leave");
        assertEquals(Map.of("title", "leave again"), read.getContext());
        assertEquals(1, read.getEdges().size());

        // Each query method reports its own fixed message, checked word for word on this line and
        // the next two.
        assertEquals("查询模板失败", assertThrows(RuntimeException.class, () -> repository.queryFlowTemplate("t-none")).getMessage());
        assertEquals("查询模板节点失败", assertThrows(RuntimeException.class, () -> repository.queryFlowTemplateNode("t-none")).getMessage());
        assertEquals("查询模板边失败", assertThrows(RuntimeException.class, () -> repository.queryFlowTemplateEdge("t-none")).getMessage());
    }

    @Test
    void aNodeWhoseClassesHaveNoBeansStillLoadsWithoutThem() {
        // Anonymous classes are not Spring beans, so no bean can be found for them when the node
        // is read back.
        SimpleFlowNode lost = node("t-lost", new SimpleFlowHandler() {
        });
        lost.setFlowSelector(new SimpleFlowSelector() {
        });
        assertTrue(repository.syncFlowTemplateNode(lost));
        SimpleFlowEdge edge = new SimpleFlowEdge();
        // The edge has a start but no next node; the test reads only its start.
        edge.setId("t-lost-edge");
        edge.setStartId("t-lost");
        SimpleFlowTemplate template = new SimpleFlowTemplate();
        template.setId("t-lost-template");
        template.setEdges(List.of(edge));
        assertTrue(repository.syncFlowTemplate(template));

        SimpleFlowNode read = repository.queryFlowTemplate("t-lost-template").getEdges().get(0).getStart();
        // The handler with no bean is dropped from the list, and the selector comes back null,
        // without an exception.
        assertEquals(List.of(), read.getFlowHandlers());
        assertNull(read.getFlowSelector());
    }
}
