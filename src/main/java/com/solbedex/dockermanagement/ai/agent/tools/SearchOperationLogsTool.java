/*
 * Lets the agent page through operation logs. execute() reads optional filters from the arguments,
 * clamps the paging values, calls operateLogService.list and turns the returned Page into a
 * plain-text report. Each record gives a header line with its image name, time span and a readable
 * result from describeStats, followed by at most its last ten log lines. The str helper treats
 * blank strings as absent, and the finished text goes through limit with 8000 before it is
 * returned.
 */
package com.solbedex.dockermanagement.ai.agent.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solbedex.dockermanagement.ai.agent.AgentContext;
import com.solbedex.dockermanagement.ai.agent.AiTool;
import com.solbedex.dockermanagement.entity.OperateLog;
import com.solbedex.dockermanagement.service.IOperateLogService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 分页查询操作日志，用于回溯某次操作的过程与结果
 */
@Component
public class SearchOperationLogsTool implements AiTool {

    @Resource
    private IOperateLogService operateLogService;

    @Override
    public String name() {
        return "search_operation_logs";
    }

    @Override
    public String description() {
        return "分页查询历史操作日志（镜像拉取、容器创建、启动、更新、清理等操作的过程记录与结果）。"
                + "stats含义：1=成功，0=失败或进行中。可用于回溯某次操作是否成功、失败原因是什么。";
    }

    @Override
    public JSONObject parameters() {
        JSONObject p = new JSONObject(true);
        p.put("type", "object");
        JSONObject props = new JSONObject(true);
        props.put("tenant_id", prop("string", "租户ID，不传用当前会话租户"));
        props.put("name", prop("string", "按服务名模糊过滤，如 mysql"));
        props.put("stats", prop("integer", "1=成功 0=失败或进行中，不传=全部"));
        props.put("page", prop("integer", "页码，默认1"));
        props.put("limit", prop("integer", "每页条数，默认5，最多20"));
        props.put("start_time", prop("string", "开始时间 yyyy-MM-dd HH:mm:ss，与end_time同时传才生效"));
        props.put("end_time", prop("string", "结束时间 yyyy-MM-dd HH:mm:ss"));
        p.put("properties", props);
        // No property is required, because execute() fills in a default or leaves out the filter
        // for every missing value.
        p.put("required", new JSONArray());
        return p;
    }

    private JSONObject prop(String type, String desc) {
        JSONObject o = new JSONObject(true);
        o.put("type", type);
        o.put("description", desc);
        return o;
    }

    @Override
    public String execute(JSONObject args, AgentContext ctx) throws Exception {
        // tenant_id falls back to ctx.getTenantId() through the local str helper. Unlike
        // Tools.tenantId, it does not turn a missing tenant into an empty string.
        String tenantId = str(args, "tenant_id", ctx.getTenantId());
        String name = str(args, "name", null);
        Integer stats = args.getInteger("stats");
        Integer page = args.getInteger("page");
        Integer limit = args.getInteger("limit");
        String startTime = str(args, "start_time", null);
        String endTime = str(args, "end_time", null);
        // A missing page or one below 1 becomes 1. A missing limit or one below 1 becomes 5, and
        // one above 20 becomes 20. For example, limit=50 gives 20 rows and limit=0 gives 5.
        if (page == null || page < 1) {
            page = 1;
        }
        if (limit == null || limit < 1) {
            limit = 5;
        }
        if (limit > 20) {
            limit = 20; // 上限保护
        }
        Page<OperateLog> result = operateLogService.list(tenantId, page, limit, name, stats, startTime, endTime);
        List<OperateLog> records = result == null ? null : result.getRecords();
        // A null Page and a page without records both end here. The message echoes the effective
        // tenant, name and stats, so the model can see what was queried.
        if (records == null || records.isEmpty()) {
            return "未查询到操作日志(tenantId=" + tenantId + ", name=" + name + ", stats=" + stats + ")";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("共").append(result.getTotal()).append("条，当前第").append(page).append("页：\n");
        for (OperateLog r : records) {
            sb.append("【").append(r.getImageName()).append("】")
              .append(r.getOperationTime()).append(" ~ ").append(r.getEndTime())
              .append(" 结果=").append(describeStats(r.getStats())).append('\n');
            List<String> logLines = r.getOperateLog();
            if (logLines != null && !logLines.isEmpty()) {
                // 只取最后10行
                int from = Math.max(0, logLines.size() - 10);
                for (int i = from; i < logLines.size(); i++) {
                    sb.append("    ").append(logLines.get(i)).append('\n');
                }
            }
        }
        return limit(sb.toString(), 8000);
    }

    /**
     * Null becomes 未知, and 1 and 0 get a label after the number. Any other value is shown as its
     * bare number.
     */
    private String describeStats(Integer stats) {
        if (stats == null) {
            return "未知";
        }
        if (stats == 1) {
            return "1(成功)";
        }
        if (stats == 0) {
            return "0(失败或进行中)";
        }
        return stats.toString();
    }

    /**
     * Returns def when args is null or the value is missing or blank; otherwise it returns the
     * value trimmed.
     */
    private String str(JSONObject args, String key, String def) {
        if (args == null) {
            return def;
        }
        String v = args.getString(key);
        return (v == null || v.trim().isEmpty()) ? def : v.trim();
    }
}
