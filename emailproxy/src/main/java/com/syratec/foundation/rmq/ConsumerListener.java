package com.syratec.foundation.rmq;

import java.util.function.Consumer;

/**
 * Receives the messages RabbitMqService delivers from a subscribed queue and hands each one to processMessage.
 */
public abstract class ConsumerListener<T> implements Consumer<T> {

    /**
     * The Consumer entry point. Subclasses implement only processMessage.
     */
    @Override
    public void accept(T message) {
        processMessage(message);
    }

    public abstract void processMessage(T message);
}
