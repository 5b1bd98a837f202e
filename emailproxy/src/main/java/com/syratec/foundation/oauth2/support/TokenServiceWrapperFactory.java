/*
 * Wraps a service in a Spring AOP class proxy that forwards each call to the original object. When
 * a call fails with what the caller's predicate calls an authentication failure, it refreshes the
 * tenant's token through TokenManager, hands the new token to the service via setToken and retries
 * the call once. The current token lives in an AtomicReference captured by the interceptor, so a
 * later refresh starts from the last refreshed token. A failure of the refresh or of the retry
 * goes to the caller.
 */
package com.syratec.foundation.oauth2.support;

import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.model.Token;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.stereotype.Component;

/**
 * Wraps a service object so that it carries the tenant's current OAuth2 token; a call failing with an
 * authentication failure gets the token refreshed once and is retried.
 */
@Component
public class TokenServiceWrapperFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenServiceWrapperFactory.class);

    private final TokenManager tokenManager;

    public TokenServiceWrapperFactory(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    @SuppressWarnings("unchecked")
    public <S> S wrap(Long tenantId, Long tokenId, S service, BiConsumer<S, Token> setToken,
                      Predicate<Throwable> isAuthenticationFailure) {
        // The token is fetched before the proxy is built, so a TokenException here means no proxy
        // is returned.
        AtomicReference<Token> token = new AtomicReference<>(tokenManager.getToken(tenantId, tokenId));
        setToken.accept(service, token.get());

        ProxyFactory proxyFactory = new ProxyFactory(service);
        // Class-based proxying makes the proxy a subclass of the service's concrete type, so the
        // cast to S holds even when S is a class rather than an interface.
        proxyFactory.setProxyTargetClass(true);
        proxyFactory.addAdvice((MethodInterceptor) invocation -> {
            try {
                // The call goes straight to the target by reflection, and the exception the
                // service method threw is rethrown unwrapped, so the predicate sees that
                // exception.
                return AopUtils.invokeJoinpointUsingReflection(service, invocation.getMethod(), invocation.getArguments());
            } catch (Throwable t) {
                if (!isAuthenticationFailure.test(t)) {
                    throw t;
                }
                LOGGER.debug("Authentication failure in {}, refreshing token {} of tenant {}",
                        invocation.getMethod().getName(), tokenId, tenantId);
                // Only one refresh per call: an exception from the retry below is not caught, so
                // it goes straight to the caller.
                token.set(tokenManager.refreshToken(token.get()));
                setToken.accept(service, token.get());
                return AopUtils.invokeJoinpointUsingReflection(service, invocation.getMethod(), invocation.getArguments());
            }
        });
        return (S) proxyFactory.getProxy(service.getClass().getClassLoader());
    }
}
