/*
 * Wraps docker-java calls for managing containers, networks and images on one Docker daemon. The
 * connect, create, start, stop and remove methods are instance methods; the lookup, listing, log,
 * network and pull helpers are static and take an already-connected DockerClient. Several helpers
 * compose: createNetwork checks existsNetworkByName, which uses getNetworkByName, which narrows
 * listNetworkByName to an exact match. Container names from the daemon carry a leading "/", which
 * the listing helpers strip before returning names.
 */
package com.solbedex.dockermanagement.core.util;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.ListContainersCmd;
import com.github.dockerjava.api.command.ListNetworksCmd;
import com.github.dockerjava.api.command.LogContainerCmd;
import com.github.dockerjava.api.command.PullImageCmd;
import com.github.dockerjava.api.command.StatsCmd;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerConfig;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.Network;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.Statistics;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.command.LogContainerResultCallback;
import com.github.dockerjava.core.command.PullImageResultCallback;
import com.solbedex.dockermanagement.core.ex.MyMinimesosException;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerClientUtils {

    private static final Logger log = LoggerFactory.getLogger(DockerClientUtils.class);

    /**
     * 连接docker 实例
     *
     * @param dockerInstance
     * @return
     */
    public DockerClient connectDocker(String dockerInstance) {
        // Running infoCmd right away makes an unreachable or misconfigured daemon fail here with
        // an exception, not on the first real command.
        DockerClient dockerClient = DockerClientBuilder.getInstance(dockerInstance).build();
        dockerClient.infoCmd().exec();
        return dockerClient;
    }

    /**
     * 创建容器
     *
     * @param client
     * @param containerName 容器名称
     * @param imageName     镜像名称
     * @return 创建结果(含容器ID)
     */
    public CreateContainerResponse createContainers(DockerClient client, String containerName, String imageName) {
        // The container is only created, not started. The returned response holds the ID that
        // startContainer, stopContainer and removeContainer expect.
        CreateContainerResponse container = client.createContainerCmd(imageName)    //imageName 镜像名称
                .withName(containerName)            //指定容器名称,可删除
                .exec();
        return container;
    }

    /**
     * 启动容器
     *
     * @param client
     * @param containerId 容器ID
     */
    public void startContainer(DockerClient client, String containerId) {
        client.startContainerCmd(containerId).exec();
    }

    /**
     * 停止容器
     *
     * @param client
     * @param containerId 容器ID
     */
    public void stopContainer(DockerClient client, String containerId) {
        client.stopContainerCmd(containerId).exec();
    }

    /**
     * 删除容器
     *
     * @param client
     * @param containerId 容器ID
     */
    public void removeContainer(DockerClient client, String containerId) {
        client.removeContainerCmd(containerId).exec();
    }

    /**
     * 获取docker 日志信息
     *
     * @param dockerClient
     * @param containerId
     * @param timeInMinutes 只取最近多少分钟的日志, 为空时取全部
     * @return
     * @throws MyMinimesosException
     */
    public static List<String> getDockerLogs(DockerClient dockerClient, String containerId, Integer timeInMinutes) throws MyMinimesosException {
        // Effectively final, so the anonymous callback below can append to it.
        final List<String> logs = new ArrayList<>();
        LogContainerCmd logContainerCmd = dockerClient.logContainerCmd(containerId);

        // 获取标准输出
        logContainerCmd.withStdOut(true).withStdErr(true);
        // allowed time param "in minute"
        if (timeInMinutes != null) {
            // The since value is in epoch seconds, cast to int. For example, timeInMinutes 30 asks
            // for frames from now minus 1800 seconds onward.
            Instant sinceTime = Instant.now().minus(Duration.ofMinutes(timeInMinutes));
            logContainerCmd.withSince((int) sinceTime.getEpochSecond());
        }

        try {
            // 执行命令并传入一个 ResultCallback 来处理日志
            logContainerCmd.exec(new LogContainerResultCallback() {
                @Override
                public void onNext(Frame item) {
                    logs.add(item.toString());
                }
            }).awaitCompletion();
            return logs;
        } catch (InterruptedException e) {
            throw new MyMinimesosException("Failed to retrieve logs of container " + containerId, e);
        }
    }

    /**
     * Standalone demo that connects to a fixed daemon and asks for stats from each running
     * container.
     */
    public static void main(String[] args) throws Exception {
        DockerClientUtils dockerClientUtils = new DockerClientUtils();
        DockerClient dockerClient =
                dockerClientUtils.connectDocker("tcp://192.168.1.131:2375");

        ArrayList<Object> objects = new ArrayList<>();
        List<String> containerIds =
                dockerClient.listContainersCmd().exec().stream().map(container -> container.getId()).collect(Collectors.toList());
        for (String containerId : containerIds) {
            StatsCmd statsCmd = dockerClient.statsCmd(containerId);
            // statsCmd.exec returns without waiting; samples are delivered to onNext, which prints
            // each memory usage value and appends it to objects.
            ResultCallback<Statistics> statisticsResultCallback = statsCmd.exec(new ResultCallback<Statistics>() {
                @Override
                public void onStart(Closeable closeable) {

                }

                @Override
                public void onNext(Statistics statistics) {
                    System.out.println("内存占用：" + statistics.getMemoryStats().getUsage());
                    objects.add(statistics.getMemoryStats().getUsage());
                }

                @Override
                public void close() throws IOException {

                }

                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onComplete() {

                }
            });
            System.out.println();
        }
        System.out.println("Aaaa" + objects);
    }


    public static String[] getEnv(DockerClient dockerClient, String containerId) {
        // 获取容器详细信息
        InspectContainerResponse exec = dockerClient.inspectContainerCmd(containerId).exec();
        ContainerConfig currentConfig = exec.getConfig(); // 获取容器的当前配置
        // Returns the container's configured environment as the daemon reports it, in "KEY=value"
        // form.
        return currentConfig.getEnv();
    }

    public static String getPorts(DockerClient dockerClient, String containerId) {
        // 获取容器详细信息
        InspectContainerResponse containerInfo = dockerClient.inspectContainerCmd(containerId).exec();
        Ports ports = containerInfo.getNetworkSettings().getPorts();
        Map<ExposedPort, Ports.Binding[]> bindings = ports.getBindings();
        StringBuilder p = new StringBuilder("");
        System.out.println("Container Port Bindings:");
        // Only the first binding of each exposed port is used, and ports that are exposed but not
        // published (null bindings) are skipped. Each entry is the exposed-port key, " -> " and
        // the host port spec, followed by a comma.
        bindings.forEach((key, value) -> {
            if (value != null) {
                String hostPortSpec = value[0].getHostPortSpec();
                p.append(key + " -> " + hostPortSpec + ",");
            }
        });
        // Drops the trailing comma, so "A -> 8080,B -> 8443," becomes "A -> 8080,B -> 8443". With
        // no bindings the result is an empty string.
        if (p.length() != 0) {
            p.setLength(p.length() - 1);
        }
        return p.toString();
    }

    /**
     * 创建网络
     *
     * @param dockerClient
     * @param name
     */
    public static void createNetwork(DockerClient dockerClient, String name) {
        // The existence check makes repeated calls with the same name create the network only
        // once; a new one always uses the bridge driver.
        if (!existsNetworkByName(dockerClient, name)) {
            dockerClient.createNetworkCmd().withName(name).withDriver("bridge").exec();
        }
    }

    /**
     * 判断指定名称的网络是否存在
     *
     * @param dockerClient
     * @param name
     * @return
     */
    public static boolean existsNetworkByName(DockerClient dockerClient, String name) {
        Network networkByName = getNetworkByName(dockerClient, name);
        if (null != networkByName) {
            return true;
        }
        return false;
    }

    /**
     * 获取名称相同的网络
     *
     * @param dockerClient
     * @param name
     * @return
     */
    public static Network getNetworkByName(DockerClient dockerClient, String name) {
        List<Network> networks = listNetworkByName(dockerClient, name);
        for (Network network : networks) {
            // The daemon's name filter may return more than exact matches, so this loop keeps only
            // the network whose name equals the argument.
            if (name.equals(network.getName())) {
                return network;
            }
        }
        return null;
    }

    /**
     * 按名称过滤网络列表
     *
     * @param dockerClient
     * @param name
     * @return
     */
    public static List<Network> listNetworkByName(DockerClient dockerClient, String name) {
        ListNetworksCmd listNetworksCmd = dockerClient.listNetworksCmd().withNameFilter(name);
        return listNetworksCmd.exec();
    }


    /**
     * 相同的容器名字
     *
     * @param dockerClient
     * @param name
     * @return
     */
    public static String getContainerNameByName(DockerClient dockerClient, String name) {
        ListContainersCmd listContainersCmd = dockerClient.listContainersCmd();
        // The filter narrows the query on the daemon side. Because daemon names start with "/",
        // the equality check below matches only when name itself includes that slash. The returned
        // value is name with its first "/" removed.
        listContainersCmd.getFilters().put("name", Arrays.asList(name));
        List<Container> containers = listContainersCmd.exec();
        for (Container container : containers) {
            if (container.getNames()[0].equals(name)) {
                return name.replaceFirst("/", "");
            }
        }
        return null;
    }

    /**
     * 根据镜像名称查找容器(忽略第二个冒号之后的部分)
     *
     * @param dockerClient
     * @param name
     * @return
     */
    public static Container getContainerByImage(DockerClient dockerClient, String name) {
        // Keeps only the text before the second colon: "host:5000/app:1.0" splits into three parts
        // and becomes "host:5000/app", while "app:1.0" stays as is. The result is compared for
        // exact equality with each container's image string, stopped containers included, and the
        // first match is returned.
        if (name.contains(":")) {
            String[] sp = name.split(":");
            if (sp.length > 2) {
                name = sp[0] + ":" + sp[1];
            }
        }
        ListContainersCmd listContainersCmd = dockerClient.listContainersCmd();
        listContainersCmd.withShowAll(true);

        List<Container> containers = listContainersCmd.exec();
        for (Container container : containers) {
            log.info("container.getImage()." + container.getImage());
            if (container.getImage().equals(name)) {
                return container;
            }
        }
        return null;
    }

    /**
     * 根据容器名称查找容器
     *
     * @param dockerClient
     * @param name
     * @return
     */
    public static Container getContainerByName(DockerClient dockerClient, String name) {
        ListContainersCmd listContainersCmd = dockerClient.listContainersCmd();
        listContainersCmd.withShowAll(true);

        List<Container> containers = listContainersCmd.exec();
        for (Container container : containers) {
            // Containers without names are skipped so that reading index 0 cannot fail. The search
            // covers stopped containers too.
            if (container.getNames() == null || container.getNames().length == 0) {
                continue;
            }
            String containerName = container.getNames()[0];
            if (containerName.equals("/" + name)) {
                return container;
            }
        }
        return null;
    }

    /**
     * 获取所有正在运行的容器
     *
     * @param dockerClient
     * @return
     */
    public static List<Container> listContainer(DockerClient dockerClient) {
        // Without showAll the daemon lists running containers only; listContainerAll adds stopped
        // ones.
        return dockerClient.listContainersCmd().exec();
    }

    /**
     * 获取所有容器
     *
     * @param dockerClient
     * @return
     */
    public static List<Container> listContainerAll(DockerClient dockerClient) {
        return dockerClient.listContainersCmd().withShowAll(true).exec();
    }

    /**
     * 获取所有容器
     *
     * @param dockerClient
     * @return
     */
    public static Map<String, Container> containerAll(DockerClient dockerClient) {
        List<Container> containers = dockerClient.listContainersCmd().withShowAll(true).exec();
        // Keys are each container's first name without its leading "/". Collectors.toMap throws
        // IllegalStateException if two containers produce the same key.
        return containers.stream().collect(Collectors.toMap(m -> m.getNames()[0].replaceFirst("/", ""), m -> m));
    }


    /**
     * 获取所有正在运行的容器别名
     *
     * @param dockerClient
     * @return
     */
    public static List<String> listContainerName(DockerClient dockerClient) {
        List<Container> containers = dockerClient.listContainersCmd().exec();
        return containers.stream().map(m -> m.getNames()[0].replaceFirst("/", "")).collect(Collectors.toList());
    }

    /**
     * 获取所有服务别名
     *
     * @param dockerClient
     * @return
     */
    public static List<String> listContainerNameAll(DockerClient dockerClient) {
        List<Container> containers = dockerClient.listContainersCmd().withShowAll(true).exec();
        return containers.stream().map(m -> m.getNames()[0].replaceFirst("/", "")).collect(Collectors.toList());
    }

    /**
     * 获取所有服务对应镜像
     *
     * @param dockerClient
     * @return
     */
    public static List<String> listContainerImage(DockerClient dockerClient) {
        ListContainersCmd listContainersCmd = dockerClient.listContainersCmd();
        listContainersCmd.withShowAll(true);

        List<Container> containers = listContainersCmd.exec();
        return containers.stream().map(m -> m.getImage()).collect(Collectors.toList());
    }


    /**
     * 获取所有镜像名称
     *
     * @param dockerClient
     * @return
     */
    public static List<String> listImageName(DockerClient dockerClient) {
        List<Image> images = dockerClient.listImagesCmd().exec();
        // Untagged images are skipped, and an image with several tags contributes only its first
        // one.
        return images.stream().filter(m -> m.getRepoTags() != null && m.getRepoTags().length > 0).map(m -> m.getRepoTags()[0]).collect(Collectors.toList());
    }

    /**
     * 获取所有 无tags 名称的镜像ID
     *
     * @param dockerClient
     * @return
     */
    public static HashSet<String> obtainNotTagsImages(DockerClient dockerClient) {
        HashSet<String> notTagsImageStrs = new HashSet<>();
        List<Image> images = dockerClient.listImagesCmd().exec();
        // An image counts as untagged when its repo-tag array is null or empty; the set holds
        // their image IDs.
        List<Image> notTagsImages = images.stream().filter(m -> m.getRepoTags() == null || m.getRepoTags().length == 0).collect(Collectors.toList());
        for (Image image : notTagsImages) {
            notTagsImageStrs.add(image.getId());
        }
        return notTagsImageStrs;
    }

    /**
     * 移除所有 无tags 名称的镜像
     *
     * @param dockerClient
     */
    public static void removeNotTagsImages(DockerClient dockerClient) {
        List<Image> images = dockerClient.listImagesCmd().exec();
        List<Image> notTagsImages = images.stream().filter(m -> m.getRepoTags() == null || m.getRepoTags().length == 0).collect(Collectors.toList());
        for (Image image : notTagsImages) {
            // Each removal is tried on its own, so an image the daemon refuses to remove is
            // printed and skipped rather than stopping the rest.
            try {
                // 尝试移除镜像
                dockerClient.removeImageCmd(image.getId()).exec();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 下载镜像
     *
     * @param imageName 镜像名称
     */
    public static void pullImage(DockerClient dockerClient, String imageName) throws Exception {
        String tag = null;
        String repository = imageName;
        // Examples: "host:5000/app:1.0" gives repository "host:5000/app" and tag "1.0"; "app:1.0"
        // gives "app" and "1.0". With no colon after the last "/" (e.g. "host:5000/app") the whole
        // name is used and tag stays null.
        if (repository.lastIndexOf(":") > repository.lastIndexOf("/")) {
            String[] sp = repository.split(":");
            if (sp.length > 2) {
                repository = sp[0] + ":" + sp[1];
                tag = sp[2];
            } else {
                repository = sp[0];
                tag = sp[1];
            }
        }

        System.out.println("registry" + repository);
        // Credentials come from the client's own configuration.
        PullImageCmd req = dockerClient.pullImageCmd(repository)
                .withAuthConfig(dockerClient.authConfig());
        if (null != tag) {
            req.withTag(tag);
        }
        PullImageResultCallback res = new PullImageResultCallback();
        res = req.exec(res);
        // Blocks until the pull stream ends and throws if the daemon reports that the pull failed.
        res.awaitSuccess();
    }

    /**
     * 下载镜像
     *
     * @param imageName 镜像名称
     * @param tag       标签
     */
    public static void pullImage(DockerClient dockerClient, String imageName, String tag) throws Exception {
        String repository = imageName;
        // Same trimming as getContainerByImage: text after a second colon is dropped. For example,
        // "host:5000/app:1.0" becomes "host:5000/app", while "app:1.0" is passed on unchanged. The
        // separate tag argument is added only when it is not null.
        if (repository.contains(":")) {
            String[] sp = repository.split(":");
            if (sp.length > 2) {
                repository = sp[0] + ":" + sp[1];
            }
        }
        PullImageCmd req = dockerClient.pullImageCmd(repository)
                .withAuthConfig(dockerClient.authConfig());
        if (null != tag) {
            req.withTag(tag);
        }
        PullImageResultCallback res = new PullImageResultCallback();
        res = req.exec(res);
        res.awaitSuccess();
    }

    /**
     * 获取带租户前缀的 dockerName (租户名 - 名称)
     *
     * @param tenant
     * @param name
     * @return
     */
    public static String getTenantDockerName(String tenant, String name) {
        // Null or empty tenant returns name unchanged; otherwise, for example, tenant "acme" and
        // name "redis" give "acme-redis".
        if (StringUtils.isEmpty(tenant)) {
            return name;
        }
        return tenant + "-" + name;
    }
}
