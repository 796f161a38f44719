/*
 * Per-blame-stack feature that remembers the frontend component name and registers it, keyed by
 * correlation id, in the shared MultiThreadBoundaryCollector. setFrontBoundary stores the name,
 * and enable registers it if the id has none yet. updateCorrelationInfo moves a registration when
 * the correlation id changes. The push, pop, error, reset and teardown hooks do nothing.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class MultiBoundaryBlameStackFeature implements IMultiThreadFeature {

    public static ThreadLocal getInstance() {
        return instance;
    }

    public static void setInstance(ThreadLocal instance) {
        MultiBoundaryBlameStackFeature.instance = instance;
    }

    private IModuleFeedbackChannel fLogger;

    private boolean isDebugEnabled = false;

    /**
     * Each constructor call stores the new feature here for the current thread, so a thread sees
     * the most recently created feature. setInstance swaps the whole ThreadLocal for all threads.
     */
    private static ThreadLocal instance = new ThreadLocal();

    public MultiBoundaryBlameStackFeature() {
        MultiBoundaryBlameStackFeature.instance.set(this);
        this.fLogger = TibcoBWUtils.getLogger();
        // The debug level is read once, so later log level changes do not affect this feature.
        this.isDebugEnabled = fLogger.isDebugEnabled();
    }

    private String fFrontEndComponent;

    @Override
    public void enable(String correlationID) {
        if (!isFrontendAvailable(correlationID)) {
            getCollector().addFrontend(correlationID, fFrontEndComponent);
        }
    }

    public MultiThreadBoundaryCollector getCollector() {
        return MultiThreadBoundaryCollector.getCollector();
    }

    @Override
    public String getFrontendComponent() {
        return fFrontEndComponent;
    }

    @Override
    public boolean isFrontendAvailable(String correlationID) {
        return getCollector().isFrontendAvailable(correlationID);
    }

    @Override
    public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,
                           BlameStackFeatureStackEntry newTopEntry) {
    }

    @Override
    public void onBeforePush(BlameStackFeatureStackEntry entry) {
    }

    @Override
    public boolean registeredError() {
        return false;
    }

    @Override
    public void registerMultiBoundaryError() {

    }

    @Override
    public void reset() {
    }

    @Override
    public void setEndBoundary(String pComponentName) {
    }

    @Override
    public void setFrontBoundary(String component) {
        this.fFrontEndComponent = component;
        if (isDebugEnabled) {
            fLogger.debug("Tibco Frontend Component:  " + component);
        }
    }

    @Override
    public void tearDown() {
    }

    /**
     * Both ids must be non-blank, or nothing changes. A frontend the new id already holds is kept;
     * otherwise the old id's frontend is copied over, and the old id's entry is then removed.
     * Example: "A" maps to "F1" and "B" has none, so after the call "B" maps to "F1" and "A" is
     * gone.
     */
    public void updateCorrelationInfo(String prevCorID,
                                      final String newCorID) {
        if (newCorID == null || newCorID.trim().length() == 0 ||
            prevCorID == null || prevCorID.trim().length() == 0) {
            return;
        }
        String newFrontend = getCollector().getFrontend(newCorID);
        if (newFrontend != null) {
            getCollector().addFrontend(newCorID, newFrontend);
        } else {
            String prevFrontend = getCollector().getFrontend(prevCorID);
            if (prevFrontend != null) {
                getCollector().addFrontend(newCorID, prevFrontend);
            }

        }
        getCollector().removeFrontend(prevCorID);
    }

}
