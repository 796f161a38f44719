// Stand-in for a TIBCO EMS session: the connection it belongs to (null when it has none).
package com.tibco.tibjms;

public class TibjmsxSessionImp {

    private final TibjmsConnection connection;

    public TibjmsxSessionImp(TibjmsConnection connection) {
        this.connection = connection;
    }
}
