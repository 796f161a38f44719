// Stand-in for the CA APM (Introscope) agent's hot configuration: a property added is given its configured
// value, or its default when none is configured.
package com.wily.util.properties.hot;

import com.wily.util.properties.IndexedProperties;

public class ConfigurationManager {

    private final IndexedProperties properties;

    public ConfigurationManager(IndexedProperties properties) {
        this.properties = properties;
    }

    public void add(IntegerConfigurationProperty property, boolean hot) {
        property.set(Integer.valueOf(properties.getIntProperty(property.getName(), property.getDefaultValue())));
    }
}
