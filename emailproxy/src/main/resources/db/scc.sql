-- SCC database: the tables and columns the email proxy's SQL uses.
-- Idempotent: mariadb -uroot < scc.sql
CREATE DATABASE IF NOT EXISTS scc DEFAULT CHARACTER SET utf8mb4;
USE scc;

-- emailCustomField: name of the VCC contact field that holds the email address
CREATE TABLE IF NOT EXISTS tenants (
    id                   BIGINT       NOT NULL,
    name                 VARCHAR(255) NOT NULL DEFAULT '',
    five9domainid        BIGINT       NOT NULL DEFAULT 0,
    five9partitionid     BIGINT       NOT NULL DEFAULT 0,
    emailEnabled         TINYINT      NOT NULL DEFAULT 1,
    emailCustomField     VARCHAR(255)          DEFAULT NULL,
    notificationEnabled  TINYINT      NOT NULL DEFAULT 1,
    deletionTime         BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- current_server: the serverId of the email proxy instance; resource_type 7 = email
CREATE TABLE IF NOT EXISTS tenant_resources (
    tenantId        BIGINT NOT NULL,
    resource_type   INT    NOT NULL,
    current_server  INT    NOT NULL,
    PRIMARY KEY (tenantId, resource_type),
    KEY ix_tr_server (current_server, resource_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS profiles (
    id                                  BIGINT       NOT NULL,
    tenantId                            BIGINT       NOT NULL,
    five9ProfileId                      BIGINT       NOT NULL DEFAULT 0,
    groupId                             BIGINT       NOT NULL DEFAULT 0,
    name                                VARCHAR(255) NOT NULL DEFAULT '',
    ASenable                            INT          NOT NULL DEFAULT 0,
    AShistoricalAgeForAgentMatchInDays  INT          NOT NULL DEFAULT 0,
    enableEW4Email                      INT          NOT NULL DEFAULT 0,
    deletionTime                        BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY ix_profiles_tenant (tenantId, five9ProfileId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- accountType: MailAccountType db value (1 IMAP, 2 POP3, 3 IMAP_SECURE, 4 POP3_SECURE,
-- 5 OLD_EXCHANGE, 6 WEB_FORM, 7 EXTERNAL_EMAIL, 8 MS_EXCHANGE, 20 RIGHTNOW_EMAIL).
-- Credentials are customer-vault ids; incomingTokenId > 0 selects OAuth2.
-- modificationTime is in seconds (compared with UNIX_TIMESTAMP(notifications_status.sentTime)).
CREATE TABLE IF NOT EXISTS mailaccounts (
    id                        BIGINT       NOT NULL AUTO_INCREMENT,
    tenantId                  BIGINT       NOT NULL,
    profileId                 BIGINT       NOT NULL,
    accountType               INT          NOT NULL DEFAULT -1,
    enableEmail               TINYINT      NOT NULL DEFAULT 0,
    enableSaveProcessedEmail  TINYINT      NOT NULL DEFAULT 0,
    host                      VARCHAR(255) NOT NULL DEFAULT '',
    port                      INT          NOT NULL DEFAULT 0,
    usernameVaultId           BIGINT       NOT NULL DEFAULT 0,
    passwordVaultId           BIGINT       NOT NULL DEFAULT 0,
    incomingTokenId           BIGINT       NOT NULL DEFAULT 0,
    replyEmailAddress         VARCHAR(255) NOT NULL DEFAULT '',
    lastCheck                 BIGINT       NOT NULL DEFAULT 0,
    connectiontimeout         INT          NOT NULL DEFAULT 30000,
    timeout                   INT          NOT NULL DEFAULT 60000,
    enableReplyToHeader       INT          NOT NULL DEFAULT 0,
    overrideBatchSizeEnabled  INT          NOT NULL DEFAULT 0,
    maxMessageBatchSize       INT          NOT NULL DEFAULT 0,
    smtpOutbound              INT          NOT NULL DEFAULT 0,
    modificationTime          BIGINT       NOT NULL DEFAULT 0,
    deletionTime              BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY ix_ma_tenant_profile (tenantId, profileId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `groups` (
    id    BIGINT       NOT NULL,
    name  VARCHAR(255) NOT NULL DEFAULT '',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS users (
    id          BIGINT       NOT NULL,
    externalId  VARCHAR(255) NOT NULL DEFAULT '',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SCC contacts (authors); id = personId for authors created by the proxy
CREATE TABLE IF NOT EXISTS author (
    id               VARCHAR(64)   NOT NULL,
    tenantId         BIGINT        NOT NULL,
    name             VARCHAR(1024)          DEFAULT NULL,
    firstName        VARCHAR(255)           DEFAULT NULL,
    middleName       VARCHAR(255)           DEFAULT NULL,
    lastName         VARCHAR(255)           DEFAULT NULL,
    email            VARCHAR(255)           DEFAULT NULL,
    influenceScore   DOUBLE        NOT NULL DEFAULT 0,
    spamScore        INT           NOT NULL DEFAULT 0,
    enterpriseScore  INT           NOT NULL DEFAULT 0,
    birthday         BIGINT        NOT NULL DEFAULT 0,
    gender           INT           NOT NULL DEFAULT 0,
    timezone         VARCHAR(64)            DEFAULT NULL,
    locale           VARCHAR(64)            DEFAULT NULL,
    locationName     VARCHAR(255)           DEFAULT NULL,
    personId         VARCHAR(64)            DEFAULT NULL,
    bio              TEXT                   DEFAULT NULL,
    deletionTime     BIGINT        NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY ix_author_email (tenantId, email),
    KEY ix_author_person (personId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- times in milliseconds
CREATE TABLE IF NOT EXISTS author_docs (
    author_id          VARCHAR(64) NOT NULL,
    tenant_id          BIGINT      NOT NULL,
    author_doc         MEDIUMTEXT           DEFAULT NULL,
    creation_time      BIGINT      NOT NULL DEFAULT 0,
    modification_time  BIGINT      NOT NULL DEFAULT 0,
    deletion_time      BIGINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (author_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SCC author (personId) to VCC contact (five9Id) mapping
CREATE TABLE IF NOT EXISTS contacts (
    personId       VARCHAR(64) NOT NULL,
    tenantId       BIGINT      NOT NULL,
    five9domainId  BIGINT      NOT NULL,
    five9Id        BIGINT      NOT NULL,
    PRIMARY KEY (personId),
    KEY ix_contacts_five9 (five9Id, five9domainId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- interactions; startTime in seconds, datePublished in milliseconds
CREATE TABLE IF NOT EXISTS socialitems (
    id               VARCHAR(64)   NOT NULL,
    tenantId         BIGINT        NOT NULL,
    socialItemId     VARCHAR(255)  NOT NULL,
    profileId        BIGINT        NOT NULL,
    groupId          BIGINT        NOT NULL DEFAULT 0,
    url              TEXT                   DEFAULT NULL,
    title            TEXT                   DEFAULT NULL,
    publicationId    VARCHAR(255)           DEFAULT NULL,
    authorAccount    TEXT                   DEFAULT NULL,
    datePublished    BIGINT        NOT NULL DEFAULT 0,
    mediatype        INT           NOT NULL DEFAULT 0,
    author           TEXT                   DEFAULT NULL,
    influenceScore   DOUBLE                 DEFAULT NULL,
    relevancy        DOUBLE                 DEFAULT NULL,
    startTime        BIGINT        NOT NULL DEFAULT 0,
    workedById       BIGINT        NOT NULL DEFAULT 0,
    dispositionId    BIGINT        NOT NULL DEFAULT 0,
    wasResponded     INT           NOT NULL DEFAULT 0,
    resDate          BIGINT        NOT NULL DEFAULT 0,
    gotAuthor        INT           NOT NULL DEFAULT 0,
    NLUTask          INT           NOT NULL DEFAULT 0,
    NLUTime          BIGINT        NOT NULL DEFAULT 0,
    rulesTask        INT           NOT NULL DEFAULT 0,
    rulesTime        BIGINT        NOT NULL DEFAULT 0,
    NBATask          INT           NOT NULL DEFAULT 0,
    NBATime          BIGINT        NOT NULL DEFAULT 0,
    assignedTime     BIGINT        NOT NULL DEFAULT 0,
    source           VARCHAR(255)           DEFAULT NULL,
    authorId         VARCHAR(64)            DEFAULT NULL,
    sentiment        DOUBLE        NOT NULL DEFAULT 0,
    dispositionTime  BIGINT        NOT NULL DEFAULT 0,
    personId         VARCHAR(64)            DEFAULT NULL,
    topicThreadId    VARCHAR(64)            DEFAULT NULL,
    lang             VARCHAR(16)            DEFAULT NULL,
    pictureURL       TEXT                   DEFAULT NULL,
    linkURL          TEXT                   DEFAULT NULL,
    linkCaption      TEXT                   DEFAULT NULL,
    iconURL          TEXT                   DEFAULT NULL,
    likeCount        BIGINT        NOT NULL DEFAULT 0,
    description      TEXT                   DEFAULT NULL,
    place            TEXT                   DEFAULT NULL,
    videoURL         TEXT                   DEFAULT NULL,
    parentId         VARCHAR(64)            DEFAULT NULL,
    retweet          INT           NOT NULL DEFAULT 0,
    favorite         INT           NOT NULL DEFAULT 0,
    contentid        VARCHAR(255)           DEFAULT NULL,
    PRIMARY KEY (id),
    KEY ix_si_item (tenantId, socialItemId, profileId),
    KEY ix_si_worked (tenantId, profileId, mediatype, workedById, startTime),
    KEY ix_si_person (tenantId, profileId, personId, startTime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS socialitemsdata (
    id                    VARCHAR(64)  NOT NULL,
    tenantId              BIGINT       NOT NULL,
    socialitemid          VARCHAR(255) NOT NULL,
    profileid             BIGINT       NOT NULL,
    creationtime          BIGINT       NOT NULL DEFAULT 0,
    fulldata              LONGTEXT              DEFAULT NULL,
    replydata             LONGTEXT              DEFAULT NULL,
    telligentKnowledged   VARCHAR(8)            DEFAULT NULL,
    telligentContainerId  VARCHAR(255)          DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- direction: DirectionType id
CREATE TABLE IF NOT EXISTS socialitems_ext (
    socialitems_id  VARCHAR(64) NOT NULL,
    tenantId        BIGINT      NOT NULL,
    direction       INT         NOT NULL DEFAULT 0,
    lastAgentId     BIGINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (socialitems_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- no unique key: Messaging.prepareCustFieldAndSave2SccDB writes a web-form email's thread row twice
CREATE TABLE IF NOT EXISTS email_threads (
    email_id        VARCHAR(255)          DEFAULT NULL,
    socialitem_id   VARCHAR(255)          DEFAULT NULL,
    interaction_id  VARCHAR(64)           DEFAULT NULL,
    thread_id       VARCHAR(255)          DEFAULT NULL,
    profile_id      BIGINT                DEFAULT NULL,
    tenant_id       BIGINT       NOT NULL,
    KEY ix_et_item (tenant_id, socialitem_id),
    KEY ix_et_thread (tenant_id, thread_id),
    KEY ix_et_interaction (interaction_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS file_uploads (
    upload_id        VARCHAR(64)           DEFAULT NULL,
    tenant_id        BIGINT       NOT NULL,
    orig_file_name   TEXT                  DEFAULT NULL,
    disk_file_name   TEXT                  DEFAULT NULL,
    file_size        BIGINT       NOT NULL DEFAULT 0,
    upload_millisec  BIGINT       NOT NULL DEFAULT 0,
    socialitem_id    VARCHAR(64)           DEFAULT NULL,
    KEY ix_fu_upload (upload_id),
    KEY ix_fu_item (socialitem_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- VCC contact field ids per domain (fieldName e.g. first_name -> fieldId e.g. 104)
CREATE TABLE IF NOT EXISTS vcccontactsids (
    domainId   BIGINT       NOT NULL,
    fieldName  VARCHAR(255) NOT NULL,
    fieldId    VARCHAR(64)  NOT NULL,
    PRIMARY KEY (domainId, fieldName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- failure notification tracking; direction INBOUND/OUTBOUND/BOTH, status an OutboundState name
CREATE TABLE IF NOT EXISTS notifications_status (
    tenantid   BIGINT      NOT NULL,
    profileid  BIGINT      NOT NULL,
    direction  VARCHAR(16) NOT NULL,
    status     VARCHAR(32) NOT NULL DEFAULT '',
    sentTime   DATETIME    NOT NULL DEFAULT '1970-01-01 00:00:01',
    `count`    INT         NOT NULL DEFAULT 0,
    PRIMARY KEY (tenantid, profileid, direction)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- addresses that receive a tenant's failure notifications
CREATE TABLE IF NOT EXISTS tenant_notifications (
    tenantId  BIGINT       NOT NULL,
    email     VARCHAR(255) NOT NULL,
    PRIMARY KEY (tenantId, email)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- redaction rules of a profile: every match of regex is replaced by replacement, in id order
CREATE TABLE IF NOT EXISTS redaction_rules (
    id           BIGINT        NOT NULL AUTO_INCREMENT,
    tenantId     BIGINT        NOT NULL,
    profileId    BIGINT        NOT NULL,
    regex        VARCHAR(1024) NOT NULL,
    replacement  VARCHAR(255)           DEFAULT NULL,
    PRIMARY KEY (id),
    KEY ix_rr_profile (tenantId, profileId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
