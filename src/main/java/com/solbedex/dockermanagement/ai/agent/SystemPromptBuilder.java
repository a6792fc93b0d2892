/*
 * Builds the ops assistant's system prompt on each call to build. It appends fixed answer rules,
 * then the current time and tenant, a live tenant list and a service status snapshot from the
 * image service, then the tool catalogue from ToolRegistry. Both snapshots and the clock are read
 * at call time, so the prompt reflects state at the moment it is built. Each snapshot helper
 * catches its own exceptions and returns a one-line failure notice, so a failing service call
 * degrades the prompt instead of aborting build.
 */
package com.solbedex.dockermanagement.ai.agent;

import com.solbedex.dockermanagement.service.IDockerImageService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 系统提示词构建器。
 * 把「防幻觉规则 + 当前时间/租户/实时服务快照 + 工具清单」拼成 system prompt。
 */
@Component
public class SystemPromptBuilder {

    @Resource
    private IDockerImageService dockerImageService;

    @Resource
    private ToolRegistry toolRegistry;

    public String build(AgentContext ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("你是 ServiceManagement 容器管理平台的运维助手，负责帮助运维人员查询服务状态、分析容器问题、解读运行日志。\n\n");
        sb.append("## 回答规则\n");
        sb.append("1. 必须基于工具返回的真实数据回答，禁止编造容器名、IP、日志内容或状态。\n");
        // The tool names in this rule are literal text and are not read from the registry, so
        // renaming a tool does not update them here.
        sb.append("2. 查询类工具可自由调用；变更类工具(start_services/update_services/restart_service/clean_services)会触发用户二次确认，调用前先用一句话说明将要做什么及其影响，触发确认后不要重复调用，等待结果即可。\n");
        sb.append("3. 需要容器ID或服务名时，先调用 list_services 获取，不要凭空猜测。\n");
        sb.append("4. 排查问题时按 先状态后日志 的顺序取证：list_services -> get_container_logs / search_operation_logs。\n");
        sb.append("5. 用中文回答，先给结论，再给依据，最后给建议；不确定的信息要明确说明。\n");
        sb.append("6. 如果工具返回为空或出错，如实告知，不要编造替代答案。\n\n");
        sb.append("## 当前环境\n");
        sb.append("时间: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append('\n');
        // An empty tenant id is shown as the default label instead of a blank.
        sb.append("当前租户: ").append(ctx.getTenantId().isEmpty() ? "(默认)" : ctx.getTenantId()).append('\n');
        sb.append(tenantSnapshot());
        // The tenant list above covers every tenant getTenant returns, while this snapshot is
        // limited to the session tenant.
        sb.append(serviceSnapshot(ctx.getTenantId()));
        sb.append("\n## 可用工具\n");
        sb.append(toolRegistry.describe());
        return sb.toString();
    }

    private String tenantSnapshot() {
        try {
            List<Map<String, String>> tenants = dockerImageService.getTenant();
            if (tenants == null || tenants.isEmpty()) {
                return "租户列表: (空，尚未导入授权文件)\n";
            }
            StringBuilder sb = new StringBuilder("租户列表: ");
            for (Map<String, String> t : tenants) {
                // Each tenant renders as id(name) plus a space, e.g. t1/A and t2/B give "t1(A)
                // t2(B) ".
                sb.append(t.get("tenantId")).append('(').append(t.get("tenantName")).append(") ");
            }
            return sb.append('\n').toString();
        } catch (Exception e) {
            // If the exception has no message, the concatenation shows the text null inside the
            // parentheses.
            return "租户列表: 获取失败(" + e.getMessage() + ")\n";
        }
    }

    private String serviceSnapshot(String tenantId) {
        try {
            List<Map<String, String>> services = dockerImageService.listAll(tenantId);
            if (services == null || services.isEmpty()) {
                return "服务状态快照: (空，该租户暂无服务记录)\n";
            }
            StringBuilder sb = new StringBuilder("服务状态快照(共")
                    .append(services.size()).append("个, name|version|status|codeName):\n");
            int i = 0;
            for (Map<String, String> s : services) {
                // The counter is pre-incremented, so entries 1 to 50 are written and the 51st
                // triggers the omission line; with 120 services the header still says 120 but only
                // 50 rows follow.
                if (++i > 50) {
                    sb.append("  ...其余省略\n");
                    break;
                }
                // A missing map key appends the text null in that column.
                sb.append("  ").append(s.get("name")).append('|').append(s.get("version")).append('|')
                        .append(s.get("stats")).append('|').append(s.get("codeName")).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return "服务状态快照: 获取失败(" + e.getMessage() + ")\n";
        }
    }
}
