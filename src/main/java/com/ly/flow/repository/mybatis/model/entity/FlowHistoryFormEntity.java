/*
 * Lombok @Data entity mapped by MyBatis-Plus to simple_flow_history_form, with one row per form
 * key stored against a history id.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.annotation.entity.MPSIndex;
import lombok.Data;

@TableName("simple_flow_history_form")
@Data
public class FlowHistoryFormEntity {
    /**
     * With ASSIGN_ID, MyBatis-Plus fills a null id with a generated identifier on insert, so
     * callers need not set it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @MPSIndex
    private String historyId;
    @MPSIndex
    private String formKey;
    private String formValue;
    private String formValueClass;
}
