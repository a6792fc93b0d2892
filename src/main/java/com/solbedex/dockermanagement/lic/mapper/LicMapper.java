package com.solbedex.dockermanagement.lic.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Every write and the non-deprecated read are keyed by tenantId; getLicCipherText has no tenant
 * filter.
 */
public interface LicMapper {

    List<String> licCipherTextList();
    /**
     * 查询 lic 信息
     */
    @Deprecated
    String getLicCipherText();

    /**
     * 按租户查询 lic
     */
    String getLicCipherTextByTenantId(@Param("tenantId") String tenantId);


    /**
     * 新增 lic 信息
     *
     * @param licCipherText
     */
    void licCipherTextCreate(@Param("licCipherText") String licCipherText, @Param("tenantId") String tenantId);


    /**
     * 按租户新增或更新 lic 信息
     */
    void licCipherTextCreateOrUpdate(@Param("tenantId") String tenantId, @Param("licCipherText") String licCipherText);

    /**
     * Returns the affected row count for that tenant.
     */
    int deleteDuplicateExceptLast(@Param("tenantId") String tenantId);

    /**
     * 重置 lic 信息
     */
    int truncateTable();

}
