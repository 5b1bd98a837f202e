/*
 * Integration tests for web-form emails: they are published to tenant 1's queue or POSTed to the
 * v1 API, and each test checks the stored socialitems row, the agent request or work item sent for
 * it, and the state of the matching email at STAND_IN. Metric counters are global, so the queue
 * test compares them as deltas. The last test drops a profile and then moves the tenant to another
 * server, checking that its queue is still served, then left alone, and that the waiting message
 * is handled once the tenant returns.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.syratec.emailproxy.metrics.MetricMonitorRegistry;

import io.micrometer.core.instrument.Counter;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/** Web-form emails from the EmailConsole queue of tenant 1 and from POST /inbound-email/v1/tenants/{t}/profiles/{p}. */
class WebFormTest extends IntegrationTest {
	private static final String QUEUE = "five9.EmailServerRequests_1";
	private static final String API = "/inbound-email/v1/tenants/";
	@Autowired
	private TestRestTemplate rest;

	@Test
	void queuedWebFormsBecomeInteractions() {
		// Values taken before publishing, since counters persist across tests.
		double processed = count("processedrmqmessages");
		double unprocessed = count("failuretoprocessrmqmessages");
		JSONObject fields = new JSONObject().put("orderNumber", "A-1");
		// Of the first two messages, exactly one is expected to be counted as a failure, and
		// neither is stored; only the last two become items.
		publish(QUEUE, message(99, "Unknown profile").toString());
		publish(QUEUE, message(10, "No group").put("useDefaultMailAccount", false).toString());
		publish(QUEUE, message(10, "Web form").put("customFields", fields).toString());
		publish(QUEUE, message(9, "Web form EW").put("customFields", fields).toString());
		// count sums counters over every tag, so the wait ends once both good messages are
		// processed.
		assertThat(await(() -> count("processedrmqmessages") == processed + 2, 20)).isTrue();
		assertThat(count("failuretoprocessrmqmessages")).isEqualTo(unprocessed + 1);
		assertThat(MetricMonitorRegistry.getMeterRegistry().find("campaign.emailproxy.processedrmqmessages").tag("domain", "1").counters()).isNotEmpty();

		// Sorting by profileId descending puts the profile 10 item first and the profile 9 item
		// second.
		List<Map<String, Object>> items = rows("SELECT id, profileId, groupId, workedById, source, title, authorAccount"
				+ " FROM scc.socialitems ORDER BY profileId DESC");
		assertThat(items).extracting("title").containsExactly("Web form", "Web form EW");
		String id = (String) items.get(0).get("id");
		assertThat(items.get(0)).containsEntry("groupId", 1L).containsEntry("workedById", -2000L)
				.containsEntry("source", "EMAIL_WEB_FORM").containsEntry("authorAccount", "bob.web@customer.example");
		// Custom fields are stored in replydata as key/value entries.
		assertThat((String) rows("SELECT replydata FROM scc.socialitemsdata WHERE id = '" + id + "'").get(0).get("replydata"))
				.contains("\"key\":\"orderNumber\"", "\"value\":\"A-1\"");
		// Only the profile 10 item is queued as an agent request.
		assertThat(await(() -> takeQueue("five9.AgentRequests.1"), 10)).extracting(m -> m.getString("interactionId")).containsExactly(id);
		assertCloudEmailCompleted(id, "Please call me back");

		// The profile 9 item is sent to /workitems/{id}/new instead, with the custom fields as
		// customVariables.
		String ewId = (String) items.get(1).get("id");
		assertThat(items.get(1)).containsEntry("workedById", -3000L).containsEntry("source", "EMAIL_WEB_FORM");
		JSONObject workItem = new JSONObject(await(() -> received("/workitems/" + ewId + "/new"), 10).get(0).getString("body"));
		assertThat(workItem.getString("source")).isEqualTo("EMAIL_WEB_FORM");
		assertThat(workItem.getJSONObject("customVariables").getString("orderNumber")).isEqualTo("A-1");
	}

