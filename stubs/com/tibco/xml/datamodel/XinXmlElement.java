// Stand-in for TIBCO's XML element holder: built through its cursor, read as a node.
package com.tibco.xml.datamodel;

import com.tibco.xml.data.cursor.XmlCursor;

public class XinXmlElement {

    private XiNode element;

    public XmlCursor getXmlCursor() {
        return new XmlCursor(this);
    }

    public XiNode getElement() {
        return element;
    }

    public void setElement(XiNode element) {
        this.element = element;
    }
}
