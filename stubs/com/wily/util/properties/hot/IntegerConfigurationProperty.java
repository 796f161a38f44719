// Stand-in for the CA APM (Introscope) agent's hot integer property: a name and a default; the configuration
// manager hands the value to set(), which the extension overrides.
package com.wily.util.properties.hot;

import com.wily.util.IStringLocalizer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public class IntegerConfigurationProperty {

    private final String name;
    private final int defaultValue;

    public IntegerConfigurationProperty(String name, int defaultValue, String description, String units, boolean hot,
            boolean visible, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    /** Takes the property's value; the extension's property overrides it. */
    public void set(Object newValue) {
    }
}
