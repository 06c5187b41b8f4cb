// Stand-in for the outside mapper-service library (com.ly.mybatis.mapperservice), which cannot be had here.
package com.ly.mybatis.mapperservice.annotation.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside mapper-service library: marks the columns that together find the stored
 * row of an entity written with a null id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MPSIndex {
}
