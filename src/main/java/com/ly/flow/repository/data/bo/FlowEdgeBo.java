package com.ly.flow.repository.data.bo;

import lombok.Data;

/**
 * A stored edge, with its start and next nodes where they are read too.
 */
@Data
public class FlowEdgeBo {
    private String id;
    private String startId;
    private String nextId;
    private String type;
    private FlowNodeBo start;
    private FlowNodeBo next;
}
