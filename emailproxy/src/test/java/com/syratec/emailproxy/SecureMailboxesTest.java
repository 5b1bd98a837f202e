/*
 * Integration tests that put mail into GreenMail mailboxes and check that the running application
 * polls them over IMAPS, POP3S or the EWS client, stores each message as a scc.socialitems row,
 * queues its id as an agent request and then moves or removes the source message. They also use
 * received() to check which vault and oauth2 endpoints were called, and so how a refused token is
 * refreshed once. Helpers read state back from three places: database rows, GreenMail folders
 * through folder(), and the JSON served at STAND_IN + "/_state" through cloudEmails(). Polling
 * runs in the background, so most checks retry through await. The refresh test rewrites
 * mailaccounts rows and reloads the sample data in finally, so later tests see the usual accounts.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.DigestUtils;

/** POP3S/IMAPS with a password or an OAuth2 token and MS_EXCHANGE over the EWS replacement. */
class SecureMailboxesTest extends IntegrationTest {
	/**
	 * Calls the running application's HTTP endpoints; here only status() uses it.
	 */
	@Autowired
	private TestRestTemplate rest;

	@Test
	void imapsWithPasswordAndWithOAuth2TokenBecomeInteractions() {
		// Going by the test name, the first mailbox logs in with a password and the second with an
		// XOAUTH2 token; their items are expected on profiles 4 and 7.
		sendMail("imaps@example.com", "Over IMAPS", "password login");
		sendMail("oauth-imaps@example.com", "Over IMAPS with a token", "XOAUTH2 login");

		// Both conditions are checked in the same poll, and equals on a one-element list also
		// proves that no duplicate item was stored.
		assertThat(await(() -> titles(4).equals(List.of("Over IMAPS")) && titles(7).equals(List.of("Over IMAPS with a token")), 20)).isTrue();
		// Ids are gathered across retries, so ids returned by an earlier takeQueue call are kept
		// until both have arrived.
		List<Object> dispatched = new ArrayList<>();
		await(() -> {
			dispatched.addAll(interactionIds(takeQueue("five9.AgentRequests.1")));
			return dispatched.size() == 2;
		}, 10);
		// Order is ignored because the two mailboxes are polled independently.
		assertThat(dispatched).containsExactlyInAnyOrderElementsOf(
				rows("SELECT id FROM scc.socialitems WHERE profileId IN (4, 7)").stream().map(r -> r.get("id")).collect(Collectors.toList()));
		// The password account's secret 204 was read from the vault, and the token account fetched
		// token 1.
		assertThat(await(() -> received("/vault/tenants/1/secrets/204"), 5)).isNotEmpty();
		assertThat(received("/oauth2/tenants/1/tokens/1")).isNotEmpty();
		// No refresh call is made because the mailbox accepted token 1 as it was.
		assertThat(received("/oauth2/tenants/1/tokens/1/refresh")).isEmpty();
		// Each message must leave its INBOX once handled; this is awaited because removal can come
		// after the item is saved.
		assertThat(await(() -> folder("imaps", "INBOX").isEmpty() && folder("oauth-imaps", "INBOX").isEmpty(), 10)).isTrue();
	}

