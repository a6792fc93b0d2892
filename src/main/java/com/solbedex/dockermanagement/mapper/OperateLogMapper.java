/*
 * MyBatis mapper for operation logs: inserts one record, and lists records for a page filtered by
 * tenant, name, stats and a start and end time passed as strings.
 */
package com.solbedex.dockermanagement.mapper;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solbedex.dockermanagement.entity.OperateLog;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface OperateLogMapper {

    int save(OperateLog operateLog);

    List<OperateLog> list(@Param("page") Page<OperateLog> page, @Param("tenantId") String tenantId, @Param("name") String name, @Param("stats") Integer stats, @Param("startTime") String startTime, @Param("endTime") String endTime);
}
