package com.ly.flow.core.handler.interfaces;

/**
 * Implemented by the application's beans; a node names them by class.
 */
public interface SimpleFlowCandidateSelector {
}
