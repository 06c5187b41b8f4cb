// Stand-in for the outside mapper-service library (com.ly.mybatis.mapperservice), which cannot be had here.
package com.ly.mybatis.mapperservice.util;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInject;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSInsert;
import com.ly.mybatis.mapperservice.annotation.interceptor.MPSUpdate;
import com.ly.mybatis.mapperservice.annotation.interceptor.MapperService;
import com.ly.mybatis.mapperservice.model.Result;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.reflection.property.PropertyNamer;
import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Stand-in for the outside mapper-service library's MPSUtil. It writes and reads entities on the
 * application's DataSource with Spring JDBC, taking table, column and key names from MyBatis-Plus's
 * TableInfo, and runs the hooks and inject methods of the {@link MapperService} beans. As an
 * auto-configuration it takes the application context when that starts.
 */
@Configuration(proxyBeanMethods = false)
public class MPSUtil implements ApplicationContextAware {

    private static final Pattern PARAMETER = Pattern.compile("#\\{ew\\.paramNameValuePairs\\.(\\w+)[^}]*}");

    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context.getBeansOfType(type);
    }

    /**
     * The row of that id, or the Bo that an {@link MPSInject} mapper service of the entity fills.
     */
    @SuppressWarnings("unchecked")
    public static <T> Result<T> detail(Class<?> entityClass, Serializable id) {
        try {
            TableInfo info = tableInfo(entityClass);
            List<?> rows = query(boClass(entityClass), entityClass, info.getKeyColumn(), Collections.singletonList(id));
            return rows.isEmpty() ? Result.fail(info.getTableName() + " has no row " + id) : Result.ok((T) rows.get(0));
        } catch (Exception e) {
            return Result.fail(message(e));
        }
    }

    /**
     * Writes an entity, or the entity that a form is copied into, between the hooks of its mapper
     * services.
     */
    @SuppressWarnings("unchecked")
    public static <T> Result<T> insertOrUpdate(Object formOrEntity) {
        try {
            Class<?> entityClass = entityClass(formOrEntity.getClass());
            Object entity = formOrEntity;
            if (entityClass != formOrEntity.getClass()) {
                entity = BeanUtils.instantiateClass(entityClass);
                BeanUtils.copyProperties(formOrEntity, entity);
            }
            TableInfo info = tableInfo(entityClass);
            if (key(info, entity) == null) {
                info.setPropertyValue(entity, info.getKeyProperty(), indexedId(info, entity));
            }
            boolean update = key(info, entity) != null && 0 < jdbc().queryForObject(
                    "SELECT COUNT(*) FROM " + info.getTableName() + " WHERE " + info.getKeyColumn() + " = ?", Integer.class, key(info, entity));
            List<Object> services = mapperServices(entityClass, update ? MPSUpdate.class : MPSInsert.class);
            runHooks(services, "beforeInsertOrUpdate", formOrEntity, entity);
            Map<String, Object> columns = columns(info, entity);
            if (update && !columns.isEmpty()) {
                jdbc().update("UPDATE " + info.getTableName() + " SET " + String.join(" = ?, ", columns.keySet()) + " = ? WHERE "
                        + info.getKeyColumn() + " = ?", Stream.concat(columns.values().stream(), Stream.of(key(info, entity))).toArray());
            } else if (!update) {
                if (key(info, entity) == null && info.getIdType() == IdType.ASSIGN_ID) {
                    info.setPropertyValue(entity, info.getKeyProperty(), IdWorker.getIdStr());
                }
                Map<String, Object> row = new LinkedHashMap<>(Map.of(info.getKeyColumn(), key(info, entity)));
                row.putAll(columns);
                jdbc().update("INSERT INTO " + info.getTableName() + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
            }
            runHooks(services, "postInsertOrUpdate", formOrEntity, entity);
            return Result.ok((T) entity);
        } catch (Exception e) {
            return Result.fail(message(e));
        }
    }

    public static boolean insertOrUpdateBatch(Collection<?> collection) {
        return collection.stream().map(element -> insertOrUpdate(element).isSuccess()).reduce(true, Boolean::logicalAnd);
    }

    public static <E> boolean delete(Class<E> entityClass, Wrapper<E> wrapper) {
        try {
            TableInfo info = tableInfo(entityClass);
            Map<String, Object> values = ((AbstractWrapper<?, ?, ?>) wrapper).getParamNameValuePairs();
            List<Object> parameters = new ArrayList<>();
            Matcher matcher = PARAMETER.matcher(wrapper.getSqlSegment());
            StringBuilder where = new StringBuilder();
            while (matcher.find()) {
                parameters.add(values.get(matcher.group(1)));
                matcher.appendReplacement(where, "?");
            }
            matcher.appendTail(where);
            jdbc().update("DELETE FROM " + info.getTableName() + (where.isEmpty() ? "" : " WHERE " + where), parameters.toArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The rows of the entity whose column holds one of the values, as entities or as the Bo of
     * rowClass filled by its inject methods.
     */
    public static <T> List<T> list(Class<T> rowClass, Class<?> entityClass, SFunction<?, ?> column, Collection<?> values) {
        String property = PropertyNamer.methodToProperty(LambdaUtils.extract(column).getImplMethodName());
        tableInfo(entityClass);
        return values.isEmpty() ? new ArrayList<>()
                : query(rowClass, entityClass, LambdaUtils.getColumnMap(entityClass).get(LambdaUtils.formatKey(property)).getColumn(), values);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> query(Class<T> rowClass, Class<?> entityClass, String column, Collection<?> values) {
        TableInfo info = tableInfo(entityClass);
        RowMapper<Object> mapper = (resultSet, rowNumber) -> {
            Object entity = info.newInstance();
            info.setPropertyValue(entity, info.getKeyProperty(), resultSet.getObject(info.getKeyColumn()));
            for (TableFieldInfo field : info.getFieldList()) {
                info.setPropertyValue(entity, field.getProperty(), resultSet.getObject(field.getColumn()));
            }
            return entity;
        };
        List<Object> rows = jdbc().query("SELECT " + info.getAllSqlSelect() + " FROM " + info.getTableName() + " WHERE " + column + " IN ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", mapper, values.toArray());
        if (rowClass == entityClass) {
            return (List<T>) rows;
        }
        List<T> bos = rows.stream().map(row -> {
            T bo = BeanUtils.instantiateClass(rowClass);
            BeanUtils.copyProperties(row, bo);
            return bo;
        }).collect(Collectors.toList());
        if (!bos.isEmpty()) {
            for (Object service : mapperServices(null, MPSInject.class)) {
                for (Method method : injectMethods(service)) {
                    if (elementType(method) == rowClass) {
                        invoke(method, service, bos);
                    }
                }
            }
        }
        return bos;
    }

    private static TableInfo tableInfo(Class<?> entityClass) {
        TableInfo info = TableInfoHelper.getTableInfo(entityClass);
        return info != null ? info : TableInfoHelper.initTableInfo(new MapperBuilderAssistant(new MybatisConfiguration(), ""), entityClass);
    }

    private static Object key(TableInfo info, Object entity) {
        return info.getPropertyValue(entity, info.getKeyProperty());
    }

    // The non-null columns of the entity, the key left out.
    private static Map<String, Object> columns(TableInfo info, Object entity) {
        Map<String, Object> columns = new LinkedHashMap<>();
        for (TableFieldInfo field : info.getFieldList()) {
            Object value = info.getPropertyValue(entity, field.getProperty());
            if (value != null) {
                columns.put(field.getColumn(), value);
            }
        }
        return columns;
    }

    // The id of the stored row that matches every @MPSIndex column of the entity, or null.
    private static Object indexedId(TableInfo info, Object entity) {
        List<TableFieldInfo> index = info.getFieldList().stream().filter(field -> field.getField().isAnnotationPresent(MPSIndex.class)).toList();
        if (index.isEmpty()) {
            return null;
        }
        List<Object> ids = jdbc().queryForList("SELECT " + info.getKeyColumn() + " FROM " + info.getTableName() + " WHERE "
                        + index.stream().map(field -> field.getColumn() + " = ?").collect(Collectors.joining(" AND ")), Object.class,
                index.stream().map(field -> info.getPropertyValue(entity, field.getProperty())).toArray());
        return ids.isEmpty() ? null : ids.get(0);
    }

    // An entity is written as it is; a form XxxForm names the XxxEntity beside the entities that
    // the mapper services serve.
    private static Class<?> entityClass(Class<?> type) throws ClassNotFoundException {
        if (type.isAnnotationPresent(TableName.class)) {
            return type;
        }
        String name = type.getSimpleName().replaceAll("Form$", "") + "Entity";
        for (Object service : mapperServices(null, MapperService.class)) {
            for (Class<?> served : mapperService(service).value()) {
                try {
                    return Class.forName(served.getPackageName() + "." + name, true, type.getClassLoader());
                } catch (ClassNotFoundException ignored) {
                    // not in this package
                }
            }
        }
        throw new ClassNotFoundException(name);
    }

    // The Bo that the inject methods of the entity's mapper services take, or the entity itself.
    private static Class<?> boClass(Class<?> entityClass) {
        return mapperServices(entityClass, MPSInject.class).stream().flatMap(service -> injectMethods(service).stream())
                .<Class<?>>map(MPSUtil::elementType).findFirst().orElse(entityClass);
    }

    // The mapper services that carry the marker, of the entity or of any when it is null, in @Order.
    private static List<Object> mapperServices(Class<?> entityClass, Class<? extends Annotation> marker) {
        return context.getBeansWithAnnotation(MapperService.class).values().stream()
                .filter(service -> AnnotatedElementUtils.hasAnnotation(service.getClass(), marker))
                .filter(service -> entityClass == null || Arrays.asList(mapperService(service).value()).contains(entityClass))
                .sorted(AnnotationAwareOrderComparator.INSTANCE)
                .collect(Collectors.toList());
    }

    private static MapperService mapperService(Object service) {
        return AnnotatedElementUtils.findMergedAnnotation(service.getClass(), MapperService.class);
    }

    private static void runHooks(List<Object> services, String prefix, Object form, Object entity) {
        for (Object service : services) {
            Arrays.stream(service.getClass().getMethods())
                    .filter(method -> method.getName().startsWith(prefix) && method.getParameterCount() == 2
                            && method.getParameterTypes()[0].isInstance(form) && method.getParameterTypes()[1].isInstance(entity))
                    .sorted(Comparator.comparing(Method::getName))
                    .forEach(method -> invoke(method, service, form, entity));
        }
    }

    // The inject methods named in @MPSInject's order first, in that order, then the others.
    private static List<Method> injectMethods(Object service) {
        List<String> order = Arrays.asList(AnnotatedElementUtils.findMergedAnnotation(service.getClass(), MPSInject.class).order());
        return Arrays.stream(service.getClass().getMethods())
                .filter(method -> method.getName().startsWith("inject") && method.getParameterCount() == 1
                        && Collection.class.isAssignableFrom(method.getParameterTypes()[0]))
                .sorted(Comparator.comparing((Method method) -> order.contains(method.getName()) ? order.indexOf(method.getName()) : order.size())
                        .thenComparing(Method::getName))
                .collect(Collectors.toList());
    }

    private static Class<?> elementType(Method injectMethod) {
        return (Class<?>) ((ParameterizedType) injectMethod.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
    }

    private static void invoke(Method method, Object target, Object... arguments) {
        try {
            method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getTargetException() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message(Exception e) {
        return e.getClass().getName() + ": " + e.getMessage();
    }

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(context.getBean(DataSource.class));
    }
}
