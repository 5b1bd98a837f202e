package com.syratec.emailproxy.attachment;

/**
 * Functional interface for consuming lambdas that can throw.
 *
 * @param <T> - The type that is consumed in the lambda.
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {
    /**
     * Unlike java.util.function.Consumer, this may throw checked exceptions to its caller.
     */
    void accept(T t) throws Exception;
}
