// Stand-in for the CA APM (Introscope) agent's blame-stack feature administrator: keeps the factories it is
// given and asks each for a feature when a thread's stack starts.
package com.wily.introscope.agent.blamestackfeature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlameStackFeatureAdministrator {

    private final List<IBlameStackFeatureFactory> factories = new CopyOnWriteArrayList<IBlameStackFeatureFactory>();

    public void addFeatureFactory(IBlameStackFeatureFactory factory) {
        factories.add(factory);
    }

    /** Makes the features of a thread's new stack. */
    public BlameStackFeatureBlameStack startStack() {
        BlameStackFeatureBlameStack stack = new BlameStackFeatureBlameStack();
        for (IBlameStackFeatureFactory factory : factories) {
            stack.getFeatures().add(factory.newFeature(stack));
        }
        return stack;
    }
}
