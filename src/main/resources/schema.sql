CREATE TABLE IF NOT EXISTS lic_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    lic_cipher_text LONGTEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_lic_tenant (tenant_id)
);

CREATE TABLE IF NOT EXISTS operate_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    image_name VARCHAR(255),
    operation_time DATETIME,
    end_time DATETIME,
    stats INT,
    operate_log LONGTEXT,
    KEY idx_operate_tenant (tenant_id, operation_time)
);
