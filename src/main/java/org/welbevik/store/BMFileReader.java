/*
 * Loads a tag's bitmap in this order: the base file if marked valid, otherwise the data-dir tmp
 * copy if that is marked valid, otherwise an empty bitmap. If an IncBMFile is attached, the result
 * is then passed through its read. Each stream closes inside read, so close has nothing to
 * release.
 */
package org.welbevik.store;

import java.io.DataInputStream;
import java.io.IOException;

import org.roaringbitmap.RoaringBitmap;

public class BMFileReader implements BMFile.Reader {
    private BMFile bmFile;

    public BMFileReader(BMFile bmFile) {
        this.bmFile = bmFile;
    }

    @Override
    public BMFile getBMFile() {
        return bmFile;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public RoaringBitmap read() throws IOException {
        RoaringBitmap rb = new RoaringBitmap();
        WelbevikFileSystem fs = bmFile.getFileSystem();

        // The base file wins when both flags are set; the tmp copy is then ignored.
        if (bmFile.isValidBaseBMFile()) {
            String baseBitmapFile = bmFile.toAbsolutePath();
            try(DataInputStream dis = fs.getBMFileInput(baseBitmapFile)) {
                rb.deserialize(dis);
            }
        } else if (bmFile.isValidTmpBaseBMFile()) {
            String tmpBaseBitmapFile = bmFile.getTmpBMFilePathInDataDir();
            try (DataInputStream dis = fs.getBMFileInput(tmpBaseBitmapFile)) {
                rb.deserialize(dis);
            }
        }

        IncBMFile incBMF = bmFile.getIncBMFile();
        if (incBMF != null) {
            // The bitmap returned by the increment file replaces rb, whatever that method does
            // with the one passed in.
            rb = incBMF.read(rb);
        }

        return rb;
    }
}
