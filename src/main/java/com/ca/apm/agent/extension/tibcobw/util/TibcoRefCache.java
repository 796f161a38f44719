/*
 * Counts references per key in a static map shared across the agent; both methods are
 * synchronized, so each check-then-update step runs as one unit.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.atomic.AtomicInteger;

public final class TibcoRefCache {

	private static ConcurrentHashMap ciCount = new ConcurrentHashMap();
	
	private TibcoRefCache(){
		
	}
	
	public static synchronized int decrementCICount(Object componentName){
		int count = 0;
		if(ciCount.containsKey(componentName)){
			count =((AtomicInteger)ciCount.get(componentName)).decrementAndGet();
			// A key that reaches zero is removed, so the next increment starts again at 1;
			// decrementing an absent key returns 0 and creates no entry.
			if(count <=0){
				ciCount.remove(componentName);
			}
		}
		return count;
	}
	public static synchronized int incrementCICount(Object componentName){
		if(!ciCount.containsKey(componentName)){
			ciCount.put(componentName, new AtomicInteger(1));
			return 1;
		}
		return ((AtomicInteger)ciCount.get(componentName)).incrementAndGet();
	}
}
