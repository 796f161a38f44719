// Stand-in for the CA APM (Introscope) agent's configuration properties: a system property wins over the
// profile's value; a missing or malformed value gives the caller's default.
package com.wily.util.properties;

import java.util.Properties;

public class IndexedProperties {

    private final Properties profile;

    public IndexedProperties(Properties profile) {
        this.profile = profile;
    }

    public String getProperty(String key) {
        return System.getProperty(key, profile.getProperty(key));
    }

    public String getTrimmedProperty(String key) {
        String value = getProperty(key);
        return value == null ? null : value.trim();
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getTrimmedProperty(key);
        return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getIntProperty(String key, int defaultValue) {
        return (int) getLongProperty(key, defaultValue);
    }

    public long getLongProperty(String key, long defaultValue) {
        try {
            return Long.parseLong(getTrimmedProperty(key));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
