package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

/**
 * One row per context key of an instance, linked to it by instanceId.
 */
@TableName("simple_flow_instance_context")
@Data
public class FlowInstanceContextEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String instanceId;
    @MPSIndex
    private String contextKey;
    private String contextValue;
    private String contextValueClass;
}
