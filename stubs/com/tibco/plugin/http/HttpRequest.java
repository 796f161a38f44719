// Stand-in for an HTTP request of TIBCO BusinessWorks' HTTP palette: the headers the client adds are the headers
// the server reads.
package com.tibco.plugin.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private final Map<String, String> headers = new HashMap<String, String>();

    public void addRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
