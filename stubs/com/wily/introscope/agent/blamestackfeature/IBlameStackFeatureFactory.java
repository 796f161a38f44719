// Stand-in for the CA APM (Introscope) agent's blame-stack feature factory, written from what the extension
// implements.
package com.wily.introscope.agent.blamestackfeature;

public interface IBlameStackFeatureFactory {

    IBlameStackFeature newFeature(BlameStackFeatureBlameStack blameStack);
}
