/*
 * Base class for the integration tests: it prepares the outside systems once when the class is
 * initialized, resets them before each test, and gives subclasses helpers. The helpers query the
 * database, call the HTTP server, send mail, wait for a condition, and read or write RabbitMQ
 * queues. The static block drops and reloads both databases, starts GreenMail on fixed ports and
 * starts the local HTTP server on port 8099. resetState empties the interaction tables, reloads
 * the sample rows, purges mailboxes, resets users, clears the request log and the agent queue. It
 * then starts the account manager so polling works from the fresh data.
 */
package com.syratec.emailproxy;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.syratec.stubs.StandInServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs the whole program against the machine's MariaDB and RabbitMQ, GreenMail on the sample data's ports and
 * the HTTP stand-in on 8099. The schema and the sample data are loaded once; each test starts from them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"app.services.emailproxy.delayBetweenConfigChecks=10",
		"app.services.emailproxy.emailProxyDelayBetweenMailCheck=1",
		"app.naslocation=target/nas" })
public abstract class IntegrationTest {
	// Fixed address of the HTTP server started in the static block, from which http, received and
	// accessToken build their URLs.
	protected static final String STAND_IN = "http://127.0.0.1:8099";
	// Password given to every sample mailbox user that logs in with a password.
	protected static final String PASSWORD = "secret";
	protected static final GreenMail GREENMAIL;
	// The URL names no database, so statements qualify tables with scc or vcc, and
	// allowMultiQueries lets sql() run a whole file in one execute.
	private static final String JDBC = "jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true&user=root&password=";
	// Tables the tests write to, each emptied before every test before the sample data is loaded
	// again on top.
	private static final String[] INTERACTION_TABLES = { "scc.socialitems", "scc.socialitemsdata", "scc.socialitems_ext",
			"scc.email_threads", "scc.file_uploads", "scc.author", "scc.author_docs", "scc.contacts",
			"scc.notifications_status", "vcc.partition_1_crm", "vcc.partition_1_crm_data", "vcc.partition_1_crm_numbers" };
	@Autowired
	protected MailAccountManager mailAccountManager;

