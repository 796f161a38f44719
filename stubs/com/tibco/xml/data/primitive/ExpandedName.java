// Stand-in for TIBCO's XML qualified name: a namespace and a local name.
package com.tibco.xml.data.primitive;

import java.util.Objects;

public final class ExpandedName {

    private final String namespaceURI;
    private final String localName;

    private ExpandedName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    public static ExpandedName makeName(String localName) {
        return new ExpandedName("", localName);
    }

    public static ExpandedName makeName(String namespaceURI, String localName) {
        return new ExpandedName(namespaceURI, localName);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    public boolean equals(Object other) {
        return other instanceof ExpandedName && Objects.equals(namespaceURI, ((ExpandedName) other).namespaceURI)
                && Objects.equals(localName, ((ExpandedName) other).localName);
    }

    public int hashCode() {
        return Objects.hash(namespaceURI, localName);
    }

    public String toString() {
        return "{" + namespaceURI + "}" + localName;
    }
}