	@Test
	void refusedTokenIsRefreshedOnceAndRevokedRefreshLeavesAccountFailed() {
		// the mailboxes accept only the refreshed tokens of tokens 5 (IMAPS) and 6 (EWS); token 3's refresh is revoked
		GREENMAIL.setUser("refresh-imaps@example.com", "refresh-imaps@example.com", "refresh-imaps-2");
		// Setting the users' passwords to the refreshed values makes the mailboxes refuse the
		// first tokens.
		GREENMAIL.setUser("refresh-ews@example.com", "refresh-ews@example.com", "refresh-ews-2");
		// Account 6's host puts the mailbox user into the URL userinfo, with %40 as the encoded @.
		sql("UPDATE scc.mailaccounts SET incomingTokenId = 5 WHERE id = 7;"
				+ "UPDATE scc.mailaccounts SET incomingTokenId = 6, host = 'http://refresh-ews%40example.com@127.0.0.1:3143/EWS/Exchange.asmx' WHERE id = 6;"
				+ "UPDATE scc.mailaccounts SET incomingTokenId = 3 WHERE id = 8");
		try {
			sendMail("refresh-imaps@example.com", "IMAPS refreshed", "hello");
			sendMail("refresh-ews@example.com", "EWS refreshed", "hello");

			assertThat(await(() -> titles(7).equals(List.of("IMAPS refreshed")) && titles(6).equals(List.of("EWS refreshed")), 20)).isTrue();
			// hasSize(1) shows that the refused token is refreshed exactly once, not on every
			// retry of the poll.
			assertThat(received("/oauth2/tenants/1/tokens/5/refresh")).hasSize(1);
			assertThat(received("/oauth2/tenants/1/tokens/6/refresh")).hasSize(1);
			// The failure of account 8 is seen as its row, with the profile name, on the status
			// page.
			assertThat(await(() -> status().contains("<td>8<td>POP3S OAuth2 Profile"), 15)).isTrue();
			assertThat(received("/oauth2/tenants/1/tokens/3/refresh")).isNotEmpty();
		} finally {
			// back to the sample accounts before the next test takes these mailboxes away
			sqlFile("../stubs/sample-data.sql");
			// The result is not asserted, so a slow reload delays the test but does not fail it.
			await(() -> !status().contains("<td>8<td>"), 15);
		}
	}

	@Test
	void exchangeMailboxIsPolledOverEws() throws Exception {
		// a poll cut by the GreenMail reset turns saving off until the account is reloaded (the next configuration check)
		sleep(1500);
		// Carries Reply-To, To, Cc and Bcc, an HTML part with a cid-referenced inline image, and a
		// text attachment; later checks rely on each of these.
		deliver("Message-ID: <ews-file@x>\nReply-To: alice.reply@customer.example\nTo: exchange@example.com, carol@customer.example\nCc: bob@customer.example\n"
				+ "Bcc: dave@customer.example\nSubject: EWS file\nContent-Type: multipart/mixed; boundary=m\n\n--m\n"
				+ "Content-Type: multipart/related; boundary=r\n\n--r\nContent-Type: text/html\n\n<p>Hi</p><img src=\"cid:logo1\">\n--r\n"
				+ "Content-Type: image/png\nContent-ID: <logo1>\nContent-Disposition: inline; filename=logo.png\n\nPNG\n--r--\n--m\n"
				+ "Content-Type: text/plain\nContent-Disposition: attachment; filename=report.txt\n\nnumbers\n--m--\n");
		// The message/rfc822 part is later expected as an upload named after its subject plus
		// .eml.
		deliver("To: exchange@example.com\nSubject: EWS forward\nContent-Type: multipart/mixed; boundary=m\n\n--m\nContent-Type: text/plain\n\n"
				+ "see attached\n--m\nContent-Type: message/rfc822\n\nFrom: orig@customer.example\nSubject: Original mail\n\noriginal text\n--m--\n");
		// the placeholder Exchange puts while ATP scans the attachment: no content type
		deliver("To: exchange@example.com\nSubject: EWS ATP\nContent-Type: multipart/mixed; boundary=m\n\n--m\nContent-Type: text/plain\n\n"
				+ "wait\n--m\nContent-Disposition: attachment; filename=\"ATP Scan In Progress\"\n\nscanning\n--m--\n");
		// Declares a multipart body with no parts, which is expected to end in the Unprocessed
		// folder.
		deliver("To: exchange@example.com\nSubject: EWS broken\nContent-Type: multipart/mixed; boundary=m\n\nno parts\n");

		// Expected routing: the broken message goes to Unprocessed, the two good ones to
		// Processed, and the message under scan stays in INBOX.
		assertThat(await(() -> folder("exchange", "Five9Unprocessed_MS Exchange Profile").equals(List.of("EWS broken"))
				&& folder("exchange", "Five9Processed_MS Exchange Profile").size() == 2, 20)).isTrue();
		assertThat(folder("exchange", "Five9Processed_MS Exchange Profile")).containsExactlyInAnyOrder("EWS file", "EWS forward");
		// a move is a copy, then the expunge of the original
		assertThat(await(() -> folder("exchange", "INBOX").equals(List.of("EWS ATP")), 5)).isTrue();
		// Neither the message under scan nor the broken message becomes an item.
		assertThat(titles(6)).containsExactlyInAnyOrder("EWS file", "EWS forward");
		String file = (String) rows("SELECT id FROM scc.socialitems WHERE title = 'EWS file'").get(0).get("id");
		// url holds the Reply-To address, not From, and socialItemId is the MD5 hex of the
		// Message-ID with its angle brackets.
		assertThat(rows("SELECT url, socialItemId FROM scc.socialitems WHERE id = '" + file + "'").get(0)).containsEntry("url", "alice.reply@customer.example")
				.containsEntry("socialItemId", DigestUtils.md5DigestAsHex("<ews-file@x>".getBytes()));
		// each poll of the message under scan deletes the cloud email it created
		assertThat(await(() -> cloudEmails("EWS ATP").stream().allMatch(e -> e.getString("status").equals("DELETED")), 10)).isTrue();
		// Only these two are uploaded as files; the inline logo does not appear among them.
		assertThat(rows("SELECT orig_file_name FROM scc.file_uploads").stream().map(r -> r.get("orig_file_name")))
				.containsExactlyInAnyOrder("report.txt", "Original mail.eml");
		assertThat(interactionIds(takeQueue("five9.AgentRequests.1"))).hasSize(2).contains(file);
		// Picks the POST to /inbound-emails whose body mentions the first message's subject.
		JSONObject created = received("/inbound-emails").stream().filter(r -> r.getString("method").equals("POST")
				&& r.get("body").toString().contains("EWS file")).findFirst().map(r -> new JSONObject(r.getString("body"))).orElseThrow();
		// carol from To, bob from Cc and dave from Bcc all end up in cc.
		assertThat(created.get("cc").toString()).contains("carol@customer.example", "bob@customer.example", "dave@customer.example");
		assertThat(received("/attachments").stream().map(r -> r.get("body").toString())).anyMatch(b -> b.contains("\"logo.png\"") && b.contains("\"inline\":true"));
		// The HTML's cid: reference is rewritten to an attachment path under the item id.
		assertThat(received("/contents/HTML").get(0).get("body").toString()).contains(file + "/attachment/logo.png").doesNotContain("cid:");
	}

