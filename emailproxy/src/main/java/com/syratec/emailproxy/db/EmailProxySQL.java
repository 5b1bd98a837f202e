/*
 * String constants holding the SQL text for the email proxy's database work: authors and contacts,
 * social items and their data, mail account profiles, tenants, email threads and per-partition CRM
 * tables. Each `?` is a positional JDBC parameter, so values must be bound in the exact order the
 * placeholders appear. The orphan and failed-to-receive queries build the email media type id and
 * their workedById sentinel into the text once, when the class loads. Several queries are written
 * to feed a specific row mapper, so their column names or aliases must stay in step with that
 * mapper.
 */
package com.syratec.emailproxy.db;

import com.syratec.text.common.MediaType;

public class EmailProxySQL {

    /**
     * Private so the class only serves as a holder of constants and is never instantiated.
     */
    private EmailProxySQL() {

    }

    /**
     * Fifteen placeholders in column order, from id first to bio last; tenantId is second and
     * personId fourteenth.
     */
    public static final String INSERT_SCC_AUTHOR = "INSERT INTO author (id, tenantId, name, firstName, middleName, lastName, email, influenceScore, "
            + "birthday, gender, timezone, locale, locationName, personId, bio) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)";

    /**
     * The server sets creation and modification times as epoch milliseconds (for example 1.7e9
     * seconds × 1000) and deletion_time to 0. On a duplicate key only author_doc and
     * modification_time change, so the original creation_time is kept.
     */
    public static final String INSERT_SCC_AUTHOR_DOCS = "INSERT into author_docs (author_id, tenant_id, author_doc, creation_time, modification_time, deletion_time) "
            + " VALUES (?, ?, ?, unix_timestamp(now(3))*1000, unix_timestamp(now(3))*1000, 0) on duplicate key "
            + "update author_doc = values(author_doc),  modification_time = values(modification_time)";

    /**
     * Seven placeholders: personId, then tenantId, five9domainId and five9Id for the insert, then
     * the same three again for the update branch. An existing personId gets its other three fields
     * overwritten.
     */
    public static final String INSERT_SCC_CONTACT = "INSERT into contacts set personId=?, tenantId=?, five9domainId=?, five9Id=? ON DUPLICATE KEY UPDATE "
            + "tenantId=?, five9domainId=?, five9Id=?";

    /**
     * Removes every contacts row for the given personId.
     */
    public static final String DELETE_SCC_CONTACT = "DELETE from contacts where personId=?";

