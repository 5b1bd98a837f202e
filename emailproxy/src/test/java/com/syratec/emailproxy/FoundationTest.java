/*
 * Checks the shared lower layer directly rather than through mail polling. The tests cover DAO
 * reads and writes with partition-number substitution, the profile id cache and a redaction rule.
 * They also cover RabbitMQ subscribe, publish and unsubscribe, including a retried subscription,
 * and the performance-logging aspect switched by a property. Each test relies on the sample data
 * IntegrationTest reloads before it. Whatever a test adds (the extra profile row, subscriptions,
 * the thread-local timed operation) is undone in finally blocks so later tests see the same state.
 */
package com.syratec.emailproxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.redaction.EmailRedactorFactory;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.cache.ProfilesIdCache;
import com.syratec.foundation.performancelogger.AopLoggerConfiguration;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.foundation.performancelogger.StopWatchThreadLocal;
import com.syratec.foundation.performancelogger.TimedOperation;
import com.syratec.foundation.rmq.ConsumerListener;
import com.syratec.foundation.rmq.RabbitMqService;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.RowMapper;

/** The foundation layer: SCC/VCC DAOs and the profile id cache, redaction, RabbitMQ, performance logger. */
class FoundationTest extends IntegrationTest {

	@Test
	void daoAndProfileCacheReadAndWriteAndRedactorAppliesRules() {
		// One timestamp is written as both created and modified, and the update sets modified to
		// time + 1, so the read-back proves the update hit the inserted row.
		long time = System.currentTimeMillis();
		RowMapper<Long> firstColumn = (rs, n) -> rs.getLong(1);
		// Tenant 1 selects the VCC database holding partition_1_crm, and try-with-resources closes
		// the DAO.
		try (F9JdbcDao vcc = SccAppContextUtil.getDBAccessService().getVccCustomerDao(1L)) {
			// as ContactService: partition number substituted into the table name, generated key returned
			long id = vcc.insert("insert into partition_?_crm (created_time, modified) values (?, ?)", 1L, time, time).getKey().longValue();
			assertThat(vcc.update("UPDATE partition_?_crm SET modified = ? WHERE id = ?", 1L, time + 1, id)).isEqualTo(1);
			assertThat(vcc.queryForObject("SELECT modified FROM partition_?_crm WHERE id = ?", new Object[] { 1L, id }, firstColumn)).isEqualTo(time + 1);
			// Id -5 matches no row, and queryForObject returns null for it instead of throwing.
			assertThat(vcc.queryForObject("SELECT id FROM partition_?_crm WHERE id = ?", new Object[] { 1L, -5L }, firstColumn)).isNull();
		}
		ProfilesIdCache cache = ProfilesIdCache.getInstance();
		// The sample data maps campaign 1002 to profile 2 for tenant 1, and the cache answers in
		// both directions.
		assertThat(cache.getSCCProfileId(1L, 1002L)).isEqualTo(2L);
		assertThat(cache.getCampaignId(1L, 2L)).isEqualTo(1002L);
		// an unknown campaign is not cached as unknown: a profile added later is found
		assertThat(cache.getSCCProfileId(1L, 1099L)).isEqualTo(ProfilesIdCache.NULL_ID);
		try (F9JdbcDao scc = SccAppContextUtil.getDBAccessService().getSccCustomerDao(1L, DBConnType.WRITE_CONN)) {
			// The row is written straight through the write connection, bypassing the cache, and
			// deleted in finally so later tests see only the sample data.
			scc.update("INSERT INTO profiles (id, tenantId, five9ProfileId, name) VALUES (99, 1, 1099, 'Added')");
			try {
				// The second lookup for 1099 now returns 99, proving the earlier miss was not
				// kept.
				assertThat(cache.getSCCProfileId(1L, 1099L)).isEqualTo(99L);
			} finally {
				scc.update("DELETE FROM profiles WHERE id = ?", 99);
			}
		}
		// Profile 1's rules replace the whole digit run, separators included, with [REDACTED] and
		// leave the surrounding text as it was.
		assertThat(EmailRedactorFactory.getInstance().findByProfileId(1L, 1L).redactString("card 4111-1111 1111 1111, thanks"))
				.isEqualTo("card [REDACTED], thanks");
	}

