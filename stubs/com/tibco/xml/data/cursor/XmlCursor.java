// Stand-in for TIBCO's XML cursor: creates the element of its holder and sets the element's attributes.
package com.tibco.xml.data.cursor;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XinXmlElement;

public class XmlCursor {

    private final XinXmlElement holder;

    public XmlCursor(XinXmlElement holder) {
        this.holder = holder;
    }

    public void createElement(ExpandedName name, String qualifiedName, XmlCursor position) {
        holder.setElement(new XiNode(name, null));
    }

    public void setAttributeStringValue(ExpandedName name, String value) {
        holder.getElement().setAttribute(name, value);
    }
}
