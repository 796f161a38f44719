package com.ca.apm.agent.extension.tibcobw.processes.tracer;

/**
 * This class maintain thread level data used in various method calls in threads
 */
public class JobRemovedThreadLocal {
	private JobRemovedThreadLocal() {
	}

	/**
	 * Starts false on each thread and is only ever set from a boolean, so isReachedJobRemove never
	 * unboxes null.
	 */
	private static ThreadLocal<Boolean> removeEntered = new ThreadLocal<Boolean>() {
		protected synchronized Boolean initialValue() {
			return false;
		}
	};

	protected static Boolean getRemoveEntered() {
		return removeEntered.get();
	}

	public static boolean isReachedJobRemove() {
		return getRemoveEntered();
	}

	/**
	 * Resets the information stored at thread level
	 */
	public static void reset() {
		// After reset, the next read on this thread returns false again.
		removeEntered.remove();
	}

	public static void setEntered(boolean isRemovedEntered) {
		setRemoveThreadLocal(isRemovedEntered);
	}

	protected static void setRemoveThreadLocal(boolean isEntered) {
		removeEntered.set(isEntered);
	}

}
