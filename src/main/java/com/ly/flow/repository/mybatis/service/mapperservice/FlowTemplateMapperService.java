/*
 * Stores and loads the parts of a flow template that live in their own tables. After a template is
 * inserted or updated, its context map and edges are written as rows. When templates are read,
 * context, edges and nodes are joined onto FlowTemplateBo objects. Node loading also turns stored
 * class names into handler, selector and candidate-selector beans through MPSUtil.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.repository.data.bo.FlowEdgeBo;
import com.ly.flow.repository.data.bo.FlowNodeBo;
import com.ly.flow.repository.data.bo.FlowTemplateBo;
import com.ly.flow.repository.data.form.FlowTemplateForm;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateContextEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEntity;
import com.ly.flow.repository.mybatis.util.JsonUtil;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInject;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInsert;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSUpdate;
import com.ly.mybatis.mapperservice.annotation.interceptor.MapperService;
import com.ly.mybatis.mapperservice.service.join.inject.InjectJoin;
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
 * The inject order runs injectEdges before injectNodes because injectNodes reads getEdges() on
 * each template, and only injectEdges fills that list.
 */
@MapperService(FlowTemplateEntity.class)
@MPSInsert
@MPSUpdate
@MPSInject(order = {
        "injectEdges",
        "injectNodes"
})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowTemplateMapperService {

    // Makes the template's context rows match the form's map. A null map leaves the stored rows as
    // they are. Otherwise rows whose key is not in the map are deleted, then one row per entry is
    // written. Example: stored keys a, b, c with form map {a:1, d:2} deletes b and c, then writes
    // rows for a and d.
    public void postInsertOrUpdateContext(FlowTemplateForm templateForm, FlowTemplateEntity templateEntity) {
        if (templateForm.getContext() != null) {
            LambdaUpdateWrapper<FlowTemplateContextEntity> updateWrapper = new LambdaUpdateWrapper<>();
            updateWrapper.eq(FlowTemplateContextEntity::getTemplateId, templateEntity.getId());
            // With an empty map no notIn is added, so the delete covers every context row of this
            // template.
            if (!templateForm.getContext().isEmpty()) {
                updateWrapper.notIn(FlowTemplateContextEntity::getContextKey, templateForm.getContext().keySet());
            }
            // A failed delete throws before anything is written, so no new rows are mixed with
            // stale ones.
            if (!MPSUtil.delete(FlowTemplateContextEntity.class, updateWrapper)) {
                throw new RuntimeException("FlowTemplateContextEntity 删除失败");
            }

            List<FlowTemplateContextEntity> contextEntities = templateForm.getContext().entrySet().parallelStream().map(entry -> {
                        FlowTemplateContextEntity contextEntity = new FlowTemplateContextEntity();
                        contextEntity.setTemplateId(templateEntity.getId());
                        contextEntity.setContextKey(entry.getKey());
                        // Each value is stored as JSON together with its class name so
                        // injectContext can rebuild the typed object. A null value stores "" for
                        // both, and injectContext drops rows with an empty class name, so
                        // null-valued keys are not returned on read.
                        contextEntity.setContextValue(Optional.of(entry).map(Map.Entry::getValue).map(JsonUtil::obj2String).orElse(""));
                        contextEntity.setContextValueClass(Optional.of(entry).map(Map.Entry::getValue).map(Object::getClass).map(Class::getName).orElse(""));
                        return contextEntity;
                    })
                    .collect(Collectors.toList());


            // An empty map has nothing to write after the delete, so the batch call is skipped.
            if (!contextEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(contextEntities);
            }
        }
    }

    // Sets the template id on every edge from the form, then writes them in one batch. A null edge
    // list leaves stored edges as they are. Stored edges missing from the list are not deleted
    // here.
    public void postInsertOrUpdateEdge(FlowTemplateForm templateForm, FlowTemplateEntity templateEntity) {
        if (templateForm.getEdges() != null) {
            templateForm.getEdges().parallelStream().forEach(it -> it.setTemplateId(templateEntity.getId()));
            MPSUtil.insertOrUpdateBatch(templateForm.getEdges());
        }
    }

    // Joins context rows to templates by template id and keeps only rows that have a class name.
    // Each value is rebuilt with Class.forName plus JSON parsing. A class that cannot be loaded,
    // or a bad value, fails the whole call with a RuntimeException. Two rows with the same key for
    // one template make Collectors.toMap throw IllegalStateException.
    public void injectContext(Collection<FlowTemplateBo> templateDTOList) {
        InjectJoin.create(FlowTemplateBo.class, FlowTemplateContextEntity.class)
                .map(FlowTemplateBo::getId)
                .on()
                .mapColumn(FlowTemplateContextEntity::getTemplateId)
                .set()
                .filter(it -> !Objects.equals(null, it.getContextValueClass()) && !Objects.equals("", it.getContextValueClass()))
                .collect(Collectors.toMap(FlowTemplateContextEntity::getContextKey, it -> {
                    try {
                        return JsonUtil.string2Obj(it.getContextValue(), Class.forName(it.getContextValueClass()));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }))
                .set(FlowTemplateBo::setContext)
                .build()
                .process(templateDTOList);
        // Any template left without a context map gets an empty HashMap, so readers see an empty
        // map instead of null.
        for (FlowTemplateBo templateDTO : templateDTOList) {
            if (templateDTO.getContext() == null) {
                templateDTO.setContext(new HashMap<>());
            }
        }
    }

    // Joins edge rows to templates by template id and copies only id, startId, nextId and type.
    // The start and next node objects stay unset until injectNodes links them.
    public void injectEdges(Collection<FlowTemplateBo> templateDTOList) {
        InjectJoin.create(FlowTemplateBo.class, FlowTemplateEdgeEntity.class)
                .map(FlowTemplateBo::getId)
                .on()
                .mapColumn(FlowTemplateEdgeEntity::getTemplateId)
                .set()
                .map(it -> {
                    FlowEdgeBo flowEdgeDto = new FlowEdgeBo();
                    flowEdgeDto.setId(it.getId());
                    flowEdgeDto.setStartId(it.getStartId());
                    flowEdgeDto.setNextId(it.getNextId());
                    flowEdgeDto.setType(it.getType());
                    return flowEdgeDto;
                }).collect(Collectors.toList())
                .set(FlowTemplateBo::setEdges)
                .build()
                .process(templateDTOList);
    }

    // Collects the distinct start and next ids from each template's edges and loads the nodes with
    // those ids. This calls getEdges() on every template, so edges must already be injected.
    public void injectNodes(Collection<FlowTemplateBo> templateDTOList) {
        InjectJoin.create(FlowTemplateBo.class, FlowNodeEntity.class)
                .flatMap(it -> it.getEdges().parallelStream().flatMap(edgeDto -> Stream.of(edgeDto.getStartId(), edgeDto.getNextId())).distinct().collect(Collectors.toList()))
                .on()
                .mapColumn(FlowNodeEntity::getId)
                .set()
                .map(it -> {
                    FlowNodeBo flowNodeDto = new FlowNodeBo();
                    flowNodeDto.setId(it.getId());
                    flowNodeDto.setName(it.getName());
                    flowNodeDto.setAlias(it.getAlias());
                    flowNodeDto.setCandidate(it.getCandidate());
                    // The stored handler string is split into class names with Hutool Convert. A
                    // null value gives an empty list.
                    flowNodeDto.setFlowHandlers(Optional.ofNullable(it.getFlowHandlers()).map(s -> Convert.toList(String.class, s)).orElseGet(ArrayList::new));
                    flowNodeDto.setFlowSelector(it.getFlowSelector());
                    flowNodeDto.setFlowCandidateSelector(it.getFlowCandidateSelector());
                    flowNodeDto.setType(it.getType());
                    return flowNodeDto;
                })
                .map(flowNodeDto -> {
                    // Each handler class name becomes every bean of that type. If a name cannot be
                    // loaded or looked up, the stack trace is printed and that name is skipped.
                    // The node then has fewer handlers instead of the load failing.
                    List<SimpleFlowHandler> handlers = flowNodeDto.getFlowHandlers().parallelStream()
                            .flatMap(it -> {
                                try {
                                    return MPSUtil.getBeansOfType(Class.forName(it)).values().parallelStream().map(SimpleFlowHandler.class::cast);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return Stream.empty();
                                }
                            })
                    .collect(Collectors.toList());
                    flowNodeDto.setSimpleFlowHandlers(handlers);
                    return flowNodeDto;
                })
                .map(flowNodeDto -> {
                    // A non-empty selector class name is loaded and fetched as a single bean. Any
                    // failure is printed and leaves the selector unset.
                    if (!Objects.equals(null, flowNodeDto.getFlowSelector()) && !Objects.equals("", flowNodeDto.getFlowSelector())) {
                        try {
                            flowNodeDto.setSimpleFlowSelector((SimpleFlowSelector) MPSUtil.getBean(Class.forName(flowNodeDto.getFlowSelector())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return flowNodeDto;
                })
                .map(flowNodeDto -> {
                    // Same rule as the selector above: a failure is printed and leaves the
                    // candidate selector unset.
                    if (!Objects.equals(null, flowNodeDto.getFlowCandidateSelector()) && !Objects.equals("", flowNodeDto.getFlowCandidateSelector())) {
                        try {
                            flowNodeDto.setSimpleFlowCandidateSelector((SimpleFlowCandidateSelector) MPSUtil.getBean(Class.forName(flowNodeDto.getFlowCandidateSelector())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return flowNodeDto;
                })
                .collect(Collectors.toMap(FlowNodeBo::getId, Function.identity()))
                .set(FlowTemplateBo::setNodes)
                .set((templateDto, nodeDtoMap) -> {
                    for (FlowEdgeBo flowEdgeDto : templateDto.getEdges()) {
                        flowEdgeDto.setStart(nodeDtoMap.get(flowEdgeDto.getStartId()));
                        flowEdgeDto.setNext(nodeDtoMap.get(flowEdgeDto.getNextId()));
                    }
                })
                .build()
                .process(templateDTOList);
    }
}
