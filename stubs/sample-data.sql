-- Sample data for a local run: one tenant (id 1, VCC domain 1, partition 1) assigned to
-- email proxy server 1 (serverId = 1), one profile per mail account type, all pointing at
-- GreenMail on 127.0.0.1 (POP3 3110, IMAP 3143, POP3S 3995, IMAPS 3993), password "secret".
-- Load after the schema: mariadb -uroot < emailproxy/src/main/resources/db/scc.sql
--                        mariadb -uroot < emailproxy/src/main/resources/db/vcc.sql
--                        mariadb -uroot < stubs/sample-data.sql
-- Rerunnable: rows are written with REPLACE on fixed keys.
-- Credentials are customer-vault ids: profile N uses usernameVaultId 100+N and passwordVaultId 200+N
-- (the customer vault stand-in must hold those secrets for tenant 1); profiles 7 and 8 use
-- OAuth2 tokens 1 and 2 of tenant 1 (the token service stand-in must hold them).

USE scc;

REPLACE INTO tenants (id, name, five9domainid, five9partitionid, emailEnabled, emailCustomField, notificationEnabled, deletionTime)
VALUES (1, 'Sample Tenant', 1, 1, 1, 'email', 1, 0);

-- resource_type 7 (email) of tenant 1 is served by serverId 1
REPLACE INTO tenant_resources (tenantId, resource_type, current_server) VALUES (1, 7, 1);

REPLACE INTO `groups` (id, name) VALUES (1, 'Email Skill');
REPLACE INTO users (id, externalId) VALUES (11, 'agent1@example.com');

-- id, tenantId, five9ProfileId (campaign id), groupId, name, ASenable, AShistoricalAgeForAgentMatchInDays, enableEW4Email
REPLACE INTO profiles (id, tenantId, five9ProfileId, groupId, name, ASenable, AShistoricalAgeForAgentMatchInDays, enableEW4Email, deletionTime) VALUES
 (1,  1, 1001, 1, 'POP3 Profile',              0, 0,  0, 0),
 (2,  1, 1002, 1, 'IMAP Profile',              1, 30, 0, 0),
 (3,  1, 1003, 1, 'POP3S Profile',             0, 0,  0, 0),
 (4,  1, 1004, 1, 'IMAPS Profile',             0, 0,  0, 0),
 (5,  1, 1005, 1, 'Old Exchange Profile',      0, 0,  0, 0),
 (6,  1, 1006, 1, 'MS Exchange Profile',       0, 0,  0, 0),
 (7,  1, 1007, 1, 'IMAPS OAuth2 Profile',      0, 0,  0, 0),
 (8,  1, 1008, 1, 'POP3S OAuth2 Profile',      0, 0,  0, 0),
 (9,  1, 1009, 1, 'Engagement Workflow Profile', 0, 0, 1, 0),
 (10, 1, 1010, 1, 'Web Form Profile',          0, 0,  0, 0);

