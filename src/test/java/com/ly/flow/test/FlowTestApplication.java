/*
 * Supplies three empty handler and selector classes registered as beans, which stored nodes are
 * expected to resolve back to, plus the node() helper that the repository tests share.
 */
package com.ly.flow.test;

import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.core.model.base.SimpleFlowNode;

import java.util.List;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The application the tests run in: an H2 database with the shipped schema, FlowConfiguration as
 * its auto-configuration, and the handler and selector beans that nodes name.
 */
@SpringBootApplication
public class FlowTestApplication {

    /**
     * An empty class can implement the interface only if every interface method has a body, so
     * these beans do nothing beyond being found by type.
     */
    public static class ApproveHandler implements SimpleFlowHandler {
    }

    public static class LeaderSelector implements SimpleFlowSelector {
    }

    public static class DeptCandidateSelector implements SimpleFlowCandidateSelector {
    }

    @Bean
    public ApproveHandler approveHandler() {
        return new ApproveHandler();
    }

    @Bean
    public LeaderSelector leaderSelector() {
        return new LeaderSelector();
    }

    @Bean
    public DeptCandidateSelector deptCandidateSelector() {
        return new DeptCandidateSelector();
    }

    /**
     * The name is built from the id, so "t-apply" gives "name t-apply", which the tests assert;
     * the type is always "task". List.of copies the varargs: passing no handlers gives an empty
     * list, and a null handler would throw.
     */
    static SimpleFlowNode node(String id, SimpleFlowHandler... handlers) {
        SimpleFlowNode node = new SimpleFlowNode();
        node.setId(id);
        node.setName("name " + id);
        node.setType("task");
        node.setFlowHandlers(List.of(handlers));
        return node;
    }
}
