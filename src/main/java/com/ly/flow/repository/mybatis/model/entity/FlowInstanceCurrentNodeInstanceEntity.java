/*
 * Maps a row of simple_flow_instance_current_node_instance pairing one instanceId with one
 * nodeInstanceId. An instance standing at several node instances has one row per pair.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

/**
 * Links an instance to a node instance it currently stands at.
 */
@TableName("simple_flow_instance_current_node_instance")
@Data
public class FlowInstanceCurrentNodeInstanceEntity {
    /**
     * ASSIGN_ID has MyBatis-Plus fill this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String instanceId;
    @MPSIndex
    private String nodeInstanceId;
}
