/*
 * Persists and loads the parts of a flow history that live outside its own row: key/value form
 * data, its node instance and its previous history. postInsertOrUpdateForm syncs the stored form
 * data rows for a saved history, and the inject methods fill FlowHistoryBo objects in bulk through
 * InjectJoin joins. Each form value is written as a serialized string plus the value's class name,
 * and injectForm uses that class name to rebuild typed values.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.ly.flow.repository.data.bo.FlowHistoryBo;
import com.ly.flow.repository.data.bo.FlowNodeInstanceBo;
import com.ly.flow.repository.data.form.FlowHistoryForm;
import com.ly.flow.repository.mybatis.model.entity.FlowHistoryEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowHistoryFormEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceEntity;
import com.ly.flow.repository.mybatis.util.JsonUtil;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInject;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInsert;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSUpdate;
import com.ly.mybatis.mapperservice.annotation.interceptor.MapperService;
import com.ly.mybatis.mapperservice.service.join.inject.InjectJoin;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IProcessInject;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * The inject order names the three inject methods below: injectFlowNodeInstance first, then
 * injectForm, then injectPrevHistory.
 */
@MapperService(FlowHistoryEntity.class)
@MPSInsert
@MPSUpdate
@MPSInject(order = {"injectFlowNodeInstance", "injectForm", "injectPrevHistory"})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowHistoryMapperService {

    // The entity must already carry its id, since every row deleted or written here is keyed by
    // it. A null form data map leaves stored rows untouched. An empty map deletes all of them,
    // because the key filter is then skipped and only the history id condition remains.
    public void postInsertOrUpdateForm(FlowHistoryForm form, FlowHistoryEntity entity) {
        if (null != form.getFormData()) {
            // remove stored form entries whose keys are no longer present
            LambdaUpdateWrapper<FlowHistoryFormEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowHistoryFormEntity::getHistoryId, entity.getId());
            if (!form.getFormData().isEmpty()) {
                wrapper.notIn(FlowHistoryFormEntity::getFormKey, form.getFormData().keySet());
            }
            // A false result from the delete stops the save with a RuntimeException before any new
            // rows are written.
            if (!MPSUtil.delete(FlowHistoryFormEntity.class, wrapper)) {
                throw new RuntimeException("FlowHistoryFormEntity 删除失败");
            }
            List<FlowHistoryFormEntity> formEntities = form.getFormData().entrySet().parallelStream()
                    .map(entry -> {
                        final FlowHistoryFormEntity formEntity = new FlowHistoryFormEntity();
                        formEntity.setHistoryId(entity.getId());
                        formEntity.setFormKey(entry.getKey());
                        // A null value is stored as an empty string with an empty class name, and
                        // injectForm skips rows with an empty class, so null entries do not come
                        // back on load.
                        formEntity.setFormValue(Optional.ofNullable(entry.getValue())
                                .map(JsonUtil::obj2String).orElse(""));
                        // The runtime class name lets the value be rebuilt with its type; for
                        // example, an Integer value records java.lang.Integer.
                        formEntity.setFormValueClass(null == entry.getValue() ? "" : entry.getValue().getClass().getName());
                        return formEntity;
                    }).collect(Collectors.toList());
            if (!formEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(formEntities);
            }
        }
    }

    // Groups form rows by history id into a key-to-value map, rebuilding each value from its
    // stored string with Class.forName on the recorded class. An unloadable class aborts with a
    // RuntimeException. Two rows with the same key for one history make Collectors.toMap throw
    // IllegalStateException.
    public void injectForm(Collection<FlowHistoryBo> vos) {
        IProcessInject<FlowHistoryBo> inject = InjectJoin.create(FlowHistoryBo.class, FlowHistoryFormEntity.class)
                .map(FlowHistoryBo::getId).on()
                .mapColumn(FlowHistoryFormEntity::getHistoryId).set()
                .filter(formEntity -> !Objects.equals(null, formEntity.getFormValueClass()) && !Objects.equals("", formEntity.getFormValueClass()))
                .collect(Collectors.toMap(
                        FlowHistoryFormEntity::getFormKey,
                        formEntity -> {
                            try {
                                return JsonUtil.string2Obj(formEntity.getFormValue(), Class.forName(formEntity.getFormValueClass()));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                )).set(FlowHistoryBo::setFormData)
                .build();

        inject.process(vos);
        // Any history still without form data gets an empty map, so callers can read getFormData
        // without a null check.
        for (FlowHistoryBo vo : vos) {
            if (null == vo.getFormData()) {
                vo.setFormData(new HashMap<>());
            }
        }
    }

    // Sets on each history the node instance whose FlowNodeInstanceEntity id equals the history's
    // node instance id.
    public void injectFlowNodeInstance(Collection<FlowHistoryBo> vos) {
        IProcessInject<FlowHistoryBo> inject = InjectJoin.create(FlowHistoryBo.class, FlowNodeInstanceBo.class)
                .map(FlowHistoryBo::getNodeInstanceId).on()
                .map(FlowNodeInstanceBo::getId).column(FlowNodeInstanceEntity.class, FlowNodeInstanceEntity::getId).set()
                .set(FlowHistoryBo::setNodeInstance).build();
        inject.process(vos);
    }

    // Self-join: each history gets the history whose id equals its prevId, which links it one step
    // back in its chain.
    public void injectPrevHistory(Collection<FlowHistoryBo> vos) {
        IProcessInject<FlowHistoryBo> inject = InjectJoin.create(FlowHistoryBo.class, FlowHistoryBo.class)
                .map(FlowHistoryBo::getPrevId).on()
                .map(FlowHistoryBo::getId).column(FlowHistoryEntity.class, FlowHistoryEntity::getId).set()
                .set(FlowHistoryBo::setPrevHistory).build();
        inject.process(vos);
    }
}
