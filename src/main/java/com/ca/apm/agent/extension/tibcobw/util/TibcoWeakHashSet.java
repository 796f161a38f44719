package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.wilyassert.UnimplementedException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Weak hash-set, backed by a {@code java.util.WeakHashMap}
 * 
 *
 */
public final class TibcoWeakHashSet {

    /**
     * Keys are held weakly. An element can vanish once nothing else references it, so size and
     * contains can change without a remove.
     */
    private final WeakHashMap fInternalMap;
    /**
     * Static, so every instance shares one lock, and operations on different sets wait on each
     * other.
     */
    private static final Object lock=new Object();
    
    /**
     * constructs the <CODE>TibcoWeakHashSet</CODE> class
     * 
     */
    public TibcoWeakHashSet() {
        fInternalMap  =  new WeakHashMap();
    }

    /**
     * constructs the <CODE>TibcoWeakHashSet</CODE> class copy an existing set
     * @param t the set to copy
     */
    public TibcoWeakHashSet(TibcoWeakHashSet t) {
    	synchronized(lock){
    		fInternalMap =  new WeakHashMap(t.fInternalMap);
    	}
    }

    /**
     * adds an element to the set.
     * @param o  the element to add
     * @param value the value to store for the element in the map
     * @return true if not yet in the map, false if already was in the map.
     */

    public boolean add(Object o,String value) {
    	synchronized(lock){
    		// Also returns true when the key was present but mapped to null.
    		return fInternalMap.put(o, value)==null;
    	}
    }

    /**
     * Always throws after logging the collection.
     */
    public boolean addAll(Collection c) {
        TibcoBWUtils.getLogger().debug(c.toString());
        throw new UnimplementedException("Not a supported method");
    }
   
    /**
     * Copies this set's entries into c and returns c. A null c is returned unchanged, and an
     * exception from c.putAll yields null.
     */
    public Map addAll(Map c) {
    	synchronized(lock){
    		try{
	        	if(c !=null)
	        	  c.putAll(fInternalMap);
	        	return c;
	    	}catch (Exception e) {
	    		return null;
			}
    	}
    }

    public void clear() {
    	synchronized(lock){
    		fInternalMap.clear();
    	}

    }

    public boolean contains(Object o) {
    	synchronized(lock){
    		return fInternalMap.containsKey(o);
    	}
    }

    public boolean containsAll(Collection c) {
        TibcoBWUtils.getLogger().info(c.toString());
        throw new UnimplementedException("Not a supported method");
    }

    /**
     * Live view that bypasses the lock; changes to the set show through it.
     */
    public Set entrySet() {
        return fInternalMap.entrySet();
    }

    @Override
    public boolean equals(Object o) {
    	synchronized(lock){
    		return o instanceof TibcoWeakHashSet && fInternalMap.equals(((TibcoWeakHashSet) o).fInternalMap);
    	}
    }

    public Object get(Object o) {
    	synchronized(lock){
    		return fInternalMap.get(o);
    	}
    }

    /**
     * Returns the backing map.
     */
    public Map getHashMap(){
      return fInternalMap;
    }

    @Override
    public int hashCode() {
    	synchronized(lock){
    		return fInternalMap.hashCode();
    	}
    }

    public boolean isEmpty() {
    	synchronized(lock){
    		return fInternalMap.isEmpty();
    	}
    }

    /**
     * Iterates the live key view without taking the lock.
     */
    public Iterator iterator() {
        return fInternalMap.keySet().iterator();
    }

    public Set keySet(){
		return fInternalMap.keySet();
    }

    public Object remove(Object o) {
    	synchronized(lock){
    		return fInternalMap.remove(o);
    	}
    }

    public int size() {
    	synchronized(lock){
    		return fInternalMap.size();
    	}
    }
    

}
