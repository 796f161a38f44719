/*
 * Keeps a single shared map from a correlation id to a front-end name and a reference count, so
 * work on other threads can look up the front end of the transaction that started it. addFrontend
 * creates an entry with a count of one or raises the count of an existing one, and removeFrontend
 * lowers it and drops the entry at zero. Every add therefore needs a matching remove. Reads
 * through getFrontend, isFrontendAvailable and size take no lock, while the mutators and the
 * separate error counter share the collector's monitor.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiThreadBoundaryCollector {

    /**
     * Pairs a front-end name with the number of adds not yet matched by a remove.
     */
    private class FrontEndCacheObject {

        public FrontEndCacheObject(String frontEnd) {
            super();
            this.fFrontEnd = frontEnd;
            // A new entry counts as the first add, so it starts at one.
            fProcessCount.incrementAndGet();
        }

        String fFrontEnd;
        AtomicInteger fProcessCount = new AtomicInteger(0);

        public int decrementProcessCount() {
            return fProcessCount.decrementAndGet();
        }

        public String getFrontEnd() {
            return fFrontEnd;
        }

        public void incrementProcessCount() {
            fProcessCount.incrementAndGet();
        }

        public void setFrontEnd(String frontEnd) {
            this.fFrontEnd = frontEnd;
        }

    }

    /**
     * Created eagerly; every caller of getCollector shares this one instance and its map.
     */
    private static final MultiThreadBoundaryCollector INSTANCE = new MultiThreadBoundaryCollector();

    public static MultiThreadBoundaryCollector getCollector() {
        return INSTANCE;
    }

    /**
     * Keyed by correlation id.
     */
    private ConcurrentHashMap<String, FrontEndCacheObject> fFrontEndCache = null;

    private int fErrCount;

    private MultiThreadBoundaryCollector() {
        fFrontEndCache = new ConcurrentHashMap<String, FrontEndCacheObject>();
        fErrCount = 0;
    }

    /**
     * Adds front end to the repository.
     * 
     * @param correlationId
     *            correlationId
     * @param frontEnd
     *            to be added
     */
    public synchronized void addFrontend(final String correlationId, final String frontEnd) {
        // A null id is ignored and nothing is stored.
        if (correlationId != null) {
            if (!fFrontEndCache.containsKey(correlationId)) {
                FrontEndCacheObject cacheObjprev = null;
                FrontEndCacheObject value = null;
                value = new FrontEndCacheObject(frontEnd);
                // If an entry already exists, the new object is thrown away and the existing
                // entry's count is raised instead.
                cacheObjprev = fFrontEndCache.putIfAbsent(correlationId, value);
                if (cacheObjprev != null) {
                    fFrontEndCache.get(correlationId).incrementProcessCount();

                }
            } else {
                // Only the count changes and the stored name is kept: add(id, "A") then add(id,
                // "B") gives a count of 2, and getFrontend(id) returns "A".
                fFrontEndCache.get(correlationId).incrementProcessCount();
            }
        }
    }

    /**
     * @param correlationId
     *            correlationId
     * @return front end for the corresponding correlationId
     */
    public String getFrontend(String correlationId) {
        // This read is not synchronized, so the entry can be removed between containsKey and get;
        // the null check below covers that. A null or unknown id gives null.
        if ((correlationId != null) && fFrontEndCache.containsKey(correlationId)) {
            FrontEndCacheObject cacheObj = fFrontEndCache.get(correlationId);
            try {
                if (cacheObj == null) {
                    return null;
                }
                return cacheObj.getFrontEnd();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return error count
     */
    public synchronized int getFrontendErrorCount() {
        return fErrCount;
    }

    /**
     * True while an entry exists, that is, while more adds than removes have been seen for the id.
     */
    public boolean isFrontendAvailable(String correlationId) {
        boolean result = false;
        if (fFrontEndCache.containsKey(correlationId)) {
            return true;
        }
        return result;
    }

    /**
     * increments err count
     */
    public synchronized void noteFrontendError() {
        fErrCount++;
    }

    /**
     * Removes front end from repository
     * 
     * @param correlationId
     *            correlationId
     */
    public synchronized void removeFrontend(final String correlationId) {
        // Example: two adds then one remove leave the count at 1 and the entry in place; the
        // second remove reaches 0 and deletes it. An unknown or null id does nothing.
        if ((correlationId != null) && fFrontEndCache.containsKey(correlationId)) {
            FrontEndCacheObject cacheObj = fFrontEndCache.get(correlationId);
            try {
                if (cacheObj.decrementProcessCount() == 0) {
                    fFrontEndCache.remove(correlationId);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * size of Frontend list
     * 
     * @return Frontend size
     */
    public int size() {
        // Counts distinct correlation ids, not the total of adds.
        return fFrontEndCache.size();
    }

}
