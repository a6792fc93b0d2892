/*
 * Plain Lombok data holder for one image's operation record: tenant, image, operation and end
 * times, status and collected log lines.
 */
package com.solbedex.dockermanagement.entity;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 镜像操作日志：一次启动、升级、清理中每个镜像一条
 */
@Data
public class OperateLog {

    private Long id;

    private String tenantId;

    private String imageName;

    private LocalDateTime operationTime;

    private LocalDateTime endTime;

    /**
     * 1 成功，0 失败或进行中
     */
    private Integer stats;

    private List<String> operateLog;
}
