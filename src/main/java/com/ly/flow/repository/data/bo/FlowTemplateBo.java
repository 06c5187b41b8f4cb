package com.ly.flow.repository.data.bo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A stored template, filled by the inject methods of FlowTemplateMapperService.
 */
@Data
public class FlowTemplateBo {
    private String id;
    private Map<String, Object> context;
    private List<FlowEdgeBo> edges;
    private Map<String, FlowNodeBo> nodes;
}
