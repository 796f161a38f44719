// Stand-in for the CA APM (Introscope) agent's thread-safe counter, written from what the extension calls.
package com.wily.util.adt;

public interface IGuaranteedCounter {

    /** Increments the count and returns the new count. */
    int next();

    /** Decrements the count and returns the new count. */
    int prev();
}
