/*
 * Exposes a service restart as an agent tool. parameters() declares a schema with an optional
 * tenant_id and a required name. execute() resolves the tenant through Tools.tenantId, checks the
 * name, then calls dockerImageService.restart. dangerous() returns true, which marks the tool as a
 * change operation.
 */
package com.solbedex.dockermanagement.ai.agent.tools;

import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.ai.agent.AgentContext;
import com.solbedex.dockermanagement.ai.agent.AiTool;
import com.solbedex.dockermanagement.service.IDockerImageService;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 重启指定服务
 */
@Component
public class RestartServiceTool implements AiTool {

    @Resource
    private IDockerImageService dockerImageService;

    @Override
    public String name() {
        return "restart_service";
    }

    @Override
    public String description() {
        return "重启指定租户下的某个服务容器（会短暂中断该服务）。name取自 list_services。属于变更操作，执行前会请求用户确认。";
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
        props.put("name", Tools.prop("string", "要重启的服务名，如 mysql"));
        p.put("properties", props);
        p.put("required", Tools.required("name"));
        return p;
    }

    @Override
    public String execute(JSONObject args, AgentContext ctx) throws Exception {
        String tenantId = Tools.tenantId(args, ctx);
        String name = args.getString("name");
        // A null, empty or whitespace-only name returns a hint instead of throwing, so the model
        // can call list_services and retry. Otherwise the name is trimmed and passed on without
        // being looked up in listAll.
        if (name == null || name.trim().isEmpty()) {
            return "缺少必填参数 name，请用 list_services 获取服务名";
        }
        dockerImageService.restart(name.trim(), tenantId);
        return "已重启服务: " + name.trim();
    }
}
