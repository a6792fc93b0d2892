package com.solbedex.dockermanagement.core.mapper;

public interface TenantConfigMapper {
}
