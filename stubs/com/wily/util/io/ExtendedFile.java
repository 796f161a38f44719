// Stand-in for the CA APM (Introscope) agent's file helper, written from what the extension calls.
package com.wily.util.io;

import java.io.File;
import java.io.IOException;

public class ExtendedFile extends File {

    public ExtendedFile(String path) {
        super(path);
    }

    public ExtendedFile(File parent, String child) {
        super(parent, child);
    }

    /** The canonical path, or the absolute one when the canonical path cannot be resolved. */
    public String safeGetCanonicalPath() {
        try {
            return getCanonicalPath();
        } catch (IOException e) {
            return getAbsolutePath();
        }
    }
}
