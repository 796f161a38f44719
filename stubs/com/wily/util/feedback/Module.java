// Stand-in for the CA APM (Introscope) agent's feedback module, written from what the extension calls.
package com.wily.util.feedback;

public class Module {

    private final String name;

    public Module(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
