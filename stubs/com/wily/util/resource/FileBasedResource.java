// Stand-in for the CA APM (Introscope) agent's file resource, written from what the extension calls.
package com.wily.util.resource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileBasedResource implements IResource {

    private final File file;

    public FileBasedResource(String path) {
        this.file = new File(path);
    }

    public URL IResource_getURL() throws MalformedURLException {
        return file.toURI().toURL();
    }

    public boolean IResource_isFileResource() {
        return true;
    }

    public String IResource_getLocation() {
        return file.getPath();
    }
}
