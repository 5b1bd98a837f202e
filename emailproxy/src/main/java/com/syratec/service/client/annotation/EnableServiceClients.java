package com.syratec.service.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Registers a Retrofit client bean for every interface in basePackages whose methods carry
 * Retrofit HTTP annotations (e.g. GenericAttachmentUploadApiClient, which calls absolute @Url URIs).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(ServiceClientsRegistrar.class)
public @interface EnableServiceClients {
    /**
     * Packages scanned for client interfaces. An empty array registers no clients.
     */
    String[] basePackages() default {};
}
