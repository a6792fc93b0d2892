package com.solbedex.dockermanagement.core.entity;

import lombok.Data;

@Data
public class TenantConfig {

    private Integer id;

    // 信安部租户id
    private String tenantId;

    // 信安部租户编码
    private String tenantCode;

    // 信安部租户name
    private String tenantName;

    // 租户sql ip
    private String datasourceIp;

    // 租户sql 端口
    private Integer datasourcePort;

}
