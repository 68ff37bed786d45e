/*
 * Checked IOException that Bitmap throws when its current state blocks reads.
 */
package org.welbevik.bitmap;

import java.io.IOException;

public class ReadDisabledException extends IOException {

    private static final long serialVersionUID = -615270230696568238L;

    public ReadDisabledException(String msg) {
        super(msg);
    }

}