	/**
	 * The state's emails map is keyed by email id; optString gives an empty string when subject is
	 * absent, so such entries never match.
	 */
	private static List<JSONObject> cloudEmails(String subject) {
		JSONObject emails = new JSONObject(http("GET", STAND_IN + "/_state", null)).getJSONObject("emails");
		return emails.keySet().stream().map(emails::getJSONObject).filter(e -> e.optString("subject").equals(subject)).collect(Collectors.toList());
	}

	private String status() {
		return rest.getForObject("/inbound-email/status", String.class);
	}

	/**
	 * Adds the From and MIME-Version headers and turns LF into CRLF line ends before GreenMail
	 * stores the message straight into the INBOX of the exchange user.
	 */
	private static void deliver(String raw) throws Exception {
		String user = "exchange@example.com";
		GREENMAIL.getUserManager().getUser(user).deliver(GreenMailUtil.newMimeMessage(
				("From: Alice Customer <alice@customer.example>\nMIME-Version: 1.0\n" + raw).replace("\n", "\r\n")));
	}

	private static List<Object> titles(int profileId) {
		return rows("SELECT title FROM scc.socialitems WHERE profileId = " + profileId).stream().map(r -> r.get("title")).collect(Collectors.toList());
	}

	/**
	 * The cast to Object lets the result be compared with the row id lists, which are
	 * List<Object>.
	 */
	private static List<Object> interactionIds(List<JSONObject> messages) {
		return messages.stream().map(m -> (Object) m.getString("interactionId")).collect(Collectors.toList());
	}

	/**
	 * A folder that does not exist yet gives an empty list; checked exceptions become
	 * IllegalStateException so the method can be used inside await lambdas.
	 */
	private static List<String> folder(String user, String name) {
		try {
			MailFolder folder = GREENMAIL.getManagers().getImapHostManager().getFolder(GREENMAIL.getUserManager().getUser(user + "@example.com"), name);
			List<String> subjects = new ArrayList<>();
			for (StoredMessage m : folder == null ? List.<StoredMessage>of() : folder.getMessages()) {
				subjects.add(m.getMimeMessage().getSubject());
			}
			return subjects;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
