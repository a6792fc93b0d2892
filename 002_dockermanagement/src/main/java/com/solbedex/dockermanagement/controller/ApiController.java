package com.solbedex.dockermanagement.controller;

import com.solbedex.dockermanagement.core.response.RESTResult;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.service.impl.DockerComposeService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/docker")
public class ApiController {
    @Resource
    private IDockerImageService dockerImageService;
    @Autowired
    private DockerComposeService dockerComposeService;

    @PostMapping("start")
    public Object start(@RequestBody Map<String, Object> data) {
        String tenantId = (String) data.get("tenantId");
        if (tenantId == null) {
            tenantId = "";
        }
        List<Map<String, String>> list = (List<Map<String, String>>) data.get("list");
        String finalTenantId = tenantId;
        list.forEach(f -> {
            f.put("codeName", finalTenantId + "-" + f.get("name"));
        });
        try {
            dockerComposeService.start(tenantId, list);
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }


}
