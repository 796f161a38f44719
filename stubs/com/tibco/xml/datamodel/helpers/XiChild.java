// Stand-in for TIBCO's XML child helper: the text of a node's child of a given name.
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

public final class XiChild {

    private XiChild() {
    }

    public static String getString(XiNode node, ExpandedName name) {
        for (XiNode child : node.getChildren()) {
            if (child.getName().equals(name)) {
                return child.getStringValue();
            }
        }
        return null;
    }
}
