/*
 * Keeps one Long per thread, starting at zero; setters store it, getters read it, and reset drops
 * it so the next read yields zero again.
 */
package com.ca.apm.agent.extension.tibcobw.processes.tracer;

public class JobParamThreadLocal 
{
	private JobParamThreadLocal()
	{
		//hide it ...prevent any instantiation
	}
	
	private static ThreadLocal<Long> jobParamK = new ThreadLocal<Long>()
	{
		protected synchronized Long initialValue()
		{
			return 0L;
		}
	};
	
	protected static Long getParamK()
	{
		return jobParamK.get();
	}
	public static Long getParamKvalue()
	{
		// Throws NullPointerException if null was stored for this thread.
		return getParamK().longValue();
	}
	public static void reset()
	{
		jobParamK.remove();
	}
	public static void setParamKvalue(Long  paramKvalue)
	{
		setParamKLocal(paramKvalue);
	}
	
	protected static void setParamKLocal(Long  paramK)
	{
		jobParamK.set(paramK);
	}
}
