// Stand-in for the concurrent map that the CA APM (Introscope) agent ships under its own package.
package com.wily.EDU.oswego.cs.dl.util.concurrent;

public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap<Object, Object> {
}
