/*
 * Converts in two directions. The parse methods build engine objects from Bo graphs and recurse
 * into nested templates, nodes, node instances and earlier histories. The get methods flatten
 * engine objects into Forms that hold only ids and class names. The private list and map helpers
 * convert element by element and keep a null source null; map keeps key order. Node beans come
 * either already resolved from the Bo or by loading each stored class name and asking MPSUtil for
 * its beans.
 */
package com.ly.flow.repository.data.adaptor;

import cn.hutool.core.bean.BeanUtil;

import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;
import com.ly.flow.repository.data.bo.FlowEdgeBo;
import com.ly.flow.repository.data.bo.FlowHistoryBo;
import com.ly.flow.repository.data.bo.FlowInstanceBo;
import com.ly.flow.repository.data.bo.FlowNodeBo;
import com.ly.flow.repository.data.bo.FlowNodeInstanceBo;
import com.ly.flow.repository.data.bo.FlowTemplateBo;
import com.ly.flow.repository.data.form.FlowHistoryForm;
import com.ly.flow.repository.data.form.FlowInstanceEdgeForm;
import com.ly.flow.repository.data.form.FlowInstanceForm;
import com.ly.flow.repository.data.form.FlowInstanceNodeForm;
import com.ly.flow.repository.data.form.FlowNodeForm;
import com.ly.flow.repository.data.form.FlowNodeInstanceForm;
import com.ly.flow.repository.data.form.FlowTemplateEdgeForm;
import com.ly.flow.repository.data.form.FlowTemplateForm;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Turns what the mapper services read (Bo) into the engine's model, and the engine's model into
 * what they write (Form). A null collection stays null, which leaves the stored rows alone; handler
 * and selector beans are written as their class names.
 */
public class SimpleFlowAdaptor {

    /**
     * Returns null for a null bo, so an edge or node instance read without its node keeps a null
     * node.
     */
    public static SimpleFlowNode parseNode(FlowNodeBo bo) {
        if (bo == null) {
            return null;
        }
        SimpleFlowNode node = new SimpleFlowNode();
        node.setId(bo.getId());
        node.setName(bo.getName());
        node.setAlias(bo.getAlias());
        node.setCandidate(bo.getCandidate());
        node.setType(bo.getType());
        // A Bo read by a single-node query holds only class names; they resolve as in the inject methods.
        node.setFlowHandlers(bo.getSimpleFlowHandlers() != null ? bo.getSimpleFlowHandlers() : handlers(bo.getFlowHandlers()));
        // A resolved bean wins. The class name is looked up only when the bean field is null, so
        // an empty resolved handler list is kept as it is.
        node.setFlowSelector(bo.getSimpleFlowSelector() != null ? bo.getSimpleFlowSelector() : bean(bo.getFlowSelector(), SimpleFlowSelector.class));
        node.setFlowCandidateSelector(bo.getSimpleFlowCandidateSelector() != null ? bo.getSimpleFlowCandidateSelector() : bean(bo.getFlowCandidateSelector(), SimpleFlowCandidateSelector.class));
        return node;
    }

    /**
     * Unlike parseNode, this needs a non-null bo. A null start or next node passes through
     * parseNode and stays null.
     */
    public static SimpleFlowEdge parseEdge(FlowEdgeBo bo) {
        SimpleFlowEdge edge = new SimpleFlowEdge();
        edge.setId(bo.getId());
        edge.setStartId(bo.getStartId());
        edge.setNextId(bo.getNextId());
        edge.setType(bo.getType());
        edge.setStart(parseNode(bo.getStart()));
        edge.setNext(parseNode(bo.getNext()));
        return edge;
    }

    /**
     * Returns null when the instance was read without its template, which parseInstance relies on.
     */
    public static SimpleFlowTemplate parseTemplate(FlowTemplateBo bo) {
        if (bo == null) {
            return null;
        }
        SimpleFlowTemplate template = new SimpleFlowTemplate();
        template.setId(bo.getId());
        template.setContext(bo.getContext());
        template.setEdges(list(bo.getEdges(), SimpleFlowAdaptor::parseEdge));
        template.setNodes(map(bo.getNodes(), SimpleFlowAdaptor::parseNode));
        return template;
    }

