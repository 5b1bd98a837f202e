/*
 * Creates contacts in a tenant's VCC customer database and writes their name, email and first
 * phone number as typed field values. A contact row is inserted first, and its generated key
 * becomes the contact id that every field row refers to. Field type ids are read per partition as
 * a name-to-id map. A missing first phone number gets a default whose format comes from a
 * per-tenant E164 flag. The flag is cached for a day and loaded from the SCC main and VCC main
 * databases. Failures are logged and turned into a null contact id, an empty map or the plain
 * default number.
 */
package com.syratec.emailproxy.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.db.EmailProxySQL;
import com.syratec.emailproxy.db.mapper.IntlDomainRowMapper;
import com.syratec.emailproxy.db.mapper.TenantToDomainRowMapper;
import com.syratec.emailproxy.db.model.Author;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class ContactService {

	public static final String DEFAULT_PHONE_NUMBER = "5555550100";
	public static final String DEFAULT_E164_PHONE_NUMBER = "+15555550100";
	/**
	 * 24 * 60 * 60 = 86400 seconds, so a cached flag is reloaded at most once a day per tenant.
	 */
	private static final int E164_CACHE_EXPIRATION_IN_SECONDS = 24 * 60 * 60;

	/**
	 * Entries expire after being written, not after being read, so a changed domain setting is
	 * seen within a day at most.
	 */
	private LoadingCache<Long, Boolean> tenantIsE164Enabled = CacheBuilder.newBuilder().expireAfterWrite(E164_CACHE_EXPIRATION_IN_SECONDS, TimeUnit.SECONDS)
			.build(new CacheLoader<Long, Boolean>() {

				@Override
				public Boolean load(Long tenantId) throws Exception {
					// The tenant is first resolved to its VCC domain id, and then the E164 flag is
					// read for that domain. The exception is logged and rethrown, so a failed
					// lookup is not cached and is retried on the next call.
					try {
						try (F9JdbcDao sccMainDao = dbSvc.getSccMainDao(tenantId, DBConnType.READ_CONN);
								F9JdbcDao vccMainDao = dbSvc.getVccMainDao(tenantId);) {

							long domainId = sccMainDao.queryForObject(EmailProxySQL.QRY_SCC_VCCDOMAINID, new Object[] { tenantId },
									new TenantToDomainRowMapper());

							Boolean enabled = vccMainDao.queryForObject(EmailProxySQL.QRY_DOMAIN_E164_BY_DOMAIN_ID, new Object[] { domainId }, new IntlDomainRowMapper());

							LOGGER.info("found E164 number format for domainId [{}] is [{}]", domainId, enabled);
							return enabled;
						}
					} catch (Exception e) {
						LOGGER.error("Error while looking up E164 configuration for tenant [{}]", tenantId, e);
						throw e;
					}
				}
			});

	private static final Logger LOGGER = LoggerFactory.getLogger(ContactService.class);

	IDBAccessService dbSvc;

	public ContactService(IDBAccessService dbSvc) {
		this.dbSvc = dbSvc;
	}

	/**
	 * The same millisecond timestamp is passed for both time parameters of the contact insert.
	 */
	public void insertContactByDatabase(Long partitionId, Long tenantId, String emailFieldName, Author author) {
		Long time = System.currentTimeMillis();
		try (F9JdbcDao f9JdbcDao = dbSvc.getVccCustomerDao(tenantId)) {
			final KeyHolder keyHolder = f9JdbcDao.insert(EmailProxySQL.QRY_VCC_INSERT_CONTACT, partitionId, time, time);
			// The contact id must be set on the author before the field inserts, because
			// insertContactFields reads it back from the author.
			final Long contactId = keyHolder.getKey().longValue();
			author.setVccContactId(contactId);

			insertContactFields(partitionId, tenantId, emailFieldName, author, f9JdbcDao);
		} catch (Exception e) {
			LOGGER.error("Error while inserting contact for tenantId [{}]", tenantId, e);
			// Any failure, including one in a field insert after the contact row was created,
			// leaves the author with a null contact id.
			author.setVccContactId(null);
		}
	}

	/**
	 * Runs the given insert for a contact field when a value is present.
	 * @param query, insert query to run
	 * @param partitionId, partition id
	 * @param value, contact field to set
	 * @param contactId, id of the contact
	 * @param fieldName, name of the field to set
	 * @param vccFieldIds, ids of each field in the VCC
	 * @param f9JdbcDao, f9JdbcDao
	 */
	private int upsertContactField(String query, Long partitionId, String value, Long contactId, String fieldName, Map<String, String> vccFieldIds, F9JdbcDao f9JdbcDao) {
		// A null value skips the insert and returns 0; otherwise the update's row count is
		// returned. The map value is parsed as a long, so a field name missing from the map makes
		// parseLong throw, and the exception propagates to the caller.
		if (value != null) {
			final Long fieldTypeId = Long.parseLong(vccFieldIds.get(fieldName));
			return f9JdbcDao.update(query, partitionId, value, contactId, fieldTypeId);
		}
		return 0;
	}

	private void insertContactFields(Long partitionId, Long tenantId, String emailFieldName, Author author, F9JdbcDao f9JdbcDao) {
		Long contactId = author.getVccContactId();

		// This uses the same query and mapping as getVCCFieldIds, but on the caller's open DAO, so
		// an error here propagates instead of yielding an empty map.
		final Map<String, String> vccFieldIds = f9JdbcDao.query(EmailProxySQL.QRY_VCC_CONTACT_FIELDS,
				new Object[] { partitionId, partitionId }, new ResultSetExtractor<Map<String, String>>() {
					public Map<String, String> extractData(ResultSet rs) throws SQLException {
						final Map<String, String> results = new HashMap<String, String>();
						while (rs.next()) {
							results.put(rs.getString("name"), rs.getString("type"));
						}
						return results;
					}
				});
		upsertContactField(EmailProxySQL.QRY_VCC_INSERT_CONTACT_DATA, partitionId, author.getFirstName(), contactId, Author.FieldName.FIRST_NAME.toString(), vccFieldIds,
				f9JdbcDao);
		upsertContactField(EmailProxySQL.QRY_VCC_INSERT_CONTACT_DATA, partitionId, author.getLastName(), contactId, Author.FieldName.LAST_NAME.toString(), vccFieldIds, f9JdbcDao);
		// The email field's name is chosen by the caller, unlike the fixed name fields.
		upsertContactField(EmailProxySQL.QRY_VCC_INSERT_CONTACT_DATA, partitionId, author.getEmail(), contactId, emailFieldName, vccFieldIds, f9JdbcDao);
		// Missing phone numbers get a default whose format depends on the tenant's E164 setting
		upsertContactField(EmailProxySQL.QRY_VCC_INSERT_CONTACT_NUMBERS, partitionId, author.getNumber1() == null ? getDefaultPhoneNumber(tenantId) : author.getNumber1(),
				contactId, Author.FieldName.NUMBER1.toString(), vccFieldIds, f9JdbcDao);
	}

	/**
	 * Maps each field name to its type id for the partition; if names repeat, the last row wins.
	 * Any error gives an empty map.
	 */
	public Map<String, String> getVCCFieldIds(Long partitionId, Long tenantId) {

		LOGGER.debug("Querying SCC vcc contacts ids");
		try (F9JdbcDao f9JdbcDao = dbSvc.getVccCustomerDao(tenantId)) {
			return f9JdbcDao.query(EmailProxySQL.QRY_VCC_CONTACT_FIELDS,
					new Object[] { partitionId, partitionId }, new ResultSetExtractor<Map<String, String>>() {
						public Map<String, String> extractData(ResultSet rs) throws SQLException {
							final Map<String, String> results = new HashMap<String, String>();
							while (rs.next()) {
								results.put(rs.getString("name"), rs.getString("type"));
							}
							return results;
						}
					});
		} catch (Exception e) {
			LOGGER.error("Error while querying VCC Contacts Field IDs for tenantId[{}]", tenantId, e);
			return Collections.emptyMap();
		}
	}

	private String getDefaultPhoneNumber(Long tenantId) {
		try {
			// A loader failure reaches here wrapped by the cache, and so does a null flag, which
			// Guava rejects. In both cases the non-E164 default is used.
			return tenantIsE164Enabled.get(tenantId) ? DEFAULT_E164_PHONE_NUMBER : DEFAULT_PHONE_NUMBER;
		} catch (Exception e) {
			LOGGER.error("Error while attempting to determine default phone number  for tenant [{}]", tenantId, e);
			return DEFAULT_PHONE_NUMBER;
		}
	}
}
