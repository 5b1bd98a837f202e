/*
 * Checks failure notices end to end. A broken mailbox login, or a direct call to
 * NotificationHandler with an exception and a MailAccount, must produce a POST under NOTICES. Its
 * JSON carries recipients, MailAccountType, NotificationType, and a subject and body filled from
 * the en-US templates. A seeded scc.notifications_status row, holding a sent time and a count,
 * decides which notice is due. After each test, mailbox passwords and sample data are restored,
 * since the tests change both.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.syratec.emailproxy.notifications.NotificationHandler;
import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.notifications.NotificationManagerImpl;
import com.syratec.text.common.MailAccountType;
import com.syratec.text.common.NotificationType;
import com.syratec.text.common.NotificationsStatus;

import jakarta.mail.MessagingException;

import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A failing mailbox notifies the tenant through the outbound-email service. */
class FailureNotificationTest extends IntegrationTest {
	private static final String NOTICES = "/outbound-email/v1/email/notifications/domains/1/profiles/";

	@AfterEach
	void restore() {
		GREENMAIL.setUser("pop3@example.com", "pop3@example.com", PASSWORD);
		GREENMAIL.setUser("exchange@example.com", "exchange@example.com", PASSWORD);
		sqlFile("../stubs/sample-data.sql");
	}

	private static List<JSONObject> notices(long profileId) {
		// Drops any returned request whose path is not exactly NOTICES plus the id, then parses
		// each remaining body as JSON.
		return received(NOTICES + profileId).stream().filter(r -> r.getString("path").equals(NOTICES + profileId))
				.map(r -> new JSONObject(r.getString("body"))).collect(Collectors.toList());
	}

	private static MailAccount exchangeAccount() {
		MailAccount account = new MailAccount();
		account.setTenantId(1L);
		account.setProfileId(6L);
		account.setFive9DomainId(1L);
		account.setReplyEmailAddress("exchange@example.com");
		return account;
	}

	/** The en-US template's text for the key, filled in. */
	private static String template(String key, Object... args) throws Exception {
		// The relative path resolves against the working directory, so the test must run from the
		// module directory.
		return String.format(new JSONObject(Files.readString(Paths.get(
				"src/main/resources/i18n/messages/messages_en-US.json"))).getString(key), args);
	}

	@Test
	void wrongPasswordSendsTheFilledInTemplateAndStartsCountingAfresh() throws Exception {
		// notices sent before the account was last modified no longer count: the initial notice resets them
		sql("UPDATE scc.mailaccounts SET modificationTime = UNIX_TIMESTAMP() WHERE profileId = 1;"
				+ "INSERT INTO scc.notifications_status VALUES (1, 1, 'INBOUND', 'SUCCESS', NOW() - INTERVAL 1 DAY, 4)");
		// The changed server password makes the next login fail authentication.
		GREENMAIL.setUser("pop3@example.com", "pop3@example.com", "changed");

		JSONObject notice = await(() -> notices(1), 20).get(0);
		// Both tenant recipients, joined with ';' into one string.
		assertThat(notice.getString("toAddresses")).isEqualTo("admin@example.com;ops@example.com");
		assertThat(notice.getString("mailAccountType") + " " + notice.getString("notificationType")).isEqualTo("INBOUND INITIAL");
		assertThat(notice.getString("subject"))
				.isEqualTo(template("EMAIL_AUTHENTICATION_ERROR_SUBJECT", "Sample Tenant", "POP3 Profile"));
		assertThat(notice.getString("body"))
				.isEqualTo(template("EMAIL_AUTHENTICATION_ERROR_INBOUND_BODY", "pop3@example.com", "POP3 Profile"));
		// After the initial notice, the row is reset to PENDING with count 0.
		assertThat(rows("SELECT direction, status, `count` FROM scc.notifications_status WHERE profileid = 1").toString())
				.isEqualTo("[{direction=INBOUND, status=PENDING, count=0}]");
	}

	@Test
	void noticeTypeFollowsTheSentCountAndDaysSinceTheLastNotice() {
		NotificationManagerImpl manager = new NotificationManagerImpl();
		// Each case dates the last notice the given number of days plus one minute back, so
		// whole-day thresholds are just passed. The 7 matches the default of
		// numberOfDaysToDisableEmailAccount.
		BiFunction<Integer, Integer, NotificationType> type = (count, days) -> manager.getNotificationType(new NotificationsStatus(
				Instant.now().minus(Duration.ofDays(days)).minusSeconds(60), count, "", MailAccountType.INBOUND), 7);
		// Read in pairs: count 0 gives INITIAL at once. Count 1 needs 3 days for SECOND. Counts 2
		// and 3 need 2 days for THIRD and FINAL. Count 4 gives NONE even at 30 days.
		assertThat(List.of(type.apply(0, 0), type.apply(1, 2), type.apply(1, 3), type.apply(2, 1), type.apply(2, 2),
				type.apply(3, 1), type.apply(3, 2), type.apply(4, 30))).containsExactly(NotificationType.INITIAL,
						NotificationType.NONE, NotificationType.SECOND, NotificationType.NONE, NotificationType.THIRD,
						NotificationType.NONE, NotificationType.FINAL, NotificationType.NONE);
	}

