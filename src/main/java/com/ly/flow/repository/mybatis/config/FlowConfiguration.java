/*
 * Spring configuration that wires the flow engine to its storage. It builds the engine on
 * whichever SimpleFlowRepository bean the context holds and lets each optional
 * SimpleFlowConfiguration bean adjust that engine before it is published. It also registers the
 * six mapper service beans.
 */
package com.ly.flow.repository.mybatis.config;

import com.ly.flow.core.engine.SimpleFlowConfiguration;
import com.ly.flow.core.engine.SimpleFlowEngine;
import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.repository.mybatis.service.business.FlowRepositoryService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowHistoryMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowInstanceMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowInstanceNodeMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowNodeInstanceMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowNodeMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowTemplateMapperService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 流程配置
 */
@Configuration
public class FlowConfiguration {

    /**
     * Registered only when the context has no other SimpleFlowRepository bean, so an application
     * can supply its own repository and this default is skipped.
     */
    @ConditionalOnMissingBean
    @Bean
    public SimpleFlowRepository flowRepository() {
        return new FlowRepositoryService();
    }

    /**
     * Also skipped when another SimpleFlowEngine bean exists; the repository parameter is either
     * the default above or the application's replacement.
     */
    @ConditionalOnMissingBean
    @Bean
    public SimpleFlowEngine flowEngine(SimpleFlowRepository simpleFlowRepository, @Autowired(required = false) List<SimpleFlowConfiguration> configurations) {
        SimpleFlowEngine simpleFlowEngine = new SimpleFlowEngine(simpleFlowRepository);
        // With required = false and no SimpleFlowConfiguration beans, the list can arrive as null,
        // and iterating it would throw.
        if (configurations != null) {
            // Every configuration changes the same engine instance, in the list's order, before it
            // is returned, so consumers receive it already configured.
            for (SimpleFlowConfiguration configuration : configurations) {
                configuration.config(simpleFlowEngine);
            }
        }
        return simpleFlowEngine;
    }

    /**
     * The mapper service beans carry no condition and are registered whenever this configuration
     * loads.
     */
    @Bean
    public FlowHistoryMapperService flowHistoryMapperService() {
        return new FlowHistoryMapperService();
    }

    @Bean
    public FlowInstanceMapperService flowInstanceMapperService() {
        return new FlowInstanceMapperService();
    }

    @Bean
    public FlowInstanceNodeMapperService flowInstanceNodeMapperService() {
        return new FlowInstanceNodeMapperService();
    }

    @Bean
    public FlowNodeInstanceMapperService flowNodeInstanceMapperService() {
        return new FlowNodeInstanceMapperService();
    }

    @Bean
    public FlowNodeMapperService flowNodeMapperService() {
        return new FlowNodeMapperService();
    }

    @Bean
    public FlowTemplateMapperService flowTemplateMapperService() {
        return new FlowTemplateMapperService();
    }
}
