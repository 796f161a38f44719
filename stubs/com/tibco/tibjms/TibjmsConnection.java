// Stand-in for a TIBCO EMS connection, which names the server URL it was opened to.
package com.tibco.tibjms;

public class TibjmsConnection {

    private final String url;

    public TibjmsConnection(String url) {
        this.url = url;
    }

    public String toString() {
        return "TibjmsConnection[URL=" + url + "]";
    }
}
