/*
 * Prepares a flow instance node row before it is saved: assigns an id when the form has none and
 * copies the handler and selector class names from the form onto the entity.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import cn.hutool.core.util.IdUtil;

import com.ly.flow.repository.data.form.FlowInstanceNodeForm;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInsert;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSUpdate;
import com.ly.mybatis.mapperservice.annotation.interceptor.MapperService;

import java.util.stream.Collectors;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@MapperService(FlowInstanceNodeEntity.class)
@MPSInsert
@MPSUpdate
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowInstanceNodeMapperService {

    public void beforeInsertOrUpdate(FlowInstanceNodeForm form, FlowInstanceNodeEntity entity) {
        // A new snowflake id is copied back to the form, so the caller sees the id the row was
        // stored under.
        if (null == form.getId()) {
            entity.setId(IdUtil.getSnowflakeNextIdStr());
            form.setId(entity.getId());
        }

        // Class names are joined with commas into one column; for example, [a.H1, a.H2] becomes
        // "a.H1,a.H2". Null fields here and below leave the entity's value as it was.
        if (null != form.getFlowHandlerClasses()) {
            entity.setFlowHandlers(
                    form.getFlowHandlerClasses().parallelStream().collect(Collectors.joining(","))
            );
        }

        if (null != form.getFlowSelectorClass()) {
            entity.setFlowSelector(form.getFlowSelectorClass());
        }

        if (null != form.getFlowCandidateSelectorClass()) {
            entity.setFlowCandidateSelector(form.getFlowCandidateSelectorClass());
        }
    }
}
