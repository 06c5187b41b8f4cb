/*
 * Keeps the child tables of a flow node instance in step with its form, and reads them back into
 * FlowNodeInstanceBo objects. Each postInsertOrUpdate method reconciles one table keyed by the
 * node instance id. A null form field leaves that table alone; otherwise rows missing from the
 * form are deleted and the rest are upserted in one batch. The inject methods do the reverse: they
 * join child rows onto a collection of BOs by id, then replace any field still null with an empty
 * list or map. Form values are stored as a JSON string plus the value's class name, so they can be
 * rebuilt with their original type.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.ly.flow.repository.data.bo.FlowNodeBo;
import com.ly.flow.repository.data.bo.FlowNodeInstanceBo;
import com.ly.flow.repository.data.form.FlowNodeInstanceForm;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceApproverEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceFormEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceGlobalFormEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceOriginApproverEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstancePrevEntity;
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
import java.util.stream.Collectors;

import org.springframework.core.annotation.Order;

/**
 * Order(Integer.MIN_VALUE) gives this bean the highest precedence Spring's ordering can express.
 */
@MapperService({FlowNodeInstanceEntity.class})
@MPSInsert
@MPSUpdate
@MPSInject
@Order(Integer.MIN_VALUE)
public class FlowNodeInstanceMapperService {
    //------------------------------插入后处理（过程数据）------------------
    public void postInsertOrUpdatePrev(FlowNodeInstanceForm form,FlowNodeInstanceEntity entity){
        // Null means no predecessors were sent, so stored rows are kept. An empty list deletes
        // every predecessor row of this node instance, because the notIn clause is then skipped.
        // Example: stored A,B and form B,C deletes A, then upserts B and C.
        if (form.getPrevNodeInstanceIds() != null){
            //删除 prev 本身的id 不在 prevNodeInstanceIds 中的数据
            LambdaUpdateWrapper<FlowNodeInstancePrevEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowNodeInstancePrevEntity::getNodeInstanceId, form.getId());
            if (!form.getPrevNodeInstanceIds().isEmpty()) wrapper.notIn(FlowNodeInstancePrevEntity::getPrevNodeInstanceId, form.getPrevNodeInstanceIds());
            // A false result from the delete aborts with a RuntimeException before anything is
            // inserted.
            if (!MPSUtil.delete(FlowNodeInstancePrevEntity.class,wrapper)) throw new RuntimeException("FlowNodeInstancePrevEntity 删除失败");

            // 获取新上一级节点id
            List<FlowNodeInstancePrevEntity> prevEntities = form.getPrevNodeInstanceIds()
                    .parallelStream()
                    .map(prevNodeId -> {
                        FlowNodeInstancePrevEntity e = new FlowNodeInstancePrevEntity();
                        e.setNodeInstanceId(form.getId());
                        e.setPrevNodeInstanceId(prevNodeId);
                        return e;
                    }).collect(Collectors.toList());
            // Kept ids such as B in the example above still have their rows after the delete, so
            // they go through insertOrUpdateBatch along with the new ones.
            if (!prevEntities.isEmpty()) MPSUtil.insertOrUpdateBatch(prevEntities);
        }
    }

    public void postInsertOrUpdateForm(FlowNodeInstanceForm form, FlowNodeInstanceEntity entity){
        // Same null-versus-empty rule as the predecessors, applied to the keys of the global form
        // map.
        if (form.getFormData() != null){
            //删除 form 本身的id 不在 formData key 中的数据
            LambdaUpdateWrapper<FlowNodeInstanceGlobalFormEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowNodeInstanceGlobalFormEntity::getNodeInstanceId, form.getId());
            if (!form.getFormData().isEmpty()) wrapper.notIn(FlowNodeInstanceGlobalFormEntity::getFormKey, form.getFormData().keySet());
            if (!MPSUtil.delete(FlowNodeInstanceGlobalFormEntity.class,wrapper)) throw new RuntimeException("FlowNodeInstanceGlobalFormEntity 删除失败");

            List<FlowNodeInstanceGlobalFormEntity> formEntities = form.getFormData()
                    .entrySet()
                    .parallelStream()
                    .map(entry -> {
                        FlowNodeInstanceGlobalFormEntity e = new FlowNodeInstanceGlobalFormEntity();
                        e.setNodeInstanceId(form.getId());
                        e.setFormKey(entry.getKey());
                        // A null value gives an empty string for both the value and the class
                        // name. injectFormData drops rows with an empty class name, so such a key
                        // is not read back. A value of 3 is stored with class "java.lang.Integer".
                        e.setFormValue(Optional.of(entry).map(Map.Entry::getValue).map(JsonUtil::obj2String).orElse(""));
                        e.setFormValueClass(Optional.of(entry).map(Map.Entry::getValue).map(Object::getClass).map(Class::getName).orElse(""));
                        return e;
                    }).collect(Collectors.toList());
            if (!formEntities.isEmpty()) MPSUtil.insertOrUpdateBatch(formEntities);
        }
    }

    public void postInsertOrUpdateLocalForm(FlowNodeInstanceForm form, FlowNodeInstanceEntity entity){
        // The map is shaped {approver: {formKey: value}}, so stale rows are removed at two levels
        // before the upsert.
        if (form.getLocalFormData() != null){
            //删除 form 本身的id 不在 localFormData key 中的第一层数据
            LambdaUpdateWrapper<FlowNodeInstanceFormEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowNodeInstanceFormEntity::getNodeInstanceId, form.getId());
            // This first pass removes rows of approvers that are no longer keys of the map; an
            // empty map removes all local form rows of the node instance.
            if (!form.getLocalFormData().isEmpty()) wrapper.notIn(FlowNodeInstanceFormEntity::getApprover, form.getLocalFormData().keySet());
            if (!MPSUtil.delete(FlowNodeInstanceFormEntity.class,wrapper)) throw new RuntimeException("FlowNodeInstanceFormEntity 删除失败");

            // This second pass removes, per remaining approver, the form keys missing from that
            // approver's map; an empty inner map clears all rows of that approver.
            for (Map.Entry<String, Map<String, Object>> entry : form.getLocalFormData().entrySet()) {
                String approver = entry.getKey();
                Map<String, Object> formData = entry.getValue();
                //删除该 approver 在本节点下的数据  {approver : {formKey : formValue1,formKey2 : formValue2}}
                LambdaUpdateWrapper<FlowNodeInstanceFormEntity> w = new LambdaUpdateWrapper<>();
                w.eq(FlowNodeInstanceFormEntity::getNodeInstanceId, form.getId())
                        .eq(FlowNodeInstanceFormEntity::getApprover, approver);
                if (!formData.isEmpty()) w.notIn(FlowNodeInstanceFormEntity::getFormKey,formData.keySet());
                if (!MPSUtil.delete(FlowNodeInstanceFormEntity.class,w)) throw new RuntimeException("FlowNodeInstanceFormEntity 删除失败");
            }

            // Flattens the nested map into one row per approver and form key, encoded the same way
            // as the global form rows.
            List<FlowNodeInstanceFormEntity> formEntities = form.getLocalFormData().entrySet()
                    .parallelStream()
                    .flatMap(localFormEntry -> {
                        Map<String, Object> formData = localFormEntry.getValue();
                        return formData.entrySet().parallelStream().map(formEntry -> {
                            FlowNodeInstanceFormEntity e = new FlowNodeInstanceFormEntity();
                            e.setNodeInstanceId(form.getId());
                            e.setApprover(localFormEntry.getKey());
                            e.setFormKey(formEntry.getKey());
                            e.setFormValue(Optional.of(formEntry).map(Map.Entry::getValue).map(JsonUtil::obj2String).orElse(""));
                            e.setFormValueClass(Optional.of(formEntry).map(Map.Entry::getValue).map(Object::getClass).map(Class::getName).orElse(""));
                            return e;
                        });
                    }).collect(Collectors.toList());
            if (!formEntities.isEmpty()) MPSUtil.insertOrUpdateBatch(formEntities);
        }
    }

    public void postInsertOrUpdateApprovers(FlowNodeInstanceForm form, FlowNodeInstanceEntity entity){
        // Same reconcile pattern as the predecessors: null leaves the approver rows untouched,
        // empty deletes them all, otherwise unlisted approvers are deleted and listed ones
        // upserted.
        if (form.getApprovers() != null){
            LambdaUpdateWrapper<FlowNodeInstanceApproverEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowNodeInstanceApproverEntity::getNodeInstanceId, form.getId());
            if (!form.getApprovers().isEmpty()) wrapper.notIn(FlowNodeInstanceApproverEntity::getApprover, form.getApprovers());
            if (!MPSUtil.delete(FlowNodeInstanceApproverEntity.class,wrapper)) throw new RuntimeException("FlowNodeInstanceApproverEntity 删除失败");

            List<FlowNodeInstanceApproverEntity> approverEntities = form.getApprovers()
                    .parallelStream()
                    .map(approver -> {
                        FlowNodeInstanceApproverEntity e = new FlowNodeInstanceApproverEntity();
                        e.setNodeInstanceId(form.getId());
                        e.setApprover(approver);
                        return e;
                    }).collect(Collectors.toList());
            if (!approverEntities.isEmpty()) MPSUtil.insertOrUpdateBatch(approverEntities);
        }
    }

    public void postInsertOrUpdateOriginApprovers(FlowNodeInstanceForm form, FlowNodeInstanceEntity entity){
        // Same reconcile pattern as the approvers, kept in the separate origin approver table.
        if (form.getOriginApprovers() != null){
            LambdaUpdateWrapper<FlowNodeInstanceOriginApproverEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowNodeInstanceOriginApproverEntity::getNodeInstanceId, form.getId());
            if (!form.getOriginApprovers().isEmpty()) wrapper.notIn(FlowNodeInstanceOriginApproverEntity::getApprover, form.getOriginApprovers());
            if (!MPSUtil.delete(FlowNodeInstanceOriginApproverEntity.class,wrapper)) throw new RuntimeException("FlowNodeInstanceOriginApproverEntity 删除失败");

            List<FlowNodeInstanceOriginApproverEntity> approverEntities = form.getOriginApprovers()
                    .parallelStream()
                    .map(approver -> {
                        FlowNodeInstanceOriginApproverEntity e = new FlowNodeInstanceOriginApproverEntity();
                        e.setNodeInstanceId(form.getId());
                        e.setApprover(approver);
                        return e;
                    }).collect(Collectors.toList());
            if (!approverEntities.isEmpty()) MPSUtil.insertOrUpdateBatch(approverEntities);
        }
    }
    //------------------------------注入查询---------------------------------------
    public void injectPrev(Collection<FlowNodeInstanceBo> vos) {
        // Matches FlowNodeInstancePrevEntity rows whose nodeInstanceId equals the BO id, and sets
        // the collected prevNodeInstanceId values as that BO's list.
        IProcessInject<FlowNodeInstanceBo> inject = InjectJoin.create(FlowNodeInstanceBo.class, FlowNodeInstancePrevEntity.class)
                .map(FlowNodeInstanceBo::getId).on().mapColumn(FlowNodeInstancePrevEntity::getNodeInstanceId).set()
                .map(FlowNodeInstancePrevEntity::getPrevNodeInstanceId).collect(Collectors.toList()).set(FlowNodeInstanceBo::setPrevNodeInstanceIds).build();
        inject.process(vos);
        // Any BO still holding null after the join gets an empty list, so every BO leaves this
        // method with a non-null list.
        for (FlowNodeInstanceBo vo : vos) {
            if (vo.getPrevNodeInstanceIds() == null) vo.setPrevNodeInstanceIds(new ArrayList<>());
        }
    }

    public void injectFormData(Collection<FlowNodeInstanceBo> vos) {
        // Rows with a null or empty class name (stored for null values) are skipped. The others
        // are grouped per BO id into a formKey-to-value map. Two rows with the same formKey for
        // one node instance would make Collectors.toMap throw IllegalStateException.
        InjectJoin.create(FlowNodeInstanceBo.class, FlowNodeInstanceGlobalFormEntity.class)
                .map(FlowNodeInstanceBo::getId).on().mapColumn(FlowNodeInstanceGlobalFormEntity::getNodeInstanceId).set()
                .filter(formEntity -> !Objects.equals(null, formEntity.getFormValueClass()) && !Objects.equals("", formEntity.getFormValueClass()))
                .collect(
                        Collectors.toMap(
                                FlowNodeInstanceGlobalFormEntity::getFormKey,
                                formEntity -> {
                                    try {
                                        // The stored class name picks the type the JSON is parsed
                                        // into. An unknown class or a parse failure is rethrown as
                                        // a RuntimeException and fails the whole injection.
                                        return JsonUtil.string2Obj(formEntity.getFormValue(), Class.forName(formEntity.getFormValueClass()));
                                    } catch (Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                        )
                ).set(FlowNodeInstanceBo::setFormData).build().process(vos);
        for (FlowNodeInstanceBo vo : vos) {
            // Gives BOs without global form rows an empty map instead of null.
            if (vo.getFormData() == null) vo.setFormData(new HashMap<>());
        }
    }

    public void injectLocalFormData(Collection<FlowNodeInstanceBo> vos) {
        // Groups the local form rows per BO first by approver, then by formKey, rebuilding the
        // {approver: {formKey: value}} shape that postInsertOrUpdateLocalForm stored. Duplicate
        // keys and bad class names fail the same way as in injectFormData.
        InjectJoin.create(FlowNodeInstanceBo.class, FlowNodeInstanceFormEntity.class)
                .map(FlowNodeInstanceBo::getId).on().mapColumn(FlowNodeInstanceFormEntity::getNodeInstanceId).set()
                .filter(formEntity -> !Objects.equals(null, formEntity.getFormValueClass()) && !Objects.equals("", formEntity.getFormValueClass()))
                .collect(
                        Collectors.groupingBy(
                                FlowNodeInstanceFormEntity::getApprover,
                                Collectors.toMap(
                                        FlowNodeInstanceFormEntity::getFormKey,
                                        formEntity -> {
                                            try {
                                                return JsonUtil.string2Obj(formEntity.getFormValue(), Class.forName(formEntity.getFormValueClass()));
                                            } catch (Exception e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                )
                        )
                ).set(FlowNodeInstanceBo::setLocalFormData).build().process(vos);
        for (FlowNodeInstanceBo vo : vos) {
            if (vo.getLocalFormData() == null) vo.setLocalFormData(new HashMap<>());
        }
    }

    public void injectNodes(Collection<FlowNodeInstanceBo> vos) {
        // Unlike the other joins, this one matches the BO's nodeId, not its id, against the node
        // entity's id, and builds one FlowNodeBo per matched node.
        InjectJoin.create(FlowNodeInstanceBo.class, FlowInstanceNodeEntity.class)
                .map(FlowNodeInstanceBo::getNodeId)
                .on()
                .mapColumn(FlowInstanceNodeEntity::getId)
                .set()
                .map(nodeEntity -> {
                    FlowNodeBo flowNodeVo = new FlowNodeBo();
                    flowNodeVo.setId(nodeEntity.getId());
                    flowNodeVo.setName(nodeEntity.getName());
                    flowNodeVo.setAlias(nodeEntity.getAlias());
                    flowNodeVo.setCandidate(nodeEntity.getCandidate());
                    // The stored handler string is turned back into a list with Convert.toList; a
                    // null column gives an empty list.
                    flowNodeVo.setFlowHandlers(Optional.ofNullable(nodeEntity.getFlowHandlers()).map(s -> Convert.toList(String.class, s)).orElseGet(ArrayList::new));
                    flowNodeVo.setFlowSelector(nodeEntity.getFlowSelector());
                    flowNodeVo.setFlowCandidateSelector(nodeEntity.getFlowCandidateSelector());
                    flowNodeVo.setType(nodeEntity.getType());
                    return flowNodeVo;
                }).set(FlowNodeInstanceBo::setNode).build().process(vos);
    }

    public void injectApprovers(Collection<FlowNodeInstanceBo> vos) {
        // Collects the approver names per node instance id into each BO's approvers list.
        InjectJoin.create(FlowNodeInstanceBo.class, FlowNodeInstanceApproverEntity.class)
                .map(FlowNodeInstanceBo::getId).on().mapColumn(FlowNodeInstanceApproverEntity::getNodeInstanceId).set()
                .map(FlowNodeInstanceApproverEntity::getApprover).collect(Collectors.toList()).set(FlowNodeInstanceBo::setApprovers).build().process(vos);
        for (FlowNodeInstanceBo vo : vos) {
            if (vo.getApprovers() == null) vo.setApprovers(new ArrayList<>());
        }
    }

    public void injectOriginApprovers(Collection<FlowNodeInstanceBo> vos) {
        // Same as injectApprovers, but reads the origin approver table and fills originApprovers.
        InjectJoin.create(FlowNodeInstanceBo.class, FlowNodeInstanceOriginApproverEntity.class)
                .map(FlowNodeInstanceBo::getId).on().mapColumn(FlowNodeInstanceOriginApproverEntity::getNodeInstanceId).set()
                .map(FlowNodeInstanceOriginApproverEntity::getApprover).collect(Collectors.toList()).set(FlowNodeInstanceBo::setOriginApprovers).build().process(vos);
        for (FlowNodeInstanceBo vo : vos) {
            if (vo.getOriginApprovers() == null) vo.setOriginApprovers(new ArrayList<>());
        }
    }
}
