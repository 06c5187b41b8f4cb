/*
 * Maps a link row of simple_flow_instance_node_instance pairing an instance with one of its node
 * instances. An instance with several node instances has one row for each.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

/**
 * Links an instance to one of its node instances.
 */
@TableName("simple_flow_instance_node_instance")
@Data
public class FlowInstanceNodeInstanceEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String instanceId;
    @MPSIndex
    private String nodeInstanceId;
}
