package com.solbedex.dockermanagement.service.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.InspectContainerCmd;
import com.github.dockerjava.api.command.RemoveContainerCmd;
import com.github.dockerjava.api.command.RemoveImageCmd;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.command.StopContainerCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.LogConfig;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.RestartPolicy;
import com.solbedex.dockermanagement.core.common.TenantAttributeCache;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;
import com.solbedex.dockermanagement.core.config.DockerDataBaseSetting;
import com.solbedex.dockermanagement.core.constant.PathMapping;
import com.solbedex.dockermanagement.core.factory.DockerVerificationDeployFactory;
import com.solbedex.dockermanagement.core.util.DockerClientUtils;
import com.solbedex.dockermanagement.core.util.LinuxMemoryInfo;
import com.solbedex.dockermanagement.core.util.PortChecker;
import com.solbedex.dockermanagement.core.util.SystemUtils;
import com.solbedex.dockermanagement.service.IDockerVerificationDeploy;
import com.solbedex.dockermanagement.service.IOperateLogService;
import com.solbedex.dockermanagement.tools.CommonUtils;
import com.solbedex.dockermanagement.tools.MessageTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
 * Spring singleton service whose methods keep no per-call state in fields; each call builds its
 * own date format and MessageTools, and only the injected collaborators are shared between calls.
 */
@Order(4)
@Service
public class DockerComposeService {


    /**
     * Static so that the static containerDatabase method can log through it as well; used for the
     * info lines written when a named container cannot be found.
     */
    private static final Logger log = LoggerFactory.getLogger(DockerComposeService.class);
    private final Log logger = LogFactory.getLog(DockerComposeService.class);


    /**
     * Only used as the second argument of each MessageTools.create call.
     */
    @Autowired
    private IOperateLogService operateLogService;

    /**
     * Only used in init, to build the verification and deploy routine for the operating system
     * reported by SystemUtils.getOsType.
     */
    @Autowired
    private DockerVerificationDeployFactory factory;

    /**
     * Source of the DockerClient; each operation asks it for the client at its start instead of
     * keeping one in this class.
     */
    @Autowired
    private BaseDockerClientProxy baseDockerClientProxy;


    /**
     * Runs once after injection, before any operation can be called on the bean: it builds the
     * OS-specific IDockerVerificationDeploy and calls init and then run on it. An exception thrown
     * here leaves the post-construct callback and stops Spring from creating the bean.
     */
    @PostConstruct
    void init() {
        IDockerVerificationDeploy verificationDeploy = factory.create(SystemUtils.getOsType());
        verificationDeploy.init();
        verificationDeploy.run();
    }


