package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A history record of an instance, linked to the one before it by prevId.
 */
@TableName("simple_flow_history")
@Data
public class FlowHistoryEntity {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String instanceId;
    private String nodeInstanceId;
    private String prevId;
}
