-- VCC database: the tables and columns the email proxy's SQL uses.
-- Idempotent: mariadb -uroot < vcc.sql
-- Contacts live in per-partition tables partition_N_crm, partition_N_crm_data and
-- partition_N_crm_numbers; this file creates them for partition 1 (copy them for other partitions).
CREATE DATABASE IF NOT EXISTS vcc DEFAULT CHARACTER SET utf8mb4;
USE vcc;

-- system properties, e.g. launch_darkly.sdk_key
CREATE TABLE IF NOT EXISTS vcc_config (
    property_name   VARCHAR(255) NOT NULL,
    property_value  TEXT                  DEFAULT NULL,
    PRIMARY KEY (property_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- a VCC tenant is a partition: tenant.id = partition id
CREATE TABLE IF NOT EXISTS tenant (
    id          BIGINT NOT NULL,
    account_fk  BIGINT NOT NULL,
    PRIMARY KEY (id),
    KEY ix_tenant_account (account_fk)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- account flags; bit 61 = E164 phone number format enabled
CREATE TABLE IF NOT EXISTS extents (
    account_fk  BIGINT NOT NULL,
    flags       BIGINT UNSIGNED NOT NULL DEFAULT 0,
    PRIMARY KEY (account_fk)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS partition_domains (
    partition_fk  BIGINT NOT NULL,
    domain_fk     BIGINT NOT NULL,
    PRIMARY KEY (partition_fk, domain_fk),
    KEY ix_pd_domain (domain_fk)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS lang (
    id         BIGINT      NOT NULL,
    locale_id  VARCHAR(16) NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- domain_settings.id = domain id
CREATE TABLE IF NOT EXISTS domain_settings (
    id       BIGINT NOT NULL,
    lang_fk  BIGINT NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- contact text fields of a partition; type = field id (the crm_data type), data_type 9 = email
CREATE TABLE IF NOT EXISTS crm_field_info (
    type          BIGINT       NOT NULL,
    partition_fk  BIGINT       NOT NULL,
    name          VARCHAR(255) NOT NULL,
    data_type     INT          NOT NULL DEFAULT 0,
    PRIMARY KEY (type),
    KEY ix_cfi_partition (partition_fk, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- contact phone number fields of a partition; type = field id (the crm_numbers type)
CREATE TABLE IF NOT EXISTS crm_number_info (
    type          BIGINT       NOT NULL,
    partition_fk  BIGINT       NOT NULL,
    name          VARCHAR(255) NOT NULL,
    PRIMARY KEY (type),
    KEY ix_cni_partition (partition_fk, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- partition 1 contacts; times in milliseconds
CREATE TABLE IF NOT EXISTS partition_1_crm (
    id            BIGINT NOT NULL AUTO_INCREMENT,
    created_time  BIGINT NOT NULL DEFAULT 0,
    modified      BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS partition_1_crm_data (
    crm_fk  BIGINT       NOT NULL,
    type    BIGINT       NOT NULL,
    data    VARCHAR(255)          DEFAULT NULL,
    PRIMARY KEY (crm_fk, type),
    KEY ix_p1_data (type, data)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS partition_1_crm_numbers (
    crm_fk  BIGINT      NOT NULL,
    type    BIGINT      NOT NULL,
    number  VARCHAR(64)          DEFAULT NULL,
    PRIMARY KEY (crm_fk, type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
