// Stand-in for the outside mapper-service library (com.ly.mybatis.mapperservice), which cannot be had here.
package com.ly.mybatis.mapperservice.annotation.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside mapper-service library: the inject methods of this mapper service fill
 * the Bo they take on every read, those named in order first and in that order, then the others.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MPSInject {
    String[] order() default {};
}
