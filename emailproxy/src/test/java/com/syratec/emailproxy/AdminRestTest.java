/*
 * Exercises the admin REST endpoints under /inbound-email/v1 against the running application. Each
 * test reads an HTML page, posts JSON, then checks the page again. Where relevant, it also checks
 * the StartupProperties bean, the scc.mailaccounts table or the account Messaging returns. Pages
 * are matched one row at a time through ROW. Every test that changes settings puts them back in a
 * finally block, because the beans and the database outlive a single test.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Admin REST: startup-properties and mailaccount-config round trips, the status tables. */
class AdminRestTest extends IntegrationTest {
	private static final String API = "/inbound-email/v1";
	/**
	 * A name cell and a value cell; row("orphanAge", 600) gives <tr><td>orphanAge<td>600</tr>.
	 */
	private static final String ROW = "<tr><td>%s<td>%s</tr>";

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private StartupProperties startupProperties;
	@Autowired
	private StartupPropertiesApp startupPropertiesApp;
	@Autowired
	private Messaging messaging;

	@Test
	void startupPropertiesRoundTrip() {
		// These five values are the defaults that the finally block below restores.
		String before = rest.getForObject(API + "/startup-properties", String.class);
		assertThat(before).contains(row("orphanAge", 600), row("maxOrphanIntrxCount", 10), row("timeSinceFail", 600),
				row("limitForFailedEmail", 10), row("maxMessageBatchSize", 100));
		try {
			// a partial body keeps the other properties
			assertThat(post("/startup-properties", "{\"orphanAge\":700,\"limitForFailedEmail\":4,\"maxMessageBatchSize\":2}"))
					.isEqualTo("true");
			assertThat(rest.getForObject(API + "/startup-properties", String.class)).contains(row("orphanAge", 700),
					row("maxOrphanIntrxCount", 10), row("timeSinceFail", 600), row("limitForFailedEmail", 4), row("maxMessageBatchSize", 2));
			// the bean the workers are built from
			assertThat(startupProperties.getOrphanAge()).isEqualTo(700);
			assertThat(startupProperties.getMaxMessageBatchSize()).isEqualTo(2);
			// as the settings bind it at start
			StartupProperties bound = new StartupProperties(startupPropertiesApp);
			// Binds a fresh StartupProperties from a one-entry map, checking that orphanAge binds
			// under the app.services.emailproxy prefix.
			new Binder(new MapConfigurationPropertySource(Map.of("app.services.emailproxy.orphanAge", "700")))
					.bind("app.services.emailproxy", Bindable.ofInstance(bound));
			assertThat(bound.getOrphanAge()).isEqualTo(700);
		} finally {
			// The restore posts only the three changed properties and relies on the partial-update
			// behaviour checked above.
			post("/startup-properties", "{\"orphanAge\":600,\"limitForFailedEmail\":10,\"maxMessageBatchSize\":100}");
		}
	}

	@Test
	void mailAccountConfigRoundTrip() {
		String url = "/tenants/1/profiles/2/mailaccount-config";
		// Waits until Messaging can return the account, so the first page read does not run before
		// accounts are loaded.
		await(() -> messaging.getAccountForProfile(new TenantProfile(2L, 1L)), 20);
		assertThat(rest.getForObject(API + url, String.class))
				.contains(row("overrideBatchSizeEnabled", false), row("maxMessageBatchSize", 0));
		try {
			assertThat(post(url, "{\"overrideBatchSizeEnabled\":true,\"maxMessageBatchSize\":3}")).isEqualTo("true");
			assertThat(rest.getForObject(API + url, String.class))
					.contains(row("overrideBatchSizeEnabled", true), row("maxMessageBatchSize", 3));
			// The boolean is stored as 1, so true and 3 read back as {o=1, m=3} for row id 2.
			assertThat(rows("SELECT overrideBatchSizeEnabled o, maxMessageBatchSize m FROM scc.mailaccounts WHERE id = 2"))
					.hasToString("[{o=1, m=3}]");
			// The account held by Messaging reflects the post as well, not only the database row.
			MailAccount account = messaging.getAccountForProfile(new TenantProfile(2L, 1L));
			assertThat(account.getOverrideBatchSizeEnabled()).isTrue();
			assertThat(account.getMaxMessageBatchSize()).isEqualTo(3);
		} finally {
			post(url, "{\"overrideBatchSizeEnabled\":false,\"maxMessageBatchSize\":0}");
		}
	}

	@Test
	void statusListsConnectionErrorsAndIncompleteAccounts() {
		// A status request for tenant 1, profile 1, which must answer the string true.
		assertThat(rest.postForObject("/inbound-email/tenants/1/profiles/1/status", null, String.class)).isEqualTo("true");
		// A wrong password makes polling of that mailbox fail, and a blank host makes account 3
		// incompletely configured.
		GREENMAIL.setUser("pop3@example.com", "pop3@example.com", "wrong");
		sql("UPDATE scc.mailaccounts SET host = '' WHERE id = 3");
		String failing = "<tr><td>1<td>1<td>1<td>POP3 Profile<td>127.0.0.1<td>pop3@example.com</tr>";
		String noHost = "<tr><td>1<td>1<td>3<td>POP3S Profile<td><td>pop3s@example.com</tr>";
		try {
			// The page is split at the heading text, so part 0 holds the connection-error table
			// and part 1 holds the incomplete-account table. The check returns null until both
			// expected rows appear.
			String[] tables = await(() -> {
				String[] t = rest.getForObject("/inbound-email/status", String.class).split("incompletely configured");
				return t[0].contains(failing) && t[1].contains(noHost) ? t : null;
			}, 20);
			assertThat(tables[0]).contains("connection errors: <b>1</b>");
			// Part 1 begins right after the heading, hence ": <b>2</b>". The failing account is
			// fully configured, so it must not appear in that part.
			assertThat(tables[1]).startsWith(": <b>2</b>").contains("Web Form Profile").doesNotContain(failing);
			// a configuration reload keeps the failure listed
			mailAccountManager.start();
			// The failing row is still there right after start() reloads the configuration.
			assertThat(rest.getForObject("/inbound-email/status", String.class)).contains(failing);
		} finally {
			GREENMAIL.setUser("pop3@example.com", "pop3@example.com", PASSWORD);
			// Reloading the sample data restores account 3's host.
			sqlFile("../stubs/sample-data.sql");
		}
	}

	private String post(String path, String json) {
		return http("POST", rest.getRootUri() + API + path, json);
	}

	private static String row(String name, Object value) {
		return String.format(ROW, name, value);
	}
}
