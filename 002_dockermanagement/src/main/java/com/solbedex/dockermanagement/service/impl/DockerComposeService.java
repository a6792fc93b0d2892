package com.solbedex.dockermanagement.service.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.InspectContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.RemoveContainerCmd;
import com.github.dockerjava.api.command.RemoveImageCmd;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.command.StopContainerCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.LogConfig;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.RestartPolicy;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;
import com.solbedex.dockermanagement.core.constant.PathMapping;
import com.solbedex.dockermanagement.core.factory.DockerVerificationDeployFactory;
import com.solbedex.dockermanagement.core.util.DockerClientUtils;
import com.solbedex.dockermanagement.core.util.PortChecker;
import com.solbedex.dockermanagement.core.util.RuntimeUtil;
import com.solbedex.dockermanagement.core.util.SystemUtils;
import com.solbedex.dockermanagement.service.IDockerVerificationDeploy;
import com.solbedex.dockermanagement.service.IOperateLogService;
import com.solbedex.dockermanagement.tools.MessageTools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Drives per-tenant container lifecycles on a single Docker host: start, clean, update, and
 * configuration refresh. Each step's progress is recorded through MessageTools.
 */
@Order(4)
@Service
public class DockerComposeService {

    private static final Logger log = LoggerFactory.getLogger(DockerComposeService.class);
    private final Log logger = LogFactory.getLog(DockerComposeService.class);

    /**
     * Every tenant's containers join this one network. Tenant separation relies on the names
     * produced by getTenantDockerName.
     */
    public static final String defaultNetwork = "solbedex-network";

    @Autowired
    private IOperateLogService operateLogService;

    @Autowired
    private DockerVerificationDeployFactory factory;

    @Autowired
    private BaseDockerClientProxy baseDockerClientProxy;

    /**
     * Runs the OS-specific verification and deployment once at bean creation. An exception here
     * fails the bean's creation.
     */
    @PostConstruct
    void init() {
        IDockerVerificationDeploy verificationDeploy = factory.create(SystemUtils.getOsType());
        verificationDeploy.init();
        verificationDeploy.run();
    }

