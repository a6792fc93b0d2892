/*
 * Exposes the /docker endpoints that list, start, update, restart and clean a tenant's containers,
 * read their logs and operation messages, and restart standalone jars. Most container handlers
 * follow one path: they fetch the tenant's full container list from IDockerImageService.listAll,
 * pick entries by their name key, and pass the chosen maps to DockerComposeService. startAll and
 * updateAll first require LicScheduler.isFlag for the tenant. Errors inside a try block become
 * RESTResult.fail with the exception message; errors raised before it propagate to Spring.
 */
package com.solbedex.dockermanagement.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.solbedex.dockermanagement.core.constant.PathMapping;
import com.solbedex.dockermanagement.core.response.RESTResult;
import com.solbedex.dockermanagement.core.util.RuntimeUtil;
import com.solbedex.dockermanagement.dao.JarDao;
import com.solbedex.dockermanagement.entity.OperateLog;
import com.solbedex.dockermanagement.lic.LicScheduler;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.service.IOperateLogService;
import com.solbedex.dockermanagement.service.impl.DockerComposeService;
import com.solbedex.dockermanagement.tools.MessageTools;
import com.solbedex.dockermanagement.websocket.WsMessageService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("docker")
public class DockerImageServiceController {
    @Resource
    private IDockerImageService dockerImageService;
    @Autowired
    private DockerComposeService dockerComposeService;

    @Autowired
    private IOperateLogService operateLogService;

    @Autowired
    private LicScheduler licScheduler;

