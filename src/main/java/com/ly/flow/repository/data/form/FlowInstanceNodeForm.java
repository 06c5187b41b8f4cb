package com.ly.flow.repository.data.form;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An instance node to store: a node of the instance it belongs to.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FlowInstanceNodeForm extends FlowNodeForm {
    private String instanceId;
}