	@Test
	void errorTypeChoosesTheTemplateAndTransientFailuresSendNothing() throws Exception {
		// a second notice for the EWS account (inbound and outbound alike); the domain's locale has no template file
		sql("INSERT INTO scc.notifications_status VALUES (1, 6, 'BOTH', 'SUCCESS', NOW() - INTERVAL 4 DAY, 1);"
				+ "UPDATE vcc.lang SET locale_id = 'fr-FR' WHERE id = 1");
		MailAccount account = exchangeAccount();
		NotificationHandler handler = new NotificationHandler();
		// The read timeout and the mailbox move send nothing. The revoked refresh token and the
		// refused connection each send a notice, in call order.
		handler.handleNotifications(new MessagingException("read failed", new SocketTimeoutException("Read timed out")), account);
		handler.handleNotifications(new MessagingException("Mailbox move in progress"), account);
		handler.handleNotifications(new TokenException("refresh refused", "invalid_grant", null), account);
		handler.handleNotifications(new MessagingException("Connection refused"), account);

		List<JSONObject> notices = notices(6);
		// Both notices are SECOND, so sending the first left the seeded row still yielding SECOND
		// for the second.
		assertThat(notices).extracting(n -> n.getString("mailAccountType") + " " + n.getString("notificationType"))
				.containsExactly("BOTH SECOND", "BOTH SECOND");
		assertThat(notices).extracting(n -> n.getString("subject")).containsExactly(
				template("EMAIL_TOKEN_REVOKED_SUBJECT", "Sample Tenant", "MS Exchange Profile"),
				template("EMAIL_CONFIGURATION_ERROR_SUBJECT", "Sample Tenant", "MS Exchange Profile"));
		assertThat(notices).extracting(n -> n.getString("body")).containsExactly(
				template("EMAIL_TOKEN_REVOKED_BOTH", "exchange@example.com", "MS Exchange Profile"),
				template("EMAIL_CONFIGURATION_ERROR_BOTH_BODY", "exchange@example.com", "MS Exchange Profile", 5));
	}

	@Test
	void finalNoticeDisablesOnlyAnAccountUsedInboundAndOutbound() throws Exception {
		// with no one to notify no final notice goes out, and the account stays enabled
		sql("DELETE FROM scc.tenant_notifications; INSERT INTO scc.notifications_status VALUES (1, 6, 'BOTH', 'SUCCESS', NOW() - INTERVAL 3 DAY, 3)");
		new NotificationHandler().handleNotifications(new MessagingException("Connection refused"), exchangeAccount());
		assertThat(notices(6)).isEmpty();
		assertThat(rows("SELECT enableEmail FROM scc.mailaccounts WHERE profileId = 6").toString()).isEqualTo("[{enableEmail=1}]");
		sqlFile("../stubs/sample-data.sql");

		// the outbound-email service counted three notices for both accounts
		sql("INSERT INTO scc.notifications_status VALUES (1, 6, 'BOTH', 'SUCCESS', NOW() - INTERVAL 3 DAY, 3),"
				+ " (1, 1, 'INBOUND', 'SUCCESS', NOW() - INTERVAL 3 DAY, 3)");
		// Breaking both passwords makes both mailboxes fail authentication on their next poll.
		GREENMAIL.setUser("exchange@example.com", "exchange@example.com", "changed");
		GREENMAIL.setUser("pop3@example.com", "pop3@example.com", "changed");

		JSONObject both = await(() -> notices(6), 20).get(0);
		JSONObject inbound = await(() -> notices(1), 20).get(0);
		assertThat(both.getString("notificationType") + " " + inbound.getString("notificationType")).isEqualTo("FINAL FINAL");
		assertThat(both.getString("body")).isEqualTo(
				template("EMAIL_AUTHENTICATION_ERROR_BOTH_FINAL_BODY", "exchange@example.com", "MS Exchange Profile"));
		// Only profile 6, configured BOTH, ends with enableEmail 0; the INBOUND profile 1 stays
		// enabled.
		assertThat(await(() -> rows("SELECT profileId, enableEmail FROM scc.mailaccounts WHERE profileId IN (1, 6) ORDER BY profileId")
				.toString().equals("[{profileId=1, enableEmail=1}, {profileId=6, enableEmail=0}]"), 10)).isTrue();
	}
}
