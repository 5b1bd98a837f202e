/*
 * End-to-end tests of mailbox polling. Each test builds a MIME message, delivers it through
 * GreenMail to a sample POP3 or IMAP mailbox, and waits for the polling worker to produce the
 * results: database rows, an agent-queue message and a completed email on the HTTP server.
 * Message-IDs carry a nonce taken per test instance so that mails of different tests in the same
 * JVM never share an id. Before each test the keys of emails already on the server are noted, and
 * cloudEmails returns only those created since. Tests that change shared settings (maximum
 * attachment size, the compatibility-mode property) restore them in finally.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.syratec.emailproxy.metrics.MetricMonitorRegistry;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.DigestUtils;

/** Polling the POP3 (profile 1) and IMAP (profile 2) sample mailboxes through MailAccountWorker. */
class MailboxPollTest extends IntegrationTest {
	/**
	 * Sender of most test mails, whose bare address becomes the interaction author.
	 */
	private static final String ALICE = "Alice Customer <alice@customer.example>";
	/**
	 * Path prefix of attachment links written into stored data, followed by the interaction id and
	 * /attachment/ plus the file name.
	 */
	private static final String URL = "/strsvcs/rs/svc/attachments/interactions/email/";
	/**
	 * Agent-queue messages collected across calls of agentMessages, since takeQueue removes them
	 * from the queue.
	 */
	private final List<JSONObject> agentMessages = new ArrayList<>();
	private Set<String> earlierEmails;
	/**
	 * Taken when the instance is built, so each test gets its own Message-IDs.
	 */
	private final long nonce = System.nanoTime();
	@Autowired
	private StartupProperties startupProperties;
	@Autowired
	private ConfigurableEnvironment environment;

	@BeforeEach
	void noteEarlierCloudEmails() {
		// Snapshot of the email keys on the server before the test, which cloudEmails subtracts.
		earlierEmails = new JSONObject(http("GET", STAND_IN + "/_state", null)).getJSONObject("emails").keySet();
	}

