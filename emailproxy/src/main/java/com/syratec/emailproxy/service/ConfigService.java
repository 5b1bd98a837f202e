/*
 * Reads and writes a tenant profile's message batch size settings in the tenant's SCC customer
 * database. An update method stores the override flag as 1 or 0 over a write connection, and a
 * read method maps it back over a read connection. Both report failure by returning false or null
 * rather than throwing. Both clear the logging context on every exit.
 */
package com.syratec.emailproxy.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.db.EmailProxySQL;
import com.syratec.emailproxy.logging.LoggingContext;
import com.syratec.foundation.performancelogger.PerformanceLogger;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
@PerformanceLogger
public class ConfigService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigService.class);

	IDBAccessService dbSvc;

	public ConfigService(IDBAccessService dbSvc) {
		this.dbSvc = dbSvc;
	}

	/**
	 * Returns true only when the update statement ran without throwing; a null account or any
	 * database error gives false.
	 */
	public boolean updateMailAccountConfig(MailAccount mailAccount) {
		if (mailAccount == null) {
			LOGGER.debug("Update configuration invalid input");
			return false;
		}
		
		// The boolean flag is stored as an integer column, so true becomes 1 and false becomes 0.
		int overrideBatchSizeEnabled = mailAccount.getOverrideBatchSizeEnabled() ? 1 : 0;
		int maxMessageBatchSize = mailAccount.getMaxMessageBatchSize();
		
		LOGGER.debug("Update configuration overrideBatchSizeEnabled [{}] and maxMessageBatchSize[{}] ", overrideBatchSizeEnabled, maxMessageBatchSize);

		// The DAO is closed by try-with-resources before the finally block runs.
		try (F9JdbcDao dao = dbSvc.getSccCustomerDao(mailAccount.getTenantId(), DBConnType.WRITE_CONN)) {
			dao.update(EmailProxySQL.UPDATE_SCC_ACCOUNT_PROFILE_CONFIG, overrideBatchSizeEnabled, maxMessageBatchSize, mailAccount.getTenantId(), mailAccount.getProfileId());

		} catch (Exception e) {
			LOGGER.error("Error while updating configuration", e);
			return false;
		} finally {
			LoggingContext.clearAllContext();
		}
		return true;
	}
	
	/**
	 * Only the tenant id and profile id of the argument are used as the lookup key; the result is
	 * a new MailAccount carrying just the two config values.
	 */
	public MailAccount getMailAccountConfig(MailAccount mailAccount) {
		if (mailAccount == null) {
			LOGGER.debug("Get configuration invalid input");
			return null;
		}

		LOGGER.debug("Get configuration");

		try (F9JdbcDao dao = dbSvc.getSccCustomerDao(mailAccount.getTenantId(), DBConnType.READ_CONN)) {			
			// One instance is filled by the row mapper, so a single matching row is expected; any
			// exception from the query, such as no row, is caught below and turns into null.
			MailAccount mailAccountResult = new MailAccount();
			return dao.queryForObject(EmailProxySQL.QRY_SCC_ACCOUNT_PROFILE_CONFIG, new Object[] {mailAccount.getTenantId(), mailAccount.getProfileId()}, 
				new RowMapper<MailAccount>() {
	                public MailAccount mapRow(ResultSet rs, int rowNum) throws SQLException {  
	                	// Only the exact value 1 reads as enabled; 0 or any other number reads as
	                	// disabled.
	                	mailAccountResult.setOverrideBatchSizeEnabled((rs.getInt("overrideBatchSizeEnabled") == 1));
	                	mailAccountResult.setMaxMessageBatchSize(rs.getInt("maxMessageBatchSize"));
	                    return mailAccountResult;  
	                }
	
	            });

		} catch (Exception e) {
			LOGGER.error("Failed while getting tenant profile config", e);
			return null;
		} finally {
			LoggingContext.clearAllContext();
		}
	}
	
}
