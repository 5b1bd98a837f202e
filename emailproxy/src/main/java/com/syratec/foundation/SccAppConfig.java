/*
 * Reads settings under one fixed prefix from the Spring Environment, joining prefix and name with
 * a dot. For example, prefix app.services.emailproxy and name x give the key
 * app.services.emailproxy.x.
 */
package com.syratec.foundation;

import java.util.List;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.core.env.Environment;

/** The settings under one prefix, e.g. app.services.emailproxy. */
public class SccAppConfig {
    private final Environment environment;
    private final String prefix;

    public SccAppConfig(Environment environment, String prefix) {
        this.environment = environment;
        this.prefix = prefix;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return environment.getProperty(prefix + "." + name, Boolean.class, defaultValue);
    }

    /** A YAML list or a comma separated value. */
    public List<String> getStringList(String name, List<String> defaultValue) {
        // Binder accepts both a list and a comma separated string; the default comes back only
        // when nothing is bound under the key.
        return Binder.get(environment).bind(ConfigurationPropertyName.adapt(prefix + "." + name, '.'),
            Bindable.listOf(String.class)).orElse(defaultValue);
    }
}
