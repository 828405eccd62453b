package com.dortemex.renault.autoconfigure;

import java.util.Set;
import java.util.TreeSet;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

/**
 * The properties of Spring's environment under one prefix, such as "renault.remote."
 */
public class ConfigTree {

    private final ConfigurableEnvironment environment;

    private final String prefix;

    public ConfigTree(ConfigurableEnvironment environment, String prefix) {
        this.environment = environment;
        this.prefix = prefix;
    }

    public ConfigTree subTree(String key) {
        return new ConfigTree(environment, prefix + key + ".");
    }

    /**
     * The first part of each property name under the prefix: "a" and "b" for "a.type" and "b.servers".
     */
    public Set<String> directChildKeys() {
        Set<String> keys = new TreeSet<>();
        for (PropertySource<?> source : environment.getPropertySources()) {
            if (source instanceof EnumerablePropertySource<?> enumerable) {
                for (String name : enumerable.getPropertyNames()) {
                    if (name.startsWith(prefix)) {
                        keys.add(name.substring(prefix.length()).split("\\.")[0]);
                    }
                }
            }
        }
        return keys;
    }

    public String getProperty(String key, String defaultValue) {
        return environment.getProperty(prefix + key, defaultValue);
    }
}
