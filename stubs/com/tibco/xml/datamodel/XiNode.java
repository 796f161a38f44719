// Stand-in for TIBCO's XML node: a name, a text value and child nodes.
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.List;

public class XiNode {

    private final ExpandedName name;
    private final String stringValue;
    private final List<XiNode> children = new ArrayList<XiNode>();

    public XiNode(ExpandedName name, String stringValue) {
        this.name = name;
        this.stringValue = stringValue;
    }

    public XiNode appendChild(XiNode child) {
        children.add(child);
        return this;
    }

    public ExpandedName getName() {
        return name;
    }

    public String getStringValue() {
        return stringValue;
    }

    public List<XiNode> getChildren() {
        return children;
    }
}