	@Test
	void postedWebFormBecomesInteraction() {
		Map<String, Object> body = Map.of("fromAddress", "grace@customer.example", "fromName", "Grace Api", "subject", "API form",
				"messageBody", "Sent over the API", "groupId", 1);
		// A 201 response carries the new item id as its body.
		ResponseEntity<String> created = rest.postForEntity(API + "1/profiles/10", body, String.class);
		assertThat(created.getStatusCodeValue()).isEqualTo(201);
		String id = created.getBody();
		assertThat(rows("SELECT profileId, groupId, workedById, source, title FROM scc.socialitems WHERE id = '" + id + "'"))
				.containsExactly(Map.of("profileId", 10L, "groupId", 1L, "workedById", -2000L, "source", "EMAIL_API", "title", "API form"));
		assertThat(await(() -> takeQueue("five9.AgentRequests.1"), 10)).extracting(m -> m.getString("interactionId")).containsExactly(id);
		assertCloudEmailCompleted(id, "Sent over the API");

		// An unknown profile, or profile 10 under tenant 2, is refused; the row count check below
		// shows that nothing was stored for either.
		assertThat(rest.postForEntity(API + "1/profiles/99", body, String.class).getStatusCode().isError()).isTrue();
		assertThat(rest.postForEntity(API + "2/profiles/10", body, String.class).getStatusCode().isError()).isTrue();
		assertThat(rows("SELECT id FROM scc.socialitems")).hasSize(1);
	}

	@Test
	void tenantLeavingServerIsUnsubscribed() {
		// a profile dropped from the configuration leaves the tenant's queue to its other profiles
		sql("UPDATE scc.mailaccounts SET deletionTime = 1 WHERE profileId = 1");
		assertThat(await(() -> rest.getForObject("/inbound-email/status", String.class).contains("Email Console: <b>9</b>"), 20)).isTrue();
		publish(QUEUE, message(10, "Still served").toString());
		assertThat(await(() -> rows("SELECT id FROM scc.socialitems WHERE title = 'Still served'"), 20)).hasSize(1);
		// Clears state so the empty-table check below sees only what arrives while the tenant is
		// away.
		resetState();

		// With the tenant on server 2 the status shows 0 console profiles, and the message
		// published next must stay unconsumed.
		sql("UPDATE scc.tenant_resources SET current_server = 2 WHERE tenantId = 1");
		try {
			assertThat(await(() -> rest.getForObject("/inbound-email/status", String.class).contains("Email Console: <b>0</b>"), 20)).isTrue();
			publish(QUEUE, message(10, "While away").toString());
			// A fixed wait gives a consumer that should be gone time to store the message if it
			// still exists.
			sleep(2000);
			assertThat(rows("SELECT id FROM scc.socialitems")).isEmpty();
		} finally {
			// Restores the server in finally so a failure does not leave tenant 1 unserved for
			// later tests.
			sql("UPDATE scc.tenant_resources SET current_server = 1 WHERE tenantId = 1");
		}
		// The message published while away is handled after the tenant returns, so it waited in
		// the queue.
		assertThat(await(() -> rows("SELECT id FROM scc.socialitems WHERE title = 'While away'"), 20)).hasSize(1);
	}

	private static JSONObject message(long profileId, String subject) {
		// The mixed-case sender address lets the tests check that it is stored lowercased.
		return new JSONObject().put("profileId", profileId).put("useDefaultMailAccount", true).put("fromAddress", "Bob.Web@Customer.example")
				.put("fromName", "Bob Web").put("subject", subject).put("messageBody", "Please call me back");
	}

	/**
	 * Sums every counter with this name across tags, giving 0 when none is registered yet.
	 */
	private static double count(String name) {
		return MetricMonitorRegistry.getMeterRegistry().find("campaign.emailproxy." + name).counters().stream().mapToDouble(Counter::count).sum();
	}

	/**
	 * Finds the email id through email_threads, polls the state until that email is COMPLETED,
	 * then checks its TEXT content.
	 */
	private static void assertCloudEmailCompleted(String id, String text) {
		String emailId = (String) rows("SELECT email_id FROM scc.email_threads WHERE interaction_id = '" + id + "'").get(0).get("email_id");
		JSONObject email = await(() -> {
			JSONObject e = new JSONObject(http("GET", STAND_IN + "/_state", null)).getJSONObject("emails").getJSONObject(emailId);
			return e.getString("status").equals("COMPLETED") ? e : null;
		}, 10);
		assertThat(email.getJSONObject("contents").getString("TEXT")).isEqualTo(text);
	}
}
