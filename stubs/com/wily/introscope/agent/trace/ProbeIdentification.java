// Stand-in for the CA APM (Introscope) agent's probe identity: the probed class, method and descriptor.
package com.wily.introscope.agent.trace;

public class ProbeIdentification {

    private final String className;
    private final String methodName;
    private final String methodDescriptor;

    public ProbeIdentification(String className, String methodName, String methodDescriptor) {
        this.className = className;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
    }

    public String getProbeClassName() {
        return className;
    }

    public String getProbeMethodName() {
        return methodName;
    }

    public String getProbeMethodDescriptor() {
        return methodDescriptor;
    }
}
