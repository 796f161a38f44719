package com.ca.apm.agent.extension.tibcobw.transport.tracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per thread, the web service request parameters found by the detection tracer until the request
 * executer creation tracer hands them on.
 */
public class RequestParameterContainer
{
	private RequestParameterContainer()
	{
		//hide it ...prevent any instantiation
	}

	private static ThreadLocal<Map> parameters = new ThreadLocal<Map>()
	{
		protected synchronized Map initialValue()
		{
			return new HashMap();
		}
	};

	public static Map get()
	{
		return parameters.get();
	}

	public static void reset()
	{
		parameters.remove();
	}
}
