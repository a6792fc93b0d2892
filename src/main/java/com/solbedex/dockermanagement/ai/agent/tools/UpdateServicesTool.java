/*
 * Updates services to a newer image for the agent, following the same path as the start tool. It
 * resolves the tenant and names with Tools and stops when licScheduler.isFlag is false. It then
 * filters dockerImageService.listAll by name with Tools.pick and hands the matches to
 * dockerComposeService.update. dangerous() returns true, which marks the tool as a change
 * operation.
 */
package com.solbedex.dockermanagement.ai.agent.tools;

import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ai.agent.AgentContext;
import com.solbedex.dockermanagement.ai.agent.AiTool;
import com.solbedex.dockermanagement.lic.LicScheduler;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.service.impl.DockerComposeService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 更新服务到最新镜像
 */
@Component
public class UpdateServicesTool implements AiTool {

    @Resource
    private IDockerImageService dockerImageService;
    @Resource
    private DockerComposeService dockerComposeService;
    @Resource
    private LicScheduler licScheduler;

    @Override
    public String name() {
        return "update_services";
    }

    @Override
    public String description() {
        return "更新指定服务到最新镜像（拉取新镜像→重建容器）。names为服务名数组，取自 list_services。属于变更操作，执行前会请求用户确认。";
    }

    @Override
    public boolean dangerous() {
        return true;
    }

    @Override
    public JSONObject parameters() {
        JSONObject p = new JSONObject(true);
        p.put("type", "object");
        JSONObject props = new JSONObject(true);
        props.put("tenant_id", Tools.prop("string", "租户ID，不传用当前会话租户"));
        props.put("names", Tools.arrayProp("要更新的服务名数组"));
        p.put("properties", props);
        p.put("required", Tools.required("names"));
        return p;
    }

    @Override
    public String execute(JSONObject args, AgentContext ctx) throws Exception {
        String tenantId = Tools.tenantId(args, ctx);
        List<String> names = Tools.stringList(args, "names");
        // Missing or blank names stop here with a hint pointing to list_services, before the
        // tenant check or any service lookup.
        if (names.isEmpty()) {
            return "缺少必填参数 names，请用 list_services 获取服务名";
        }
        if (!licScheduler.isFlag(tenantId)) {
            return "租户[" + tenantId + "]授权文件已过期，无法更新服务";
        }
        List<Map<String, String>> datas = Tools.pick(dockerImageService.listAll(tenantId), names);
        // Unmatched names are dropped silently, and only an empty match stops the call. On success
        // the reply says only that the update was submitted and leaves progress to
        // get_recent_progress.
        if (datas.isEmpty()) {
            return "未找到服务: " + names + "，请用 list_services 确认服务名";
        }
        dockerComposeService.update(tenantId, datas);
        return "已提交更新: " + names + "（耗时较长，可用 get_recent_progress 查看进度）";
    }
}
