package com.syratec.notifications.services;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.ProfileTimer;
import com.syratec.notifications.db.NotificationsSql;
import com.syratec.text.common.MailAccountType;
import com.syratec.text.common.NotificationsStatus;
import com.syratec.text.common.OutboundState;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Class SCCDataService - data service for notification data in the SCC main
 * and customer DBs.
 */
@Service(value = "notificationDataService")
public class SCCDataService {
	private final static Logger LOGGER = LoggerFactory.getLogger(SCCDataService.class);

	@Autowired
	IDBAccessService dbAccessSvc;

	@PostConstruct
	public void init() {
		LOGGER.debug("Initializing SCCDataService...");
		// just to force DB pool initialization.
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
		} catch (Exception ex) {
			// A failed warm-up is only logged, so the bean is still created.
			LOGGER.error("Error initializing SCCDataService", ex);
		}
	}

	/**
	 * The stored value is in seconds. For example, 90 becomes EPOCH plus 90 seconds, not 90
	 * milliseconds. Zero and negative values map to EPOCH itself.
	 */
	private Instant toInstant(long unixTimestamp) {
		return unixTimestamp > 0 ? Instant.ofEpochSecond(unixTimestamp) : Instant.EPOCH; // DS returns only seconds
	}

	/**
	 * Database call to get the notification status
	 *
	 * @param tenantId         tenant Id for which to retrieve the data
	 * @param profileId        profile Id for which to retrieve the data
	 * @param mailAccountType  accountType stored in the mailaccounts table
	 * @return NotificationsStatus Object
	 */
	public NotificationsStatus getNotificationsStatus(final Long tenantId, final Long profileId,
			final MailAccountType mailAccountType) {
		// Any exception, including a null mailAccountType, is logged and returns null, so callers
		// must handle null.
		try {
			try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
				// The parameters must follow the placeholder order of
				// QRY_GET_NOTIFICATIONS_STATUS: account type name, tenantId, profileId.
				return dao.queryForObject(
						NotificationsSql.QRY_GET_NOTIFICATIONS_STATUS, 
						new Object[] { mailAccountType.toString(), tenantId, profileId },
						new RowMapper<NotificationsStatus>() {
							@Override
							public NotificationsStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
								boolean isConfigurationIdentical = rs.getBoolean("identical");
								Instant sentTime = toInstant(rs.getLong("sentTime")); 
								int count = rs.getInt("count");
								String email = rs.getString("email");
								// we put BOTH for the mailAccountType if the configuration is identical
								return new NotificationsStatus(sentTime, count, email,
										isConfigurationIdentical ? MailAccountType.BOTH : mailAccountType);
							}
						});
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), tenantId, profileId, e);
		}

		return null;
	}

	/**
	 * This returns true whenever the update runs without an exception. The affected row count is
	 * not checked, so zero matched rows still counts as success.
	 */
	public boolean disableMailAccountSettingsForProfile(Long tenantId, Long profileId) {
		ProfileTimer profileTimer = new ProfileTimer();
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
			dao.update(NotificationsSql.QRY_UPDATE_MAILACCOUNTS_BOTH, new Object[] { tenantId, profileId });
			LOGGER.debug("ET:{}  Updated mailaccounts", profileTimer.getElapsedTime());
			return true;
		} catch (Exception e) {
			LOGGER.error("Failed to update the mailaccountsettings for tenantId {} prfileId {}", tenantId, profileId,
					e);
		}

		return false;
	}

	/*
	 * If there is no notifications_status row for the profile and direction, or its
	 * count is greater than 0, the sent rows are deleted and an initial pending row
	 * with count 0 is inserted.
	 */
	public void resetNotificationStatus(Long tenantId, Long profileId, MailAccountType mailAccountType) {
		try {
			try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
				// Everything uses the write connection, so the check, delete and insert share one
				// DAO. A null result counts as "no reset".
				Boolean shouldResetStatus = dao.queryForObject(NotificationsSql.QRY_SHOULD_RESET_NOTIFICATION_STATUS,
						new Object[] { tenantId, profileId, mailAccountType.toString() },
						(rs, index) -> rs.getBoolean("reset"));
				if (Boolean.TRUE.equals(shouldResetStatus)) {
					LOGGER.debug("Deleting old notifications for this profile before sending the first notification");
					// The delete and the insert take tenantId, profileId and the direction name in
					// that order. The insert adds the PENDING state as a fourth parameter.
					dao.update(NotificationsSql.QRY_DELETE_NON_INITIAL_NOTIFICATION_STATUS,
							new Object[] { tenantId, profileId, mailAccountType.toString() });
					dao.update(NotificationsSql.QRY_INSERT_INITIAL_NOTIFICATION_STATUS,
							new Object[] { tenantId, profileId, mailAccountType.toString(),
									OutboundState.PENDING.toString() });
				}
			}
		} catch (Exception e) {
			// Failures are only logged, and the method returns normally either way. Callers cannot
			// tell whether the reset happened.
			LOGGER.error(e.getMessage(), e);
		}
	}

}
