// Stand-in for the byte-array stream that the CA APM (Introscope) agent ships under its own package.
package com.wily.org.apache.commons.io.output;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