    /**
     * Needs a non-null bo. The template may be absent and becomes null through parseTemplate.
     */
    public static SimpleFlowInstance parseInstance(FlowInstanceBo bo) {
        SimpleFlowInstance instance = new SimpleFlowInstance();
        instance.setId(bo.getId());
        instance.setTemplateId(bo.getTemplateId());
        instance.setTemplate(parseTemplate(bo.getTemplate()));
        instance.setContext(bo.getContext());
        instance.setHistories(list(bo.getHistories(), SimpleFlowAdaptor::parseHistory));
        instance.setEdges(list(bo.getEdges(), SimpleFlowAdaptor::parseEdge));
        instance.setNodes(map(bo.getNodes(), SimpleFlowAdaptor::parseNode));
        instance.setNodeInstances(map(bo.getNodeInstances(), SimpleFlowAdaptor::parseNodeInstance));
        // The id list is passed on without copying, so the model and the Bo share it. Context maps
        // are passed the same way.
        instance.setCurrentNodeInstanceIds(bo.getCurrentNodeInstanceIds());
        return instance;
    }

    public static SimpleFlowNodeInstance parseNodeInstance(FlowNodeInstanceBo bo) {
        if (bo == null) {
            return null;
        }
        SimpleFlowNodeInstance nodeInstance = new SimpleFlowNodeInstance();
        nodeInstance.setId(bo.getId());
        nodeInstance.setNodeId(bo.getNodeId());
        nodeInstance.setNode(parseNode(bo.getNode()));
        nodeInstance.setPrevNodeInstanceIds(bo.getPrevNodeInstanceIds());
        nodeInstance.setFormData(bo.getFormData());
        nodeInstance.setLocalFormData(bo.getLocalFormData());
        nodeInstance.setApprovers(bo.getApprovers());
        nodeInstance.setOriginApprovers(bo.getOriginApprovers());
        return nodeInstance;
    }

    /**
     * Follows the prevHistory chain by recursion until it reaches null. A history with two earlier
     * ones loaded gives three nested parses.
     */
    public static SimpleFlowHistory parseHistory(FlowHistoryBo bo) {
        if (bo == null) {
            return null;
        }
        SimpleFlowHistory history = new SimpleFlowHistory();
        history.setId(bo.getId());
        history.setInstanceId(bo.getInstanceId());
        history.setNodeInstanceId(bo.getNodeInstanceId());
        history.setNodeInstance(parseNodeInstance(bo.getNodeInstance()));
        history.setPrevId(bo.getPrevId());
        history.setPrevHistory(parseHistory(bo.getPrevHistory()));
        history.setFormData(bo.getFormData());
        return history;
    }

    public static FlowNodeForm getNode(SimpleFlowNode node) {
        return fillNode(new FlowNodeForm(), node);
    }

    /**
     * Writes only id, context and edges; the nodes map is not written. copyProperties fills the
     * properties both edge types share by name (id, startId, nextId, type). The edge form's
     * templateId stays null, and the start and next node objects are dropped.
     */
    public static FlowTemplateForm getTemplate(SimpleFlowTemplate template) {
        FlowTemplateForm form = new FlowTemplateForm();
        form.setId(template.getId());
        form.setContext(template.getContext());
        form.setEdges(list(template.getEdges(), edge -> BeanUtil.copyProperties(edge, FlowTemplateEdgeForm.class)));
        return form;
    }

    /**
     * Keeps ids and class names only. Nested templates and node objects inside node instances and
     * histories are not written.
     */
    public static FlowInstanceForm getInstance(SimpleFlowInstance instance) {
        FlowInstanceForm form = new FlowInstanceForm();
        form.setId(instance.getId());
        form.setTemplateId(instance.getTemplateId());
        form.setContext(instance.getContext());
        form.setHistories(list(instance.getHistories(), SimpleFlowAdaptor::getHistory));
        form.setEdges(list(instance.getEdges(), edge -> BeanUtil.copyProperties(edge, FlowInstanceEdgeForm.class)));
        // The null check comes first because values() on a null map would throw before list could
        // return null. The map keys are dropped, so each written node relies on its own id field.
        form.setNodes(list(instance.getNodes() == null ? null : instance.getNodes().values(), node -> fillNode(new FlowInstanceNodeForm(), node)));
        form.setNodeInstances(list(instance.getNodeInstances() == null ? null : instance.getNodeInstances().values(), SimpleFlowAdaptor::getNodeInstance));
        form.setCurrentNodeInstanceIds(instance.getCurrentNodeInstanceIds());
        return form;
    }

