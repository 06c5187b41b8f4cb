// Stand-in for the outside mapper-service library (com.ly.mybatis.mapperservice), which cannot be had here.
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

import java.util.Collection;

/**
 * Stand-in for the outside mapper-service library: a built join that fills the given objects.
 */
public interface IProcessInject<T> {
    void process(Collection<T> collection);
}
