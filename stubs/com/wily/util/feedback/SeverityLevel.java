// Stand-in for the CA APM (Introscope) agent's log severity, written from what the extension calls.
package com.wily.util.feedback;

public class SeverityLevel {

    public static final SeverityLevel ERROR = new SeverityLevel("ERROR", 1);
    public static final SeverityLevel WARN = new SeverityLevel("WARN", 2);
    public static final SeverityLevel INFO = new SeverityLevel("INFO", 3);
    public static final SeverityLevel VERBOSE = new SeverityLevel("VERBOSE", 4);
    public static final SeverityLevel DEBUG = new SeverityLevel("DEBUG", 5);
    public static final SeverityLevel TRACE = new SeverityLevel("TRACE", 6);

    private final String name;
    private final int rank;

    private SeverityLevel(String name, int rank) {
        this.name = name;
        this.rank = rank;
    }

    /** The level named (ERROR, WARN, INFO, VERBOSE, DEBUG or TRACE), or INFO. */
    public static SeverityLevel parse(String name) {
        for (SeverityLevel level : new SeverityLevel[] {ERROR, WARN, INFO, VERBOSE, DEBUG, TRACE}) {
            if (level.name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                return level;
            }
        }
        return INFO;
    }

    public boolean includes(SeverityLevel other) {
        return other.rank <= rank;
    }

    public String toString() {
        return name;
    }
}
