// Stand-in for the copy-on-write set that the CA APM (Introscope) agent ships under its own package.
package com.wily.EDU.oswego.cs.dl.util.concurrent;

public class CopyOnWriteArraySet extends java.util.concurrent.CopyOnWriteArraySet<Object> {
}
