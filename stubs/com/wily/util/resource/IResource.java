// Stand-in for the CA APM (Introscope) agent's resource handle, written from what the extension calls.
package com.wily.util.resource;

import java.net.MalformedURLException;
import java.net.URL;

public interface IResource {

    URL IResource_getURL() throws MalformedURLException;

    boolean IResource_isFileResource();

    String IResource_getLocation();
}
