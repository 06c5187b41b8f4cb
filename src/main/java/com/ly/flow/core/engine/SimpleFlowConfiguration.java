package com.ly.flow.core.engine;

/**
 * A bean that changes the engine when it is built.
 */
public interface SimpleFlowConfiguration {

    void config(SimpleFlowEngine simpleFlowEngine);
}
