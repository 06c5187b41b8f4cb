/*
 * Checks how the flow repository is wired into Spring. In the full test application, the
 * repository bean must be a FlowRepositoryService, the engine must hold that same bean, and each
 * of the six mapper services must be registered once. A second test builds a separate context from
 * FlowConfiguration plus OwnRepository. There the user's own repository is expected to push out
 * the default one, and the SimpleFlowConfiguration callbacks must run by @Order, each seeing the
 * repository the previous callback left on the engine.
 */
package com.ly.flow.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.ly.flow.core.engine.SimpleFlowConfiguration;
import com.ly.flow.core.engine.SimpleFlowEngine;
import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.repository.mybatis.config.FlowConfiguration;
import com.ly.flow.repository.mybatis.service.business.FlowRepositoryService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowHistoryMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowInstanceMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowInstanceNodeMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowNodeInstanceMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowNodeMapperService;
import com.ly.flow.repository.mybatis.service.mapperservice.FlowTemplateMapperService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

@SpringBootTest
class FlowConfigurationTest {

    /**
     * Both tests check these six types: once by counting bean names in the injected context, and
     * once with hasSingleBean in the runner's context.
     */
    private static final List<Class<?>> MAPPER_SERVICES = List.of(FlowHistoryMapperService.class, FlowInstanceMapperService.class,
            FlowInstanceNodeMapperService.class, FlowNodeInstanceMapperService.class, FlowNodeMapperService.class, FlowTemplateMapperService.class);

    @Autowired
    ApplicationContext beans;

    @Test
    void autoConfigurationSuppliesTheRepositoryTheEngineAndTheMapperServices() {
        // getBean by type fails when there is no single (or primary) candidate, so this also shows
        // the repository bean is unambiguous.
        assertThat(beans.getBean(SimpleFlowRepository.class)).isInstanceOf(FlowRepositoryService.class);
        // isSameAs compares identity, so the engine must hold the very bean in the context, not an
        // equal copy.
        assertThat(beans.getBean(SimpleFlowEngine.class).getSimpleFlowRepository()).isSameAs(beans.getBean(SimpleFlowRepository.class));
        // Counting names with hasSize(1) catches a type registered twice as well as one that is
        // absent.
        MAPPER_SERVICES.forEach(type -> assertThat(beans.getBeanNamesForType(type)).hasSize(1));
    }

    @Test
    void ownRepositoryReplacesTheDefaultAndConfigurationsApplyInOrder() {
        // This context is built apart from the injected one. Because FlowConfiguration goes in
        // through AutoConfigurations, it is processed after the user configuration, so the default
        // repository can see OwnRepository's bean.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(FlowConfiguration.class))
                .withUserConfiguration(OwnRepository.class)
                .run(context -> {
                    assertThat(context).doesNotHaveBean(FlowRepositoryService.class);
                    MAPPER_SERVICES.forEach(type -> assertThat(context).hasSingleBean(type));
                    // With @Order(1) run first, that callback sees own and then installs first,
                    // which the @Order(2) callback reports. Reversing the order would give "second
                    // saw other" as the first entry and fail containsExactly.
                    assertThat(context.getBean(OwnRepository.class).applied).containsExactly("first saw own", "second saw first");
                });
    }

    // Not a @Configuration, so that the test application's scan leaves it to the runner.
    static class OwnRepository {
        final List<String> applied = new ArrayList<>();
        /**
         * This mock is handed to Spring as the user's repository bean, and the first callback
         * compares against it by identity.
         */
        final SimpleFlowRepository own = mock(SimpleFlowRepository.class);
        /**
         * The first callback swaps this mock in, so the second callback can tell whether it ran
         * after the first.
         */
        final SimpleFlowRepository first = mock(SimpleFlowRepository.class);

        @Bean
        SimpleFlowRepository ownRepository() {
            return own;
        }

        @Bean
        @Order(2)
        SimpleFlowConfiguration second() {
            return engine -> applied.add("second saw " + (engine.getSimpleFlowRepository() == first ? "first" : "other"));
        }

        @Bean
        @Order(1)
        SimpleFlowConfiguration first() {
            return engine -> {
                // The callback records what it sees before replacing the repository, and the
                // replacement is what the next callback must observe.
                applied.add("first saw " + (engine.getSimpleFlowRepository() == own ? "own" : "other"));
                engine.setSimpleFlowRepository(first);
            };
        }
    }
}
