// Stand-in for TIBCO BusinessWorks' process model schema: the names of a group's configuration entries.
package com.tibco.pe.load;

import com.tibco.xml.data.primitive.ExpandedName;

public final class ProcessModelSchema {

    public static final String NAMESPACE = "http://xmlns.tibco.com/bw/process";
    public static final ExpandedName GROUP_TYPE = ExpandedName.makeName(NAMESPACE, "groupType");
    public static final ExpandedName TRANSACTION_TYPE = ExpandedName.makeName(NAMESPACE, "transactionType");

    private ProcessModelSchema() {
    }
}
