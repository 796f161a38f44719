// Stand-in for TIBCO BusinessWorks' engine properties (domain, engine name, deployment).
package com.tibco.pe.core;

import java.util.Properties;

public class EngineProperties extends Properties {

    public String getString(String key) {
        return getProperty(key);
    }
}
