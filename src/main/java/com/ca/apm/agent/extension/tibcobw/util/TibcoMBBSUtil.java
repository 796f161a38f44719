/*
 * Keeps the frontend transaction element tied to a cross-thread or correlation ID in the shared
 * FrontendCacheManager instance, so later work under that ID can find its frontend.
 * addFrontendEntry stores the element found by getLastFrontendCursor, updateFrontend moves an
 * entry from an old ID to a new one, and removeFrontendEntry drops it.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.ITransactionElement;

public class TibcoMBBSUtil {
	
	private TibcoMBBSUtil(){
		
	}
	
		
	public static void addFrontendEntry(String crossThreadID,InvocationData invocationdata){
        FrontendCacheManager frontendCacheManager = FrontendCacheManager.getInstance();
        // An ID that is already present keeps its first frontend, and later calls never replace
        // it.
        if(!frontendCacheManager.isFrontendAvailable(crossThreadID)){
            ITransactionElement lastFrontendCursor = getLastFrontendCursor(invocationdata);
            if(lastFrontendCursor != null) {
                frontendCacheManager.addFrontend(crossThreadID,lastFrontendCursor);
            }
        }
    }
    
    public static ITransactionElement getFrontend(String correlationID){
        return FrontendCacheManager.getInstance().getFrontend(correlationID);
    }
    
    /**
     * The invocation's own cursor wins; otherwise the virtual stack is walked from its top element
     * up through its parents, and the first cursor found is returned, or null if none has one.
     */
    public static ITransactionElement getLastFrontendCursor(InvocationData invocationData) {
        if(invocationData.getLastFrontendCursor() != null) {
            return invocationData.getLastFrontendCursor();
        }
        IStackElement previous = VirtualStack.peek();
        while(previous != null) {
            if(previous.getLastFrontendCursor() != null) {
                return previous.getLastFrontendCursor();
            }
            previous = previous.getParent();
        }
        return null;
    }
    
    public static void removeFrontendEntry(String crossThreadID){
        FrontendCacheManager.getInstance().removeFrontend(crossThreadID);
    }
    
   public static void updateFrontend(String prevCorID,String newCorID){
        FrontendCacheManager frontendCacheManager = FrontendCacheManager.getInstance();
        // A null or blank ID, new or previous, leaves the cache untouched.
        if(newCorID != null && newCorID.trim().length() != 0){
            if(prevCorID != null && prevCorID.trim().length() !=0){
                ITransactionElement newFrontend= frontendCacheManager.getFrontend(newCorID);
                // If the new ID already has a frontend, it is kept; otherwise the new ID takes the
                // previous ID's frontend, if there is one.
                if(newFrontend == null){
                    ITransactionElement prevFrontend = frontendCacheManager.getFrontend(prevCorID);
                    if(prevFrontend != null){
                        frontendCacheManager.addFrontend(newCorID,prevFrontend);
                    }                
                }else{
                    frontendCacheManager.addFrontend(newCorID,newFrontend);
                }
                // The old entry is removed even when nothing was copied to the new ID; when both
                // IDs are equal, the entry stays.
                if(!prevCorID.equals(newCorID)){
                    frontendCacheManager.removeFrontend(prevCorID);
                }
            }
        }

    }
	

}
