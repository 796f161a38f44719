// Stand-in for the CA APM (Introscope) agent's probe information, written from what the extension calls.
package com.wily.introscope.agent.trace;

public class ProbeInformation {

    private final ProbeIdentification identification;

    public ProbeInformation(ProbeIdentification identification) {
        this.identification = identification;
    }

    public ProbeIdentification getProbeIdentification() {
        return identification;
    }
}
