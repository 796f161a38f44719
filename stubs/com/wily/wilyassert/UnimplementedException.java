// Stand-in for the CA APM (Introscope) agent's "not implemented" error, written from what the extension calls.
package com.wily.wilyassert;

public class UnimplementedException extends RuntimeException {

    public UnimplementedException(String message) {
        super(message);
    }
}