    @GetMapping("listAll")
    public Object listAll(@RequestParam(name = "tenantId", required = false, defaultValue = "") String tenantId, HttpServletRequest request) {
        try {
            return RESTResult.ok(dockerImageService.listAll(tenantId));
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
    }

    @GetMapping("listTenant")
    public Object listTenant() {
        try {
            return RESTResult.ok(dockerImageService.getTenant());
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
    }

    @GetMapping("environment")
    @Deprecated
    public Object environment(HttpServletRequest request) {
        // Returns the environment that PathMapping derives from its current path.
        return RESTResult.ok(PathMapping.getEnvironment(PathMapping.getPath()));
    }

    @PostMapping("environment")
    @Deprecated
    public Object environmentUpdate(HttpServletRequest request) {
        // Writes the current path back unchanged, then pushes it to websocket clients under
        // "environment", so the present value is sent out again.
        PathMapping.setPath(PathMapping.getPath());
        WsMessageService.sendMessage("environment", PathMapping.getPath());
        return RESTResult.ok();
    }

    @PostMapping("restart")
    public Object restart(@RequestBody Map<String, String> data, HttpServletRequest request) {
        String tenantId = data.get("tenantId");
        String codeName = data.get("codeName");
        // codeName and tenantId go to the service as given; a missing key reaches it as null.
        dockerImageService.restart(codeName, tenantId);
        return RESTResult.ok();
    }

    @PostMapping("logs")
    public Object logs(@RequestBody Map<String, String> data, HttpServletRequest request) {
        String containerId = data.get("containerId");
        String timeInMinutes = data.get("timeInMinutes");
        // timeInMinutes must be a numeric string. Integer.valueOf throws NumberFormatException for
        // a non-number or null, and with no try block here the exception goes to Spring, not into
        // a RESTResult.
        List logs = dockerImageService.logs(containerId, Integer.valueOf(timeInMinutes));
        return RESTResult.ok(logs);
    }

    @GetMapping("message")
    public Object message(@RequestParam(name = "tenantId", required = false, defaultValue = "") String tenantId, HttpServletRequest request) {
        // Unlike message/list below, this overload reads from MessageTools and has no paging.
        return RESTResult.ok(MessageTools.MessageList(tenantId));
    }

    /**
     * 获取消息列表
     *
     * @param tenantId
     * @param page
     * @param limit
     * @param request
     * @return
     */
    @GetMapping("message/list")
    public Object message(@RequestParam("tenantId") String tenantId, @RequestParam(defaultValue = "1") Integer page,
                          @RequestParam(defaultValue = "10") Integer limit, @RequestParam(required = false) String name, @RequestParam(required = false) Integer stats, @RequestParam(required = false) String startTime, @RequestParam(required = false) String endTime, HttpServletRequest request) {
        // page and limit default to 1 and 10; name, stats and the two time bounds are optional
        // filters passed to the service, which returns a Page.
        Page<OperateLog> list = operateLogService.list(tenantId, page, limit, name, stats, startTime, endTime);
        return RESTResult.ok(list);
    }

    @PostMapping("cleanAll")
    public Object cleanAll(@RequestBody Map<String, String> data) {
        String tenantId = data.get("tenantId");
        // The full list is passed, so clean acts on every container the service lists for the
        // tenant.
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        try {
            dockerComposeService.clean(tenantId, list);
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("cleanOne")
    public Object cleanOne(@RequestBody Map<String, String> data) {
        String name = data.get("name");
        String tenantId = data.get("tenantId");
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        try {
            // findFirst().get() throws NoSuchElementException when no container has that name, and
            // the catch turns it into a failure result. A listed map without a name key throws
            // NullPointerException here.
            Map<String, String> container = list.stream().filter(f -> f.get("name").equals(name)).findFirst().get();
            // The anonymous ArrayList subclass with an instance initializer builds a one-element
            // list, so the single container goes through the same list-based call as the bulk
            // endpoints.
            dockerComposeService.cleanContainer(tenantId, new ArrayList<Map<String, String>>(1) {{
                this.add(container);
            }});
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("updateAll")
    public Object updateAll(@RequestBody Map<String, String> data) {
        String tenantId = data.get("tenantId");
        // The licence check runs before listAll, so an expired tenant gets the failure before any
        // container work starts.
        if (!LicScheduler.isFlag(tenantId)) {
            return RESTResult.fail("lic文件过期");
        }
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        try {
            dockerComposeService.update(tenantId, list);
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("updateOne")
    public Object updateOne(@RequestBody Map<String, String> data, HttpServletRequest request) {
        String name = data.get("name");
        String tenantId = data.get("tenantId");
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        try {
            // Uses the same single-name lookup as cleanOne, but the matched container is sent to
            // update.
            Map<String, String> container = list.stream().filter(f -> f.get("name").equals(name)).findFirst().get();
            dockerComposeService.update(tenantId, new ArrayList<Map<String, String>>(1) {{
                this.add(container);
            }});
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("startAll")
    public Object startAll(@RequestBody Map<String, String> data) {
        String tenantId = data.get("tenantId");
        // Same licence gate as updateAll, applied before the whole list is started.
        if (!LicScheduler.isFlag(tenantId)) {
            return RESTResult.fail("lic文件过期");
        }
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        try {
            dockerComposeService.start(tenantId, list);
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("startOne")
    public Object startOne(@RequestBody Map<String, String> data) {
        String tenantId = data.get("tenantId");
        String name = data.get("name");
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        try {
            Map<String, String> container = list.stream().filter(f -> f.get("name").equals(name)).findFirst().get();
            dockerComposeService.start(tenantId, new ArrayList<Map<String, String>>(1) {{
                this.add(container);
            }});
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("clean")
    public Object clean(@RequestBody Map<String, Object> data) {
        String tenantId = (String) data.get("tenantId");
        // names is cast unchecked from the body; if it is absent, the filter below throws
        // NullPointerException outside the try block.
        List<String> names = (List<String>) data.get("names");
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);

        // Keeps only listed containers whose name is in names, in listAll order. Requested names
        // that match no container are dropped without notice, so a request made only of unknown
        // names sends an empty list.
        List<Map<String, String>> datas = list.stream().filter(f -> names.contains(f.get("name"))).collect(Collectors.toList());
        try {
            dockerComposeService.cleanContainer(tenantId, datas);
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("update")
    public Object update(@RequestBody Map<String, Object> data, HttpServletRequest request) {
        String tenantId = (String) data.get("tenantId");
        // An absent tenantId becomes "", as in the GET endpoints; clean above passes null on
        // instead.
        if (tenantId == null) {
            tenantId = "";
        }
        List<String> names = (List<String>) data.get("names");
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);

        List<Map<String, String>> datas = list.stream().filter(f -> names.contains(f.get("name"))).collect(Collectors.toList());
        try {
            dockerComposeService.update(tenantId, datas);
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("start")
    public Object start(@RequestBody Map<String, Object> data) {
        String tenantId = (String) data.get("tenantId");
        if (tenantId == null) {
            tenantId = "";
        }
        List<String> names = (List<String>) data.get("names");
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        // Same name filter as clean and update; the matches go to start without a licence check.
        List<Map<String, String>> datas = list.stream().filter(f -> names.contains(f.get("name"))).collect(Collectors.toList());
        try {
            dockerComposeService.start(tenantId, datas);
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @GetMapping("jar/list")
    public Object jarList() throws IOException, InterruptedException {
        // Returns whatever JarDao lists; its IOException and InterruptedException propagate to
        // Spring.
        return RESTResult.ok(JarDao.list());
    }

    /**
     * 重启指定jar进程
     *
     * @return
     */
    @GetMapping("jar/restart")
    public Object jarRestart(@RequestParam("code") String code) {
        // Only jars under this folder can be restarted. resolve then normalize folds "..", so code
        // "../etc/x.jar" becomes /java/etc/x.jar and fails startsWith.
        Path folder = Paths.get("/java/javafilestoragepath");
        Path jar = folder.resolve(code).normalize();
        if (!jar.startsWith(folder)) {
            return RESTResult.fail("jar不在/java/javafilestoragepath下: " + code);
        }
        try {
            // jps -vl prints one line per JVM: the pid, then the main class or jar path, then the
            // JVM options, separated by spaces.
            Process process = Runtime.getRuntime().exec("jps -vl");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // 过滤出运行该jar的进程（jps -l 的第二列为jar路径）
                    String[] columns = line.split(" ");
                    // resolve returns columns[1] unchanged when it is absolute and otherwise reads
                    // it relative to the folder, so both "/java/javafilestoragepath/app.jar" and
                    // "app.jar" match code "app.jar". For the line "1234
                    // /java/javafilestoragepath/app.jar -Xmx512m", pid 1234 is killed.
                    if (columns.length > 1 && folder.resolve(columns[1]).normalize().equals(jar)) {
                        // 提取进程ID
                        String pid = columns[0];
                        // 使用kill命令停止进程
                        Runtime.getRuntime().exec(new String[]{"kill", "-9", pid});
                        // Only the first matching process is killed; if none matches, a new
                        // instance is still started below.
                        break;
                    }
                }
            }

            // After the kill, a new java -jar process is started for the resolved path. It is not
            // waited on, so the endpoint returns once the process has been launched.
            process = Runtime.getRuntime().exec("which java");
            String java = RuntimeUtil.response(process).trim();
            // 输出不读取，丢弃，以免管道写满后jar阻塞
            process = new ProcessBuilder("java", "-jar", jar.toString()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            // Only IOException is caught; a failure to start jps, kill or java returns its
            // message.
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("update/config")
    public Object updateConfig(@RequestBody Map<String, Object> data) {
        String tenantId = (String) data.get("tenantId");
        String name = (String) data.get("name");
        Map<String, String> env = (Map<String, String>) data.get("env");
        List<Map<String, String>> list = dockerImageService.listAll(tenantId);
        // Unlike the *One endpoints, this lookup is outside any try, so an unknown name throws
        // NoSuchElementException to Spring.
        Map<String, String> container = list.stream().filter(f -> f.get("name").equals(name)).findFirst().get();
        // env is cast unchecked from the body and passed, with the matched container map, to
        // updateConfig.
        dockerComposeService.updateConfig(tenantId, container, env);

        return RESTResult.ok();
    }

}