	static {
		// Both schemas are dropped first so the schema files recreate them from scratch, and the
		// sample data, which fills both, loads last.
		sql("DROP DATABASE IF EXISTS scc; DROP DATABASE IF EXISTS vcc");
		sqlFile("src/main/resources/db/scc.sql");
		sqlFile("src/main/resources/db/vcc.sql");
		sqlFile("../stubs/sample-data.sql");
		// One server per protocol on fixed local ports, matching the sample data's account
		// settings.
		GREENMAIL = new GreenMail(new ServerSetup[] { new ServerSetup(3025, "127.0.0.1", "smtp"),
				new ServerSetup(3110, "127.0.0.1", "pop3"), new ServerSetup(3143, "127.0.0.1", "imap"),
				new ServerSetup(3995, "127.0.0.1", "pop3s"), new ServerSetup(993, "127.0.0.1", "imaps") });
		GREENMAIL.start();
		try {
			// Started in process on port 8099 with its data file, and any start failure is
			// rethrown unchecked so the class fails to initialize.
			StandInServer.main(new String[] { "8099", "../stubs/stand-in-data.json" });
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeEach
	void resetState() {
		// All deletes are joined into one string and run as a single multi-statement execute.
		StringBuilder reset = new StringBuilder();
		for (String table : INTERACTION_TABLES) {
			reset.append("DELETE FROM ").append(table).append(";");
		}
		sql(reset.toString());
		sqlFile("../stubs/sample-data.sql");
		try {
			// keeps the servers and their connections up, so no poll fails while a test starts
			GREENMAIL.purgeEmailFromAllMailboxes();
		} catch (com.icegreen.greenmail.store.FolderException e) {
			throw new IllegalStateException(e);
		}
		// Resets each password-login user to PASSWORD, undoing any setUser change a test made.
		for (String user : new String[] { "pop3", "imap", "pop3s", "imaps", "oldexchange", "exchange", "ew" }) {
			GREENMAIL.setUser(user + "@example.com", user + "@example.com", PASSWORD);
		}
		// the OAuth2 mailboxes accept the token the stand-in hands out now (a poll may have refreshed it)
		GREENMAIL.setUser("oauth-imaps@example.com", "oauth-imaps@example.com", accessToken(1));
		GREENMAIL.setUser("oauth-pop3s@example.com", "oauth-pop3s@example.com", accessToken(2));
		// Empties the request log so received() sees only this test's requests.
		http("DELETE", STAND_IN + "/_received", null);
		// Drains the agent queue so messages left by an earlier test are not counted again.
		purgeQueue("five9.AgentRequests.1");
		// the sample accounts loaded now, not at the next configuration check (at least 10 seconds apart)
		mailAccountManager.start();
	}

	// Asks the HTTP server for the access token it currently holds for tenant 1 and the given
	// token id.
	protected static String accessToken(int tokenId) {
		return new JSONObject(http("GET", STAND_IN + "/oauth2/tenants/1/tokens/" + tokenId, null)).getString("accessToken");
	}

	// Opens a new connection for each call, and any failure, SQL errors included, is rethrown
	// unchecked so the test stops at once.
	protected static void sql(String statements) {
		try (java.sql.Connection c = DriverManager.getConnection(JDBC); Statement st = c.createStatement()) {
			st.execute(statements);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// Reads the whole file and runs it as one batch, with the path resolved against the working
	// directory.
	protected static void sqlFile(String path) {
		try {
			sql(Files.readString(Paths.get(path)));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The rows of a query, each a map of column label to value. */
	protected static List<Map<String, Object>> rows(String query) {
		// The LinkedHashMap keeps columns in query order, which column() in MailboxPollTest relies
		// on when it takes the first value.
		List<Map<String, Object>> rows = new ArrayList<>();
		try (java.sql.Connection c = DriverManager.getConnection(JDBC); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				Map<String, Object> row = new java.util.LinkedHashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	// Uses a new HttpClient each time and returns the body whatever the status code, and a null
	// json sends no body.
	protected static String http(String method, String url, String json) {
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
					.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
			return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Requests the stand-in received, as "METHOD path" lines' JSON objects. */
	protected static List<JSONObject> received(String pathPart) {
		// Matches by substring of the path, so a short part such as "/workitems/77/new" can match
		// any logged path that contains it.
		List<JSONObject> found = new ArrayList<>();
		JSONArray all = new JSONArray(http("GET", STAND_IN + "/_received", null));
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("path").contains(pathPart)) {
				found.add(all.getJSONObject(i));
			}
		}
		return found;
	}

	protected static void sendMail(String to, String subject, String body) {
		// Every mail sent this way comes from the same sender through GreenMail's SMTP server.
		GreenMailUtil.sendTextEmail(to, "Alice Customer <alice@customer.example>", subject, body, GREENMAIL.getSmtp().getServerSetup());
	}

	// Polls every 250 ms until isDone accepts the value or the time runs out, then returns the
	// last value either way so callers assert on it. For example, with 10 seconds a supplier that
	// keeps returning an empty list is polled about 40 times and that empty list is returned.
	protected static <T> T await(Supplier<T> value, long seconds) {
		long end = System.currentTimeMillis() + seconds * 1000;
		T result = value.get();
		while (!isDone(result) && System.currentTimeMillis() < end) {
			sleep(250);
			result = value.get();
		}
		return result;
	}

	private static boolean isDone(Object result) {
		// A Boolean counts as done when true, a List when non-empty and anything else when
		// non-null, so a supplier returns false, an empty list or null to mean keep waiting.
		return result instanceof Boolean ? (Boolean) result : result instanceof List ? !((List<?>) result).isEmpty() : result != null;
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of throwing.
			Thread.currentThread().interrupt();
		}
	}

	/** Messages waiting on a RabbitMQ queue, taken off it. */
	protected static List<JSONObject> takeQueue(String queue) {
		List<JSONObject> messages = new ArrayList<>();
		try (Connection c = rabbit().newConnection(); Channel ch = c.createChannel()) {
			GetResponse r;
			// basicGet with auto-acknowledge removes each message as it is read, and it returns
			// null once the queue is empty.
			while ((r = ch.basicGet(queue, true)) != null) {
				messages.add(new JSONObject(new String(r.getBody(), StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			// Any failure, such as a missing queue, yields the messages read so far instead of
			// throwing.
			return messages;
		}
		return messages;
	}

	protected static void publish(String queue, String json) {
		try (Connection c = rabbit().newConnection(); Channel ch = c.createChannel()) {
			// The empty exchange name routes the message straight to the queue given as routing
			// key.
			ch.basicPublish("", queue, null, json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void purgeQueue(String queue) {
		// Draining through takeQueue discards the messages, and a missing queue is ignored.
		takeQueue(queue);
	}

	private static ConnectionFactory rabbit() {
		// A fresh factory for the local broker, with the client's default port and credentials.
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		return factory;
	}
}
