/*
 * Persists and looks up email interactions that are stored as social item rows in a tenant's
 * customer database. Each method gets a new DAO for the tenant from the injected database access
 * service, on a read or write connection, and closes it when the call ends, so calls share nothing
 * but that service. newSocialItem builds an unsaved item from an incoming email, and saveItem then
 * writes it to the item data, item and extension tables in that order, removing the data row if
 * the item insert fails. The other methods find existing items, past assignees, orphaned or failed
 * interactions, history and thread links, and update the assignee and group columns. Every failure
 * is logged: some methods rethrow it, and others fall back to false, null, an empty list or an
 * empty string.
 */
package com.syratec.emailproxy.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.ProfileTimer;
import com.syratec.emailproxy.db.EmailProxySQL;
import com.syratec.emailproxy.db.mapper.SocialItem2EmailRowMapper;
import com.syratec.emailproxy.db.model.Author;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.db.model.HistoryItem;
import com.syratec.emailproxy.db.model.SocialItem;
import com.syratec.emailproxy.db.model.SocialItemData;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.text.common.DirectionType;
import com.syratec.text.common.MediaType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
@PerformanceLogger
public class SocialItemService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SocialItemService.class);
    /**
     * Source of per-tenant DAOs. Every method opens its own DAO in try-with-resources, so each
     * call uses its own connection and no transaction spans two calls.
     */
    @Autowired
    IDBAccessService dbSvc;

    /**
     * Copies the email's identifiers into a new SocialItem held only in memory and fills fixed
     * defaults for the fields an email does not supply. Nothing is written until saveItem is
     * called.
     */
    public SocialItem newSocialItem(EmailMessage message)
    {
        SocialItem si = new SocialItem();
        si.setTitle(message.getTitle());
        si.setId(message.getInteractionId());
        // A generated person id is only the fallback. It is replaced below when the message
        // carries a sender author.
        si.setPersonId(IdGenerator.generate());
        si.setTenantId(message.getTenantId());
        si.setProfileId(message.getProfileId());
        si.setGroupId(message.getGroupId());
        si.setSocialItemId(message.getExternalId());
        si.setSource(message.getMsgSource());
        si.setUrl(message.getFrom());
        si.setPublicationId(message.getPublicationId());
        // For an email, set account to senders email address
        si.setAuthorAccount(message.getFrom());
        // The published time is stored as its decimal string, so 12345 becomes "12345".
        si.setDatePublished(String.valueOf(message.getPublishedTime()));
        si.setMediaType(MediaType.EMAIL.getId());
        si.setInfluenceScore(0.0);
        si.setRelevancy(50.0);
        // Start time is in whole seconds. Integer division drops the remainder, so 1234567 ms
        // becomes 1234.
        si.setStartTime(System.currentTimeMillis() / 1000);
        si.setWorkedById(message.getWorkedById());
        si.setDispositionId(-1L);
        si.setWasResponded(0);
        si.setNLUTask(0);
        si.setNLUTime(0L);
        si.setLang("");
        si.setLinkURL("");
        si.setLinkCaption("");
        si.setIconURL("");
        si.setLikeCount(0L);
        si.setPictureURL("");
        si.setDescription("");
        si.setPlace("");
        // The CC addresses are carried in the video URL field, and saveItem writes them to the
        // database from there.
        si.setVideoURL(message.getCCaddress());
        si.setParentId("");
        si.setTopicThreadId("-1");
        si.setAssignedTime(0L);
        si.setSentiment(0.0D);


        // Grab Author info here and set fields of their contact
        Author sccAuthor = message.getFromAuthor();
        // With no author, the author name and contact stay unset and the generated person id is
        // kept.
        if (sccAuthor != null)
        {
            si.setAuthor(sccAuthor.getName());
            // set s contact in si now but not to dB
            si.setContact(sccAuthor);
            LOGGER.debug("Final Author ID [{}]", sccAuthor.getId());
            si.setPersonId(sccAuthor.getId());
        }
        return si;
    }

    /**
     * The parameters go to the SQL constant in the order groupId, then itemId. Errors are logged
     * and rethrown, so the caller sees the failure.
     */
    public void updateGroupId(long tenantId, String itemId, long groupId)
    {
        ProfileTimer profileTimer = new ProfileTimer();
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN))
        {
            dao.update(EmailProxySQL.UPDATE_SCC_SOCIALITEMS_GROUPID, groupId, itemId);
            LOGGER.debug("ET:{}  Updated SI groupId", profileTimer.getElapsedTime());
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to update SI groupId", e);
            throw e;
        }
    }

    /**
     * Best-effort removal of the data row keyed by item id. Its errors are only logged, so when
     * saveItem rethrows, the caller gets the original insert failure and not a cleanup one.
     */
    private void deleteSocialItemData(SocialItem item)
    {
        ProfileTimer profileTimer = new ProfileTimer();
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(item.getTenantId(), DBConnType.WRITE_CONN))
        {
            dao.update(EmailProxySQL.DELETE_SCC_SOCIAL_ITEM_DATA, item.getId());
            LOGGER.debug("ET:{}  Deleted socialItem data", profileTimer.getElapsedTime());
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to delete socialItem data", e);
        }
    }

    /**
     * Finds the workedById recorded for this person within the stickiness age limit. Any exception
     * gives null, so callers must check for null before unboxing.
     */
    public Long getWorkedByIdForContact(Long tenantId,
                                        Long stickinessMaxAge,
                                        Long profileId,
                                        String personId)
    {
        LOGGER.debug("Getting WorkedById for personId[{}] stickinessMaxAge[{}] profileId[{}]",
                personId, stickinessMaxAge, profileId);
        try (F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN))
        {
            // The argument order must match the placeholders of the query constant: tenant, max
            // age, profile, person.
            return f9JdbcDao.queryForObject(EmailProxySQL.QRY_HISTORICAL_WORKEDBYID_FOR_ITEM,
                    new Object[]{tenantId, stickinessMaxAge, profileId, personId},
                    (resultSet, i) -> resultSet.getLong("workedById"));
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to retrieve workedById for contact", e);
            return null;
        }
    }


    /**
     * Writes the item in three steps, each on its own connection: the data row, then the item row,
     * then the extension row. A data or item failure is rethrown, and only an item failure removes
     * the data row already written.
     */
    public void saveItem(SocialItem item, SocialItemData data, long lastAgentId, long domainId)
            throws Exception
    {
        // A null item is a silent no-op. data is dereferenced without a check, so it must not be
        // null.
        if (item == null)
        {
            return;
        }

        ProfileTimer profileTimer = new ProfileTimer();
        int rowCount;
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(item.getTenantId(), DBConnType.WRITE_CONN))
        {
            rowCount = dao.update(EmailProxySQL.INSERT_SCC_SOCIAL_ITEM_DATA, item.getId(), item.getTenantId(),
                    item.getSocialItemId(), item.getProfileId(), item.getDatePublished(),
                    data.getFullData(), data.getReplyData(), "N",
                    data.getTelligentContainerId());
            LOGGER.debug("ET:{}  Saved new socialItem data - rows:{}", profileTimer.getElapsedTime(), rowCount);
            // An insert that reports zero rows becomes an SQLException, so it takes the same
            // log-and-rethrow path as a driver error.
            if (rowCount <= 0)
            {
                throw new SQLException("No rows inserted into socialitemsdata table");
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to save new socialItem data", e);
            throw e;
        }

        profileTimer = new ProfileTimer();
        // A new DAO here means the data row is already committed on its own. That is why a failure
        // of this insert has to be undone by hand in the catch below.
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(item.getTenantId(), DBConnType.WRITE_CONN))
        {
                // The values bind by position. The literal zeros fill fixed columns, so any column
                // change in the SQL constant needs the same change here in the same order. The
                // start time is taken again at insert time, not from the item.
                rowCount = dao.update(EmailProxySQL.INSERT_SCC_SOCIAL_ITEM,
                        item.getId(), item.getTenantId(), item.getSocialItemId(), item.getProfileId(),
                        item.getGroupId(), item.getUrl(), item.getTitle(),
                        item.getPublicationId(), item.getAuthorAccount(), item.getDatePublished(),
                        item.getMediaType(), item.getAuthor(), item.getInfluenceScore(),
                        item.getRelevancy(), System.currentTimeMillis() / 1000, item.getWorkedById(),
                        item.getDispositionId(), item.getWasResponded(), item.getRespondedDate(), 0,
                        0, 0, 0, 0, 0, 0,0,
                        item.getSource(), item.getAuthorId(), item.getSentiment(), 0,
                        item.getPersonId(), item.getTopicThreadId(), item.getLang(),
                        item.getPictureURL(), item.getLinkURL(), item.getLinkCaption(),
                        item.getIconURL(), item.getLikeCount(), item.getDescription(),
                        item.getPlace(), item.getVideoURL(), item.getParentId(),
                        item.getRetweet(), item.getFavorite(), item.getContentId());
                LOGGER.debug("ET:{}  Saved new socialItem Id [{}]- rows:{}",
                        profileTimer.getElapsedTime(), item.getId(),  rowCount);

                if (rowCount <= 0)
                {
                    throw new SQLException("No rows inserted into socialitems table");
                }
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to save new socialItem [{}], deleting socialItem data entry",
                    item, e);
            // The delete runs before the rethrow so that a failed item insert leaves no data row
            // behind.
            deleteSocialItemData(item);
            throw e;
        }

        // If we get this far, then SI was written, write the ext
        // socialitems_ext
        profileTimer = new ProfileTimer();
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(item.getTenantId(), DBConnType.WRITE_CONN))
        {
            // The extension row marks the item as inbound and records the last agent id given by
            // the caller.
            rowCount = dao.update(EmailProxySQL.INSERT_SCC_SOCIAL_ITEM_EXT_DIRECTION,
                    item.getId(), item.getTenantId(),
                    DirectionType.INBOUND.getId(), lastAgentId);
            LOGGER.debug("ET:{}  Saved new socialItem ext- rows:{}",
                    profileTimer.getElapsedTime(), rowCount);

            if (rowCount <= 0)
            {
                throw new SQLException("No rows inserted into socialitems_ext table");
            }
        }
        catch (Exception e)
        {
            // Failure here is only logged. saveItem returns normally and keeps the item and data
            // rows.
            LOGGER.error("Failed to save new socialItem ext", e);
        }
    }

    /**
     * Starts from false, so a query error is reported the same way as "does not exist".
     */
    public boolean checkIfItemExists(Long tenantId, String socialItemsId, Long profileId,
                                     Long domainId, boolean isCompatibilityModeEnabled)
    {
        boolean bExists = false;
        try (F9JdbcDao f9jdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN))
        {
            // The tenant and item id are bound twice because the query uses them in two places. A
            // result count above zero means the item exists.
            bExists = f9jdbcDao.queryForObject(EmailProxySQL.QRY_SCC_EMAIL_EXISTS, new Object[]{tenantId, socialItemsId, profileId, isCompatibilityModeEnabled, tenantId, socialItemsId},
                    (resultSet, i) -> resultSet.getInt("result") > 0);
            LOGGER.debug("SocialItems Id [{}] {} for tenant profile", socialItemsId,
                    bExists ? "exists" : "does not exist");
        }
        catch (Exception e)
        {
            LOGGER.error("Error while checking if socialItemsId [{}] exists for tenant profile",
                    socialItemsId, e);
        }
        return bExists;
    }

    /**
     * Delegates to the shared helper with the orphan query, with orphanAge and maxOrphanCount as
     * its age and limit.
     */
    public List<EmailMessage> getOrphanIntrxFromDB(MailAccount account, long orphanAge,
                                                   int maxOrphanCount)
    {
        return getEmailIntrxFromDb(account, orphanAge, maxOrphanCount, EmailProxySQL.QRY_SCC_SOCIALITEMS_ORPHANS);
    }

    /**
     * Same helper as the orphan lookup, with the failed-to-receive query.
     */
    public List<EmailMessage> getFailedEmailIntrxFromDB(MailAccount account, long age,
                                                         int limit)
    {
        return getEmailIntrxFromDb(account, age, limit, EmailProxySQL.QRY_SCC_SOCIALITEMS_FAILED_TO_RECEIVE);
    }

    /**
     * Helper that executes the given query for the account's tenant and profile with the
     * given age and limit, and maps the returned rows to EmailMessage objects.
     *
     * @return List of EmailMessage objects, empty if none found or on error
     */
    private List<EmailMessage> getEmailIntrxFromDb(MailAccount account, long age,
                                                   int limit, String query)
    {
        ProfileTimer profileTimer = new ProfileTimer();
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(account.getTenantId(), DBConnType.READ_CONN))
        {
            // Every query passed in must take its parameters in this order: tenant, profile, age,
            // limit. The row mapper gets the account to build each EmailMessage.
            List<EmailMessage> messages = dao.query(query, new Object[]{account.getTenantId(),
                            account.getProfileId(), age, limit},
                    new SocialItem2EmailRowMapper(account));

            // Logs only when something was found. The list is returned either way.
            if (!messages.isEmpty())
            {
                LOGGER.debug("ET:{}  Found {} orphan email interactions",
                        profileTimer.getElapsedTime(), messages.size());
            }
            return messages;
        }
        catch (Exception e)
        {
            LOGGER.error("Error while retrieving orphaned interactions from DB", e);
            return Collections.emptyList();
        }
    }

    /**
     * Update socialitems workedById
     *
     * @param account Account for the owning tenant/profile/domain
     * @param emailMsg EmailMessage
     */
    public void updateSIWorkedById(MailAccount account, EmailMessage emailMsg)
    {
        // Unpacks the account's tenant and profile and delegates to the overload below.
        updateSIWorkedById(account.getTenantId(), account.getProfileId(), emailMsg);
    }

    /**
     * Update socialitems workedById
     *
     * @param tenantId tenantId
     * @param profileId profileId
     * @param emailMsg EmailMessage
     */
    public void updateSIWorkedById(Long tenantId, Long profileId, EmailMessage emailMsg)
    {
        ProfileTimer profileTimer = new ProfileTimer();
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN))
        {
            // Writes the fixed value -2000 as workedById for the row matching this interaction id
            // within the tenant and profile. Errors are rethrown.
            dao.update(EmailProxySQL.UPDATE_SCC_SOCIALITEMS_WORKEDBYID, -2000L, tenantId,
                    profileId, emailMsg.getInteractionId());
            LOGGER.debug("ET:{}  Updated SI workedById", profileTimer.getElapsedTime());
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to update SI WorkedById", e);
            throw e;
        }
    }

    /**
     * Retrieve history items based on the guids passed in. These are external ids
     *
     * @param tenantId tenantid
     * @param profileId profileId
     * @param ids String containing a comma delimited list of external guids
     *
     * @return List of history items
     */
    public List<HistoryItem> getHistoryItems(Long tenantId, Long profileId, String ids)
    {
        // Tenant and profile go first because they bind to the first two placeholders of the query
        // built below. Each usable id is appended after them.
        List<Object> params = new ArrayList<>();
        params.add(tenantId);
        params.add(profileId);
        StringBuilder placeholders = new StringBuilder();
        if (ids != null)
        {
            // For ids "'a', \"b\", ,c" the loop yields a, b and c, builds placeholders "?, ?, ?"
            // and params [tenant, profile, a, b, c].
            for (String id : ids.split(","))
            {
                String value = unquoteId(id.trim());
                // Empty entries, for example from a trailing comma or "''", add no placeholder.
                if (value.isEmpty())
                {
                    continue;
                }
                if (placeholders.length() > 0)
                {
                    placeholders.append(", ");
                }
                placeholders.append("?");
                params.add(value);
            }
        }
        // With no usable ids it returns an empty list without querying, because the IN list would
        // otherwise be empty.
        if (placeholders.length() == 0)
        {
            return Collections.emptyList();
        }
        // Only the number of placeholders varies. Every id is bound as a parameter, never spliced
        // into the text. The groups table name is in backticks so it is not read as a keyword.
        // Results come newest start time first.
        StringBuilder sb = new StringBuilder()
                .append("SELECT si.id, si.workedbyId, u.externalId as agentName, ")
                .append("g.name as skillName ")
                .append("FROM socialitems si ")
                .append("LEFT JOIN users u on u.id = si.workedById ")
                .append("LEFT JOIN `groups` g on g.id = si.groupId ")
                .append("WHERE si.tenantId = ?")
                .append(" AND si.profileId = ?")
                .append(" AND si.socialItemId IN (").append(placeholders).append(") ")
                .append("ORDER BY si.startTime desc");
        String query = sb.toString();
        LOGGER.debug("query[{}]", query);
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN))
        {
            // Maps each row to a HistoryItem of item id, assignee id, agent external id and group
            // name. The last two come from left joins, so they can be null.
            return dao.query(query, params.toArray(), new RowMapper<HistoryItem>()
            {
                @Override
                public HistoryItem mapRow(ResultSet resultSet, int i) throws SQLException
                {
                    return new HistoryItem(resultSet.getString("id"),
                            resultSet.getLong("workedbyId"),
                            resultSet.getString("agentName"),
                            resultSet.getString("skillName"));
                }
            });
        }
        catch (Exception e)
        {
            // Any failure, including opening the DAO, gives an empty list. To the caller this
            // looks the same as no matches.
            LOGGER.error("Exception", e);
            return Collections.emptyList();
        }
    }

    /**
     * Removes one pair of matching outer quotes from an id. Values shorter than two characters, or
     * with mismatched quotes, are returned unchanged.
     */
    private static String unquoteId(String value)
    {
        if (value.length() >= 2)
        {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if (first == '\'' && last == '\'')
            {
                // Inside single quotes, doubled quotes collapse, so "'ab''c'" becomes ab'c.
                return value.substring(1, value.length() - 1).replace("''", "'");
            }
            if (first == '"' && last == '"')
            {
                // Inside double quotes, the content is kept as is, with no unescaping.
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }


    /**
     * Returns the id of one unanswered item (wasResponded = 0) linked to the thread through
     * email_threads, within the given profile and tenant.
     */
    public String getOpenSocialItemsId(Long tenantId, Long profileId,
                                       String threadId)
    {
        try (F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN))
        {
            return f9JdbcDao.queryForObject(
                    "select si.id from socialitems si " +
                            "inner join email_threads et " +
                            "on si.tenantId = et.tenant_id " +
                            "and si.id=et.interaction_id " +
                            "where si.profileId = ? and si.tenantId = ? " +
                            "and si.wasResponded = 0 " +
                            "and et.thread_id = ? limit 1",
                    new Object[]{profileId, tenantId, threadId},
                    new RowMapper<String>()
                    {
                        public String mapRow(ResultSet resultSet, int i) throws SQLException
                        {
                            return resultSet.getString("id");
                        }
                    });
        }
        catch (Exception e)
        {
            LOGGER.error("Error while querying SCC id for thread Id [{}]", threadId, e);
        }
        // Reached only when the query throws. The empty string then stands in for "no open item".
        return "";
    }

    /**
     * Links the interaction to its thread by storing the cloud email id, external id, interaction
     * id, thread id, profile and tenant. A zero-row insert or any error is logged and rethrown.
     */
    public void saveEmailThread(EmailMessage message) throws Exception
    {
        try (F9JdbcDao dao = dbSvc.getSccCustomerDao(message.getTenantId(), DBConnType.WRITE_CONN))
        {
            int rowCount = dao.update(EmailProxySQL.QRY_SCC_INSERT_EMAIL_THREAD,
                    message.getCloudEmailId(),
                    message.getExternalId(),
                    message.getInteractionId(),
                    message.getThreadId(),
                    message.getProfileId(),
                    message.getTenantId());
            LOGGER.debug("Saved new email_thread - rows:{}", rowCount);

            if (rowCount <= 0)
            {
                throw new SQLException("No rows inserted into email_thread table");
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to save email thread info", e);
            throw e;
        }
    }

    /**
     * Tenant-wide variant that takes no profile and runs the query constant with tenant and thread
     * id. It also returns an empty string when the query throws.
     */
    public String getOpenSocialItemsId(Long tenantId, String threadId)
    {
        try (F9JdbcDao f9JdbcDao = dbSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN))
        {
            return f9JdbcDao.queryForObject(
                    EmailProxySQL.QRY_SCC_SELECT_SOCIALITEMS_ID,
                    new Object[]{tenantId, threadId},
                    new RowMapper<String>()
                    {
                        public String mapRow(ResultSet resultSet, int i) throws SQLException
                        {
                            return resultSet.getString("id");
                        }
                    });
        }
        catch (Exception e)
        {
            LOGGER.error("Error while querying SCC id for thread Id [{}]", threadId, e);
        }
        return "";
    }

}