    /**
     * Seven placeholders in the listed column order, ending with the owning socialitem_id.
     */
    public static final String INSERT_SCC_FILE_UPLOADS = "INSERT INTO file_uploads  (upload_id, tenant_id, orig_file_name, disk_file_name, file_size, "
            + "upload_millisec, socialitem_id) VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Lists 46 columns against 46 placeholders (four rows of ten plus six), so adding a column
     * needs a matching `?` and bind in the same position. For email items, title, url, author and
     * videoURL hold subject, from address, from name and to address, as the orphan query's aliases
     * show.
     */
    public static final String INSERT_SCC_SOCIAL_ITEM = "INSERT INTO socialitems ( "
            + "id, "
            + "tenantId, "
            + "socialItemId, "
            + " profileId, "
            + "groupId, "
            + "url, "
            + "title, "
            + "publicationId, "
            + "authorAccount, "
            + "datePublished, "
            + "mediatype, "
            + "author, "
            + "influenceScore, "
            + "relevancy, "
            + "startTime, "
            + "workedById, "
            + "dispositionId, "
            + "wasResponded, "
            + "resDate, "
            + "gotAuthor, "
            + "NLUTask, "
            + "NLUTime, "
            + "rulesTask, "
            + "rulesTime, "
            + "NBATask, "
            + "NBATime,  "
            + "assignedTime, "
            + "source, "
            + "authorId, "
            + "sentiment, "
            + "dispositionTime, "
            + "personId, "
            + "topicThreadId, "
            + "lang, "
            + "pictureURL, "
            + "linkURL,  "
            + "linkCaption, "
            + "iconURL, "
            + "likeCount, "
            + "description, "
            + "place, "
            + "videoURL, "
            + "parentId, "
            + "retweet, "
            + "favorite, "
            + "contentid"
            + " ) VALUES (" +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ?, ?, ?)";

    /**
     * Four placeholders: the socialitems id, tenant, direction and last agent id.
     */
    public static final String INSERT_SCC_SOCIAL_ITEM_EXT_DIRECTION = "INSERT INTO socialitems_ext ( " +
            "socialitems_id, " +
            "tenantId, " +
            "direction, " +
            "lastAgentId " +
            ") VALUES (?, ?, ?, ?)";

    /**
     * Nine placeholders in the listed column order.
     */
    public static final String INSERT_SCC_SOCIAL_ITEM_DATA = "INSERT INTO socialitemsdata " +
            " (id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata, telligentKnowledged, telligentContainerId) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Deletes a socialitemsdata row by its primary id.
     */
    public static final String DELETE_SCC_SOCIAL_ITEM_DATA = "DELETE FROM socialitemsdata WHERE id = ?";

    /**
     * Binds tenantId, a startTime lower bound, profileid and personid. DESC order with limit 1
     * returns only the newest match. The `workedById > 10` filter excludes the negative sentinel
     * values (-3000, -2000) used elsewhere in this class.
     */
    public static final String QRY_HISTORICAL_WORKEDBYID_FOR_ITEM = "SELECT workedById "
            + "FROM socialitems "
            + "WHERE tenantId = ? and startTime > ? and workedById > 10 and profileid = ? and personid = ? "
            + "order by startTime DESC limit 1";

    /**
     * The eleven set-values come first and the author id is bound last, as the twelfth parameter.
     */
    public static final String UPDATE_SCC_AUTHOR = "UPDATE author set name=?, firstName=?, middleName=?, lastName=?, email =?, "
            + "birthday =?, gender=?, timezone=?, locale=?, locationName=?, bio=? WHERE id = ?";

    /**
     * Records the last check time for one mail account, selected by id.
     */
    public static final String UPDATE_SCC_PROFILE_LASTCHECK = "UPDATE mailaccounts SET lastCheck = ? WHERE id = ?";

    /**
     * Only changes a row whose workedById is still negative, so an item that already holds a
     * non-negative value keeps it and the update affects 0 rows.
     */
    public static final String UPDATE_SCC_SOCIALITEMS_WORKEDBYID = "UPDATE socialitems SET workedById=? WHERE tenantId=? AND profileId=? AND id=? AND workedById<0";

    /**
     * Updates a social item's groupId, selected by its id.
     */
    public static final String UPDATE_SCC_SOCIALITEMS_GROUPID = "UPDATE socialitems SET groupId = ? WHERE id = ?";

    /**
     * Returns only mail accounts whose own row and profile row both have deletionTime 0. The
     * selected columns are exactly those MailAccountRowMapper reads, so add or remove them in both
     * places together.
     */
    public static final String QRY_SCC_ACCOUNT_PROFILES = "SELECT ma.id, ma.enableEmail, ma.enableSaveProcessedEmail, ma.profileId, ma.accountType, "
            + "ma.host, ma.port, ma.usernameVaultId, ma.passwordVaultId, ma.incomingTokenId, ma.replyEmailAddress, ma.lastCheck, "
            + "ma.connectiontimeout, ma.timeout, ma.enableReplyToHeader, ma.overrideBatchSizeEnabled, ma.maxMessageBatchSize, "
            + "p.groupId, p.name, p.ASenable, p.AShistoricalAgeForAgentMatchInDays, p.enableEW4Email "
            + "FROM mailaccounts ma JOIN profiles p ON ma.profileId = p.id WHERE ma.tenantId = ? AND p.deletionTime = 0 and ma.deletionTime = 0";

    /**
     * Rows feed TenantIDRowMapper. A tenant is returned only if it is assigned to the bound server
     * id with resource_type 7, is not deleted and has emailEnabled set to 1.
     */
    public static final String QRY_SCC_TENANTS_BY_SERVER_ID = "SELECT t.id, t.five9domainid, t.five9partitionid FROM tenant_resources tr "
            + "JOIN tenants t ON t.id = tr.tenantId WHERE tr.current_server = ? AND tr.resource_type = 7  AND t.deletionTime = 0 AND t.emailEnabled = 1";

    /**
     * Binds the override flag, the batch size, tenantId and profileId, in that order.
     */
    public static final String UPDATE_SCC_ACCOUNT_PROFILE_CONFIG = "update mailaccounts set overrideBatchSizeEnabled=?, maxMessageBatchSize=? where tenantId=? and profileId=?";

    /**
     * Reads back the two columns that UPDATE_SCC_ACCOUNT_PROFILE_CONFIG writes.
     */
    public static final String QRY_SCC_ACCOUNT_PROFILE_CONFIG = "select overrideBatchSizeEnabled, maxMessageBatchSize from mailaccounts where tenantId=? and profileId=?";

    /**
     * The count is aliased COUNT; it is 0 when the author is missing or soft-deleted.
     */
    public static final String QRY_SCC_AUTHOR_COUNT = "SELECT COUNT(*) AS COUNT FROM author WHERE id = ? AND tenantId=? and deletionTime = 0";

    /**
     * The left join keeps authors with no contacts row; their contact columns come back null.
     * Matches by tenant and email, excluding deleted authors.
     */
    public static final String QRY_SCC_CONTACT_BY_EMAIL = "SELECT a.*, c.* FROM author a left join contacts c on a.personId = c.personId "
            + "WHERE a.tenantid = ? AND a.email = ? AND a.deletionTime=0";

    /**
     * Same join as the email lookup, but matches the author by id.
     */
    public static final String QRY_SCC_CONTACT_BY_CONTACT_ID = "SELECT a.*, c.* FROM author a left join contacts c on a.personId = c.personId "
            + "WHERE a.tenantid = ? AND a.id = ? AND a.deletionTime=0";

    /**
     * Because the WHERE clause filters on contact columns, only authors that have a contacts row
     * can match.
     */
    public static final String QRY_SCC_CONTACT_BY_ID = "SELECT a.personId FROM author a left join contacts c on a.personId = c.personId "
            + "WHERE c.five9Id = ? AND c.five9domainId = ? AND a.deletionTime=0";

    /**
     * Counts stored items with the same external socialitemId in the given tenant and profile;
     * nonzero means one already exists.
     */
    public static final String QRY_SCC_SOCIALITEMS_COUNT = "SELECT count(1) AS total FROM socialitems WHERE tenantId = ? AND socialitemId = ? AND profileId = ?";

    /*
     * Query SCC for 'orphaned' email social item records, i.e., records that
     * still carry the sentinel workedById value (-3000).
     */
    public static final String QRY_SCC_SOCIALITEMS_ORPHANS = "SELECT id, socialItemId, startTime, datePublished, "
            + "groupId, profileId, title AS subject, url AS fromAddress, author AS fromName, videoURL AS toAddress "
            + "FROM socialitems WHERE tenantId=? AND profileId=? AND mediatype=" + MediaType.EMAIL.getId() + " AND "
            + "workedById=" + -3000L + " AND startTime<=? "
            + "ORDER BY startTime ASC LIMIT ?";

    // Email social items flagged with the failed-to-receive sentinel workedById value (-2000)
    public static final String QRY_SCC_SOCIALITEMS_FAILED_TO_RECEIVE =
            "SELECT id, socialItemId, startTime, datePublished, "
                    + "groupId, profileId, title AS subject, url AS fromAddress, author AS fromName, videoURL AS toAddress "
                    + "FROM socialitems WHERE tenantId=? AND profileId=? AND mediatype=" + MediaType.EMAIL.getId() + " AND "
                    + "workedById=" + -2000L + " AND startTime<=? "
                    + "ORDER BY startTime ASC LIMIT ?";

    // VCC SQL
    public static final String QRY_SCC_TENANT_EMAILCUSTOMFIELD = "SELECT emailCustomField FROM tenants WHERE id = ?";

    /**
     * Maps each field name to its field id for one domain.
     */
    public static final String QRY_SCC_VCCCONTACTIDS = "SELECT fieldName, fieldId FROM vcccontactsids WHERE domainId = ?";

    /**
     * Returns nothing for a tenant whose deletionTime is nonzero.
     */
    public static final String QRY_SCC_VCCDOMAINID = "SELECT five9domainid FROM tenants WHERE id = ? and deletionTime = 0";

    /**
     * Finds contacts that have a field of data_type 9 equal to the bound value. It then returns
     * one row per first_name, last_name or email field of those contacts, with the columns
     * AuthorVccFieldRowMapper reads. MySQL treats `||` here as OR.
     */
    public static final String QRY_VCC_CONTACT_BY_EMAIL = "SELECT o.crm_fk, o.type, cfio.name, o.data FROM crm_field_info cfii " +
            "INNER JOIN partition_?_crm_data i ON cfii.type = i.type " +
            "INNER JOIN partition_?_crm_data o ON i.crm_fk = o.crm_fk " +
            "INNER JOIN crm_field_info cfio ON cfio.type = o.type" +
            " WHERE (cfio.name='first_name' || cfio.name='last_name' || cfio.name='email') AND cfii.data_type = 9 AND i.data = ?";

    /**
     * Creates the contact row; its generated key is the crm_fk used by the data and number inserts
     * below.
     */
    public static final String QRY_VCC_INSERT_CONTACT = "insert into partition_?_crm (created_time, modified) values (?, ?)";

    /**
     * One row per field value, linked to its contact by crm_fk and to its field by type.
     */
    public static final String QRY_VCC_INSERT_CONTACT_DATA = "insert into partition_?_crm_data (data, crm_fk, type) " +
            "values (?, ?, ?)";

    /**
     * Same layout as the data insert, but for phone-number fields.
     */
    public static final String QRY_VCC_INSERT_CONTACT_NUMBERS = "insert into partition_?_crm_numbers (number, crm_fk, type) " +
            "values (?, ?, ?)";

    /**
     * The partition id is bound twice, once for each side of the union, and UNION drops duplicate
     * (type, name) pairs.
     */
    public static final String QRY_VCC_CONTACT_FIELDS = "select type, name from crm_field_info where partition_fk = ?" +
            " union select type, name from crm_number_info where partition_fk = ?";

    // VCC SQL
    public static final String QRY_DOMAIN_E164_BY_DOMAIN_ID = "" +
            "select if(ex.flags & 1 << 61, 1, 0) as enabled, ex.account_fk , t.id , pd.domain_fk, pd.partition_fk " +
            "FROM `extents` ex " +
            "         JOIN `tenant` t ON t.account_fk = ex.account_fk " +
            "         JOIN `partition_domains` pd ON pd.partition_fk = t.id " +
            "WHERE pd.domain_fk = ?;";

    /**
     * Six placeholders linking an email and its social item to an interaction and thread within a
     * profile and tenant.
     */
    public static final String QRY_SCC_INSERT_EMAIL_THREAD = "insert into email_threads" +
            " (email_id, socialitem_id, interaction_id, thread_id, profile_id, tenant_id)" +
            " values (?, ?, ?, ?, ?, ?)";

    /**
     * The join matches on tenant as well as interaction id. With no ORDER BY, limit 1 returns any
     * one unanswered item in the thread.
     */
    public static final String QRY_SCC_SELECT_SOCIALITEMS_ID = "select si.id from socialitems si" +
            " inner join email_threads et on si.tenantId = et.tenant_id and si.id=et.interaction_id" +
            " where si.tenantId = ? and si.wasResponded = 0 and et.thread_id = ? limit 1";

    /**
     * AND binds tighter than OR, so the result is (socialitems match AND the fourth parameter) OR
     * email_threads match. Six binds are needed: tenant, socialitemId, profileId, a flag, tenant
     * and socialitemId. With the flag false, only email_threads decides; for example, a
     * socialitems hit with no thread row yields 0.
     */
    public static final String QRY_SCC_EMAIL_EXISTS = "SELECT (CASE WHEN EXISTS (SELECT 1 FROM socialitems as si WHERE si.tenantId = ? AND si.socialitemId = ? AND si.profileId = ? ) AND ? OR EXISTS (SELECT 1 FROM email_threads as et WHERE et.tenant_id = ? AND et.socialitem_id = ?) THEN 1 ELSE 0 END) AS result FROM DUAL";
}
