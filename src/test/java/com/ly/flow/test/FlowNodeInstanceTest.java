/*
 * Round-trips one node instance: its previous ids, form data with a null value and a nested list,
 * per-approver local form data, approvers and origin approvers. It then resyncs the node instance
 * with changed values. A JdbcTemplate query checks that approver u1's stored form rows are updated
 * in place rather than recreated.
 */
package com.ly.flow.test;

import static com.ly.flow.test.FlowTestApplication.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class FlowNodeInstanceTest {

    @Autowired
    SimpleFlowRepository repository;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void storesANodeInstanceAndKeepsItsRowsInStepOnResync() {
        SimpleFlowInstance instance = new SimpleFlowInstance();
        instance.setId("n-instance");
        instance.setNodes(Map.of("n-node", node("n-node")));
        // The node instance names n-node, which is stored through this instance, so read.getNode()
        // can resolve it.
        assertTrue(repository.syncFlowInstance(instance));
        SimpleFlowNodeInstance nodeInstance = new SimpleFlowNodeInstance();
        nodeInstance.setId("n-1");
        nodeInstance.setNodeId("n-node");
        nodeInstance.setPrevNodeInstanceIds(List.of("n-p1", "n-p2"));
        Map<String, Object> formData = new HashMap<>(Map.of("amount", 5L, "tags", new ArrayList<>(List.of("a"))));
        formData.put("note", null);
        nodeInstance.setFormData(formData);
        // Local form data is keyed by approver: u1 has two form keys and u2 has one.
        nodeInstance.setLocalFormData(Map.of("u1", Map.of("ok", true, "comment", "fine"), "u2", Map.of("ok", false)));
        nodeInstance.setApprovers(List.of("u1", "u2"));
        nodeInstance.setOriginApprovers(List.of("u0"));
        assertTrue(repository.syncFlowNodeInstance(nodeInstance));

        SimpleFlowNodeInstance read = repository.queryFlowNodeInstance("n-1");
        assertEquals("name n-node", read.getNode().getName());
        assertEquals(Set.of("n-p1", "n-p2"), Set.copyOf(read.getPrevNodeInstanceIds()));
        assertEquals(Map.of("amount", 5L, "tags", List.of("a")), read.getFormData());
        assertEquals(Map.of("u1", Map.of("ok", true, "comment", "fine"), "u2", Map.of("ok", false)), read.getLocalFormData());
        assertEquals(Set.of("u1", "u2"), Set.copyOf(read.getApprovers()));
        assertEquals(List.of("u0"), read.getOriginApprovers());

        String formRow = "SELECT id FROM simple_flow_node_instance_form WHERE node_instance_id = 'n-1' AND approver = 'u1'";
        List<String> u1Rows = jdbc.queryForList(formRow + " AND form_key = 'ok'", String.class);
        nodeInstance.setPrevNodeInstanceIds(null);
        nodeInstance.setFormData(Map.of());
        // u2 is dropped, and u1 keeps only "ok", which changes from true to false.
        nodeInstance.setLocalFormData(Map.of("u1", Map.of("ok", false)));
        nodeInstance.setApprovers(List.of("u1"));
        nodeInstance.setOriginApprovers(List.of());
        assertTrue(repository.syncFlowNodeInstance(nodeInstance));

        read = repository.queryFlowNodeInstance("n-1");
        assertEquals(Set.of("n-p1", "n-p2"), Set.copyOf(read.getPrevNodeInstanceIds()));
        assertEquals(Map.of(), read.getFormData());
        assertEquals(Map.of("u1", Map.of("ok", false)), read.getLocalFormData());
        // This query has no form_key filter, so it returns every row of u1. Equality with the
        // earlier single id means two things: the "comment" row is gone, and the "ok" row kept its
        // id while its value changed.
        assertEquals(u1Rows, jdbc.queryForList(formRow, String.class));
        assertEquals(List.of("u1"), read.getApprovers());
        assertEquals(List.of(), read.getOriginApprovers());

        assertEquals("查询流程节点实例失败", assertThrows(RuntimeException.class, () -> repository.queryFlowNodeInstance("n-none")).getMessage());
    }
}
