/*
 * Spring service that reads a domain's default locale from the tenant's database and answers en-US
 * when anything fails.
 */
package com.syratec.notifications.services;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.notifications.db.NotificationsSql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service("vccDataService")
public class VCCDataService {
	private static final Logger LOGGER = LoggerFactory.getLogger(VCCDataService.class);

	@Autowired
	IDBAccessService dbAccessSvc;

	public String getDomainDefaultLocale(Long domainId, Long tenantId) {
		// A tenant-specific DAO is opened for this single query and is closed by
		// try-with-resources, even when the query throws.
		try (F9JdbcDao vccJdbcDao = dbAccessSvc.getVccCustomerDao(tenantId)) {
			return vccJdbcDao.queryForObject(
					NotificationsSql.QRY_GET_DOMAIN_LOCALE,
					new Object[] { domainId }, new RowMapper<String>() {

						@Override
						public String mapRow(ResultSet rs, int rowNum) throws SQLException {
							return rs.getString("locale_id");
						}
					});
		} catch (Exception ex) {
			// Any exception, from getting the DAO or from running the query, is logged and
			// replaced by "en-US", so the caller receives a default value instead of an exception.
			LOGGER.error("Exception - message[{}]", ex.getMessage(), ex);
			return "en-US";
		}
	}

}
