// Stand-in for TIBCO's XML node: its kind ("element", "document", ...), a name, a text value, attributes (nodes of
// their own) and child nodes.
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XiNode {

    private final String nodeKind;
    private final ExpandedName name;
    private final String stringValue;
    private final List<XiNode> children = new ArrayList<XiNode>();
    private final Map<ExpandedName, XiNode> attributes = new HashMap<ExpandedName, XiNode>();

    public XiNode(ExpandedName name, String stringValue) {
        this("element", name, stringValue);
    }

    public XiNode(String nodeKind, ExpandedName name, String stringValue) {
        this.nodeKind = nodeKind;
        this.name = name;
        this.stringValue = stringValue;
    }

    public XiNode appendChild(XiNode child) {
        children.add(child);
        return this;
    }

    public String getNodeKind() {
        return nodeKind;
    }

    public ExpandedName getName() {
        return name;
    }

    public String getStringValue() {
        return stringValue;
    }

    public XiNode getAttribute(ExpandedName attributeName) {
        return attributes.get(attributeName);
    }

    public void setAttribute(ExpandedName attributeName, String value) {
        attributes.put(attributeName, new XiNode(attributeName, value));
    }

    public List<XiNode> getChildren() {
        return children;
    }
}
