/*
 * Implements the core SimpleFlowRepository by loading and saving MyBatis entities through MPSUtil.
 * Each query fetches one record by id, turns a failed Result into a RuntimeException, and hands
 * the data to SimpleFlowAdaptor to build the core model. Node and edge queries first copy entity
 * fields into a FlowNodeBo or FlowEdgeBo by hand, so instance and template variants share one
 * parse path. Each sync method turns the core object into a form with the adaptor, writes it with
 * insertOrUpdate and reports success as a boolean. The class has no fields, so calls share no
 * state and need no order.
 */
package com.ly.flow.repository.mybatis.service.business;

import cn.hutool.core.convert.Convert;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;
import com.ly.flow.repository.data.adaptor.SimpleFlowAdaptor;
import com.ly.flow.repository.data.bo.FlowEdgeBo;
import com.ly.flow.repository.data.bo.FlowHistoryBo;
import com.ly.flow.repository.data.bo.FlowInstanceBo;
import com.ly.flow.repository.data.bo.FlowNodeBo;
import com.ly.flow.repository.data.bo.FlowNodeInstanceBo;
import com.ly.flow.repository.data.bo.FlowTemplateBo;
import com.ly.flow.repository.data.form.FlowHistoryForm;
import com.ly.flow.repository.data.form.FlowInstanceForm;
import com.ly.flow.repository.data.form.FlowNodeForm;
import com.ly.flow.repository.data.form.FlowNodeInstanceForm;
import com.ly.flow.repository.data.form.FlowTemplateForm;
import com.ly.flow.repository.mybatis.model.entity.FlowHistoryEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEntity;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.ArrayList;
import java.util.Optional;

public class FlowRepositoryService implements SimpleFlowRepository {

    @Override
    public SimpleFlowInstance queryFlowInstance(String id) {
        // The entity class picks the table to read; the FlowInstanceBo it yields is the shape that
        // SimpleFlowAdaptor.parseInstance takes.
        Result<FlowInstanceBo> result = MPSUtil.detail(FlowInstanceEntity.class, id);
        // A failed lookup reaches callers as this exception with a fixed message, not as an empty
        // return; every query method below follows the same rule.
        FlowInstanceBo instanceVo = result.getOrException(msg -> new RuntimeException("查询流程实例失败"));
        return SimpleFlowAdaptor.parseInstance(instanceVo);
    }

    @Override
    public SimpleFlowTemplate queryFlowTemplate(String id) {
        Result<FlowTemplateBo> result = MPSUtil.detail(FlowTemplateEntity.class, id);
        FlowTemplateBo templateVo = result.getOrException(msg -> new RuntimeException("查询模板失败"));
        return SimpleFlowAdaptor.parseTemplate(templateVo);
    }

    @Override
    public SimpleFlowHistory queryFlowHistory(String id) {
        Result<FlowHistoryBo> result = MPSUtil.detail(FlowHistoryEntity.class, id);
        FlowHistoryBo historyVo = result.getOrException(msg -> new RuntimeException("查询流程历史失败"));
        return SimpleFlowAdaptor.parseHistory(historyVo);
    }

    @Override
    public SimpleFlowNodeInstance queryFlowNodeInstance(String id) {
        Result<FlowNodeInstanceBo> result = MPSUtil.detail(FlowNodeInstanceEntity.class, id);
        FlowNodeInstanceBo nodeInstanceVo = result.getOrException(msg -> new RuntimeException("查询流程节点实例失败"));
        return SimpleFlowAdaptor.parseNodeInstance(nodeInstanceVo);
    }

    @Override
    public SimpleFlowNode queryFlowInstanceNode(String id) {
        // Unlike the queries above, this one gets the entity itself, so the fields that parseNode
        // needs are copied into a FlowNodeBo below.
        Result<FlowInstanceNodeEntity> result = MPSUtil.detail(FlowInstanceNodeEntity.class, id);
        FlowInstanceNodeEntity nodeEntity = result.getOrException(msg -> new RuntimeException("查询流程实例节点失败"));
        FlowNodeBo flowNodeVo = new FlowNodeBo();
        flowNodeVo.setId(nodeEntity.getId());
        flowNodeVo.setName(nodeEntity.getName());
        flowNodeVo.setAlias(nodeEntity.getAlias());
        flowNodeVo.setCandidate(nodeEntity.getCandidate());
        // A null handlers value becomes a new empty list, so the Bo never carries null handlers;
        // any stored value is converted to a list of strings by Hutool's Convert.
        flowNodeVo.setFlowHandlers(Optional.ofNullable(nodeEntity.getFlowHandlers()).map(s -> Convert.toList(String.class, s)).orElseGet(ArrayList::new));
        flowNodeVo.setFlowSelector(nodeEntity.getFlowSelector());
        flowNodeVo.setFlowCandidateSelector(nodeEntity.getFlowCandidateSelector());
        flowNodeVo.setType(nodeEntity.getType());
        return SimpleFlowAdaptor.parseNode(flowNodeVo);
    }

