/*
 * Reflection helpers for the tracer code: they render the current call stack as text, look up a
 * field by one of several comma-separated names, and check for or call public no-argument methods.
 * getFieldReflection splits the name list and passes it to forAllSplitValues, which tries each
 * name in turn. getFRequestExecutorJakartaTransportContext keeps its lookup result in a static
 * field shared by all callers.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
	
	/**
	 * Stays null until a lookup succeeds, and a null result makes the next call look the field up
	 * again.
	 */
	private static Field fRequestExecutorJakartaTransportContext = null;

	/**
	 * Creates the stack trace on runtime, skipping this method's own frame.
	 * 
	 * @return
	 * 		String representation of the stacktrace.
	 */
	public static String createStacktrace(){
		Throwable t = new Throwable();
		t.fillInStackTrace();
		StackTraceElement[] trace = t.getStackTrace();
		
		StringBuilder buf = new StringBuilder();
		
		// Index 0 is the frame of createStacktrace itself, so starting at 1 leaves only the
		// callers' frames, one per line.
		for(int i=1;i < trace.length; i++){
			StackTraceElement element =trace[i];
			buf.append(element).append("\n");
		}
	
		return buf.toString();
	}

	
	private static Field forAllSplitValues(final String[] splitValues, final Class clazz,final boolean isGetDeclaredField,final IModuleFeedbackChannel moduleFeedback,final String mapValues){
		
		Field field=null;
		// The loop does not stop at the first match: for "a, b" where both names resolve, b's
		// field is returned, and a later name that fails keeps the earlier match.
		for (int i = 0; i < splitValues.length; i++) {
			splitValues[i] = splitValues[i].trim();
			
			try {
				if (isGetDeclaredField) {
					
					field = clazz.getDeclaredField(splitValues[i]);
					field.setAccessible(true);
					
				} else {
                                    
					// getField finds only public fields, inherited ones included, while
					// getDeclaredField finds any field declared on clazz itself.
					field = clazz.getField(splitValues[i]);
					if(field != null)
					field.setAccessible(true);
				}
				if (field != null) {
					moduleFeedback.debug("*** Field name found "
							+ field + " map Values " + mapValues
							+ " clazz is " + clazz + " isDeclared "
							+ isGetDeclaredField);
				}
				
				
			}  catch (NoSuchFieldException e) {
				
				if(i== splitValues.length-1){
					moduleFeedback.debug("**Field Name not found map Values "
							+ mapValues + " clazz is " + clazz
							+ " isDeclared " + isGetDeclaredField);
				}else{
						moduleFeedback.debug("Fetching field name in progress");
				}
			} 
		}// end for
		

		return field;
	}

	public static Field getFieldReflection(final String mapValues, final Class clazz,
			final boolean isGetDeclaredField,final IModuleFeedbackChannel moduleFeedback) {

		// split drops trailing empty strings, so an input such as "," gives a zero-length array
		// and takes the else branch, while an empty string gives one empty name.
		final String[] splitValues = mapValues.split(",");
		Field field = null;
		if (splitValues != null && splitValues.length != 0) {
			field=forAllSplitValues(splitValues, clazz, isGetDeclaredField, moduleFeedback, mapValues);
		}
		else{
			moduleFeedback.debug("Invalid input field name");
			return null;
		}
		return field;
	}
	

	public static Field getFRequestExecutorJakartaTransportContext(Object obj,final IModuleFeedbackChannel moduleFeedback){
		// getDeclaredField returns fields declared on clazz, so the cached field is reused only
		// for objects of that exact class and is looked up again when another class is seen.
		if (fRequestExecutorJakartaTransportContext == null || !fRequestExecutorJakartaTransportContext
				.getDeclaringClass().equals(obj.getClass())) {
			Class clazz = obj.getClass();
			moduleFeedback.debug(" getF_RequestExecutor_JakartaTransportContext constant is " + TibcoConstants.F_REQUESTEXECUTOR_JAKARTATRANSPORT_CONTEXT);
			fRequestExecutorJakartaTransportContext = getFieldReflection(TibcoConstants.F_REQUESTEXECUTOR_JAKARTATRANSPORT_CONTEXT, clazz, true,
					moduleFeedback);
		}
		return fRequestExecutorJakartaTransportContext;
	}

	/**
	 * @param object
	 * @param methodName
	 * @return true if method exists with the given name, false otherwise.
	 */
	public static boolean hasMethod (Object object, String methodName) {
		try {
			// Only public methods with no parameters count, inherited ones included, and any
			// exception here reads as false.
			final Object result=object.getClass().getMethod(methodName);
			return result != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static Object invoke (Object target,String method,final IModuleFeedbackChannel moduleFeedback) {
		try {
			if (target==null) {
				return null;
			}
			Method m = target.getClass().getMethod(method);
			m.setAccessible(true);
			// A null result can mean a null target, a failed call, a void method or a method that
			// returned null.
			return m.invoke(target);
		} catch (Exception e) {
			moduleFeedback.error("Error on method invocation: "+method);
			moduleFeedback.error(e);
			return null;
		}
	}
	
    private ReflectionUtils(){
    	
    }

}
