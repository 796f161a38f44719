// Stand-in for the CA APM (Introscope) agent's blame key: equal when its parts are equal.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.cas.IBlameComponent;

import java.util.Arrays;

public final class ABlameComponent implements IBlameComponent {

    private final Object[] parts;

    private ABlameComponent(Object[] parts) {
        this.parts = parts;
    }

    public static ABlameComponent getInstance(Object part) {
        return new ABlameComponent(new Object[] {part});
    }

    public static ABlameComponent getInstance(Object part1, Object part2) {
        return new ABlameComponent(new Object[] {part1, part2});
    }

    public static ABlameComponent getArrayInstance(Object[] parts) {
        return new ABlameComponent(parts.clone());
    }

    public boolean equals(Object other) {
        return other instanceof ABlameComponent && Arrays.equals(parts, ((ABlameComponent) other).parts);
    }

    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    public String toString() {
        return Arrays.toString(parts);
    }
}
