/*
 * Joins the tenant's image records from DockerImageDao with live container data from the Docker
 * client supplied by BaseDockerClientProxy. listAll looks up each record's codeName in the
 * container map and adds status, container id, IP and ports. restart builds the same codeName as
 * tenantId-name, restarts that container and pushes the matching record over the websocket "proxy"
 * channel. Logs, tenants and saving delegate to DockerClientUtils or the DAO.
 */
package com.solbedex.dockermanagement.service.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;
import com.solbedex.dockermanagement.core.ex.MyMinimesosException;
import com.solbedex.dockermanagement.core.util.DockerClientUtils;
import com.solbedex.dockermanagement.dao.DockerImageDao;
import com.solbedex.dockermanagement.dto.SocketMessageDto;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.tools.CommonUtils;
import com.solbedex.dockermanagement.websocket.WsMessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DockerImageServiceImpl implements IDockerImageService {

    @Resource
    private DockerImageDao dockerImageDao;
    @Autowired
    private BaseDockerClientProxy baseDockerClientProxy;


    @Override
    public List<Map<String, String>> listAll(String tenantId) {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
        Map<String, Container> containerAllMap = DockerClientUtils.containerAll(dockerClient);
        List<Map<String, String>> all = dockerImageDao.getAll(tenantId);
        for (Map<String, String> imageMap : all) {
            String codeName = imageMap.get("codeName");
            // Records without a matching container are marked not deployed and get no containerId,
            // ipAddress or ports entries.
            if (containerAllMap.containsKey(codeName)) {
                try {
                    Container container = containerAllMap.get(codeName);
                    String containerId = container.getId();
                    //此容器是否为退出状态
                    boolean exited = container.getStatus().startsWith("Exited");
                    // A status starting with "Exited", e.g. "Exited (0) 2 hours ago", maps to not
                    // running; any other status, such as "Up 5 minutes", maps to running.
                    imageMap.put("stats", exited ? "未运行" : "运行中");
                    imageMap.put("containerId", containerId);
                    InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(containerId);
                    InspectContainerResponse exec = inspectContainerCmd.exec();
                    Map<String, ContainerNetwork> networks = exec.getNetworkSettings().getNetworks();
                    String ipAddress = CommonUtils.getIpAddress(networks, tenantId);
                    imageMap.put("ipAddress", "http://" + ipAddress);
                    String ports = DockerClientUtils.getPorts(dockerClient, containerId);
                    imageMap.put("ports", ports);
                } catch (Exception e) {
                    // A failure in inspection or port lookup keeps the record in the list, with
                    // the exception message in ipAddress; stats and containerId stay as already
                    // set.
                    e.printStackTrace();
                    imageMap.put("ipAddress", e.getMessage());
                }
            } else {
                imageMap.put("stats", "未部署");
            }
        }
        return all;
    }

    @Override
    public Object restart(String name, String tenantId) {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
        // Container names follow tenantId-name, e.g. tenant t1 and image api give t1-api, the same
        // form matched against codeName below.
        String codeName = tenantId + "-" + name;
        Container containerByName = DockerClientUtils.getContainerByName(dockerClient, codeName);
        String id = containerByName.getId();
        dockerClient.restartContainerCmd(id).exec();
        List<Map<String, String>> all = dockerImageDao.getAll(tenantId);
        // findFirst().get() needs the DAO to return a record with this codeName; otherwise
        // NoSuchElementException is thrown after the container has already restarted.
        Map<String, String> restartContainer = all.stream().filter(f -> f.get("codeName").equals(codeName)).findFirst().get();
        SocketMessageDto socketMessageDto = new SocketMessageDto();
        socketMessageDto.setType("proxy");
        socketMessageDto.setTenantId(tenantId);
        socketMessageDto.setData(new ArrayList() {{
            add(restartContainer);
        }});
        // Clients on the "proxy" channel receive a one-item list holding the DTO, whose data is
        // the restarted record; the method itself always returns null.
        WsMessageService.sendMessage("proxy", new ArrayList(1) {{
            add(socketMessageDto);
        }});
        return null;
    }

    @Override
    public List logs(String id, Integer timeInMinutes) {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
        try {
            return DockerClientUtils.getDockerLogs(dockerClient, id, timeInMinutes);
        } catch (MyMinimesosException e) {
            e.printStackTrace();
            // The exception is printed and turned into a null result, not an empty list, so
            // callers must handle null.
            return null;
        }

    }

    @Override
    public List<Map<String, String>> getTenant() {
        return dockerImageDao.getTenant();
    }

    @Override
    public Boolean saveDockerImage(Object id,String name, String contextPath, String version) {
        return dockerImageDao.addDockerImage(id,name, contextPath, version);

    }
}
