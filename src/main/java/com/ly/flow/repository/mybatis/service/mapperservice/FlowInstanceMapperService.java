/*
 * Saves and loads everything attached to a flow instance beyond its own row: context entries,
 * histories, nodes, edges, node instances and the ids of the current node instances. The
 * postInsertOrUpdate methods take the saved form and entity and write child rows keyed by the
 * entity's id. Some of them first delete rows that are no longer in the form, while others only
 * insert or update. The inject methods fill FlowInstanceBo objects in bulk via InjectJoin, and
 * injectEdges reads the node map that injectNodes sets.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.repository.data.bo.FlowEdgeBo;
import com.ly.flow.repository.data.bo.FlowHistoryBo;
import com.ly.flow.repository.data.bo.FlowInstanceBo;
import com.ly.flow.repository.data.bo.FlowNodeBo;
import com.ly.flow.repository.data.bo.FlowNodeInstanceBo;
import com.ly.flow.repository.data.bo.FlowTemplateBo;
import com.ly.flow.repository.data.form.FlowInstanceForm;
import com.ly.flow.repository.data.form.FlowNodeInstanceForm;
import com.ly.flow.repository.mybatis.model.entity.FlowHistoryEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceContextEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceCurrentNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEntity;
import com.ly.flow.repository.mybatis.util.JsonUtil;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInject;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInsert;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSUpdate;
import com.ly.mybatis.mapperservice.annotation.interceptor.MapperService;
import com.ly.mybatis.mapperservice.service.join.inject.InjectJoin;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IProcessInject;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * The inject order puts injectNodes before injectEdges, because edges look up their start and next
 * nodes in the map that injectNodes sets. injectContext, injectHistories and injectTemplate are
 * not in this list.
 */
