/*
 * Blame stack feature contract extended with per-correlation frontend tracking: a frontend
 * component name is set, registered against a correlation id and queried back.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import com.wily.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.wily.introscope.agent.blamestackfeature.IBlameStackFeature;

public interface IMultiThreadFeature extends IBlameStackFeature {
    /**
     * In the implementation shown, registration is skipped when the correlation id already has a
     * frontend.
     */
    public void enable(String correlationId);

    public void setFrontBoundary(String pComponentName);

    public void setEndBoundary(String pComponentName);

    public boolean registeredError();

    public void registerMultiBoundaryError();

    public boolean isFrontendAvailable(String correlationId);

    public String getFrontendComponent();

    @Override
    public void onBeforePush(BlameStackFeatureStackEntry entry);

    @Override
    public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,
                           BlameStackFeatureStackEntry newTopEntry);

    @Override
    public void tearDown();

    @Override
    public void reset();
}