    /**
     * Keeps nodeId and drops the node object, so writing a node instance does not write its node.
     */
    public static FlowNodeInstanceForm getNodeInstance(SimpleFlowNodeInstance nodeInstance) {
        FlowNodeInstanceForm form = new FlowNodeInstanceForm();
        form.setId(nodeInstance.getId());
        form.setNodeId(nodeInstance.getNodeId());
        form.setPrevNodeInstanceIds(nodeInstance.getPrevNodeInstanceIds());
        form.setFormData(nodeInstance.getFormData());
        form.setLocalFormData(nodeInstance.getLocalFormData());
        form.setApprovers(nodeInstance.getApprovers());
        form.setOriginApprovers(nodeInstance.getOriginApprovers());
        return form;
    }

    /**
     * Keeps prevId and drops prevHistory and nodeInstance, so writing a history does not recurse
     * into earlier ones.
     */
    public static FlowHistoryForm getHistory(SimpleFlowHistory history) {
        FlowHistoryForm form = new FlowHistoryForm();
        form.setId(history.getId());
        form.setInstanceId(history.getInstanceId());
        form.setNodeInstanceId(history.getNodeInstanceId());
        form.setPrevId(history.getPrevId());
        form.setFormData(history.getFormData());
        return form;
    }

    /**
     * The generic form type lets one method fill both FlowNodeForm and FlowInstanceNodeForm and
     * return the caller's subtype without a cast.
     */
    private static <F extends FlowNodeForm> F fillNode(F form, SimpleFlowNode node) {
        form.setId(node.getId());
        form.setName(node.getName());
        form.setAlias(node.getAlias());
        form.setCandidate(node.getCandidate());
        form.setType(node.getType());
        // getName gives the binary name, which Class.forName accepts on read. For the example's
        // nested handler that name ends in FlowExampleApplication$ApproveHandler.
        form.setFlowHandlerClasses(list(node.getFlowHandlers(), handler -> handler.getClass().getName()));
        form.setFlowSelectorClass(node.getFlowSelector() == null ? null : node.getFlowSelector().getClass().getName());
        form.setFlowCandidateSelectorClass(node.getFlowCandidateSelector() == null ? null : node.getFlowCandidateSelector().getClass().getName());
        return form;
    }

    // Each class name gives every bean of that type; a name that fails to load or cast is printed and skipped.
    private static List<SimpleFlowHandler> handlers(List<String> classNames) {
        // Handlers follow the stored name order. Several beans of one class each become a handler,
        // in the order the bean map gives.
        return classNames == null ? null : classNames.stream().flatMap(name -> {
            try {
                // The stream is collected inside the try because streams are lazy. Collecting here
                // forces the cast now, so a failed cast of any bean of this class skips the whole
                // name here instead of escaping at the outer collect.
                return MPSUtil.getBeansOfType(Class.forName(name)).values().stream().map(SimpleFlowHandler.class::cast).collect(Collectors.toList()).stream();
            } catch (Exception e) {
                e.printStackTrace();
                return Stream.empty();
            }
        }).collect(Collectors.toList());
    }

    // A null or empty name, or a failed lookup, which is printed, gives no bean.
    private static <T> T bean(String className, Class<T> type) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            // type.cast checks at run time that the looked-up bean really is of the requested
            // type.
            return type.cast(MPSUtil.getBean(Class.forName(className)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null source stays null and an empty one gives an empty list. Element order is kept.
     */
    private static <A, B> List<B> list(Collection<A> source, Function<A, B> convert) {
        return source == null ? null : source.stream().map(convert).collect(Collectors.toList());
    }

    private static <A, B> Map<String, B> map(Map<String, A> source, Function<A, B> convert) {
        if (source == null) {
            return null;
        }
        // A LinkedHashMap keeps the source's iteration order. A null value is passed to convert,
        // and the parse methods used here return null for it, which the map then holds under its
        // key.
        Map<String, B> target = new LinkedHashMap<>();
        source.forEach((key, value) -> target.put(key, convert.apply(value)));
        return target;
    }
}
