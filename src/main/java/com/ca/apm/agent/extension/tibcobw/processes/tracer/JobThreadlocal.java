package com.ca.apm.agent.extension.tibcobw.processes.tracer;

/**
 * This class maintain thread level data used in various method calls in threads
 */
public class JobThreadlocal {
	private static ThreadLocal thcheckEnd = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return false;
		}
	};

	protected static Boolean getTh() {
		return (Boolean) thcheckEnd.get();
	}

	public static boolean isEnd() {
		return getTh().booleanValue();
	}

	public static void removeEndTh() {
		thcheckEnd.remove();
	}

	public static void setEnd(boolean isend) {
		setTh(isend);
	}

	protected static void setTh(boolean isend) {
		thcheckEnd.set(isend);
	}

	private JobThreadlocal() {
	}

}
