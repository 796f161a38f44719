// Stand-in for the CA APM (Introscope) agent's per-thread blame stack: the features made for it.
package com.wily.introscope.agent.blamestackfeature;

import java.util.ArrayList;
import java.util.List;

public class BlameStackFeatureBlameStack {

    private final List<IBlameStackFeature> features = new ArrayList<IBlameStackFeature>();

    public List<IBlameStackFeature> getFeatures() {
        return features;
    }
}
