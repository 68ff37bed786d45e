/*
 * Checked IOException that Bitmap throws when its current state blocks writes.
 */
package org.welbevik.bitmap;

import java.io.IOException;

public class WriteDisabledException extends IOException {

    private static final long serialVersionUID = -2112419319892739075L;
    
    public WriteDisabledException(String msg) {
        super(msg);
    }

}