    public void start(String tenantId, List<Map<String, String>> dockerImages) {

        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();

        MessageTools messageTools = MessageTools.create(tenantId, operateLogService);

        // Kept local to each call because SimpleDateFormat is not thread-safe. The pattern uses a
        // 12-hour clock with an AM/PM marker and a day-name field, all in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E hh:mm:ss a");

        try {

            // Clears earlier messages so the saved log covers only this run.
            messageTools.clear();
            messageTools.setMessage("开始启动");
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

            // The network must exist before any container is created, because every container
            // below joins it by name.
            createNetwork(dockerClient, defaultNetwork);
            messageTools.setMessage("已经创建网络");
            pullImages(messageTools, dockerClient, dockerImages, false);

            // Every entry must have a non-null "name". Otherwise this throws before any container
            // is touched and the outer catch ends the run.
            List<Map<String, String>> databaseImages = dockerImages.stream().filter(f -> f.get("name").endsWith("-mysql")).collect(Collectors.toList());
            List<Map<String, String>> commonImages = dockerImages.stream().filter(f -> !f.get("name").endsWith("-mysql")).collect(Collectors.toList());

            // These are container names, not addresses. containerDatabase names the
            // all-product-mysql container the same way, and the Redis branch below uses redisIp as
            // its container name. Containers on the same user-defined network reach each other by
            // these names.
            String datasourceIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-mysql");
            String redisIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-redis");

            // Databases are created before the other containers so that services started
            // afterwards can connect to them.
            containerDatabase(messageTools, tenantId, dockerClient, databaseImages);

            messageTools.setMessage("数据库创建完成");

            // Listed after the databases are created, so their new containers count as existing.
            List<String> containerNameList = DockerClientUtils.listContainerNameAll(dockerClient);

            List<String> imageNames = DockerClientUtils.listImageName(dockerClient);
            for (Map<String, String> imageMap : commonImages) {
                String NAME = imageMap.get("name");
                String codeName = imageMap.get("codeName");
                try {
                    String IMAGE = PathMapping.getPath() + imageMap.get("name") + ":" + imageMap.get("version");
                    boolean isService = NAME.endsWith("-system");
                    boolean isPortal = NAME.endsWith("-portal");
                    boolean isRedis = NAME.endsWith("-redis");
                    // Redis comes from the public "redis" repository rather than PathMapping. Its
                    // container name is forced to redisIp so the TENANT_REDIS_IP and
                    // SPRING_REDIS_HOST values given to other containers point at it. It skips the
                    // local image check because pullImages pulled the same "redis:" reference.
                    if (isRedis) {
                        codeName = redisIp;
                        IMAGE = "redis:" + imageMap.get("version");
                    } else {
                        // imageNames is read after pullImages. An image whose pull failed shows up
                        // here as missing and is skipped.
                        if (!imageNames.contains(IMAGE)) {
                            messageTools.addLog(NAME, "镜像" + IMAGE + "不存在");
                            messageTools.logEnd(NAME);
                            continue;
                        }
                    }

                    messageTools.logContainerCreate(NAME);
                    // Existing containers are never recreated or reconfigured here, only started
                    // if stopped. Changes to env or limits go through update or updateConfig.
                    if (!containerNameList.contains(codeName)) {


                        String image = IMAGE;
                        CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(image)
                                .withName(codeName)
                                .withNetworkMode(defaultNetwork)
                                .withRestartPolicy(RestartPolicy.alwaysRestart());

                        // 添加日志配置
                        LogConfig logConfig = new LogConfig()
                                .setType(LogConfig.LoggingType.JSON_FILE) // 或者选择其他日志类型
                                .setConfig(new HashMap<String, String>() {{
                                    // Rotation caps each container's json-file log at 3 files of
                                    // 10 MB, about 30 MB in total.
                                    put("max-size", "10m"); // 设置单个文件的最大大小
                                    put("max-file", "3"); // 设置保留的日志文件数量
                                }});

                        createContainerCmd.withLogConfig(logConfig);
                        if (isService) {
                            // integration-system gets no memory limit; other -system services are
                            // capped at 1 GB.
                            if (!"integration-system".equals(NAME)) {
                                createContainerCmd.withMemory(1024 * 1024 * 1024L); // 1GB
                            }
                            createContainerCmd.withEnv("TENANT_CODE=" + tenantId
                                    , "TZ=Asia/Shanghai"
                                    , "TENANT_DATASOURCE_IP=" + datasourceIp
                                    , "TENANT_REDIS_IP=" + redisIp
                                    , "APPLICATION_IP=" + codeName);

                            // Two host binds are made: a per-tenant, per-service backup directory
                            // and a plug directory shared by all services of the tenant.
                            Bind parse = Bind.parse("/" + pathSegment(tenantId) + "/" + pathSegment(NAME) + "/backup:/backup");
                            Bind parse2 = Bind.parse("/" + pathSegment(tenantId) + "/plug:/plug");
                            createContainerCmd.withBinds(parse, parse2);

                        } else if (isPortal) {
                            // 门户不连接数据库
                            createContainerCmd.withEnv("TENANT_CODE=" + tenantId);
                            createContainerCmd.withMemory(128 * 1024 * 1024L); // 128MB
                        } else if (!isRedis) {
                            createContainerCmd.withMemory(512 * 1024 * 1024L); // 512MB
                            createContainerCmd.withEnv("TZ=Asia/Shanghai", "SPRING_REDIS_HOST=" + redisIp);
                        }

                        CreateContainerResponse container = createContainerCmd.exec();

                        String id = container.getId();
                        dockerClient.startContainerCmd(id).exec();

                        if (isPortal) {
                            InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(id);

                            // 执行 inspectContainerCmd 获取容器详细信息
                            InspectContainerResponse exec = inspectContainerCmd.exec();
                            exec.getNetworkSettings().getNetworks().get(defaultNetwork).getIpAddress();
                        } else if (isService) {
                            InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(id);

                            // 执行 inspectContainerCmd 获取容器详细信息
                            InspectContainerResponse exec = inspectContainerCmd.exec();
                            exec.getNetworkSettings().getNetworks().get(defaultNetwork).getIpAddress();
                        }

                        messageTools.logContainerCreateEnd(NAME, 1, "创建成功");
                        messageTools.logEnd(NAME);
                    } else {
                        messageTools.logContainerCreateEnd(NAME, 1, "无需创建");
                        messageTools.logEnd(NAME);

                        Container container = DockerClientUtils.getContainerByName(dockerClient, NAME);
                        if (container == null) {
                            log.info("NAME(not exists)：{}", NAME);
                            log.info("IMAGE(not exists)：{}", IMAGE);
                        } else {
                            // Container status text starts with "Up" only while running. Anything
                            // else, such as Exited or Created, gets started.
                            if (!container.getStatus().startsWith("Up")) {
                                StartContainerCmd startContainerCmd = dockerClient.startContainerCmd(container.getId());
                                startContainerCmd.exec();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    messageTools.logContainerCreateEnd(NAME, 0, e.getMessage());
                    messageTools.logEnd(NAME);
                }
            }

            messageTools.setMessage("启动Proxy");
            // The proxy is restarted only after all containers are processed, even if some of them
            // failed.
            RestartProxy();
            messageTools.setMessage("完成启动");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

        } catch (Exception e) {
            e.printStackTrace();
            messageTools.setMessage("启动异常：");

            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            String exception = exMsg.toString();

            messageTools.setMessage(exception);
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            // Runs on success, failure, and early return, so the run's log is always persisted.
            messageTools.logsSave();
        }
    }

    public void cleanContainer(String tenantId, List<Map<String, String>> dockerImages) {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E hh:mm:ss a");

        MessageTools messageTools = MessageTools.create(tenantId, operateLogService);

        try {

            messageTools.clear();
            messageTools.setMessage("开始清理");
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

            for (Map<String, String> imageMap : dockerImages) {
                String NAME = imageMap.get("name");
                String containerName = imageMap.get("codeName");
                // Database containers are never cleaned. The test is on codeName ending in
                // "mysql", not on the "-mysql" image-name suffix used elsewhere.
                if (containerName.endsWith("mysql")) {
                    continue;
                }
                try {
                    messageTools.logStart(NAME);
                    messageTools.addLog(NAME, "清理" + NAME);
                    Container container = DockerClientUtils.getContainerByName(dockerClient, containerName);
                    if (container != null) {

                        // The image id is read before the container is removed, because the image
                        // can only be removed after the container that uses it is gone.
                        String imageId = container.getImageId();

                        // Docker refuses to remove a running container without force, so it is
                        // stopped first.
                        if (container.getStatus().startsWith("Up")) {
                            StopContainerCmd stopContainerCmd = dockerClient.stopContainerCmd(container.getId());
                            stopContainerCmd.exec();
                        }

                        RemoveContainerCmd removeContainerCmd = dockerClient.removeContainerCmd(container.getId());
                        removeContainerCmd.exec();
                        // If another container still uses the image, this throws. The container is
                        // already gone by then and the image is logged as failed.
                        RemoveImageCmd removeImageCmd = dockerClient.removeImageCmd(imageId);
                        removeImageCmd.exec();
                        messageTools.addLog(NAME, NAME + "清理结束");
                        messageTools.logEnd(NAME, 1);
                    } else {
                        messageTools.addLog(NAME, NAME + "无需清理");
                        messageTools.logEnd(NAME, 1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    messageTools.addLog(NAME, NAME + "清理异常,message:" + e.getMessage());
                    messageTools.logEnd(NAME, 0);
                }
            }

            messageTools.setMessage("启动Proxy");
            RestartProxy();
            messageTools.setMessage("完成清理");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

        } catch (Exception e) {
            e.printStackTrace();
            messageTools.setMessage("清理异常：");

            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            String exception = exMsg.toString();

            messageTools.setMessage(exception);
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            messageTools.logsSave();
        }
    }

    /**
     * Same as cleanContainer but keeps the images, so a later start can recreate containers
     * without pulling again.
     */
    public void clean(String tenantId, List<Map<String, String>> dockerImages) {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E hh:mm:ss a");

        MessageTools messageTools = MessageTools.create(tenantId, operateLogService);

        try {

            messageTools.clear();
            messageTools.setMessage("开始清理");
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

            for (Map<String, String> imageMap : dockerImages) {
                String containerName = imageMap.get("codeName");
                if (containerName.endsWith("mysql")) {
                    continue;
                }

                String NAME = imageMap.get("name");

                try {
                    messageTools.logStart(NAME);
                    messageTools.addLog(NAME, "清理" + NAME);
                    Container container = DockerClientUtils.getContainerByName(dockerClient, containerName);
                    if (container != null) {

                        if (container.getStatus().startsWith("Up")) {
                            StopContainerCmd stopContainerCmd = dockerClient.stopContainerCmd(container.getId());
                            stopContainerCmd.exec();
                        }

                        RemoveContainerCmd removeContainerCmd = dockerClient.removeContainerCmd(container.getId());
                        removeContainerCmd.exec();
                        messageTools.addLog(NAME, NAME + "清理结束");
                        messageTools.logEnd(NAME, 1);
                    } else {
                        messageTools.addLog(NAME, NAME + "无需清理");
                        messageTools.logEnd(NAME, 1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    messageTools.addLog(NAME, NAME + "清理异常,message:" + e.getMessage());
                    messageTools.logEnd(NAME, 0);
                }
            }

            messageTools.setMessage("启动Proxy");
            RestartProxy();
            messageTools.setMessage("完成清理");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

        } catch (Exception e) {
            e.printStackTrace();
            messageTools.setMessage("清理异常：");

            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            String exception = exMsg.toString();

            messageTools.setMessage(exception);
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            messageTools.logsSave();
        }
    }

    public void update(String tenantId, List<Map<String, String>> dockerImages) {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E hh:mm:ss a");
        MessageTools messageTools = MessageTools.create(tenantId, operateLogService);

        try {

            messageTools.clear();
            messageTools.setMessage("开始升级");
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

            // isUpdate=true re-pulls every image except Redis and MySQL, even if present locally.
            pullImages(messageTools, dockerClient, dockerImages, true);
            List<Map<String, String>> commonImages = dockerImages.stream().filter(f -> !f.get("name").endsWith("-mysql")).collect(Collectors.toList());

            // Read after pullImages, so images just superseded by this run's pulls are included.
            HashSet<String> notTagsImage = DockerClientUtils.obtainNotTagsImages(dockerClient);
            List<String> imageNames = DockerClientUtils.listImageName(dockerClient);

            String datasourceIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-mysql");
            String redisIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-redis");

            for (Map<String, String> imageMap : commonImages) {
                String NAME = imageMap.get("name");
                try {
                    // Redis is neither re-pulled nor recreated during an update.
                    if (NAME.endsWith("-redis")) {
                        //更新时不创建redis
                        continue;
                    }

                    messageTools.logStart(NAME);
                    String IMAGE = PathMapping.getPath() + imageMap.get("name") + ":" + imageMap.get("version");

                    if (!imageNames.contains(IMAGE)) {
                        messageTools.addLog(NAME, "镜像" + IMAGE + "不存在");
                        messageTools.logEnd(NAME, 0);
                        continue;
                    }

                    String codeName = imageMap.get("codeName");
                    Container container = DockerClientUtils.getContainerByName(dockerClient, codeName);
                    // The notTagsImage set holds images that lost their tag to the fresh pull
                    // above. A container still on one of those ids runs an outdated build and is
                    // recreated. Any other container is left alone.
                    if (!notTagsImage.contains(container.getImageId())) {
                        messageTools.addLog(NAME, "不用更新" + IMAGE);
                        messageTools.logEnd(NAME, 1);
                    } else {
                        messageTools.addLog(NAME, "更新" + IMAGE);

                        boolean isService = codeName.endsWith("-system");
                        boolean isPortal = codeName.endsWith("-portal");

                        // Stop before remove for the same reason as in cleanContainer. The new
                        // container reuses codeName, so the old one must be gone first.
                        if (container != null) {
                            if (container.getStatus().startsWith("Up")) {
                                StopContainerCmd stopContainerCmd = dockerClient.stopContainerCmd(container.getId());
                                stopContainerCmd.exec();
                            }

                            RemoveContainerCmd removeContainerCmd = dockerClient.removeContainerCmd(container.getId());
                            removeContainerCmd.exec();
                        }

                        CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(IMAGE)
                                .withName(codeName)
                                .withNetworkMode(defaultNetwork)
                                .withRestartPolicy(RestartPolicy.alwaysRestart());

                        // 添加日志配置
                        LogConfig logConfig = new LogConfig()
                                .setType(LogConfig.LoggingType.JSON_FILE) // 或者选择其他日志类型
                                .setConfig(new HashMap<String, String>() {{
                                    put("max-size", "10m"); // 设置单个文件的最大大小
                                    put("max-file", "3"); // 设置保留的日志文件数量
                                }});

                        createContainerCmd.withLogConfig(logConfig);
                        if (isService) {
                            if (!"integration-system".equals(NAME)) {
                                createContainerCmd.withMemory(1024 * 1024 * 1024L); // 1GB
                            }
                            createContainerCmd.withEnv("TENANT_CODE=" + tenantId
                                    , "TZ=Asia/Shanghai"
                                    , "TENANT_DATASOURCE_IP=" + datasourceIp
                                    , "TENANT_REDIS_IP=" + redisIp
                                    , "APPLICATION_IP=" + codeName);

                            createContainerCmd.withBinds(Bind.parse("/" + pathSegment(tenantId) + "/" + pathSegment(NAME) + "/backup:/backup"));
                        } else if (isPortal) {
                            createContainerCmd.withEnv("TENANT_CODE=" + tenantId, "TZ=Asia/Shanghai");
                            createContainerCmd.withMemory(128 * 1024 * 1024L); // 128MB
                        } else {
                            createContainerCmd.withMemory(512 * 1024 * 1024L); // 512MB
                            createContainerCmd.withEnv("TZ=Asia/Shanghai", "SPRING_REDIS_HOST=" + redisIp);
                        }

                        CreateContainerResponse createContainer = createContainerCmd.exec();
                        dockerClient.startContainerCmd(createContainer.getId()).exec();

                        if (isPortal) {
                            InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(createContainer.getId());

                            // 执行 inspectContainerCmd 获取容器详细信息
                            InspectContainerResponse exec = inspectContainerCmd.exec();

                            exec.getNetworkSettings().getNetworks().get(defaultNetwork).getIpAddress();
                        } else if (isService) {
                            InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(createContainer.getId());

                            // 执行 inspectContainerCmd 获取容器详细信息
                            InspectContainerResponse exec = inspectContainerCmd.exec();
                            exec.getNetworkSettings().getNetworks().get(defaultNetwork).getIpAddress();
                        }
                        messageTools.logEnd(NAME, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    messageTools.addLog(NAME, NAME + "更新异常,message:" + e.getMessage());
                    messageTools.logEnd(NAME, 0);
                }
            }

            // Done after the loop, once the old containers are removed, so the untagged images are
            // no longer referenced by them.
            messageTools.setMessage("删除无用镜像");
            DockerClientUtils.removeNotTagsImages(dockerClient);

            messageTools.setMessage("启动Proxy");
            RestartProxy();
            messageTools.setMessage("完成升级");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

        } catch (Exception e) {
            e.printStackTrace();
            messageTools.setMessage("升级异常：");

            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            String exception = exMsg.toString();

            messageTools.setMessage(exception);
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            messageTools.logsSave();
        }
    }


    /**
     * Recreates one container from its current image, even when the image is unchanged, so new
     * environment values take effect.
     */
    public void updateConfig(String tenantId, Map<String, String> imageMap, Map<String, String> env) {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E hh:mm:ss a");
        MessageTools messageTools = MessageTools.create(tenantId, operateLogService);

        try {

            messageTools.clear();
            messageTools.setMessage("开始升级");
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

            DockerClientUtils.obtainNotTagsImages(dockerClient);
            List<String> imageNames = DockerClientUtils.listImageName(dockerClient);

            String datasourceIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-mysql");
            String redisIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-redis");

            String NAME = imageMap.get("name");
            try {
                if (NAME.endsWith("-redis")) {
                    //更新时不创建redis
                    return;
                }

                messageTools.logStart(NAME);
                String IMAGE = PathMapping.getPath() + imageMap.get("name") + ":" + imageMap.get("version");

                if (!imageNames.contains(IMAGE)) {
                    messageTools.addLog(NAME, "镜像" + IMAGE + "不存在");
                    messageTools.logEnd(NAME, 0);
                    return;
                }

                String codeName = imageMap.get("codeName");
                Container container = DockerClientUtils.getContainerByName(dockerClient, codeName);
                messageTools.addLog(NAME, "刷新配置" + IMAGE);

                boolean isService = codeName.endsWith("-system");
                boolean isPortal = codeName.endsWith("-portal");

                // The old container must be removed first, because the new one takes the same
                // name.
                if (container != null) {
                    if (container.getStatus().startsWith("Up")) {
                        StopContainerCmd stopContainerCmd = dockerClient.stopContainerCmd(container.getId());
                        stopContainerCmd.exec();
                    }
                    RemoveContainerCmd removeContainerCmd = dockerClient.removeContainerCmd(container.getId());
                    removeContainerCmd.exec();
                }

                CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(IMAGE)
                        .withName(codeName)
                        .withNetworkMode(defaultNetwork)
                        .withRestartPolicy(RestartPolicy.alwaysRestart());

                // 添加日志配置
                LogConfig logConfig = new LogConfig()
                        .setType(LogConfig.LoggingType.JSON_FILE) // 或者选择其他日志类型
                        .setConfig(new HashMap<String, String>() {{
                            put("max-size", "10m"); // 设置单个文件的最大大小
                            put("max-file", "3"); // 设置保留的日志文件数量
                        }});

                createContainerCmd.withLogConfig(logConfig);
                if (isService) {
                    if (!"integration-system".equals(NAME)) {
                        createContainerCmd.withMemory(1024 * 1024 * 1024L); // 1GB
                    }

                    List<String> systemEnvList = new ArrayList<String>() {{
                        add("TENANT_CODE=" + tenantId);
                        add("TZ=Asia/Shanghai");
                        add("TENANT_DATASOURCE_IP=" + datasourceIp);
                        add("TENANT_REDIS_IP=" + redisIp);
                        add("APPLICATION_IP=" + codeName);
                    }};

                    // Extra variables are appended after the defaults and only for -system
                    // services. A null map adds nothing.
                    if (env != null) {
                        for (Map.Entry<String, String> entry:env.entrySet()) {
                            systemEnvList.add(entry.getKey() + "=" + entry.getValue());
                        }
                    }

                    createContainerCmd.withEnv(systemEnvList);

                    createContainerCmd.withBinds(Bind.parse("/" + pathSegment(tenantId) + "/" + pathSegment(NAME) + "/backup:/backup"));
                } else if (isPortal) {
                    createContainerCmd.withEnv("TENANT_CODE=" + tenantId, "TZ=Asia/Shanghai");
                    createContainerCmd.withMemory(128 * 1024 * 1024L); // 128MB
                } else {
                    createContainerCmd.withMemory(512 * 1024 * 1024L); // 512MB
                    createContainerCmd.withEnv("TZ=Asia/Shanghai", "SPRING_REDIS_HOST=" + redisIp);
                }

                CreateContainerResponse createContainer = createContainerCmd.exec();
                dockerClient.startContainerCmd(createContainer.getId()).exec();

                if (isPortal) {
                    InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(createContainer.getId());

                    // 执行 inspectContainerCmd 获取容器详细信息
                    InspectContainerResponse exec = inspectContainerCmd.exec();

                    exec.getNetworkSettings().getNetworks().get(defaultNetwork).getIpAddress();
                } else if (isService) {
                    InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(createContainer.getId());

                    // 执行 inspectContainerCmd 获取容器详细信息
                    InspectContainerResponse exec = inspectContainerCmd.exec();
                    exec.getNetworkSettings().getNetworks().get(defaultNetwork).getIpAddress();
                }
                messageTools.logEnd(NAME, 1);
            } catch (Exception e) {
                e.printStackTrace();
                messageTools.addLog(NAME, NAME + "刷新配置异常,message:" + e.getMessage());
                messageTools.logEnd(NAME, 0);
            }

            messageTools.setMessage("完成刷新配置");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

        } catch (Exception e) {
            e.printStackTrace();
            messageTools.setMessage("刷新配置异常：");

            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            String exception = exMsg.toString();

            messageTools.setMessage(exception);
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            messageTools.logsSave();
        }
    }

    /**
     * Finds the JVM whose jps -vl line mentions ServiceProxy.jar, kills it with -9, and launches
     * the jar again. Only the first matching process is killed because of the break. The
     * relaunched process's output is not read.
     */
    void RestartProxy() {

        try {
            Process process = Runtime.getRuntime().exec("jps -vl");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.contains("ServiceProxy.jar")) {
                    // 提取进程的PID
                    String pid = line.split(" ")[0];
                    // 杀死进程
                    Runtime.getRuntime().exec("kill -9 " + pid);
                    break;
                }
            }

            process = Runtime.getRuntime().exec("which java");
            RuntimeUtil.response(process).trim();
            process = Runtime.getRuntime().exec("java -jar /java/javafilestoragepath/ServiceProxy.jar");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only creates the network when missing, so repeated starts and concurrent tenants reuse one
     * bridge network.
     */
    void createNetwork(DockerClient dockerClient, String name) {
        if (!DockerClientUtils.existsNetworkByName(dockerClient, name)) {
            dockerClient.createNetworkCmd().withName(name).withDriver("bridge").exec();
        }
    }

    /**
     * Image names come from PathMapping plus name:version, except Redis, which uses the public
     * repository. A pull failure is logged for that image and the loop continues.
     */
    void pullImages(MessageTools messageTools, DockerClient dockerClient, List<Map<String, String>> dockerImages, boolean isUpdate) throws Exception {

        List<String> imageNameList = DockerClientUtils.listImageName(dockerClient);

        System.out.println("拉取镜像");
        messageTools.setMessage("开始拉取镜像");

        for (Map<String, String> imageMap : dockerImages) {

            String image = imageMap.get("name");
            String imageName = PathMapping.getPath() + image;
            String version = imageMap.get("version");
            imageName += ":" + imageMap.get("version");

            if (image.endsWith("-redis")) {
                imageName = "redis:" + imageMap.get("version");
            }
            try {
                messageTools.logStart(image);
                messageTools.logImagePull(image);

                if (imageNameList.contains(imageName)) {
                    // Images already present are skipped unless this is an update. Even in an
                    // update, Redis and MySQL are never re-pulled.
                    if (!isUpdate || image.endsWith("-redis") || image.endsWith("-mysql")) {
                        messageTools.logImagePullEnd(image, 1, "已存在");
                        continue;
                    }
                }

                DockerClientUtils.pullImage(dockerClient, imageName, version);

                messageTools.logImagePullEnd(image, 1, "完成");
            } catch (Exception e) {
                e.printStackTrace();
                messageTools.logImagePullEnd(image, 0, e.getMessage());
            }
        }
        messageTools.setMessage("全镜像拉取完成");
    }

    /**
     * Creates one MySQL container per database image, named per tenant. Existing ones are only
     * started if stopped.
     */
    public static void containerDatabase(MessageTools messageTools, String tenantId, DockerClient dockerClient, List<Map<String, String>> databaseImages) {

        List<String> containerNameList = DockerClientUtils.listContainerName(dockerClient);
        if (!databaseImages.isEmpty()) {

            for (Map<String, String> imageMap : databaseImages) {
                String NAME = imageMap.get("name");
                try {
                    String IMAGE = PathMapping.getPath() + imageMap.get("name") + ":" + imageMap.get("version");
                    String codeName = DockerClientUtils.getTenantDockerName(tenantId, NAME);
                    if (!containerNameList.contains(codeName)) {
                        messageTools.logContainerCreate(NAME);
                        List<String> cmds = new ArrayList<>();
                        cmds.add("--character-set-server=utf8mb4");
                        cmds.add("--collation-server=utf8mb4_general_ci");
                        cmds.add("--explicit_defaults_for_timestamp=true");
                        // On MySQL 8 this must match the value used when the mounted data
                        // directory was first initialized.
                        cmds.add("--lower_case_table_names=1");
                        cmds.add("--max_allowed_packet=128M");

                        CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(IMAGE);

                        // 添加日志配置
                        LogConfig logConfig = new LogConfig()
                                .setType(LogConfig.LoggingType.JSON_FILE) // 或者选择其他日志类型
                                .setConfig(new HashMap<String, String>() {{
                                    put("max-size", "10m"); // 设置单个文件的最大大小
                                    put("max-file", "3"); // 设置保留的日志文件数量
                                }});

                        createContainerCmd.withLogConfig(logConfig);
                        // The host port is picked at creation time and published as host:3306.
                        // Each container is started before the next iteration checks ports, so an
                        // earlier database in this loop already holds its port.
                        int databasePort = 3307;

                        // 3307 is tried first. When it is busy the scan starts at 3308, so
                        // getDatabasePort never checks 3307 twice.
                        if (PortChecker.isPortInUse(databasePort)) {
                            databasePort++;

                            databasePort = getDatabasePort(databasePort);
                        }
                        System.out.println("<==========mysql:" + databasePort);

                        CreateContainerResponse container = createContainerCmd
                                .withName(codeName)
                                .withEnv("MYSQL_ROOT_PASSWORD=CHANGE_ME", "MYSQL_EXPIRE_LOGS_DAYS=1")
                                .withRestartPolicy(RestartPolicy.alwaysRestart())
                                .withCmd(cmds)
                                .withBinds(Bind.parse("/" + pathSegment(tenantId) + "/" + pathSegment(NAME) + "/data:/var/lib/mysql"),
                                        Bind.parse("/" + pathSegment(NAME) + ":/etc"))
                                .withNetworkMode(defaultNetwork)
                                .withPortBindings(PortBinding.parse(databasePort + ":3306")).exec();

                        dockerClient.startContainerCmd(container.getId()).exec();
                        messageTools.logContainerCreateEnd(NAME, 1, "创建成功");
                        messageTools.logEnd(NAME);
                    } else {
                        messageTools.logContainerCreate(NAME);
                        messageTools.logContainerCreateEnd(NAME, 1, "无需创建");
                        messageTools.logEnd(NAME);

                        Container container = DockerClientUtils.getContainerByName(dockerClient, NAME);
                        if (container == null) {
                            log.info("NAME(not exists)：{}", NAME);
                            log.info("IMAGE(not exists)：{}", IMAGE);
                        } else {
                            if (!container.getStatus().startsWith("Up")) {
                                StartContainerCmd startContainerCmd = dockerClient.startContainerCmd(container.getId());
                                startContainerCmd.exec();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    messageTools.logContainerCreateEnd(NAME, 0, e.getMessage());
                    messageTools.logEnd(NAME);
                }
            }
        }
    }

    /**
     * Keeps a value to one directory level inside a bind path. It rejects ".", "..", and anything
     * holding "/", "\" or ":". A colon would also be read by Bind.parse as the host/container
     * separator. Null passes through and becomes the text "null" once concatenated.
     */
    private static String pathSegment(String value) {
        if (value != null && (".".equals(value) || "..".equals(value)
                || value.contains("/") || value.contains("\\") || value.contains(":"))) {
            // Thrown inside each caller's per-image try, so only that image is marked failed and
            // the loop goes on.
            throw new IllegalArgumentException("无效的路径名称: " + value);
        }
        return value;
    }

    /**
     * Recursively scans upward for a free host port for MySQL. Values of 3306 or below restart the
     * scan at 3307. Reaching 3333 throws, so 3332 is the highest port ever returned. For example,
     * if 3308 and 3309 are busy, a call with 3308 returns 3310.
     */
    static int getDatabasePort(int databasePort) {

        if (databasePort <= 3306) {
            databasePort = 3307;
        }
        if (databasePort >= 3333) {
            throw new RuntimeException("数据库端口范围3307~3333无可用端口");
        }
        if (PortChecker.isPortInUse(databasePort)) {
            databasePort = databasePort + 1;
            return getDatabasePort(databasePort);
        }

        return databasePort;
    }
}
