-- The tables of the flow storage module, one per entity of com.ly.flow.repository.mybatis.model.entity.

CREATE TABLE IF NOT EXISTS simple_flow_template (
    id VARCHAR(64) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS simple_flow_template_context (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_id VARCHAR(255),
    context_key VARCHAR(255),
    context_value VARCHAR(4000),
    context_value_class VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_template_edge (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_id VARCHAR(255),
    start_id VARCHAR(255),
    next_id VARCHAR(255),
    type VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_node (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    alias VARCHAR(255),
    candidate VARCHAR(255),
    type VARCHAR(255),
    flow_handlers VARCHAR(4000),
    flow_selector VARCHAR(255),
    flow_candidate_selector VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_instance (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_instance_context (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(255),
    context_key VARCHAR(255),
    context_value VARCHAR(4000),
    context_value_class VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_instance_edge (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(255),
    start_id VARCHAR(255),
    next_id VARCHAR(255),
    type VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_instance_node (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(255),
    name VARCHAR(255),
    alias VARCHAR(255),
    candidate VARCHAR(255),
    type VARCHAR(255),
    flow_handlers VARCHAR(4000),
    flow_selector VARCHAR(255),
    flow_candidate_selector VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_instance_node_instance (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(255),
    node_instance_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_instance_current_node_instance (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(255),
    node_instance_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_node_instance (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    node_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_node_instance_prev (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    node_instance_id VARCHAR(255),
    prev_node_instance_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_node_instance_global_form (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    node_instance_id VARCHAR(255),
    form_key VARCHAR(255),
    form_value VARCHAR(4000),
    form_value_class VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_node_instance_form (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    node_instance_id VARCHAR(255),
    form_key VARCHAR(255),
    form_value VARCHAR(4000),
    form_value_class VARCHAR(255),
    approver VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_node_instance_approver (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    node_instance_id VARCHAR(255),
    approver VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_node_instance_origin_approver (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    node_instance_id VARCHAR(255),
    approver VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_history (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(255),
    node_instance_id VARCHAR(255),
    prev_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS simple_flow_history_form (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    history_id VARCHAR(255),
    form_key VARCHAR(255),
    form_value VARCHAR(4000),
    form_value_class VARCHAR(255)
);