	@Test
	void pop3MailBecomesInteraction() throws Exception {
		// An inline part with Content-ID logo@x, referenced by the HTML's cid: link, which must be
		// rewritten to an attachment URL.
		MimeBodyPart logo = part("logo.png", Part.INLINE, "image/png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		logo.setContentID("<logo@x>");
		MimeBodyPart alternative = new MimeBodyPart();
		// Alternative parts: plain text, HTML with an onclick handler and a cid image link, and a
		// calendar part.
		alternative.setContent(new MimeMultipart("alternative", text("Hi"), part(null, null, "text/html; charset=utf-8",
				"<p onclick=\"track()\">Hi</p><img src=\"cid:logo@x\">".getBytes()), part(null, null, "text/calendar", "BEGIN:VCALENDAR".getBytes())));
		MimeMessage mail = mail(ALICE, "pop3@example.com", id("a"), "Order", alternative, logo,
				part("note.txt", Part.ATTACHMENT, "text/plain", "note".getBytes()));
		mail.setRecipients(Message.RecipientType.CC, "Bob Cc <bob@customer.example>");
		// a multipart without its boundary fails to parse: no interaction, but it leaves the mailbox
		GREENMAIL.getUserManager().getUser("pop3@example.com").deliver(GreenMailUtil.newMimeMessage(("From: " + ALICE
				+ "\nSubject: Broken\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=m\n\nno parts\n").replace("\n", "\r\n")));
		Transport.send(mail);

		// interactions waits for exactly one row of profile 1, so the broken mail must not have
		// produced one.
		Map<String, Object> si = interactions(1).get(0);
		String id = (String) si.get("id");
		// The CC recipient's address ends up in videoURL, and workedById must be -2000.
		assertThat(si).containsEntry("title", "Order").containsEntry("authorAccount", "alice@customer.example")
				.containsEntry("videoURL", "bob@customer.example").containsEntry("workedById", -2000L);
		// fulldata is stored as JSON text, so the quotes around the rewritten src appear escaped,
		// and the onclick attribute must be gone.
		assertThat(column("SELECT fulldata FROM scc.socialitemsdata WHERE id = '" + id + "'"))
				.contains("src=\\\"" + URL + id + "/attachment/logo.png\\\"").contains("\"filename\":\"note.txt\"").doesNotContain("onclick");
		assertThat(column("SELECT direction FROM scc.socialitems_ext WHERE socialitems_id = '" + id + "'")).isEqualTo("1");
		// The first upload row's file name is the interaction id as folder plus note.txt.
		assertThat(column("SELECT disk_file_name FROM scc.file_uploads")).isEqualTo(id + "/note.txt");
		// Joins author, contacts and VCC data rows of type 113 to list every address that became a
		// contact, here the sender and the CC recipient.
		assertThat(column("SELECT GROUP_CONCAT(email ORDER BY email) FROM scc.author JOIN scc.author_docs ON author_id = id"
				+ " JOIN scc.contacts c ON c.personId = id JOIN vcc.partition_1_crm_data d ON d.crm_fk = c.five9Id AND d.type = 113"))
				.isEqualTo("alice@customer.example,bob@customer.example");
		assertThat(agentMessages(1).get(0).getString("interactionId")).isEqualTo(id);
		JSONObject email = cloudEmail(column("SELECT email_id FROM scc.email_threads WHERE interaction_id = '" + id + "'"));
		assertThat(email.getString("status")).isEqualTo("COMPLETED");
		// The HTML sent to the email service also holds the rewritten link, and "Hi" appears only
		// once in it.
		assertThat(email.getJSONObject("contents").getString("HTML")).contains(URL + id + "/attachment/logo.png").containsOnlyOnce("Hi");
		// Both the inline and the attached file are uploaded, each four bytes, with the inline
		// flag kept.
		assertThat(attachments(email)).containsExactlyInAnyOrder("logo.png inline=true size=4", "note.txt inline=false size=4");
		// POP3 mail leaves the server after polling, including the broken one, so the inbox ends
		// empty.
		assertThat(await(() -> folder("pop3", "INBOX").isEmpty(), 10)).isTrue();
		// lastCheck is set to a positive value once the account has been polled.
		assertThat(Long.parseLong(column("SELECT lastCheck FROM scc.mailaccounts WHERE id = 1"))).isPositive();
	}

	@Test
	void imapMailBecomesInteractionAndIsSavedToProcessedFolder() throws Exception {
		// The HTML carries an upper-case SCRIPT element, which the stored data must hold commented
		// out.
		Transport.send(mail("Known Customer <known@example.com>", "imap@example.com", id("k"), "Hello", text("Hi"),
				part(null, null, "text/html", "<P>Hi</P><SCRIPT>track()</SCRIPT>".getBytes())));

		String id = (String) interactions(2).get(0).get("id");
		assertThat(column("SELECT fulldata FROM scc.socialitemsdata")).contains("<!--<SCRIPT>");
		assertThat(agentMessages(1).get(0).getString("interactionId")).isEqualTo(id);
		// the sender is the existing VCC contact 1: mapped, not created again
		assertThat(column("SELECT CONCAT(c.five9Id, '/', COUNT(*)) FROM scc.contacts c JOIN vcc.partition_1_crm p")).isEqualTo("1/1");
		// IMAP mail is moved into a processed folder named after the profile, so that folder holds
		// exactly this Message-ID and the inbox ends empty.
		assertThat(await(() -> folder("imap", "Five9Processed_IMAP Profile").equals(List.of(id("k"))), 10)).isTrue();
		assertThat(await(() -> folder("imap", "INBOX").isEmpty(), 10)).isTrue();
	}

	@Test
	void duplicateGoesToUnprocessedFolderAndReplyJoinsOpenInteraction() throws Exception {
		// The first mail is awaited before the others are sent, so it is the one that creates the
		// interaction.
		Transport.send(mail(ALICE, "imap@example.com", id("a"), "Order", text("first")));
		String id = (String) interactions(2).get(0).get("id");
		// Same Message-ID with a different body, so it is treated as a duplicate.
		Transport.send(mail(ALICE, "imap@example.com", id("a"), "Order", text("again")));
		MimeMessage reply = mail(ALICE, "imap@example.com", id("r"), "Re: Order", text("reply"));
		// In-Reply-To points at the first mail, so the reply joins the open interaction instead of
		// creating one.
		reply.setHeader("In-Reply-To", id("a"));
		Transport.send(reply);

		// The duplicate goes to the unprocessed folder, while the first mail and the reply go to
		// the processed folder in that order.
		assertThat(await(() -> folder("imap", "Five9Unprocessed_IMAP Profile").equals(List.of(id("a"))), 15)).isTrue();
		assertThat(await(() -> folder("imap", "Five9Processed_IMAP Profile").equals(List.of(id("a"), id("r"))), 15)).isTrue();
		// Two agent messages arrive, both for the same interaction, and the table still holds one
		// social item.
		assertThat(agentMessages(2).stream().map(m -> m.getString("interactionId"))).containsOnly(id);
		assertThat(rows("SELECT id FROM scc.socialitems")).hasSize(1);
		List<JSONObject> emails = cloudEmails();
		// Three emails were created on the server: the first and the reply completed, the
		// duplicate deleted.
		assertThat(emails).extracting(e -> e.getString("status")).containsExactlyInAnyOrder("COMPLETED", "DELETED", "COMPLETED");
		// The reply's email is linked to the first mail's interaction only.
		assertThat(emails).filteredOn(e -> e.getString("subject").startsWith("Re:"))
				.singleElement().satisfies(e -> assertThat(e.getJSONArray("interactions").toList()).containsExactly(id));
	}

	@Test
	void redactionRulesChangeSubjectBodyAndCustomFields() throws Exception {
		// Card-like digit runs appear in the subject, the body and a custom header, each with
		// different separators.
		MimeMessage mail = mail(ALICE, "pop3@example.com", id("c"), "Card 4111 1111 1111 1111", text("Pay with 4111-1111-1111-1111"));
		mail.setHeader("X-Card", "5500 0000 0000 0004");
		Transport.send(mail);

		Map<String, Object> si = interactions(1).get(0);
		assertThat(si).containsEntry("title", "Card [REDACTED]");
		Map<String, Object> data = rows("SELECT fulldata, replydata FROM scc.socialitemsdata").get(0);
		assertThat((String) data.get("fulldata")).contains("Pay with [REDACTED]");
		// replydata holds the custom headers as escaped JSON, the X-Card value is redacted, and
		// neither raw number remains.
		assertThat((String) data.get("replydata")).contains("\\\"X-Card\\\":\\\"[REDACTED]\\\"").doesNotContain("4111 1111", "5500 0000");
		assertThat(cloudEmail(column("SELECT email_id FROM scc.email_threads")).getJSONObject("contents").getString("TEXT"))
				.startsWith("Pay with [REDACTED]");
	}

	@Test
	void refusedOrOversizedAttachmentIsKeptAsMetadataOnly() throws Exception {
		// The size limit lives on a shared bean, so the old value is kept and restored in finally.
		int maxSize = startupProperties.getMaxAttachmentSize();
		startupProperties.setMaxAttachmentSize(1000);
		try {
			// Three attachments: one allowed, one refused by its .exe name despite a text type,
			// and one of 2000 bytes, over the 1000-byte limit.
			Transport.send(mail(ALICE, "pop3@example.com", id("s"), "Files", text("see files"),
					part("ok now.txt", Part.ATTACHMENT, "text/plain", "ok".getBytes()),
					part("evil.exe", Part.ATTACHMENT, "text/plain", "MZ".getBytes()),
					part("big.pdf", Part.ATTACHMENT, "text/plain", "x".repeat(2000).getBytes())));
			String id = (String) interactions(1).get(0).get("id");
			// Here fulldata is a JSON array of parts, and validFile is 1 only for the allowed
			// file.
			JSONArray parts = new JSONArray(column("SELECT fulldata FROM scc.socialitemsdata"));
			assertThat(parts.toList().stream().map(p -> (Map<?, ?>) p).filter(p -> p.containsKey("filename"))
					.map(p -> p.get("filename") + "=" + p.get("validFile")).collect(Collectors.toList()))
					.containsExactlyInAnyOrder("ok now.txt=1", "evil.exe=0", "big.pdf=0");
			// The space in the file name appears as %20 in the link.
			assertThat(parts.toString()).contains(URL + id + "/attachment/ok%20now.txt");
			// All three attachments still get an upload row, kept as metadata.
			assertThat(rows("SELECT orig_file_name FROM scc.file_uploads WHERE socialitem_id = '" + id + "'")).hasSize(3);
			// Only the valid file, two bytes long, reaches the email service.
			assertThat(attachments(cloudEmail(column("SELECT email_id FROM scc.email_threads")))).containsExactly("ok now.txt inline=false size=2");
			MeterRegistry registry = MetricMonitorRegistry.getMeterRegistry();
			// Refused attachments are counted per campaign tag 1 and FileType tag, one each for
			// EXE and PDF, and the size summary and average gauge must exist too.
			assertThat(registry.find("campaign.emailproxy.invalidattachmentcount").tag("campaign", "1").counters())
					.extracting(c -> c.getId().getTag("FileType") + "=" + c.count()).contains("EXE=1.0", "PDF=1.0");
			assertThat(registry.find("campaign.emailproxy.attachmentsize").tag("campaign", "1").summary()).isNotNull();
			assertThat(registry.find("campaign.emailproxy.attachmentsize.average").tag("campaign", "1").gauge()).isNotNull();
		} finally {
			startupProperties.setMaxAttachmentSize(maxSize);
		}
	}

	@Test
	void compatibilityModeSavesAttachmentsToNasSkipsOpenThreadsAndCountsSocialItemsAsDuplicates() throws Exception {
		// Adding the property source first overrides the flag in the running context until it is
		// removed in finally.
		environment.getPropertySources().addFirst(new MapPropertySource("compat", Map.of("app.feature-flags.email-compatibility-mode", "true")));
		try {
			// An existing social item whose socialItemId is the MD5 hex of the old Message-ID
			// makes that mail count as a duplicate.
			sql("INSERT INTO scc.socialitems (id, tenantId, socialItemId, profileId) VALUES ('OLD', 1, '"
					+ DigestUtils.md5DigestAsHex(id("old").getBytes()) + "', 1)");
			Transport.send(mail(ALICE, "pop3@example.com", id("old"), "Old", text("old")));
			Transport.send(mail(ALICE, "pop3@example.com", id("a"), "Order", text("first"),
					part("note.txt", Part.ATTACHMENT, "text/plain", "note".getBytes())));
			// The only new row comes from the second mail, since the old mail produced none.
			String id = (String) await(() -> rows("SELECT id FROM scc.socialitems WHERE id <> 'OLD'"), 20).get(0).get("id");
			// In this mode the attachment is written under target/nas, the naslocation set on the
			// base class, per tenant and interaction id.
			assertThat(Files.readString(Paths.get("target/nas/tenants/1/emailAttachments/" + id + "/note.txt"))).isEqualTo("note");
			// The email the duplicate left on the server ends as DELETED.
			assertThat(await(() -> cloudEmails().stream().anyMatch(e -> e.getString("status").equals("DELETED")), 10)).isTrue();

			MimeMessage reply = mail(ALICE, "pop3@example.com", id("r"), "Re: Order", text("reply"));
			reply.setHeader("In-Reply-To", id("a"));
			Transport.send(reply);
			// In this mode the reply gets its own interaction instead of joining the open one, so
			// a second thread row is stored.
			assertThat(await(() -> rows("SELECT id FROM scc.socialitems WHERE id NOT IN ('OLD', '" + id + "')"), 20)).hasSize(1);
			assertThat(rows("SELECT interaction_id FROM scc.email_threads")).hasSize(2);
		} finally {
			environment.getPropertySources().remove("compat");
		}
	}

	/** A Message-ID of this test run (the email-service stand-in threads by Message-ID for the whole JVM). */
	private String id(String local) {
		// For example, local "a" gives <a.N@x>, where N is this instance's nonce.
		return "<" + local + "." + nonce + "@x>";
	}

	private static MimeMessage mail(String from, String to, String messageId, String subject, MimeBodyPart... parts) throws MessagingException {
		// Overriding updateMessageID keeps the chosen Message-ID through sending, since
		// saveChanges would otherwise generate a new one.
		MimeMessage mail = new MimeMessage(GREENMAIL.getSmtp().createSession()) {
			@Override
			protected void updateMessageID() throws MessagingException {
				setHeader("Message-ID", messageId);
			}
		};
		mail.setFrom(from);
		mail.setRecipients(Message.RecipientType.TO, to);
		mail.setSubject(subject);
		mail.setSentDate(new Date());
		// All parts go into one multipart/mixed body.
		mail.setContent(new MimeMultipart(parts));
		return mail;
	}

	private static MimeBodyPart text(String text) throws MessagingException {
		// A plain text part encoded as UTF-8.
		return part(null, null, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Without a file name the part gets neither a file name nor a disposition, so it serves as a
	 * body part.
	 */
	private static MimeBodyPart part(String fileName, String disposition, String type, byte[] data) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
		if (fileName != null) {
			part.setFileName(fileName);
			part.setDisposition(disposition);
		}
		return part;
	}

	private static List<Map<String, Object>> interactions(int profileId) {
		// Waits up to 20 seconds for rows of the profile, then requires exactly one.
		List<Map<String, Object>> found = await(() -> rows("SELECT * FROM scc.socialitems WHERE profileId = " + profileId), 20);
		assertThat(found).hasSize(1);
		return found;
	}

	private static String column(String query) {
		List<Map<String, Object>> found = rows(query);
		// Returns the first column of the first row as a string, null when no row matches, and
		// "null" for a SQL NULL value.
		return found.isEmpty() ? null : String.valueOf(found.get(0).values().iterator().next());
	}

	private List<JSONObject> agentMessages(int count) {
		// Each poll drains the queue into the list and is done once new messages were added and at
		// least count are held. The count must then match exactly.
		await(() -> agentMessages.addAll(takeQueue("five9.AgentRequests.1")) && agentMessages.size() >= count, 15);
		assertThat(agentMessages).hasSize(count);
		return agentMessages;
	}

	/** The emails created on the email-service stand-in during this test. */
	private List<JSONObject> cloudEmails() {
		JSONObject emails = new JSONObject(http("GET", STAND_IN + "/_state", null)).getJSONObject("emails");
		// Keeps only the emails whose keys were absent before the test.
		return emails.keySet().stream().filter(id -> !earlierEmails.contains(id)).map(emails::getJSONObject).collect(Collectors.toList());
	}

	private static List<String> attachments(JSONObject email) {
		// Renders each attachment as "name inline=flag size=bytes" so whole lists compare as
		// strings.
		return email.getJSONArray("attachments").toList().stream().map(a -> (Map<?, ?>) a)
				.map(a -> a.get("fileName") + " inline=" + a.get("inline") + " size=" + a.get("size")).collect(Collectors.toList());
	}

	private static JSONObject cloudEmail(String id) {
		// Yields null until the email exists and is COMPLETED, so await keeps polling for up to 10
		// seconds and returns null if it never is.
		return await(() -> {
			JSONObject e = new JSONObject(http("GET", STAND_IN + "/_state", null)).getJSONObject("emails").optJSONObject(id);
			return e != null && e.getString("status").equals("COMPLETED") ? e : null;
		}, 10);
	}

	/** The Message-IDs in a folder of a sample mailbox. */
	private static List<String> folder(String user, String name) {
		try {
			// Reads GreenMail's store directly rather than over IMAP, and a missing folder yields
			// an empty list.
			MailFolder folder = GREENMAIL.getManagers().getImapHostManager().getFolder(GREENMAIL.getUserManager().getUser(user + "@example.com"), name);
			List<String> ids = new ArrayList<>();
			for (StoredMessage m : folder == null ? List.<StoredMessage>of() : folder.getMessages()) {
				ids.add(m.getMimeMessage().getMessageID());
			}
			return ids;
		} catch (MessagingException e) {
			throw new IllegalStateException(e);
		}
	}
}
