/*
 * Prepares a FlowNodeEntity before insert or update: it assigns a snowflake id when the form has
 * none and copies the class-name settings from the form onto the entity.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import cn.hutool.core.util.IdUtil;

import com.ly.flow.repository.data.form.FlowNodeForm;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeEntity;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInsert;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSUpdate;
import com.ly.mybatis.mapperservice.annotation.interceptor.MapperService;

import java.util.stream.Collectors;

import org.springframework.core.annotation.Order;

@MapperService({FlowNodeEntity.class})
@MPSInsert
@MPSUpdate
@Order(Integer.MIN_VALUE)
public class FlowNodeMapperService {
    public void beforeInsertOrUpdate(FlowNodeForm form, FlowNodeEntity entity) {
        // The generated id is also written back to the form, so later steps that read form.getId()
        // see the stored value.
        if (form.getId() == null) {
            entity.setId(IdUtil.getSnowflakeNextIdStr());
            form.setId(entity.getId());
        }
        // Handler class names are joined with commas, e.g. [a.H1, b.H2] becomes "a.H1,b.H2". Null
        // form fields leave the entity's value unchanged.
        if (form.getFlowHandlerClasses() != null)
            entity.setFlowHandlers(form.getFlowHandlerClasses().parallelStream().collect(Collectors.joining(",")));
        if (form.getFlowSelectorClass() != null) entity.setFlowSelector(form.getFlowSelectorClass());
        if (form.getFlowCandidateSelectorClass() != null)
            entity.setFlowCandidateSelector(form.getFlowCandidateSelectorClass());
    }
}