	@Test
	void rabbitMqDeliversPublishedMessagesToSubscribedListenerUntilUnsubscribed() throws Exception {
		String queue = "five9.AgentRequests.1";
		// Messages arrive on a consumer thread, so a blocking queue hands them to the test thread
		// with a timeout.
		BlockingQueue<JSONObject> delivered = new LinkedBlockingQueue<>();
		RabbitMqService.subscribeMultipleQueues(Map.of(queue, new ConsumerListener<JSONObject>() {
			@Override
			public void processMessage(JSONObject message) {
				delivered.add(message);
			}
		}));
		try {
			// sendMessage takes a map, and the listener receives it as a JSONObject with the same
			// keys.
			RabbitMqService.sendMessage(queue, Map.of("text", "first"));
			JSONObject message = delivered.poll(10, TimeUnit.SECONDS);
			assertThat(message).isNotNull();
			assertThat(message.getString("text")).isEqualTo("first");
		} finally {
			// Unsubscribing in finally stops this listener from consuming messages that later
			// tests send.
			RabbitMqService.unsubscribe(queue);
		}
		// Sent after unsubscribing, this message must stay on the queue, where takeQueue reads it
		// directly, and the listener's collection must stay empty.
		RabbitMqService.sendMessage(queue, Map.of("text", "second"));
		// "first" may be back on the queue too when the channel closed before its acknowledgement
		assertThat(await(() -> takeQueue(queue), 5)).extracting(m -> m.getString("text")).contains("second");
		assertThat(delivered).isEmpty();

		// a subscription that fails (here the queue stands with other settings) is tried again until it holds
		String retried = "five9.EmailServerRequests_99";
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		// A direct connection recreates the queue with durable, exclusive and auto-delete all
		// false, so the service's subscription fails. Deleting it right after subscribing lets a
		// later retry declare it and succeed.
		try (Connection c = factory.newConnection(); Channel ch = c.createChannel()) {
			ch.queueDelete(retried);
			ch.queueDeclare(retried, false, false, false, null);
			RabbitMqService.subscribeMultipleQueues(Map.of(retried, delivered::add));
			ch.queueDelete(retried);
		}
		try {
			RabbitMqService.sendMessage(retried, Map.of("text", "third"));
			// The 15-second wait leaves time for the retried subscription to come up before the
			// message is consumed.
			JSONObject message = delivered.poll(15, TimeUnit.SECONDS);
			assertThat(message).isNotNull();
			assertThat(message.getString("text")).isEqualTo("third");
		} finally {
			RabbitMqService.unsubscribe(retried);
		}
	}

	/**
	 * Annotated for the performance-logging aspect, and registered below as a plain bean in a
	 * small context.
	 */
	@PerformanceLogger
	static class TimedBean {
		public String work() {
			return "done";
		}
	}

	@Test
	void performanceLoggerTimesAnnotatedBeansOnlyWhenEnabled() {
		// The runner builds its own context holding only the aspect configuration and this bean,
		// apart from the Spring Boot test context, and it runs once per property value.
		ApplicationContextRunner runner = new ApplicationContextRunner()
				.withUserConfiguration(AopLoggerConfiguration.class).withBean(TimedBean.class);
		runner.withPropertyValues("performancelogger.enabled=true").run(ctx -> {
			TimedOperation flow = new TimedOperation("flow");
			// The aspect records into the TimedOperation set on this thread, which is cleared in
			// finally so the thread-local does not leak into other tests.
			StopWatchThreadLocal.setTimedOperation(flow);
			try {
				assertThat(ctx.getBean(TimedBean.class).work()).isEqualTo("done");
			} finally {
				StopWatchThreadLocal.setTimedOperation(null);
			}
			// One call to work() yields one sub-operation, keyed by class name plus method name
			// and executed once.
			assertThat(flow.getNumSubOperations()).isEqualTo(1);
			assertThat(flow.getSubOperationMap()).hasSize(1)
					.hasEntrySatisfying(TimedBean.class.getName() + ".work", op -> assertThat(op.getNumExecutions()).isEqualTo(1));
		});
		runner.withPropertyValues("performancelogger.enabled=false").run(ctx -> {
			// With the flag false the configuration is not registered, so the bean comes back
			// unproxied.
			assertThat(ctx).doesNotHaveBean(AopLoggerConfiguration.class);
			assertThat(AopUtils.isAopProxy(ctx.getBean(TimedBean.class))).isFalse();
		});
	}
}