    @Override
    public SimpleFlowNode queryFlowTemplateNode(String id) {
        // Template nodes come from FlowNodeEntity, the same type syncFlowTemplateNode writes, so a
        // node saved there can be read back here by its id; the copy below matches the
        // instance-node copy field for field.
        Result<FlowNodeEntity> result = MPSUtil.detail(FlowNodeEntity.class, id);
        FlowNodeEntity nodeEntity = result.getOrException(msg -> new RuntimeException("查询模板节点失败"));
        FlowNodeBo flowNodeVo = new FlowNodeBo();
        flowNodeVo.setId(nodeEntity.getId());
        flowNodeVo.setName(nodeEntity.getName());
        flowNodeVo.setAlias(nodeEntity.getAlias());
        flowNodeVo.setCandidate(nodeEntity.getCandidate());
        flowNodeVo.setFlowHandlers(Optional.ofNullable(nodeEntity.getFlowHandlers()).map(s -> Convert.toList(String.class, s)).orElseGet(ArrayList::new));
        flowNodeVo.setFlowSelector(nodeEntity.getFlowSelector());
        flowNodeVo.setFlowCandidateSelector(nodeEntity.getFlowCandidateSelector());
        flowNodeVo.setType(nodeEntity.getType());
        return SimpleFlowAdaptor.parseNode(flowNodeVo);
    }

    @Override
    public SimpleFlowEdge queryFlowInstanceEdge(String id) {
        Result<FlowInstanceEdgeEntity> result = MPSUtil.detail(FlowInstanceEdgeEntity.class, id);
        FlowInstanceEdgeEntity edgeEntity = result.getOrException(msg -> new RuntimeException("查询流程实例边失败"));
        // Only the id, the start and next ids and the type are carried into the Bo that parseEdge
        // reads.
        FlowEdgeBo edgeVo = new FlowEdgeBo();
        edgeVo.setId(edgeEntity.getId());
        edgeVo.setStartId(edgeEntity.getStartId());
        edgeVo.setNextId(edgeEntity.getNextId());
        edgeVo.setType(edgeEntity.getType());
        return SimpleFlowAdaptor.parseEdge(edgeVo);
    }

    @Override
    public SimpleFlowEdge queryFlowTemplateEdge(String id) {
        Result<FlowTemplateEdgeEntity> result = MPSUtil.detail(FlowTemplateEdgeEntity.class, id);
        FlowTemplateEdgeEntity edgeEntity = result.getOrException(msg -> new RuntimeException("查询模板边失败"));
        // Same four-field copy as for instance edges, but read from the template edge entity.
        FlowEdgeBo edgeVo = new FlowEdgeBo();
        edgeVo.setId(edgeEntity.getId());
        edgeVo.setStartId(edgeEntity.getStartId());
        edgeVo.setNextId(edgeEntity.getNextId());
        edgeVo.setType(edgeEntity.getType());
        return SimpleFlowAdaptor.parseEdge(edgeVo);
    }

    @Override
    public boolean syncFlowInstance(SimpleFlowInstance instance) {
        // The adaptor turns the core instance into a form, and insertOrUpdate writes it as a
        // FlowInstanceEntity row.
        FlowInstanceForm instanceForm = SimpleFlowAdaptor.getInstance(instance);
        Result<FlowInstanceEntity> result = MPSUtil.insertOrUpdate(instanceForm);
        // Failure comes back as false rather than an exception, unlike the query methods, so
        // callers must check the returned flag.
        return result.isSuccess();
    }

    @Override
    public boolean syncFlowTemplate(SimpleFlowTemplate template) {
        FlowTemplateForm templateForm = SimpleFlowAdaptor.getTemplate(template);
        Result<FlowTemplateEntity> result = MPSUtil.insertOrUpdate(templateForm);
        return result.isSuccess();
    }

    @Override
    public boolean syncFlowHistory(SimpleFlowHistory history) {
        FlowHistoryForm historyForm = SimpleFlowAdaptor.getHistory(history);
        Result<FlowHistoryEntity> result = MPSUtil.insertOrUpdate(historyForm);
        return result.isSuccess();
    }

    @Override
    public boolean syncFlowNodeInstance(SimpleFlowNodeInstance nodeInstance) {
        FlowNodeInstanceForm nodeInstanceForm = SimpleFlowAdaptor.getNodeInstance(nodeInstance);
        Result<FlowNodeInstanceEntity> result = MPSUtil.insertOrUpdate(nodeInstanceForm);
        return result.isSuccess();
    }

    @Override
    public boolean syncFlowTemplateNode(SimpleFlowNode node) {
        FlowNodeForm nodeForm = SimpleFlowAdaptor.getNode(node);
        Result<FlowNodeEntity> result = MPSUtil.insertOrUpdate(nodeForm);
        return result.isSuccess();
    }
}
