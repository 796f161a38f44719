// Stand-in for the CA APM (Introscope) agent's tracer directive: the metric-name template, the name formatter
// class and the tracer parameters that a probe directive gives the tracer it creates.
package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

public class AttributeListing {

    private final String metricNameTemplate;
    private final String nameFormatterClassName;
    private final Map<String, String> parameters;

    public AttributeListing(String metricNameTemplate, String nameFormatterClassName, Map<String, String> parameters) {
        this.metricNameTemplate = metricNameTemplate;
        this.nameFormatterClassName = nameFormatterClassName;
        this.parameters = parameters == null ? new HashMap<String, String>() : new HashMap<String, String>(parameters);
    }

    public String getMetricNameTemplate() {
        return metricNameTemplate;
    }

    public String getNameFormatterClassName() {
        return nameFormatterClassName;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }
}
