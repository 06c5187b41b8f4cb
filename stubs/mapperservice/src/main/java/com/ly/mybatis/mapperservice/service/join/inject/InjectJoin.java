// Stand-in for the outside mapper-service library (com.ly.mybatis.mapperservice), which cannot be had here.
package com.ly.mybatis.mapperservice.service.join.inject;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IProcessInject;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Stand-in for the outside mapper-service library's InjectJoin. It joins to main objects of type M
 * the rows of type J whose column matches their keys (one query per join for the whole
 * collection), then hands each main object its joined elements through filter, map, set and
 * collect. S is the type the keys are taken from: M, or the rows of the join before a subJoin.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class InjectJoin<M, S, J> {

    private final List<Step> steps;
    private final Step step = new Step();

    private InjectJoin(List<Step> steps, Class<?> rowClass) {
        this.steps = steps;
        step.rowClass = rowClass;
        steps.add(step);
    }

    public static <M, J> InjectJoin<M, M, J> create(Class<M> mainClass, Class<J> joinClass) {
        return new InjectJoin<>(new ArrayList<>(), joinClass);
    }

    public InjectJoin<M, S, J> map(Function<S, ?> key) {
        return flatMap(source -> Collections.singletonList(key.apply(source)));
    }

    public InjectJoin<M, S, J> flatMap(Function<S, ? extends Collection<?>> keys) {
        step.keys = (Function) keys;
        return this;
    }

    public On<M, J> on() {
        return new On<>(steps, step);
    }

    /**
     * The side of the join that the keys meet: an entity column, or a Bo property and the entity
     * column it is read from.
     */
    public static class On<M, J> {
        private final List<Step> steps;
        private final Step step;

        private On(List<Step> steps, Step step) {
            this.steps = steps;
            this.step = step;
        }

        public On<M, J> mapColumn(SFunction<J, ?> column) {
            step.rowKey = (Function) column;
            return column(step.rowClass, (SFunction) column);
        }

        public On<M, J> map(Function<J, ?> rowKey) {
            step.rowKey = (Function) rowKey;
            return this;
        }

        public <E> On<M, J> column(Class<E> entityClass, SFunction<E, ?> column) {
            step.entityClass = entityClass;
            step.column = column;
            return this;
        }

        public <N> InjectJoin<M, J, N> subJoin(Class<N> joinClass) {
            return new InjectJoin<>(steps, joinClass);
        }

        public Each<M, J> set() {
            return new Each<>(new Plan<>(steps));
        }
    }

    /**
     * The joined elements of each main object.
     */
    public static class Each<M, E> {
        private final Plan<M> plan;

        private Each(Plan<M> plan) {
            this.plan = plan;
        }

        public Each<M, E> filter(Predicate<? super E> predicate) {
            plan.each(elements -> elements.stream().filter(element -> predicate.test((E) element)).collect(Collectors.toList()));
            return this;
        }

        public <R> Each<M, R> map(Function<? super E, ? extends R> mapper) {
            plan.each(elements -> elements.stream().map(element -> (Object) mapper.apply((E) element)).collect(Collectors.toList()));
            return (Each<M, R>) this;
        }

        public Each<M, E> set(BiConsumer<M, E> setter) {
            plan.elementSteps.add((main, elements) -> {
                elements.forEach(element -> setter.accept((M) main, (E) element));
                return elements;
            });
            return this;
        }

        public <R> Collected<M, R> collect(Collector<? super E, ?, R> collector) {
            plan.collector = elements -> elements.stream().collect((Collector) collector);
            return new Collected<>(plan);
        }

        public IProcessInject<M> build() {
            return plan;
        }
    }

    /**
     * What the elements of each main object were collected into.
     */
    public static class Collected<M, R> {
        private final Plan<M> plan;

        private Collected(Plan<M> plan) {
            this.plan = plan;
        }

        public Collected<M, R> set(BiConsumer<M, R> setter) {
            plan.setters.add((BiConsumer) setter);
            return this;
        }

        public IProcessInject<M> build() {
            return plan;
        }
    }

    private static class Step {
        private Class<?> rowClass;
        private Class<?> entityClass;
        private SFunction<?, ?> column;
        private Function<Object, Collection<?>> keys;
        private Function<Object, Object> rowKey;

        // For each main object, the rows joined to the keys of its sources.
        private List<List<Object>> join(List<List<Object>> sources) {
            Set<Object> allKeys = new LinkedHashSet<>();
            sources.forEach(list -> list.forEach(source -> allKeys.addAll(keys(source))));
            Map<Object, List<Object>> rows = MPSUtil.list(rowClass, entityClass, column, allKeys).stream().collect(Collectors.groupingBy(rowKey));
            List<List<Object>> joined = new ArrayList<>();
            for (List<Object> list : sources) {
                List<Object> elements = new ArrayList<>();
                list.forEach(source -> keys(source).forEach(key -> elements.addAll(rows.getOrDefault(key, Collections.emptyList()))));
                joined.add(elements);
            }
            return joined;
        }

        private List<Object> keys(Object source) {
            return keys.apply(source).stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
    }

    private static class Plan<M> implements IProcessInject<M> {
        private final List<Step> steps;
        private final List<BiFunction<Object, List<Object>, List<Object>>> elementSteps = new ArrayList<>();
        private final List<BiConsumer<Object, Object>> setters = new ArrayList<>();
        private Function<List<Object>, Object> collector;

        private Plan(List<Step> steps) {
            this.steps = steps;
        }

        private void each(Function<List<Object>, List<Object>> elementStep) {
            elementSteps.add((main, elements) -> elementStep.apply(elements));
        }

        @Override
        public void process(Collection<M> collection) {
            List<List<Object>> joined = collection.stream().map(Collections::<Object>singletonList).collect(Collectors.toList());
            for (Step step : steps) {
                joined = step.join(joined);
            }
            int index = 0;
            for (M main : collection) {
                List<Object> elements = joined.get(index++);
                for (BiFunction<Object, List<Object>, List<Object>> elementStep : elementSteps) {
                    elements = elementStep.apply(main, elements);
                }
                if (collector != null) {
                    Object result = collector.apply(elements);
                    setters.forEach(setter -> setter.accept(main, result));
                }
            }
        }
    }
}