-- accountType: 1 IMAP, 2 POP3, 3 IMAP_SECURE, 4 POP3_SECURE, 5 OLD_EXCHANGE, 6 WEB_FORM, 8 MS_EXCHANGE
-- Profile 5 (OLD_EXCHANGE) connects over IMAPS without a port (the code ignores ma.port), i.e. to port 993; GreenMail serves IMAPS there for all IMAPS accounts.
-- Profile 6 (MS_EXCHANGE) host is the EWS URL; the EWS stand-in keeps the mailbox on GreenMail IMAP at its host:port.
REPLACE INTO mailaccounts (id, tenantId, profileId, accountType, enableEmail, enableSaveProcessedEmail, host, port,
    usernameVaultId, passwordVaultId, incomingTokenId, replyEmailAddress, lastCheck, connectiontimeout, timeout,
    enableReplyToHeader, overrideBatchSizeEnabled, maxMessageBatchSize, smtpOutbound, modificationTime, deletionTime) VALUES
 (1,  1, 1,  2, 1, 0, '127.0.0.1', 3110, 101, 201, 0, 'pop3@example.com',        0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (2,  1, 2,  1, 1, 1, '127.0.0.1', 3143, 102, 202, 0, 'imap@example.com',        0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (3,  1, 3,  4, 1, 0, '127.0.0.1', 3995, 103, 203, 0, 'pop3s@example.com',       0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (4,  1, 4,  3, 1, 1, '127.0.0.1', 993,  104, 204, 0, 'imaps@example.com',       0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (5,  1, 5,  5, 1, 0, '127.0.0.1', 993,  105, 205, 0, 'oldexchange@example.com', 0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (6,  1, 6,  8, 1, 1, 'http://127.0.0.1:3143/EWS/Exchange.asmx', 0, 106, 206, 0, 'exchange@example.com', 0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (7,  1, 7,  3, 1, 0, '127.0.0.1', 993,  0,   0,   1, 'oauth-imaps@example.com', 0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (8,  1, 8,  4, 1, 0, '127.0.0.1', 3995, 0,   0,   2, 'oauth-pop3s@example.com', 0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (9,  1, 9,  1, 1, 0, '127.0.0.1', 3143, 109, 209, 0, 'ew@example.com',          0, 10000, 30000, 0, 0, 0, 0, 0, 0),
 (10, 1, 10, 6, 1, 0, '',          0,    0,   0,   0, 'webform@example.com',     0, 10000, 30000, 0, 0, 0, 0, 0, 0);

-- field ids of the VCC contact fields of domain 1 (the defaults the code falls back to)
REPLACE INTO vcccontactsids (domainId, fieldName, fieldId) VALUES
 (1, 'first_name', '104'), (1, 'last_name', '105'), (1, 'email', '113'),
 (1, 'influence_score', '114'), (1, 'spam_score', '115'), (1, 'enterprise_score', '116'),
 (1, 'gender', '117'), (1, 'birthday', '118'), (1, 'timezone', '119'), (1, 'bio', '120');

-- failure notifications of tenant 1 go to these addresses
REPLACE INTO tenant_notifications (tenantId, email) VALUES (1, 'admin@example.com'), (1, 'ops@example.com');
-- no notices sent yet (a leftover row with count > 0 would hold back the next notice)
DELETE FROM notifications_status WHERE tenantid = 1;

-- mask card numbers in every polled profile's emails
REPLACE INTO redaction_rules (id, tenantId, profileId, regex, replacement) VALUES
 (1, 1, 1, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (2, 1, 2, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (3, 1, 3, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (4, 1, 4, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (5, 1, 5, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (6, 1, 6, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (7, 1, 7, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (8, 1, 8, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (9, 1, 9, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]'),
 (10, 1, 10, '\\b\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}\\b', '[REDACTED]');

USE vcc;

-- VCC tenant = partition 1 of account 1, serving domain 1; E164 off (flags bit 61 clear)
REPLACE INTO tenant (id, account_fk) VALUES (1, 1);
REPLACE INTO extents (account_fk, flags) VALUES (1, 0);
REPLACE INTO partition_domains (partition_fk, domain_fk) VALUES (1, 1);

-- domain 1 notifications use the en-US template
REPLACE INTO lang (id, locale_id) VALUES (1, 'en-US');
REPLACE INTO domain_settings (id, lang_fk) VALUES (1, 1);

-- contact fields of partition 1 (data_type 9 = email)
REPLACE INTO crm_field_info (type, partition_fk, name, data_type) VALUES
 (104, 1, 'first_name', 0), (105, 1, 'last_name', 0), (113, 1, 'email', 9);
REPLACE INTO crm_number_info (type, partition_fk, name) VALUES (101, 1, 'number1');

-- one existing VCC contact, found by email known@example.com
REPLACE INTO partition_1_crm (id, created_time, modified) VALUES (1, 1700000000000, 1700000000000);
REPLACE INTO partition_1_crm_data (crm_fk, type, data) VALUES
 (1, 104, 'Known'), (1, 105, 'Customer'), (1, 113, 'known@example.com');
REPLACE INTO partition_1_crm_numbers (crm_fk, type, number) VALUES (1, 101, '5555550101');
