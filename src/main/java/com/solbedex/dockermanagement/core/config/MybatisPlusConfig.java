/*
 * Registers the MyBatis-Plus interceptor chain and scans both mapper packages so their interfaces
 * become beans.
 */
package com.solbedex.dockermanagement.core.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis-Plus 分页（Page 参数的查询自动分页并填充 total），并扫描 mapper 接口（LicMapper 没有 @Mapper）
 */
@Configuration
@MapperScan({"com.solbedex.dockermanagement.lic.mapper", "com.solbedex.dockermanagement.mapper"})
public class MybatisPlusConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The MySQL dialect makes the pagination interceptor write MySQL LIMIT clauses and run a
        // count query to fill the Page total.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }
}
