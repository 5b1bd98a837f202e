/*
 * Starts the application and checks that its test endpoint passes all three connection checks. It
 * then waits until the status page shows its profile counts, and checks that the metric registry
 * keeps queue meters but drops JVM ones.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.syratec.emailproxy.metrics.MetricMonitorRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

class StartupTest extends IntegrationTest {
	@Autowired
	private TestRestTemplate rest;

	@Test
	void startsAndAnswersTestAndStatus() {
		assertThat(rest.getForObject("/inbound-email/test", String.class))
				.isEqualTo("{\"sccDBInfo\":\"PASSED\",\"vccDBInfo\":\"PASSED\",\"rmqConnInfo\":\"PASSED\"}");
		// Retries until the console count reaches 10 and returns that page; null means not yet.
		String status = await(() -> {
			String s = rest.getForObject("/inbound-email/status", String.class);
			return s.contains("Email Console: <b>10</b>") ? s : null;
		}, 20);
		assertThat(status).contains("assigned to server: <b>1</b>").contains("Email Proxy: <b>9</b>");
		// the registry keeps only the acceptable groups (queue, domain, campaign)
		assertThat(MetricMonitorRegistry.getMeterRegistry().find("queue.emailproxy.queuecount").gauge()).isNotNull();
		// Meters outside the kept groups, such as JVM memory, are never registered.
		assertThat(MetricMonitorRegistry.getMeterRegistry().find("jvm.memory.used").meters()).isEmpty();
	}
}
