package com.ly.flow.core.engine;

import lombok.Getter;
import lombok.Setter;

/**
 * The flow engine, holding the repository it stores its flows in.
 */
@Getter
@Setter
public class SimpleFlowEngine {

    private SimpleFlowRepository simpleFlowRepository;

    public SimpleFlowEngine(SimpleFlowRepository simpleFlowRepository) {
        this.simpleFlowRepository = simpleFlowRepository;
    }
}
