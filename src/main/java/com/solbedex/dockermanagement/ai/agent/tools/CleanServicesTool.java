/*
 * Lets the agent clean named services of a tenant. It resolves the tenant, matches the requested
 * names against the tenant's service records via Tools.pick, and hands the matches to
 * DockerComposeService.cleanContainer. dangerous() returns true, which marks it for the
 * confirmation step the system prompt rules describe.
 */
package com.solbedex.dockermanagement.ai.agent.tools;

import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ai.agent.AgentContext;
import com.solbedex.dockermanagement.ai.agent.AiTool;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.service.impl.DockerComposeService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 清理服务(危险)，可一次传入多个服务名。
 */
@Component
public class CleanServicesTool implements AiTool {

    @Resource
    private IDockerImageService dockerImageService;

    @Resource
    private DockerComposeService dockerComposeService;

    @Override
    public String name() {
        return "clean_services";
    }

    @Override
    public String description() {
        return "清理指定服务：停止并删除其容器与镜像（mysql容器会被跳过）。数据可能丢失，属高危操作。" +
                "names为服务名数组，取自 list_services。执行前会请求用户确认。";
    }

    @Override
    public boolean dangerous() {
        return true;
    }

    @Override
    public JSONObject parameters() {
        // The true flag keeps insertion order, so schema keys serialize in the order they are put.
        JSONObject p = new JSONObject(true);
        p.put("type", "object");
        JSONObject props = new JSONObject(true);
        props.put("tenant_id", Tools.prop("string", "租户ID，不传用当前会话租户"));
        props.put("names", Tools.arrayProp("要清理的服务名数组"));
        p.put("properties", props);
        p.put("required", Tools.required("names"));
        return p;
    }

    @Override
    public String execute(JSONObject args, AgentContext ctx) throws Exception {
        String tenantId = Tools.tenantId(args, ctx);
        List<String> names = Tools.stringList(args, "names");
        // An empty or missing names array is answered with a hint and no service call is made.
        if (names.isEmpty()) {
            return "缺少必填参数 names，请用 list_services 获取服务名";
        }
        List<Map<String, String>> datas = Tools.pick(dockerImageService.listAll(tenantId), names);
        // When nothing matches, nothing is cleaned and the agent is steered back to list_services.
        if (datas.isEmpty()) {
            return "未找到服务: " + names + "，请用 list_services 确认服务名";
        }
        dockerComposeService.cleanContainer(tenantId, datas);
        // The reply lists names from the picked records rather than the requested names, so
        // comparing the two shows which requested names did not match.
        return "已清理: " + datas.stream().map(m -> m.get("name")).collect(Collectors.toList());
    }
}
