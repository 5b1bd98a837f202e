/*
 * Turns each Retrofit interface found under the basePackages of @EnableServiceClients into a
 * Spring bean. Spring calls both setters before it calls registerBeanDefinitions. That method
 * reads the packages, builds one Retrofit instance and scans each package for top-level or static
 * interfaces that have at least one Retrofit HTTP-annotated method. It then registers one bean
 * definition per interface. Each bean comes from retrofit.create on that single instance, so all
 * clients share its OkHttpClient and base URL.
 */
package com.syratec.service.client.annotation;

import java.util.Map;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;

import retrofit2.Retrofit;

public class ServiceClientsRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, EnvironmentAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceClientsRegistrar.class);
    /**
     * Fully qualified names, such as retrofit2.http.GET, which is the form hasAnnotatedMethods
     * expects.
     */
    private static final String[] HTTP_ANNOTATIONS = Stream.of("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "HTTP")
        .map(a -> "retrofit2.http." + a).toArray(String[]::new);

    private ResourceLoader resourceLoader;
    private Environment environment;

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attrs = metadata.getAnnotationAttributes(EnableServiceClients.class.getName());
        // attrs is null when the importing class does not carry @EnableServiceClients. The
        // resulting empty array, like the default empty basePackages, makes the loop below
        // register nothing.
        String[] basePackages = attrs == null ? new String[0] : (String[]) attrs.get("basePackages");
        // Clients call absolute @Url URIs; the base URL only satisfies Retrofit
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(environment.getProperty("app.service-clients.base-url", "http://localhost/"))
            .client(new OkHttpClient())
            .build();

        // Default filters are off (false), and isCandidateComponent is overridden because the
        // stock check rejects interfaces. isIndependent excludes non-static inner interfaces.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, environment) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                AnnotationMetadata md = beanDefinition.getMetadata();
                return md.isInterface() && md.isIndependent()
                    && Stream.of(HTTP_ANNOTATIONS).anyMatch(md::hasAnnotatedMethods);
            }
        };
        scanner.setResourceLoader(resourceLoader);
        // With default filters off, the scanner matches nothing until an include filter is added.
        // This filter accepts every class, so isCandidateComponent alone decides.
        scanner.addIncludeFilter((reader, factory) -> true);

        for (String basePackage : basePackages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                String className = candidate.getBeanClassName();
                // The bean name is the fully qualified class name. An interface reached through
                // two overlapping packages, or one already defined under that name, is therefore
                // registered only once.
                if (registry.containsBeanDefinition(className)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Class<Object> type = (Class<Object>) ClassUtils.resolveClassName(className, resourceLoader.getClassLoader());
                registry.registerBeanDefinition(className,
                    BeanDefinitionBuilder.genericBeanDefinition(type, () -> retrofit.create(type)).getBeanDefinition());
                LOGGER.debug("Registered service client {}", className);
            }
        }
    }
}
