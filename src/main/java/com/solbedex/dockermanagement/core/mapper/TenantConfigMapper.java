package com.solbedex.dockermanagement.core.mapper;

/**
 * 租户相关配置 Mapper 接口
 */
public interface TenantConfigMapper {
}
