package com.syratec.notifications.db;

public class NotificationsSql {
	/**
	 * Joining onto the one-row derived table always yields exactly one row. With no status row,
	 * count is NULL and COALESCE makes reset true; a row with count 0 gives false.
	 */
	public static final String QRY_SHOULD_RESET_NOTIFICATION_STATUS = "SELECT COALESCE(ns.`count`, 1) > 0 as reset FROM (SELECT 1) as d LEFT JOIN notifications_status ns ON ns.tenantid = ? AND ns.profileid = ? AND ns.direction = ?";
	/*
	 * Reads the mail account of the profile together with its notifications_status row,
	 * if that row was sent after the last mail account modification or was not successful.
	 * When the inbound and outbound smtp accounts are identical the row with
	 * direction BOTH is used, otherwise the row for the given direction.
	 */
	public static final String QRY_GET_NOTIFICATIONS_STATUS =
			// true means inbound and outbound smtp accounts are identical, false means not identical
			"SELECT ns.`count`, UNIX_TIMESTAMP(ns.sentTime) as sentTime," + "        (ma.accountType = 8 and ma.smtpOutbound = 0) as identical,"
					+ "        (select group_concat(email separator ';') from tenant_notifications tn where ma.tenantId = tn.tenantId) as email"
					+ " FROM mailaccounts ma" + " LEFT JOIN notifications_status ns"
					+ " ON ns.tenantid = ma.tenantid AND ns.profileid = ma.profileid AND (UNIX_TIMESTAMP(ns.sentTime) > ma.modificationTime OR ns.status != 'SUCCESS')"
					+ "          and CASE WHEN (ma.accountType = 8 and ma.smtpOutbound = 0) THEN ns.direction = 'BOTH' else ns.direction = ? END" + "    WHERE ma.tenantid = ? and ma.profileid = ? and ma.deletionTime = 0";
	public static final String QRY_UPDATE_MAILACCOUNTS_BOTH = "UPDATE mailaccounts SET enableEmail=0 WHERE tenantid = ? and profileid = ?";
	public static final String QRY_GET_DOMAIN_LOCALE = "SELECT lang.locale_id FROM lang as lang, domain_settings as settings where lang.id = settings.lang_fk and settings.id = ?";
	/**
	 * Only rows with count > 0 are removed, so an initial row with count 0 survives.
	 */
	public static final String QRY_DELETE_NON_INITIAL_NOTIFICATION_STATUS = "DELETE from notifications_status where tenantid = ? and profileid = ? and direction = ? AND count > 0";
	/**
	 * INSERT IGNORE skips a duplicate key and leaves the existing row unchanged. Count 0 marks the
	 * row as initial.
	 */
	public static final String QRY_INSERT_INITIAL_NOTIFICATION_STATUS = "INSERT IGNORE INTO notifications_status(tenantid, profileid, direction, status, sentTime, count) VALUES(?, ?, ?, ?, FROM_UNIXTIME(1), 0)";

	private NotificationsSql() {
	}
}
