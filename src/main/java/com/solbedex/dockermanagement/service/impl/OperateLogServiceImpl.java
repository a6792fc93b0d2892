/*
 * Saves operation log records and returns them as filtered pages, delegating both to
 * OperateLogMapper.
 */
package com.solbedex.dockermanagement.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solbedex.dockermanagement.entity.OperateLog;
import com.solbedex.dockermanagement.mapper.OperateLogMapper;
import com.solbedex.dockermanagement.service.IOperateLogService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperateLogServiceImpl implements IOperateLogService {
    @Autowired
    private OperateLogMapper operateLogMapper;

    @Override
    public void save(OperateLog operateLog){
        operateLogMapper.save(operateLog);
    }

    @Override
    public Page<OperateLog> list(String tenantId,Integer page,Integer limit,String name, Integer stats, String startTime,String endTime){
        // page is the current page number and limit is the page size. Both are unboxed here, so a
        // null for either throws NullPointerException.
        Page<OperateLog> pages = new Page(page,limit);
        // The Page is passed as the mapper's first argument so MyBatis-Plus can apply paging to
        // the query. The returned rows are then stored back into that same Page.
        List<OperateLog> list = operateLogMapper.list(pages,tenantId,name,stats,startTime,endTime);
        pages.setRecords(list);
        return pages;
    }

}
