/*
 * Drives profile 9 end to end. A mail sent to its mailbox must become exactly one EMAIL_SERVER
 * interaction in scc.socialitems. That interaction then becomes a work item posted to the
 * Interaction Service, or a message on AGENT_QUEUE when the post fails or the interaction is
 * orphaned or failed. The tests expect workedById -3000 after a successful post and -2000 once the
 * interaction has gone to the queue.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Engagement Workflow profile 9 (IMAP ew@example.com): Interaction Service dispatch, RMQ fallback, orphan and failed re-dispatch. */
class EngagementWorkflowTest extends IntegrationTest {
	private static final String AGENT_QUEUE = "five9.AgentRequests.1";
	@Autowired
	private StartupProperties startupProperties;

	@Test
	void polledEmailIsPostedToInteractionService() {
		sendMail("ew@example.com", "EW order", "Where is my order?");
		String id = interaction("EW order", -3000);
		JSONObject workItem = new JSONObject(await(() -> received("/interaction/orgs/1/workitems/" + id + "/new"), 20).get(0).getString("body"));
		assertThat(workItem.getString("subject")).isEqualTo("EW order");
		assertThat(workItem.getString("fromEmail")).isEqualTo("alice@customer.example");
		assertThat(workItem.getString("source")).isEqualTo("EMAIL_SERVER");
		// "Where is my order?" has 18 characters; the trailing newline of the mail body makes 19.
		assertThat(workItem.getInt("totalBodyCharsSize")).isEqualTo("Where is my order?\n".length());
		assertThat(received("/publish")).hasSize(1);
		assertThat(await(() -> received("/complete"), 10)).hasSize(1);
		// The pause gives any stray queue message time to arrive before the queue is checked as
		// empty.
		sleep(1000);
		assertThat(takeQueue(AGENT_QUEUE)).isEmpty();
		assertThat(rows("SELECT id FROM scc.socialitems WHERE workedById = -3000")).hasSize(1);
	}

	@Test
	void failedPostFallsBackToRmq() {
		setFailSis(true);
		try {
			sendMail("ew@example.com", "EW refused", "The Interaction Service answers 500");
			String id = interaction("EW refused", -2000);
			// The post still reaches the service once, but its failure answer routes the
			// interaction to the queue.
			assertThat(received("/workitems/" + id + "/new")).hasSize(1);
			assertThat(agentMessages()).containsExactly(id);
		} finally {
			setFailSis(false);
		}
		String url = startupProperties.getIntrxServiceUrl();
		startupProperties.setIntrxServiceUrl("http://127.0.0.1:1"); // the setting wins over discovery: nobody listens there
		try {
			sendMail("ew@example.com", "EW down", "The Interaction Service is down");
			String id = interaction("EW down", -2000);
			assertThat(agentMessages()).containsExactly(id);
			assertThat(received("/workitems/" + id)).isEmpty();
		} finally {
			startupProperties.setIntrxServiceUrl(url);
		}
	}

	@Test
	void orphanThenFailedInteractionIsRedispatchedToRmq() {
		sendMail("ew@example.com", "EW orphan", "Nobody takes it");
		String id = interaction("EW orphan", -3000);
		await(() -> received("/workitems/" + id + "/new"), 20);
		// An orphan age of one second makes the posted interaction an orphan almost at once, so it
		// is re-sent to the queue under the same id.
		startupProperties.setOrphanAge(1);
		try {
			assertThat(agentMessages()).containsExactly(id);
			assertThat(interaction("EW orphan", -2000)).isEqualTo(id);
			// A one-second time since fail then re-dispatches the interaction. containsOnly lets
			// the id arrive more than once.
			startupProperties.setTimeSinceFail(1);
			assertThat(agentMessages()).containsOnly(id);
		} finally {
			// 600 is the value both settings show on the admin page.
			startupProperties.setOrphanAge(600);
			startupProperties.setTimeSinceFail(600);
		}
	}

	private static String interaction(String title, long workedById) {
		// Exactly one row must match; its id is the interaction id used in service paths and queue
		// messages.
		List<Map<String, Object>> found = await(() -> rows("SELECT id FROM scc.socialitems WHERE profileId = 9 AND title = '"
				+ title + "' AND workedById = " + workedById + " AND source = 'EMAIL_SERVER'"), 30);
		assertThat(found).hasSize(1);
		return (String) found.get(0).get("id");
	}

	private static List<String> agentMessages() {
		return await(() -> takeQueue(AGENT_QUEUE), 20).stream().map(m -> m.getString("interactionId")).toList();
	}

	private static void setFailSis(boolean fail) {
		// The POST to /_fail/sis is treated as a toggle, so it is sent only when the current
		// failSis state differs from the wanted one.
		if (new JSONObject(http("GET", STAND_IN + "/_state", null)).getBoolean("failSis") != fail) {
			http("POST", STAND_IN + "/_fail/sis", null);
		}
	}
}
