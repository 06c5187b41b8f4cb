/*
 * Round-trips flow histories through the autowired repository. It saves a node instance and a
 * two-link chain of histories, then reads the later history back with its form data, its node
 * instance and its previous history. It then resyncs that history with smaller form data. Finally
 * it checks that a save whose form value cannot be stored returns false, and that reading an
 * unknown id throws.
 */
package com.ly.flow.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class FlowHistoryTest {

    @Autowired
    SimpleFlowRepository repository;

    @Test
    void storesAChainOfHistoriesAndReportsAFailedSync() {
        SimpleFlowNodeInstance nodeInstance = new SimpleFlowNodeInstance();
        nodeInstance.setId("h-node-instance");
        nodeInstance.setNodeId("h-node");
        // Each history refers to this node instance only by id, so it is stored first; otherwise
        // getNodeInstance on a read would have nothing to resolve.
        assertTrue(repository.syncFlowNodeInstance(nodeInstance));
        assertTrue(repository.syncFlowHistory(history("h-1", null, Map.of("a", 1L))));
        SimpleFlowHistory second = history("h-2", "h-1", Map.of("b", "x", "c", true));
        assertTrue(repository.syncFlowHistory(second));

        SimpleFlowHistory read = repository.queryFlowHistory("h-2");
        assertEquals(Map.of("b", "x", "c", true), read.getFormData());
        assertEquals("h-node", read.getNodeInstance().getNodeId());
        assertEquals(Map.of("a", 1L), read.getPrevHistory().getFormData());
        assertEquals("h-node", read.getPrevHistory().getNodeInstance().getNodeId());
        // h-1 was saved with a null prevId, so the chain must end there rather than loop or point
        // elsewhere.
        assertNull(read.getPrevHistory().getPrevHistory());

        // The resync reuses id h-2. The dropped key "c" must not survive, so form data is replaced
        // rather than merged.
        second.setFormData(Map.of("b", "x"));
        assertTrue(repository.syncFlowHistory(second));
        assertEquals(Map.of("b", "x"), repository.queryFlowHistory("h-2").getFormData());

        // A plain Object cannot be stored as a form value. The test expects syncFlowHistory to
        // report this as false instead of throwing.
        assertFalse(repository.syncFlowHistory(history("h-3", "h-2", Map.of("unwritable", new Object()))));
        // The exact message text is part of what is checked.
        assertEquals("查询流程历史失败", assertThrows(RuntimeException.class, () -> repository.queryFlowHistory("h-none")).getMessage());
    }

    /**
     * Every history built here points at the same node instance. Passing null for prevId starts a
     * new chain.
     */
    private static SimpleFlowHistory history(String id, String prevId, Map<String, Object> formData) {
        SimpleFlowHistory history = new SimpleFlowHistory();
        history.setId(id);
        history.setNodeInstanceId("h-node-instance");
        history.setPrevId(prevId);
        history.setFormData(formData);
        return history;
    }
}
