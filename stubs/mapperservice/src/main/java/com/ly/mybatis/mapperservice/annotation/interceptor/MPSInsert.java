// Stand-in for the outside mapper-service library (com.ly.mybatis.mapperservice), which cannot be had here.
package com.ly.mybatis.mapperservice.annotation.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside mapper-service library: the hooks of this mapper service run when a row
 * is inserted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MPSInsert {
}
