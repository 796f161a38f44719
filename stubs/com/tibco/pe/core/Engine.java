// Stand-in for TIBCO BusinessWorks' process engine: its properties, set when the engine starts.
package com.tibco.pe.core;

public class Engine {

    public static EngineProperties props;
}
