// Stand-in for the CA APM (Introscope) agent's version: the release and build of this stand-in, which the
// system properties "agent.release" and "agent.build" may set.
package com.wily.introscope.install;

import com.wily.util.IStringLocalizer;

public class IntroscopeVersion {

    private final String release;
    private final String build;

    public IntroscopeVersion(IStringLocalizer localizer) {
        this.release = System.getProperty("agent.release", "stand-in");
        this.build = System.getProperty("agent.build", "0");
    }

    public String IVersion_getReleaseAndBuildString(IStringLocalizer localizer) {
        return localizer.IStringLocalizer_getLocalizedString("Introscope Agent Release") + " " + release + " ("
                + localizer.IStringLocalizer_getLocalizedString("Build") + " " + build + ")";
    }
}
