// Stand-in for TIBCO's SOAP XML helper: makes empty elements.
package com.tibco.xml.soap.helpers;

import com.tibco.xml.datamodel.XinXmlElement;

public final class XmlElementHelper {

    private XmlElementHelper() {
    }

    public static XinXmlElement createXmlElement() {
        return new XinXmlElement();
    }
}