@MapperService(FlowInstanceEntity.class)
@MPSInsert
@MPSUpdate
@MPSInject(order = {"injectNodeInstances", "injectCurrentNodeInstanceIds", "injectNodes", "injectEdges"})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowInstanceMapperService {

    // Follows the same scheme as the history form data. A null context leaves rows alone, and an
    // empty map deletes all of this instance's context rows. Each entry is stored as a serialized
    // value plus its class name.
    public void postInsertOrUpdateContext(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (null != form.getContext()) {
            // remove stored context entries whose keys are no longer present
            LambdaUpdateWrapper<FlowInstanceContextEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowInstanceContextEntity::getInstanceId, entity.getId());
            if (!form.getContext().isEmpty()) {
                wrapper.notIn(FlowInstanceContextEntity::getContextKey, form.getContext().keySet());
            }
            if (!MPSUtil.delete(FlowInstanceContextEntity.class, wrapper)) {
                throw new RuntimeException("FlowInstanceContextEntity 删除失败");
            }
            List<FlowInstanceContextEntity> contextEntities = form.getContext().entrySet().parallelStream()
                    .map(entry -> {
                        final FlowInstanceContextEntity e = new FlowInstanceContextEntity();
                        e.setInstanceId(entity.getId());
                        e.setContextKey(entry.getKey());
                        // Optional.of(entry).map(Map.Entry::getValue) turns a null value into an
                        // empty Optional. Such an entry is stored as an empty string with an empty
                        // class name, and injectContext drops it on load.
                        e.setContextValue(Optional.of(entry).map(Map.Entry::getValue).map(JsonUtil::obj2String).orElse(""));
                        e.setContextValueClass(Optional.of(entry).map(Map.Entry::getValue).map(Object::getClass).map(Class::getName).orElse(""));
                        return e;
                    }).collect(Collectors.toList());
            if (!contextEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(contextEntities);
            }
        }
    }

    // Stamps the instance id onto each history form and saves them all in one batch. Unlike the
    // context rows, histories missing from the form are not deleted here. The forms passed in are
    // changed in place.
    public void postInsertOrUpdateHistories(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (null != form.getHistories()) {
            form.getHistories().parallelStream().forEach(historyForm -> {
                historyForm.setInstanceId(entity.getId());
            });
            MPSUtil.insertOrUpdateBatch(form.getHistories());
        }
    }

    // Edges follow the same pattern as histories: each form gets this instance's id and is
    // inserted or updated. Edges absent from the form are not removed.
    public void postInsertOrUpdateEdges(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (null != form.getEdges()) {
            form.getEdges().parallelStream().forEach(edge -> {
                edge.setInstanceId(entity.getId());
            });
            MPSUtil.insertOrUpdateBatch(form.getEdges());
        }
    }

    // Each node form gets this instance's id and is saved in one batch; stored nodes absent from
    // the form stay.
    public void postInsertOrUpdateNodes(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (null != form.getNodes()) {
            form.getNodes().parallelStream().forEach(nodeForm -> {
                nodeForm.setInstanceId(entity.getId());
            });
            MPSUtil.insertOrUpdateBatch(form.getNodes());
        }
    }

    // Keeps the join table between this instance and its node instances in step with the form,
    // then saves the node instance forms themselves. The link rows copy each form's id as it
    // stands before those forms are saved, so the ids are expected to be set already.
    public void postInsertOrUpdateNodeInstances(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (null != form.getNodeInstances()) {
            // remove links to node instances that are no longer part of the form
            LambdaUpdateWrapper<FlowInstanceNodeInstanceEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowInstanceNodeInstanceEntity::getInstanceId, entity.getId());
            if (!form.getNodeInstances().isEmpty()) {
                wrapper.notIn(FlowInstanceNodeInstanceEntity::getNodeInstanceId, form.getNodeInstances().parallelStream().map(FlowNodeInstanceForm::getId).collect(Collectors.toList()));
            }
            if (!MPSUtil.delete(FlowInstanceNodeInstanceEntity.class, wrapper)) {
                throw new RuntimeException("FlowInstanceNodeInstanceEntity 删除失败");
            }
            List<FlowInstanceNodeInstanceEntity> nodeInstanceEntities = form.getNodeInstances().parallelStream()
                    .map(nodeInstance -> {
                        FlowInstanceNodeInstanceEntity e = new FlowInstanceNodeInstanceEntity();
                        e.setInstanceId(entity.getId());
                        e.setNodeInstanceId(nodeInstance.getId());
                        return e;
                    })
                    .collect(Collectors.toList());
            // Link rows are written before the node instance records.
            MPSUtil.insertOrUpdateBatch(nodeInstanceEntities);
            MPSUtil.insertOrUpdateBatch(form.getNodeInstances());
        }
    }

    // Replaces the set of current node instance ids for this instance. Ids missing from the list
    // are deleted, and each listed id is written as its own row. A repeated id in the list yields
    // two identical entities in the batch.
    public void postInsertOrUpdateCurrentNodeInstanceIds(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (null != form.getCurrentNodeInstanceIds()) {
            // remove current node instance ids that are no longer present
            LambdaUpdateWrapper<FlowInstanceCurrentNodeInstanceEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowInstanceCurrentNodeInstanceEntity::getInstanceId, entity.getId());
            if (!form.getCurrentNodeInstanceIds().isEmpty()) {
                wrapper.notIn(FlowInstanceCurrentNodeInstanceEntity::getNodeInstanceId, form.getCurrentNodeInstanceIds());
            }
            if (!MPSUtil.delete(FlowInstanceCurrentNodeInstanceEntity.class, wrapper)) {
                throw new RuntimeException("FlowInstanceCurrentNodeInstanceEntity 删除失败");
            }
            List<FlowInstanceCurrentNodeInstanceEntity> instanceEntities = form.getCurrentNodeInstanceIds().parallelStream()
                    .map(nodeInstanceId -> {
                        FlowInstanceCurrentNodeInstanceEntity e = new FlowInstanceCurrentNodeInstanceEntity();
                        e.setInstanceId(entity.getId());
                        e.setNodeInstanceId(nodeInstanceId);
                        return e;
                    })
                    .collect(Collectors.toList());
            if (!instanceEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(instanceEntities);
            }
        }
    }

    // Mirrors postInsertOrUpdateContext by grouping rows by instance id into a key-to-typed-value
    // map. Rows with an empty class are skipped, and an unloadable class throws RuntimeException.
    // Duplicate keys make Collectors.toMap throw IllegalStateException. Instances with no context
    // end up with an empty map.
    public void injectContext(Collection<FlowInstanceBo> vos) {
        IProcessInject<FlowInstanceBo> inject = InjectJoin.create(FlowInstanceBo.class, FlowInstanceContextEntity.class)
                .map(FlowInstanceBo::getId).on()
                .mapColumn(FlowInstanceContextEntity::getInstanceId).set()
                .filter(contextEntity -> !Objects.equals(null, contextEntity.getContextValueClass()) && !Objects.equals("", contextEntity.getContextValueClass()))
                .collect(Collectors.toMap(
                        FlowInstanceContextEntity::getContextKey,
                        contextEntity -> {
                            try {
                                return JsonUtil.string2Obj(contextEntity.getContextValue(), Class.forName(contextEntity.getContextValueClass()));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                )).set(FlowInstanceBo::setContext)
                .build();
        inject.process(vos);
        for (FlowInstanceBo vo : vos) {
            if (null == vo.getContext()) {
                vo.setContext(new HashMap<>());
            }
        }
    }

    // Collects every FlowHistoryBo whose instance id matches into a list on the instance.
    public void injectHistories(Collection<FlowInstanceBo> vos) {
        IProcessInject<FlowInstanceBo> inject = InjectJoin.create(FlowInstanceBo.class, FlowHistoryBo.class)
                .map(FlowInstanceBo::getId).on()
                .map(FlowHistoryBo::getInstanceId).column(FlowHistoryEntity.class, FlowHistoryEntity::getInstanceId).set()
                .collect(Collectors.toList())
                .set(FlowInstanceBo::setHistories)
                .build();
        inject.process(vos);
    }

    // Turns each edge row into a FlowEdgeBo, then resolves its start and next nodes from the
    // owning instance's node map. That map comes from injectNodes. Without it, getNodes() is null
    // and the lookup throws NullPointerException, and an id not in the map leaves that node null.
    public void injectEdges(Collection<FlowInstanceBo> vos) {
        IProcessInject<FlowInstanceBo> inject = InjectJoin.create(FlowInstanceBo.class, FlowInstanceEdgeEntity.class)
                .map(FlowInstanceBo::getId).on()
                .mapColumn(FlowInstanceEdgeEntity::getInstanceId).set()
                .map(edgeEntity -> {
                    FlowEdgeBo edgeVo = new FlowEdgeBo();
                    edgeVo.setId(edgeEntity.getId());
                    edgeVo.setStartId(edgeEntity.getStartId());
                    edgeVo.setNextId(edgeEntity.getNextId());
                    edgeVo.setType(edgeEntity.getType());
                    return edgeVo;
                }).set((flowInstanceDto, edgeVo) -> {
                    edgeVo.setStart(flowInstanceDto.getNodes().get(edgeVo.getStartId()));
                    edgeVo.setNext(flowInstanceDto.getNodes().get(edgeVo.getNextId()));
                }).collect(Collectors.toList())
                .set(FlowInstanceBo::setEdges)
                .build();
        inject.process(vos);
    }

    // Builds each instance's node map, keyed by node id, in four passes: copy the row fields,
    // resolve handler beans, resolve the selector bean, then resolve the candidate selector bean.
    // Two nodes with the same id make Collectors.toMap throw IllegalStateException.
    public void injectNodes(Collection<FlowInstanceBo> vos) {
        IProcessInject<FlowInstanceBo> inject = InjectJoin.create(FlowInstanceBo.class, FlowInstanceNodeEntity.class)
                .map(FlowInstanceBo::getId).on()
                .mapColumn(FlowInstanceNodeEntity::getInstanceId).set()
                .map(nodeEntity -> {
                    FlowNodeBo nodeDto = new FlowNodeBo();
                    nodeDto.setId(nodeEntity.getId());
                    nodeDto.setName(nodeEntity.getName());
                    nodeDto.setAlias(nodeEntity.getAlias());
                    nodeDto.setCandidate(nodeEntity.getCandidate());
                    // The stored handler column holds comma-joined class names, written by
                    // FlowInstanceNodeMapperService. Convert.toList turns it back into a list, and
                    // a null column gives an empty list so the next pass can stream it.
                    nodeDto.setFlowHandlers(
                            Optional.ofNullable(nodeEntity.getFlowHandlers())
                                    .map(s -> Convert.toList(String.class, s))
                                    .orElseGet(ArrayList::new)
                    );
                    nodeDto.setFlowSelector(nodeEntity.getFlowSelector());
                    nodeDto.setFlowCandidateSelector(nodeEntity.getFlowCandidateSelector());
                    nodeDto.setType(nodeEntity.getType());
                    return nodeDto;
                }).map(nodeDto -> {
                    // Every bean of each named handler class is added, so one name can contribute
                    // several handlers. A class or bean lookup that throws is printed and
                    // contributes nothing, so the load does not fail.
                    nodeDto.setSimpleFlowHandlers(
                            nodeDto.getFlowHandlers().parallelStream()
                                    .flatMap(flowHandler -> {
                                        try {
                                            return MPSUtil.getBeansOfType(Class.forName(flowHandler)).values()
                                                    .parallelStream().map(SimpleFlowHandler.class::cast);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return Stream.empty();
                                    }).collect(Collectors.toList())
                    );
                    return nodeDto;
                }).map(nodeDto -> {
                    // A null or empty selector name leaves simpleFlowSelector unset; a lookup that
                    // throws is printed and also leaves it unset.
                    if (!Objects.equals(null, nodeDto.getFlowSelector())&& !Objects.equals("", nodeDto.getFlowSelector())) {
                        try {
                            nodeDto.setSimpleFlowSelector((SimpleFlowSelector) MPSUtil.getBean(Class.forName(nodeDto.getFlowSelector())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return nodeDto;
                }).map(nodeDto -> {
                    // The candidate selector is handled the same way: blank names are skipped and
                    // lookup failures only print a stack trace.
                    if (!Objects.equals(null, nodeDto.getFlowCandidateSelector())&& !Objects.equals("", nodeDto.getFlowCandidateSelector())) {
                        try {
                            nodeDto.setSimpleFlowCandidateSelector((SimpleFlowCandidateSelector) MPSUtil.getBean(Class.forName(nodeDto.getFlowCandidateSelector())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return nodeDto;
                }).collect(Collectors.toMap(FlowNodeBo::getId, Function.identity()))
                .set(FlowInstanceBo::setNodes)
                .build();
        inject.process(vos);
    }

    // Two-step join: link rows are matched on instance id, then each link's node instance id is
    // joined to FlowNodeInstanceEntity id. The resulting node instances are keyed by their own id.
    public void injectNodeInstances(Collection<FlowInstanceBo> vos) {
        IProcessInject<FlowInstanceBo> inject = InjectJoin.create(FlowInstanceBo.class, FlowInstanceNodeInstanceEntity.class)
                .map(FlowInstanceBo::getId).on()
                .mapColumn(FlowInstanceNodeInstanceEntity::getInstanceId).subJoin(FlowNodeInstanceBo.class)
                .map(FlowInstanceNodeInstanceEntity::getNodeInstanceId).on()
                .map(FlowNodeInstanceBo::getId).column(FlowNodeInstanceEntity.class, FlowNodeInstanceEntity::getId).set()
                .collect(Collectors.toMap(FlowNodeInstanceBo::getId, Function.identity()))
                .set(FlowInstanceBo::setNodeInstances)
                .build();
        inject.process(vos);
    }

    // Sets on each instance the template whose id equals the instance's templateId.
    public void injectTemplate(Collection<FlowInstanceBo> vos) {
        IProcessInject<FlowInstanceBo> inject = InjectJoin.create(FlowInstanceBo.class, FlowTemplateBo.class)
                .map(FlowInstanceBo::getTemplateId).on()
                .map(FlowTemplateBo::getId).column(FlowTemplateEntity.class, FlowTemplateEntity::getId).set()
                .set(FlowInstanceBo::setTemplate)
                .build();
        inject.process(vos);
    }

    // Gathers the node instance ids of the matching current-node rows into a list on the instance.
    public void injectCurrentNodeInstanceIds(Collection<FlowInstanceBo> vos) {
        IProcessInject<FlowInstanceBo> inject = InjectJoin.create(FlowInstanceBo.class, FlowInstanceCurrentNodeInstanceEntity.class)
                .map(FlowInstanceBo::getId).on()
                .mapColumn(FlowInstanceCurrentNodeInstanceEntity::getInstanceId).set()
                .map(FlowInstanceCurrentNodeInstanceEntity::getNodeInstanceId).collect(Collectors.toList())
                .set(FlowInstanceBo::setCurrentNodeInstanceIds)
                .build();
        inject.process(vos);
    }

}