    /**
     * Brings up a tenant's stack in a fixed order: network, image pulls, database containers, the
     * remaining containers, then a proxy restart. Existing containers are reused, not recreated,
     * and a stopped one is started. Example: an entry {name: order-system, codeName: order-system,
     * version: 1.2} whose image PathMapping.getPath() + "order-system:1.2" exists locally and
     * whose container name is absent is created with 1 GiB of memory and the tenant variables,
     * then started.
     */
    public void start(String tenantId, List<Map<String, String>> dockerImages) {

        // Tenant-specific network name; every container created by this method joins it, and
        // createNetwork below creates it if it is absent.
        String defaultNetwork = CommonUtils.getDefaultNetwork(tenantId);

        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();


        MessageTools messageTools = MessageTools.create(tenantId, operateLogService);
        // Created per call because SimpleDateFormat is not thread-safe; the pattern yields a date,
        // an abbreviated weekday and a 12-hour time with an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E hh:mm:ss a");

        try {

            messageTools.clear();
            messageTools.setMessage("开始启动");
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);

            // Does nothing when a network with this name already exists, so repeated starts reuse
            // it.
            createNetwork(dockerClient, defaultNetwork);
            messageTools.setMessage("已经创建网络");

            //拉取镜像
            pullImages(messageTools, dockerClient, dockerImages, false);


            // Splits the list by the "-mysql" name suffix. Every entry needs a non-null "name", or
            // endsWith throws a NullPointerException that the outer catch records as a start
            // failure. Example: [app-mysql, app-redis, app-portal] yields one database entry and
            // two common entries.
            List<Map<String, String>> databaseImages = dockerImages.stream().filter(f -> f.get("name").endsWith("-mysql")).collect(Collectors.toList());
            List<Map<String, String>> commonImages = dockerImages.stream().filter(f -> !f.get("name").endsWith("-mysql")).collect(Collectors.toList());
            // Container names of the tenant's shared MySQL and Redis, built from fixed keys rather
            // than from the list; services receive them in TENANT_DATASOURCE_IP, TENANT_REDIS_IP
            // and SPRING_REDIS_HOST and reach them by name over the tenant network.
            String datasourceIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-mysql");
            String redisIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-redis");

            //创建数据库容器
            containerDatabase(messageTools, tenantId, dockerClient, databaseImages);

            messageTools.setMessage("数据库创建完成");


            // Read once, after containerDatabase and before the loop, so containers created inside
            // the loop are not in it; two entries with the same codeName would both try to create
            // it, Docker rejects the second name and the per-image catch logs that failure.
            List<String> containerNameList = DockerClientUtils.listContainerNameAll(dockerClient);
            // Local image references, compared against IMAGE to skip non-Redis entries whose image
            // is not present.
            List<String> imageNames = DockerClientUtils.listImageName(dockerClient);


            for (Map<String, String> imageMap : commonImages) {
                // NAME decides the image kind by its suffix, while codeName is the container name;
                // the two values can differ.
                String NAME = imageMap.get("name");
                String codeName = imageMap.get("codeName");

                // Failures for one entry are caught at the bottom of the loop, so later entries
                // still run.
                try {
                    //创建容器
                    String IMAGE = PathMapping.getPath() + imageMap.get("name") + ":" + imageMap.get("version");
                    //以-system结尾的为后端通用镜像,需要配置环境变量
                    boolean isService = NAME.endsWith("-system");

                    //以-portal结尾的为前端镜像
                    boolean isPortal = NAME.endsWith("-portal");

                    // A Redis entry is created from the public "redis:<version>" image under the
                    // tenant Redis container name, which replaces the entry's own codeName, and it
                    // skips the local-image check.
                    boolean isRedis = NAME.endsWith("-redis");

                    if (isRedis) {
                        codeName = redisIp;
                        IMAGE = "redis" + ":" + imageMap.get("version");
                    } else {
                        //本地镜像是否存在
                        if (!imageNames.contains(IMAGE)) {
                            messageTools.addLog(NAME, "镜像" + IMAGE + "不存在");
                            messageTools.logEnd(NAME);
                            continue;
                        }
                    }


                    messageTools.logContainerCreate(NAME);


                    // An existing container with this name is never recreated here, even if its
                    // image or settings differ; the else branch only starts it when it is not up.
                    if (!containerNameList.contains(codeName)) {

                        //容器创建
                        CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(IMAGE)
                                .withName(codeName)
                                .withNetworkMode(defaultNetwork)
                                .withRestartPolicy(RestartPolicy.alwaysRestart());

                        // JSON-file logging rotated over three files of 10 MB each, so each
                        // container keeps at most about 30 MB of logs; the same settings are
                        // repeated in every create path of this class.
                        LogConfig logConfig = new LogConfig()
                                .setType(LogConfig.LoggingType.JSON_FILE)
                                .setConfig(new HashMap<String, String>() {
                                    {
                                        put("max-size", "10m");  // 设置日志文件最大大小为10MB
                                        put("max-file", "3");    // 设置保留日志文件的最大数量为3
                                    }
                                });
                        createContainerCmd.withLogConfig(logConfig);

                        // Back-end services get the tenant code, the time zone, both shared
                        // container names and their own container name as APPLICATION_IP.
                        if (isService) {
                            String[] env = {"TENANT_CODE=" + tenantId,
                                    "TZ=Asia/Shanghai",
                                    "TENANT_DATASOURCE_IP=" + datasourceIp,
                                    "TENANT_REDIS_IP=" + redisIp,
                                    "APPLICATION_IP=" + codeName
                            };

                            // 1073741824 bytes is 1 GiB, the limit for every "-system" service
                            // except integration-system.
                            long memory = 1073741824;

                            // integration-system gets a larger limit: on Linux, host memory minus
                            // 1 GiB, with memory plus swap 1 GiB above that; elsewhere 1 GiB with
                            // 2 GiB of memory plus swap. Example: a 16 GiB Linux host gives a 15
                            // GiB memory limit and a 16 GiB memory-plus-swap limit.
                            if (!"integration-system".equals(NAME)) {
                                createContainerCmd.withMemory(memory);
                            } else {
                                //integration-system 在Linux下使用主机内存减去1G
                                if (SystemUtils.isLinux()) {
                                    long linuxBytes = LinuxMemoryInfo.getLinuxBytes();
                                    memory = linuxBytes - memory;
                                    createContainerCmd.withMemory(memory);
                                    createContainerCmd.withMemorySwap(memory + 1073741824);
                                } else {
                                    createContainerCmd.withMemory(memory);
                                    createContainerCmd.withMemorySwap(memory + 1073741824);
                                }

                            }

                            createContainerCmd.withEnv(env);
                            // Host paths are rooted at "/<tenantId>/", so each service of each
                            // tenant gets its own backup folder, while the plug folder is shared
                            // by all services of the tenant.
                            Bind backupBind = Bind.parse("/" + tenantId + "/" + NAME + "/backup:/backup");
                            Bind plugBind = Bind.parse("/" + tenantId + "/plug:/plug");
                            createContainerCmd.withBinds(backupBind, plugBind);
                            // Port 80 is only exposed on the tenant network; no host port is
                            // published for services in start.
                            createContainerCmd.withExposedPorts(ExposedPort.tcp(80));
                            getSystemPort(0);
                        } else if (isPortal) {
                            // Portals get 128 MiB (134217728 bytes) and publish the first free
                            // host port from 81 to 88 to container port 80, so the front end is
                            // reachable from the host.
                            createContainerCmd.withEnv("TENANT_CODE=" + tenantId);
                            createContainerCmd.withMemory((long) 134217728);
                            createContainerCmd.withExposedPorts(ExposedPort.tcp(80));
                            createContainerCmd.withPortBindings(PortBinding.parse(getPortalPort(0) + ":80"));
                        } else if (!isRedis) {
                            // Other non-Redis images get 512 MiB (536870912 bytes) and the Redis
                            // container name in SPRING_REDIS_HOST; a Redis entry falls past all
                            // three branches and keeps only its name, network, restart policy and
                            // log settings.
                            createContainerCmd.withMemory((long) 536870912);
                            createContainerCmd.withEnv("TZ=Asia/Shanghai", "SPRING_REDIS_HOST=" + redisIp);
                            createContainerCmd.withExposedPorts(ExposedPort.tcp(80));
                            getSystemPort(0);
                        }

                        // Creation and start are separate Docker calls; if the start fails, the
                        // created container remains, and a later start finds its name, takes the
                        // else branch and starts it there.
                        CreateContainerResponse container = createContainerCmd.exec();
                        String id = container.getId();
                        //启动
                        dockerClient.startContainerCmd(id).exec();

                        if (isPortal) {
                            InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(id);
                            inspectContainerCmd.exec();
                        } else if (isService) {
                            InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(id);
                            inspectContainerCmd.exec();
                        }

                        messageTools.logContainerCreateEnd(NAME, 1, "创建成功");


                        messageTools.logEnd(NAME);
                    } else {
                        messageTools.logContainerCreateEnd(NAME, 1, "无需创建");

                        messageTools.logEnd(NAME);
                        // Looked up again because the list above holds only names, while the id
                        // and status are needed to start it.
                        Container container = DockerClientUtils.getContainerByName(dockerClient, codeName);

                        if (container == null) {
                            log.info("NAME(not exists)：{}", NAME);
                            log.info("IMAGE(not exists)：{}", IMAGE);
                            continue;
                        }
                        // Docker reports a running container with a status that begins with "Up",
                        // such as "Up 5 minutes"; any other status, such as "Exited (1) 2 hours
                        // ago", leads to a start.
                        if (!container.getStatus().startsWith("Up")) {
                            StartContainerCmd startContainerCmd = dockerClient.startContainerCmd(container.getId());
                            startContainerCmd.exec();
                        }
                    }
                } catch (Exception e) {
                    //记录日志
                    e.printStackTrace();
                    System.out.println("<========" + e.toString());
                    messageTools.logContainerCreateEnd(NAME, 0, e.getMessage());

                    messageTools.logEnd(NAME);
                }
            }

            //代理重启
            messageTools.setMessage("启动Proxy");
            // Called once after the loop, including when some entries failed, since per-entry
            // errors never leave the loop.
            TenantAttributeCache.RestartProxy();

            messageTools.setMessage("完成启动");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);


        } catch (Exception e) {
            // Reached only by failures outside the per-image try blocks, such as creating the
            // network or listing containers; the full stack trace is captured into a string and
            // recorded as one message.
            e.printStackTrace();

            messageTools.setMessage("启动异常：");
            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            messageTools.setMessage(exMsg.toString());
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            // Runs on success and on failure, so the messages gathered so far always reach
            // logsSave.
            messageTools.logsSave();
        }
    }

    /**
     * 清理容器
     *
     * @param tenantId
     * @param dockerImages
     */
    public void cleanContainer(String tenantId, List<Map<String, String>> dockerImages) {
        // Stops and removes each non-database container of the list and then deletes the image it
        // ran, so a later start has to pull that image again. Entries whose codeName ends with
        // "mysql" (not only "-mysql") are skipped, which keeps database containers and their data;
        // a missing codeName throws before the inner try, so the outer catch ends the whole
        // cleanup.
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
                if (containerName.endsWith("mysql")) {
                    continue;
                }
                try {

                    messageTools.logStart(NAME);
                    messageTools.addLog(NAME, "清理" + NAME);

                    //删除容器

                    Container container = DockerClientUtils.getContainerByName(dockerClient, containerName);

                    // A container that does not exist counts as success, so a second cleanup of
                    // the same list only logs that nothing needed cleaning.
                    if (container != null) {
                        // The image id is read before the container is removed, because the image
                        // can only be removed after the container that uses it is gone.
                        String imageId = container.getImageId();

                        // Docker refuses to remove a running container without force, so a running
                        // one is stopped first.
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
                        // A result of 1 marks success and 0 marks failure, the convention followed
                        // by every two-argument logEnd call in this class.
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
            // The proxy is restarted after the loop even when every entry failed.
            TenantAttributeCache.RestartProxy();

            messageTools.setMessage("完成清理");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } catch (Exception e) {
            e.printStackTrace();

            messageTools.setMessage("清理异常：");
            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            messageTools.setMessage(exMsg.toString());

            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            messageTools.logsSave();
        }
    }


    /**
     * 升级
     *
     * @param tenantId
     * @param dockerImages
     */
    public void update(String tenantId, List<Map<String, String>> dockerImages) {

        // Upgrades the non-database containers: images other than Redis and MySQL are pulled again
        // even when present, then each container is rebuilt when it is missing or its image id is
        // in the set from obtainNotTagsImages, and left alone otherwise. A rebuilt container keeps
        // its name and network but gets fresh settings; only integration-system reuses its
        // previous environment. Untagged images are removed afterwards and the proxy is restarted.
        String defaultNetwork = CommonUtils.getDefaultNetwork(tenantId);
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd E hh:mm:ss a");
        MessageTools messageTools = MessageTools.create(tenantId, operateLogService);
        try {
            messageTools.clear();
            messageTools.setMessage("开始升级");
            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
            //拉取镜像
            pullImages(messageTools, dockerClient, dockerImages, true);
            //创建通用容器

            List<Map<String, String>> commonImages = dockerImages.stream().filter(f -> !f.get("name").endsWith("-mysql")).collect(Collectors.toList());


            // Read after the pulls, so it reflects the images present once new versions have been
            // fetched; containers whose image id is in this set are the ones rebuilt.
            HashSet<String> notTagsImage = DockerClientUtils.obtainNotTagsImages(dockerClient);
            List<String> imageNames = DockerClientUtils.listImageName(dockerClient);
            String datasourceIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-mysql");
            String redisIp = DockerClientUtils.getTenantDockerName(tenantId, "all-product-redis");


            for (Map<String, String> imageMap : commonImages) {
                String NAME = imageMap.get("name");

                try {

                    // Redis containers are never rebuilt by update.
                    if (NAME.endsWith("-redis")) {
                        continue;
                    }
                    messageTools.logStart(NAME);


                    //创建容器


                    String IMAGE = PathMapping.getPath() + imageMap.get("name") + ":" + imageMap.get("version");
// Unlike start, a missing image here is logged with result 0.
if (!imageNames.contains(IMAGE)){
    messageTools.addLog(NAME, "镜像" + IMAGE + "不存在");
    messageTools.logEnd(NAME, 0);
    continue;
}
                    String codeName = imageMap.get("codeName");


                    Container container = DockerClientUtils.getContainerByName(dockerClient, codeName);


                    // A container is rebuilt if it does not exist or runs an image id found in
                    // notTagsImage; in every other case only a "no update needed" line is logged.
                    if (container == null || notTagsImage.contains(container.getImageId())) {


                        messageTools.addLog(NAME, "更新" + IMAGE);
                        //以-system结尾的为后端通用镜像,需要配置环境变量
                        boolean isService = codeName.endsWith("-system");

                        //以-portal结尾的为前端镜像
                        boolean isPortal = codeName.endsWith("-portal");
                        String[] env = null;
                        if (container != null) {
                            // The old environment is read before the container is removed, since
                            // it cannot be inspected afterwards; it is used only for
                            // integration-system.
                            env = DockerClientUtils.getEnv(dockerClient, container.getId());

                            if (container.getStatus().startsWith("Up")) {
                                StopContainerCmd stopContainerCmd = dockerClient.stopContainerCmd(container.getId());
                                stopContainerCmd.exec();
                            }

                            // Removal comes before creation because the new container takes the
                            // same name, and Docker rejects a duplicate container name.
                            RemoveContainerCmd removeContainerCmd = dockerClient.removeContainerCmd(container.getId());
                            removeContainerCmd.exec();
                        }
                        CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(IMAGE)
                                .withName(codeName)
                                .withNetworkMode(defaultNetwork)
                                .withRestartPolicy(RestartPolicy.alwaysRestart());

                        //日志处理
                        LogConfig logConfig = new LogConfig()
                                .setType(LogConfig.LoggingType.JSON_FILE)
                                .setConfig(new HashMap<String, String>() {
                                    {
                                        put("max-size", "10m");  // 设置日志文件最大大小为10MB
                                        put("max-file", "3");    // 设置保留日志文件的最大数量为3
                                    }
                                });
                        createContainerCmd.withLogConfig(logConfig);


                        if (isService) {
                            String[] env1 = {"TENANT_CODE=" + tenantId,
                                    "TZ=Asia/Shanghai",
                                    "TENANT_DATASOURCE_IP=" + datasourceIp,
                                    "TENANT_REDIS_IP=" + redisIp,
                                    "APPLICATION_IP=" + codeName
                            };

                            if (!"integration-system".equals(NAME)) {
                                createContainerCmd.withMemory((long) 1073741824);
                            } else {
                                long memory = 1073741824;

                                //integration-system 在Linux下使用主机内存减去1G
                                if (SystemUtils.isLinux()) {
                                    long linuxBytes = LinuxMemoryInfo.getLinuxBytes();
                                    memory = linuxBytes - memory;
                                    createContainerCmd.withMemory(memory);
                                    createContainerCmd.withMemorySwap(memory + 1073741824);
                                } else {
                                    createContainerCmd.withMemory(memory);
                                    createContainerCmd.withMemorySwap(memory + 1073741824);
                                }
                                // integration-system keeps the environment of its previous
                                // container instead of the defaults, so variables added by
                                // updateConfig survive an upgrade; with no previous container the
                                // defaults apply.
                                if (env != null) {
                                    env1 = env;
                                }

                            }


                            createContainerCmd.withEnv(env1);
                            // Only the backup folder is bound here; the plug bind that start adds
                            // is not part of a container rebuilt by update.
                            createContainerCmd.withBinds(Bind.parse("/" + tenantId + "/" + NAME + "/backup:/backup"));
                            createContainerCmd.withExposedPorts(ExposedPort.tcp(80));
                            getSystemPort(0);
                        } else if (isPortal) {
                            createContainerCmd.withEnv("TENANT_CODE=" + tenantId, "TZ=Asia/Shanghai");
                            createContainerCmd.withMemory((long) 134217728);
                            createContainerCmd.withExposedPorts(ExposedPort.tcp(80));
                            createContainerCmd.withPortBindings(PortBinding.parse(getPortalPort(0) + ":80"));
                        } else {
                            // Every other image, which here excludes Redis, also publishes a free
                            // host port between 8001 and 8998 to container port 80.
                            createContainerCmd.withMemory((long) 536870912);
                            createContainerCmd.withEnv("TZ=Asia/Shanghai", "SPRING_REDIS_HOST=" + redisIp);
                            createContainerCmd.withExposedPorts(ExposedPort.tcp(80));
                            createContainerCmd.withPortBindings(PortBinding.parse(getSystemPort(0) + ":80"));
                        }

                        CreateContainerResponse createContainer = createContainerCmd.exec();


                        //启动
                        dockerClient.startContainerCmd(createContainer.getId()).exec();


                        if (isPortal) {
                            InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(createContainer.getId());
                            inspectContainerCmd.exec();
                        } else if (isService) {
                            InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(createContainer.getId());
                            inspectContainerCmd.exec();
                        }
                        messageTools.logEnd(NAME, 1);

                    } else {
                        messageTools.addLog(NAME, "不用更新" + IMAGE);
                        messageTools.logEnd(NAME, 1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    messageTools.addLog(NAME, NAME + "更新异常,message:" + e.getMessage());
                    messageTools.logEnd(NAME, 0);
                }


            }
            messageTools.setMessage("删除无用镜像");
            // Called after the loop, once the containers that ran older images have been removed
            // and recreated.
            DockerClientUtils.removeNotTagsImages(dockerClient);
            //代理重启
            messageTools.setMessage("启动Proxy");
            TenantAttributeCache.RestartProxy();


            messageTools.setMessage("完成升级");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } catch (Exception e) {
            e.printStackTrace();

            messageTools.setMessage("升级异常：");
            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            messageTools.setMessage(exMsg.toString());

            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            messageTools.logsSave();
        }
    }

    /**
     * 重建容器并刷新环境变量配置
     *
     * @param tenantId
     * @param imageMap
     * @param env
     */
    public void updateConfig(String tenantId, Map<String, String> imageMap, Map<String, String> env) {

        // Rebuilds one container from its current image so that new environment values take
        // effect: it is stopped, removed and created again whether or not its image changed.
        // Unlike update, integration-system gets a fixed size, no port is exposed or published,
        // portal and other images get no binds, and the proxy is not restarted.
        String defaultNetwork = CommonUtils.getDefaultNetwork(tenantId);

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


                // A return inside this try still runs the outer finally, so logsSave is called,
                // but the closing messages are not recorded.
                if (NAME.endsWith("-redis")) {
                    return;
                }
                messageTools.logStart(NAME);


                //创建容器


                String IMAGE = PathMapping.getPath() + imageMap.get("name") + ":" + imageMap.get("version");

                //本地镜像是否存在
                if (!imageNames.contains(IMAGE)) {
                    messageTools.addLog(NAME, "镜像" + IMAGE + "不存在");
                    messageTools.logEnd(NAME, 0);
                    return;
                }


                String codeName = imageMap.get("codeName");


                Container container = DockerClientUtils.getContainerByName(dockerClient, codeName);


                messageTools.addLog(NAME, "刷新配置" + IMAGE);
                //以-system结尾的为后端通用镜像,需要配置环境变量
                boolean isService = codeName.endsWith("-system");

                //以-portal结尾的为前端镜像
                boolean isPortal = codeName.endsWith("-portal");
                // A missing container is not an error; the method then only creates it.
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

                //日志处理
                LogConfig logConfig = new LogConfig()
                        .setType(LogConfig.LoggingType.JSON_FILE)
                        .setConfig(new HashMap<String, String>() {
                            {
                                put("max-size", "10m");  // 设置日志文件最大大小为10MB
                                put("max-file", "3");    // 设置保留日志文件的最大数量为3
                            }
                        });
                createContainerCmd.withLogConfig(logConfig);


                if (isService) {

                    //整合包分配2g，其他的为1g
                    if (!"integration-system".equals(NAME)) {
                        createContainerCmd.withMemory((long) 1073741824);
                    } else {
                        // integration-system gets a fixed 2 GiB (2147483648 bytes) here rather
                        // than the host-based size used by start and update, and no swap limit is
                        // set.
                        createContainerCmd.withMemory(2147483648L);

                    }


                    //默认的环境变量
                    List<String> systemEnvList = new ArrayList<String>() {{
                        add("TENANT_CODE=" + tenantId);
                        add("TZ=Asia/Shanghai");
                        add("TENANT_DATASOURCE_IP=" + datasourceIp);
                        add("TENANT_REDIS_IP=" + redisIp);
                        add("APPLICATION_IP=" + codeName);
                    }};
                    //配置文件添加环境变量
                    if (env != null) {
                        // env may be null; otherwise its entries follow the five defaults in the
                        // map's iteration order, and a key equal to a default, such as TZ, adds a
                        // second entry with that name. Example: {LOG_LEVEL: debug} adds
                        // "LOG_LEVEL=debug" as the sixth entry.
                        for (Map.Entry<String, String> entry : env.entrySet()) {
                            systemEnvList.add(entry.getKey() + "=" + entry.getValue());
                        }
                    }


                    createContainerCmd.withEnv(systemEnvList);
                    createContainerCmd.withBinds(Bind.parse("/" + tenantId + "/" + NAME + "/backup:/backup"));
                } else if (isPortal) {
                    // Portal and other containers get only environment and memory, so a portal
                    // rebuilt here has no published host port.
                    createContainerCmd.withEnv("TENANT_CODE=" + tenantId, "TZ=Asia/Shanghai");
                    createContainerCmd.withMemory((long) 134217728);
                } else {
                    createContainerCmd.withMemory((long) 536870912);
                    createContainerCmd.withEnv("TZ=Asia/Shanghai", "SPRING_REDIS_HOST=" + redisIp);
                }

                CreateContainerResponse createContainer = createContainerCmd.exec();


                //启动
                dockerClient.startContainerCmd(createContainer.getId()).exec();


                if (isPortal) {
                    InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(createContainer.getId());
                    inspectContainerCmd.exec();
                } else if (isService) {
                    InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(createContainer.getId());
                    inspectContainerCmd.exec();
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
            messageTools.setMessage(exMsg.toString());

            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            messageTools.logsSave();
        }
    }

    /**
     * 清理
     *
     * @param tenantId
     * @param dockerImages
     */
    public void clean(String tenantId, List<Map<String, String>> dockerImages) {
        // Same loop as cleanContainer, but it only stops and removes containers and keeps their
        // images, so a following start can recreate them without pulling again.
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

                    //删除容器

                    Container container = DockerClientUtils.getContainerByName(dockerClient, containerName);

                    if (container != null) {
                        container.getImageId();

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
            TenantAttributeCache.RestartProxy();


            messageTools.setMessage("完成清理");
            strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } catch (Exception e) {
            e.printStackTrace();

            messageTools.setMessage("清理异常：");
            ByteArrayOutputStream exMsg = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(exMsg));
            messageTools.setMessage(exMsg.toString());

            String strDate = sdf.format(new Date());
            messageTools.setMessage(strDate);
        } finally {
            messageTools.logsSave();
        }
    }


    /**
     * 没有网络则创建网络
     *
     * @param dockerClient DockerClient
     * @param name         网络名称
     */
    void createNetwork(DockerClient dockerClient, String name) {
        // Checks by name first, so calling it for an existing network does nothing; a new network
        // uses the bridge driver, on which Docker lets containers reach each other by container
        // name.
        if (!DockerClientUtils.existsNetworkByName(dockerClient, name)) {
            dockerClient.createNetworkCmd().withName(name).withDriver("bridge").exec();
        }
    }

    /**
     * 拉取镜像
     *
     * @param messageTools
     * @param dockerClient
     * @throws Exception
     */
    void pullImages(MessageTools messageTools, DockerClient dockerClient, List<Map<String, String>> dockerImages, boolean isUpdate) throws Exception {

        // The local image list is read once before the loop, so an image pulled earlier in the
        // loop is not seen as present, and a duplicate entry is pulled a second time.
        List<String> imageNameList = DockerClientUtils.listImageName(dockerClient);

        System.out.println("拉取镜像");
        messageTools.setMessage("开始拉取镜像");
        //拉取所有镜像

        for (Map<String, String> imageMap : dockerImages) {
            String image = imageMap.get("name");

            String imageName = PathMapping.getPath() + image;
            String version = imageMap.get("version");
            imageName = imageName + ":" + imageMap.get("version");
            // Redis entries use the public "redis:<version>" reference instead of the private
            // path. Example: {name: all-product-redis, version: 6.2} pulls "redis:6.2".
            if (image.endsWith("-redis")) {
                imageName = "redis:" + imageMap.get("version");
            }
            try {
                messageTools.logStart(image);

                messageTools.logImagePull(image);
                // The pull is skipped when the image is present and either this is not an update
                // or the entry is Redis or MySQL. Example: with isUpdate true, a present
                // "x-system" image is pulled again, while a present "x-mysql" image is reported as
                // existing.
                if (imageNameList.contains(imageName) && (!isUpdate || image.endsWith("-redis") || image.endsWith("-mysql"))) {
                    messageTools.logImagePullEnd(image, 1, "已存在");
                } else {
                    DockerClientUtils.pullImage(dockerClient, imageName, version);
                    messageTools.logImagePullEnd(image, 1, "完成");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed pull is recorded with result 0 and the loop goes on; start and update
                // then find a non-Redis image missing and skip that entry.
                messageTools.logImagePullEnd(image, 0, e.getMessage());
            }
        }
        messageTools.setMessage("全镜像拉取完成");
    }

    /**
     * 镜像容器：数据库
     *
     * @param tenantId
     * @param dockerClient
     */
    public static void containerDatabase(MessageTools messageTools, String tenantId, DockerClient dockerClient, List<Map<String, String>> databaseImages) {

        // Creates and starts a MySQL container for each database entry that has no container yet,
        // and starts existing ones that are not up. The container name comes from
        // getTenantDockerName(tenantId, name), not from the entry's codeName, and the data lives
        // in the host folder "/<tenantId>/<name>/data" mounted at /var/lib/mysql, so removing the
        // container keeps the data. Being static, it shares no state with the service instance;
        // callers pass their own MessageTools.
        String defaultNetwork = CommonUtils.getDefaultNetwork(tenantId);

        //容器列表
        List<String> containerNameList = DockerClientUtils.listContainerNameAll(dockerClient);
        if (!databaseImages.isEmpty()) {

            for (Map<String, String> imageMap : databaseImages) {
                String NAME = imageMap.get("name");
                try {
                    //创建容器
                    String IMAGE = PathMapping.getPath() + imageMap.get("name") + ":" + imageMap.get("version");


                    //容器是否存在判断
                    String codeName = DockerClientUtils.getTenantDockerName(tenantId, NAME);


                    if (!containerNameList.contains(codeName)) {
                        messageTools.logContainerCreate(NAME);


                        // Passed as the container command, so these server options replace the
                        // image's default command arguments.
                        List<String> cmds = new ArrayList<>();
                        cmds.add("--character-set-server=utf8mb4");
                        cmds.add("--collation-server=utf8mb4_general_ci");
                        cmds.add("--explicit_defaults_for_timestamp=true");
                        cmds.add("--lower_case_table_names=1");
                        cmds.add("--max_allowed_packet=128M");
                        CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(IMAGE);

                        LogConfig logConfig = new LogConfig()
                                .setType(LogConfig.LoggingType.JSON_FILE)
                                .setConfig(new HashMap<String, String>() {
                                    {
                                        put("max-size", "10m");  // 设置日志文件最大大小为10MB
                                        put("max-file", "3");    // 设置保留日志文件的最大数量为3
                                    }
                                });
                        createContainerCmd.withLogConfig(logConfig);


                        // Host port for MySQL: 3307 when it is free, otherwise the first free port
                        // that getDatabasePort finds from 3308 upward. Example: with 3307 and 3308
                        // in use, the container gets 3309.
                        int databasePort = 3307;
                        if (PortChecker.isPortInUse(databasePort)) {
                            databasePort++;
                            databasePort = getDatabasePort(databasePort);
                        }


                        // Per-tenant, per-image data folder on the host, created before the
                        // container so the bind mount has an existing source.
                        String sqlLib = "/" + tenantId + "/" + NAME + "/data";


                        File directory = new File(sqlLib);

                        if (!directory.exists()) {
                            directory.mkdirs();
                        }

                        System.out.println("<==========mysql:" + databasePort);
                        // The root password comes from DockerDataBaseSetting.password; publishing
                        // <databasePort>:3306 makes the database reachable from the host on the
                        // chosen port and from the tenant network by container name on port 3306.
                        CreateContainerResponse container = createContainerCmd.withName(codeName).withEnv("MYSQL_ROOT_PASSWORD=" + DockerDataBaseSetting.password, "MYSQL_EXPIRE_LOGS_DAYS=1").withRestartPolicy(RestartPolicy.alwaysRestart()).
                                withCmd(cmds).withBinds(Bind.parse(sqlLib + ":/var/lib/mysql")).withNetworkMode(defaultNetwork).withPortBindings(PortBinding.parse(databasePort + ":3306")).exec();
                        dockerClient.startContainerCmd(container.getId()).exec();


                        messageTools.logContainerCreateEnd(NAME, 1, "创建成功");
                        messageTools.logEnd(NAME);
                    } else {
                        messageTools.logContainerCreate(NAME);
                        messageTools.logContainerCreateEnd(NAME, 1, "无需创建");

                        messageTools.logEnd(NAME);
                        Container container = DockerClientUtils.getContainerByName(dockerClient, codeName);

                        if (container == null) {
                            log.info("NAME(not exists)：{}", NAME);
                            log.info("IMAGE(not exists)：{}", IMAGE);
                            continue;
                        }
                        if (!container.getStatus().startsWith("Up")) {
                            StartContainerCmd startContainerCmd = dockerClient.startContainerCmd(container.getId());
                            startContainerCmd.exec();
                        }
                    }
                } catch (Exception e) {
                    System.out.println("<=====数据库");
                    e.printStackTrace();
                    messageTools.logContainerCreateEnd(NAME, 0, e.getMessage());
                    messageTools.logEnd(NAME);
                }
            }

        }
    }

    //可用数据库端口提供
    static int getDatabasePort(int databasePort) {
        // Scans upward by recursion: a value of 3306 or less starts at 3307, a port in use moves
        // on to the next one, and reaching 3333 throws, so results lie in 3307 to 3332. Example:
        // called with 3308 while 3308 and 3309 are busy, it returns 3310 after three calls.
        if (databasePort <= 3306) {
            databasePort = 3307;
        }

        if (databasePort >= 3333) {
            throw new RuntimeException("数据库端口范围3307~3333无可用端口");
        }

        if (PortChecker.isPortInUse(databasePort)) {
            databasePort++;
            return getDatabasePort(databasePort);
        }

        return databasePort;
    }

    //可用后端端口提供
    static int getSystemPort(int port) {
        // Same scan for back-end ports: 0 or any value up to 8000 starts at 8001, and reaching
        // 8999 throws, so results lie in 8001 to 8998, with up to 998 nested calls when most of
        // them are busy. Example: getSystemPort(0) with only 8001 busy returns 8002.
        if (port == 0 || port <= 8000) {
            port = 8001;
        }

        if (port >= 8999) {
            throw new RuntimeException("后端口范围8001~8999无可用端口");
        }

        if (PortChecker.isPortInUse(port)) {
            port++;
            return getSystemPort(port);
        }

        return port;
    }

    //可用前端端口提供
    static int getPortalPort(int port) {
        // Front-end ports: 0 or any value up to 80 starts at 81, and reaching 89 throws, so
        // results lie in 81 to 88 and at most eight free host ports can be handed to portals on
        // this host.
        if (port == 0 || port <= 80) {
            port = 81;
        }

        if (port >= 89) {
            throw new RuntimeException("前端口范围81~89无可用端口");
        }

        if (PortChecker.isPortInUse(port)) {
            port++;
            return getPortalPort(port);
        }

        return port;
    }


}
