// Stand-in for the CA APM (Introscope) agent's repository update operations.
package com.wily.introscope.agent.trace.cas;

public enum Updater {
    /** counts one */
    INCREASE,
    /** counts one down */
    DECREASE,
    /** adds the value as a sample of an average */
    AVERAGE,
    /** sets the value */
    SET
}
