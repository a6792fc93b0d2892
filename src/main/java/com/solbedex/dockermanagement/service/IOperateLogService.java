/*
 * Contract for saving operation log entries and querying them as a page filtered by tenant, name,
 * status and date range.
 */
package com.solbedex.dockermanagement.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solbedex.dockermanagement.entity.OperateLog;

public interface IOperateLogService {
    void save(OperateLog operateLog);

    Page<OperateLog> list(String tenantId, Integer pageNum, Integer pageSize, String name, Integer stats, String startDate, String endDate);
}
