/*
 * Gives static access to one Spring-created RabbitMQ client, which its constructor stores in a
 * static field, so the static methods throw IllegalStateException until the bean exists. One
 * lazily opened connection is shared. Each subscribed queue gets its own channel with manual acks,
 * while all publishing uses one channel that declares each exchange and its matching queue on
 * first use. A failed subscription is retried every five seconds on one scheduler thread until it
 * succeeds or unsubscribe cancels it. The instance monitor serializes subscribe, retries,
 * publishing, connection creation and close.
 */
package com.syratec.foundation.rmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;
import com.syratec.foundation.serializer.SerializerUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * RabbitMQ access over amqp-client: JSON messages consumed from durable queues, and messages published to
 * durable fanout exchanges, each bound to a durable queue of the same name.
 */
@Service
public class RabbitMqService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqService.class);
    /**
     * volatile so threads calling the static methods see the instance the constructor set; the
     * last instance constructed wins.
     */
    private static volatile RabbitMqService instance;
    // seconds between attempts to subscribe a queue whose subscription failed (broker unreachable, ...)
    private static final int SUBSCRIBE_RETRY_SECONDS = 5;

    private final ConnectionFactory connectionFactory = new ConnectionFactory();
    /**
     * Queue name to its consuming channel. An entry means the queue is subscribed, and unsubscribe
     * closes that channel to stop consuming.
     */
    private final Map<String, Channel> subscriptions = new ConcurrentHashMap<>();
    /**
     * Exchanges already declared on the current publish channel. The set is cleared whenever a new
     * channel is opened, so declarations are repeated there.
     */
    private final Set<String> declaredExchanges = ConcurrentHashMap.newKeySet();
    /**
     * Queue name to its pending retry. An entry blocks a second subscribe and lets unsubscribe
     * cancel the retry.
     */
    private final Map<String, ScheduledFuture<?>> subscribeRetries = new ConcurrentHashMap<>();
    /**
     * A single thread, so retries run one at a time.
     */
    private final ScheduledExecutorService retryExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Read and written only inside synchronized methods: getConnection, publish and close.
     */
    private Connection connection;
    private Channel publishChannel;

    public RabbitMqService(@Value("${spring.rabbitmq.host:127.0.0.1}") String host,
                           @Value("${spring.rabbitmq.port:5672}") int port,
                           @Value("${spring.rabbitmq.username:guest}") String username,
                           @Value("${spring.rabbitmq.password:guest}") String password,
                           @Value("${spring.rabbitmq.virtual-host:/}") String virtualHost) {
        connectionFactory.setHost(host);
        connectionFactory.setPort(port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        connectionFactory.setVirtualHost(virtualHost);
        instance = this;
    }

    private static RabbitMqService get() {
        if (instance == null) {
            throw new IllegalStateException("RabbitMqService is not initialized");
        }
        return instance;
    }

    // the connection recovers itself (and its channels, queues and consumers) after a broker outage
    private synchronized Connection getConnection() throws IOException, TimeoutException {
        if (connection == null) {
            // Opened on first use and named emailproxy for the broker.
            connection = connectionFactory.newConnection("emailproxy");
        }
        return connection;
    }

    /**
     * Each queue is subscribed on its own. A failed subscription schedules a retry instead of
     * throwing, so the loop carries on with the remaining queues.
     */
    public static void subscribeMultipleQueues(Map<String, Consumer<JSONObject>> listeners) {
        for (Map.Entry<String, Consumer<JSONObject>> entry : listeners.entrySet()) {
            get().subscribe(entry.getKey(), entry.getValue());
        }
    }

    private synchronized void subscribe(String queueName, Consumer<JSONObject> listener) {
        // A repeated subscribe is ignored even with a different listener, so the first listener
        // stays in place.
        if (subscriptions.containsKey(queueName) || subscribeRetries.containsKey(queueName)) {
            return;
        }
        try {
            Channel channel = getConnection().createChannel();
            // Declares a durable, non-exclusive queue that is not auto-deleted. Declaring an
            // existing queue with the same settings is harmless; different settings make the
            // broker refuse, which lands in the catch and schedules a retry.
            channel.queueDeclare(queueName, true, false, false, null);
            // With autoAck false, each delivery stays unacknowledged until handleDelivery acks it
            // after the listener has run.
            channel.basicConsume(queueName, false, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                           byte[] body) throws IOException {
                    try {
                        // The body is decoded as UTF-8 and parsed as a JSON object. A body that is
                        // not a JSON object, or an exception from the listener, is logged and the
                        // message is still acked, so it is not redelivered.
                        listener.accept(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                        LOGGER.error("Failed to process message from queue [{}]", queueName, e);
                    } finally {
                        // after unsubscribe the channel is closed and the broker requeues the message
                        if (getChannel().isOpen()) {
                            // Acks only this delivery tag, not all earlier ones.
                            getChannel().basicAck(envelope.getDeliveryTag(), false);
                        }
                    }
                }
            });
            // The queue is recorded only after basicConsume succeeded.
            subscriptions.put(queueName, channel);
            LOGGER.info("Subscribed to queue [{}]", queueName);
        } catch (Exception e) {
            LOGGER.error("Failed to subscribe to queue [{}], retrying in {} s", queueName, SUBSCRIBE_RETRY_SECONDS, e);
            // the caller counts on the queue being consumed: keep trying until it is, or until unsubscribe
            subscribeRetries.put(queueName, retryExecutor.schedule(() -> {
                synchronized (this) {
                    // The retry first removes its own entry under the monitor. If unsubscribe
                    // already removed it, nothing runs; otherwise subscribe passes the duplicate
                    // check and, on another failure, schedules the next attempt.
                    if (subscribeRetries.remove(queueName) != null) {
                        subscribe(queueName, listener);
                    }
                }
            }, SUBSCRIBE_RETRY_SECONDS, TimeUnit.SECONDS));
        }
    }

    public static void unsubscribe(String queueName) {
        // Removing the retry under the monitor means a scheduled task either has already run its
        // subscribe or will find its entry gone.
        synchronized (get()) {
            ScheduledFuture<?> retry = get().subscribeRetries.remove(queueName);
            if (retry != null) {
                retry.cancel(false);
            }
        }
        // The channel is closed outside the monitor. Closing it ends the consumer on that channel.
        Channel channel = get().subscriptions.remove(queueName);
        if (channel == null) {
            return;
        }
        try {
            channel.close();
            LOGGER.info("Unsubscribed from queue [{}]", queueName);
        } catch (Exception e) {
            LOGGER.warn("Failed to close the channel of queue [{}]", queueName, e);
        }
    }

    /**
     * The message is turned into JSON by Jackson. An object that cannot be serialized throws
     * IllegalArgumentException before anything is sent.
     */
    public static void sendMessage(String exchangeName, Object message) throws IOException, TimeoutException {
        get().publish(exchangeName, SerializerUtil.serialize(message));
    }

    private synchronized void publish(String exchangeName, String body) throws IOException, TimeoutException {
        // A missing or closed channel, for example after a channel error, is replaced. Clearing
        // the declared set makes the new channel declare exchanges again.
        if (publishChannel == null || !publishChannel.isOpen()) {
            publishChannel = getConnection().createChannel();
            declaredExchanges.clear();
        }
        if (!declaredExchanges.contains(exchangeName)) {
            // Declares a durable fanout exchange plus a durable queue of the same name bound to it
            // with an empty routing key, so every message published to the exchange also lands in
            // that queue.
            publishChannel.exchangeDeclare(exchangeName, BuiltinExchangeType.FANOUT, true);
            publishChannel.queueDeclare(exchangeName, true, false, false, null);
            publishChannel.queueBind(exchangeName, exchangeName, "");
            declaredExchanges.add(exchangeName);
        }
        // Persistent delivery mode with a JSON content type; persistent messages in the durable
        // queue are written to disk by the broker.
        AMQP.BasicProperties props = MessageProperties.PERSISTENT_BASIC.builder()
            .contentType("application/json").contentEncoding("UTF-8").build();
        // Fanout exchanges ignore the routing key, so it is empty.
        publishChannel.basicPublish(exchangeName, "", props, body.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean testConnection() throws IOException, TimeoutException {
        // Opens and closes a throwaway channel. A broker that cannot be reached throws rather than
        // returning false.
        try (Channel channel = get().getConnection().createChannel()) {
            return channel.isOpen();
        }
    }

    @PreDestroy
    public synchronized void close() {
        // Stopping the retry thread first keeps a queued retry from opening a new connection after
        // close.
        retryExecutor.shutdownNow();
        if (connection != null) {
            try {
                // Closing the connection also closes every channel on it, subscriptions and the
                // publish channel included.
                connection.close();
            } catch (Exception e) {
                LOGGER.warn("Failed to close the RabbitMQ connection", e);
            }
            // Reset so getConnection opens a new connection if the service is used again.
            connection = null;
        }
    }
}
