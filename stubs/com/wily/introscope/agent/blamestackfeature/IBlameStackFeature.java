// Stand-in for the CA APM (Introscope) agent's blame-stack feature, written from what the extension implements.
package com.wily.introscope.agent.blamestackfeature;

public interface IBlameStackFeature {

    void onBeforePush(BlameStackFeatureStackEntry entry);

    void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry);

    void tearDown();

    void reset();
}
