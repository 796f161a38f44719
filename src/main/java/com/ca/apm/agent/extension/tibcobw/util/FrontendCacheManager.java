/*
 * Keeps one process-wide, reference-counted cache of transaction elements keyed by string id. Each
 * addFrontend for an id raises its count and each removeFrontend lowers it; the entry is dropped
 * when the count reaches zero. For example, two adds and one remove leave the entry in place with
 * a count of 1. Add and remove share one lock, while lookups read the ConcurrentHashMap without
 * it. A separate counter records reported frontend errors and is only ever increased.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.trace.cas.ITransactionElement;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cache of frontend transaction elements keyed by id, counting how many processes use each entry.
 * 
 */
class FrontendCacheManager {
    
    private class FrontEndCacheObject {
        volatile ITransactionElement fFrontEndTxEle;
        /**
         * Starts at 0 and is raised to 1 by the constructor, so a new entry already counts its
         * first user.
         */
        AtomicInteger fProcessCount = new AtomicInteger(0);
        
        private FrontEndCacheObject(ITransactionElement frontEndTxEle){
            this.fFrontEndTxEle = frontEndTxEle;
            fProcessCount.incrementAndGet();
        }
        
        public int decrementProcessCount(){
            return fProcessCount.decrementAndGet();
        }
        
        public ITransactionElement getFrontEndTxEle() {
            return fFrontEndTxEle;
        }
        
        public void incrementProcessCount(){
            this.fProcessCount.incrementAndGet();
        }
    }
    
    private static final FrontendCacheManager INSTANCE = new FrontendCacheManager();
    
    /**
     * @return current instance of Cache manager.
     */
    public static FrontendCacheManager getInstance() {
        return INSTANCE;
    }
    
    private final AtomicInteger fErrCount = new AtomicInteger(0);
    
    private ConcurrentHashMap<String, FrontEndCacheObject> fFrontEndCache = null;
    
    private FrontendCacheManager() {
        
        // The initial capacity of 200 only sizes the table and does not limit the number of
        // entries.
        fFrontEndCache = new ConcurrentHashMap<String, FrontEndCacheObject>(200);
        
    }
    
    public synchronized void addFrontend(String id, ITransactionElement fFrontEndComponent) {

        if (id != null) {

            // A later add for an id that is already present only raises the count. The element
            // stored first is kept and the new one is dropped.
            if (!fFrontEndCache.containsKey(id)) {
                FrontEndCacheObject cacheObjprev = null; 
                FrontEndCacheObject value = null;
                value = new FrontEndCacheObject(fFrontEndComponent);
                // putIfAbsent returns any entry already under the id; in that case the existing
                // entry's count is raised and the new object is not stored.
                cacheObjprev = fFrontEndCache.putIfAbsent(id, value);
                if (cacheObjprev != null) {
                    fFrontEndCache.get(id).incrementProcessCount();
                }
            } else {
                fFrontEndCache.get(id).incrementProcessCount();
            }
        }
    }
    
    public ITransactionElement getFrontend(String id) {
        if (id != null) {

            if (fFrontEndCache.containsKey(id)) {
                FrontEndCacheObject cacheObj = fFrontEndCache.get(id);
                try {
                    // This method takes no lock, so removeFrontend can drop the entry between
                    // containsKey and get, and get may return null.
                    if (cacheObj == null){
                        return null;
                    }
                    return cacheObj.getFrontEndTxEle();
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
    
    public int getFrontendErrorCount() {
        return fErrCount.get();
    }
    
    public boolean isFrontendAvailable(String correlationID) {
        boolean result = false;
        if (fFrontEndCache.containsKey(correlationID)) {
            result = true;
        }
        return result;
    }
    
    public void noteFrontendError() {
        fErrCount.incrementAndGet();
    }
    
    public synchronized void removeFrontend(String id) {
        if (id != null) {

            if (fFrontEndCache.containsKey(id)) {
                FrontEndCacheObject cacheObj = fFrontEndCache.get(id);
                try {
                    // The entry is removed only when this call brings the count to exactly zero.
                    // The count is changed under the same lock that addFrontend uses.
                    if (cacheObj.decrementProcessCount() == 0) {
                        fFrontEndCache.remove(id);
                    }
                } catch (Exception ignored) {

                }
            }
        }

    }
    
    public int size() {
        return fFrontEndCache.size();
    }
}
