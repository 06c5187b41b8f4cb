/*
 * Starts a Spring context and closes it once startup ends. Spring runs command-line runners inside
 * run(), so the store-and-read below happens before close. The runner syncs the two nodes first,
 * then the template whose edge names them by id, then an instance that reuses the same node and
 * edge objects. Last, it reads both back by id.
 */
package com.ly.flow.example;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowTemplate;

import java.util.List;
import java.util.Map;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Stores a leave template (two nodes, one edge, a handler bean, a context entry) and an instance
 * of it through SimpleFlowRepository in an H2 database, and prints what it reads back.
 */
@SpringBootApplication
public class FlowExampleApplication {

    /**
     * Has no methods. It is a bean only so a node can carry a handler of this class. The adaptor
     * writes a handler as its class name and resolves that name back to beans of the class on
     * read.
     */
    public static class ApproveHandler implements SimpleFlowHandler {
    }

    public static void main(String[] args) {
        SpringApplication.run(FlowExampleApplication.class, args).close();
    }

    @Bean
    public ApproveHandler approveHandler() {
        return new ApproveHandler();
    }

    @Bean
    public CommandLineRunner storeAndRead(SimpleFlowRepository repository, ApproveHandler approveHandler) {
        return args -> {
            SimpleFlowNode apply = node("apply", "Apply for leave");
            // Only the apply node gets a handler. The approve node keeps a null handler list,
            // which the adaptor writes as a null class-name list.
            apply.setFlowHandlers(List.of(approveHandler));
            SimpleFlowNode approve = node("approve", "Approve the leave");
            // The template carries no nodes map, so the nodes its edge names are synced on their
            // own.
            repository.syncFlowTemplateNode(apply);
            repository.syncFlowTemplateNode(approve);
            SimpleFlowEdge edge = new SimpleFlowEdge();
            edge.setId("apply-approve");
            edge.setStartId("apply");
            edge.setNextId("approve");
            SimpleFlowTemplate template = new SimpleFlowTemplate();
            template.setId("leave");
            template.setContext(Map.of("maxDays", 10));
            template.setEdges(List.of(edge));
            repository.syncFlowTemplate(template);

            SimpleFlowInstance instance = new SimpleFlowInstance();
            instance.setId("leave-1");
            instance.setTemplateId("leave");
            instance.setContext(Map.of("applicant", "alice", "days", 3));
            // The map keys match each node's id, which is how the instance's edge finds its start
            // and next nodes.
            instance.setNodes(Map.of("apply", apply, "approve", approve));
            instance.setEdges(List.of(edge));
            repository.syncFlowInstance(instance);

            // Both objects print through the Lombok-made toString.
            System.out.println("template: " + repository.queryFlowTemplate("leave"));
            System.out.println("instance: " + repository.queryFlowInstance("leave-1"));
        };
    }

    private static SimpleFlowNode node(String id, String name) {
        SimpleFlowNode node = new SimpleFlowNode();
        node.setId(id);
        node.setName(name);
        node.setType("task");
        return node;
    }
}
