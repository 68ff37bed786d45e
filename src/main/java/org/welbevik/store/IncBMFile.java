/*
 * Holds a list of incremental bitmap files and the file system that reads them, both set through
 * chained with-calls; withFileSystem must come before isValidIncBMFiles, clearFiles or read. An
 * incremental name has three numeric parts, and its last part decides the action. read folds the
 * files onto a base bitmap in list order, OR for add and AND-NOT for cut. clearFiles deletes the
 * files and empties the list.
 */
package org.welbevik.store;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.roaringbitmap.RoaringBitmap;

/**
 * Inc bitmap files
 */
public class IncBMFile {

    /**
     * A valid incremental name splits on "." into exactly this many all-digit parts, e.g. 12.3.1.
     */
    public static final int INC_BMF_PARTS = 3;
    public static final String INC_BMF_SEPRATOR = ".";

    public static final String INC_BMF_ACTION_ADD = "1";
    public static final String INC_BMF_ACTION_CUT = "0";

    public static final String INC_BMF_ACTION_ADD_SUFIX = ".1";
    public static final String INC_BMF_ACTION_CUT_SUFIX = ".0";

    /**
     * Matches the tail of an incremental name, a dot and digits and then a dot and 0 or 1, e.g.
     * .3.1.
     */
    public static final String INC_BMF_PATTERN_SUFIX = "\\.[0-9]+\\.[01]";

    private WelbevikFileSystem fileSystem;

    /**
     * Stores the caller's own list object, which clearFiles later empties.
     */
    private List<BMFileStatus> incBitmapFiles = null;

    public IncBMFile withFileSystem(WelbevikFileSystem fileSystem) {
        this.fileSystem = fileSystem;
        return this;
    }

    public IncBMFile withIncBitmapFiles(List<BMFileStatus> incBitmapFiles) {
        this.incBitmapFiles = incBitmapFiles;
        return this;
    }

    public List<BMFileStatus> getIncBitmapFiles() {
        return incBitmapFiles;
    }

    public boolean isEmpty() {
        return incBitmapFiles == null || incBitmapFiles.isEmpty();
    }

    public static boolean isValidIncBMFileName(String[] nameParts) {
        if (nameParts == null || nameParts.length != INC_BMF_PARTS) {
            return false;
        }
        for (int i = 0; i < nameParts.length; i++) {
            // The empty check is needed because commons-lang isNumeric returns true for an empty
            // string.
            if (StringUtils.isEmpty(nameParts[i])) {
                return false;
            }
            if (!StringUtils.isNumeric(nameParts[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return true if it's 'add' incremental bitmap file, false if it's a 'cut' incremental bitmap file
     *
     * @param file
     * @return
     */
    public boolean isAddBitmapFile(String file) {
        Path filePath = new Path(file);
        String fileName = filePath.getName();
        // Only a .1 ending counts as add, so read treats every other name, 12.3.0 for example, as
        // cut.
        return fileName.endsWith(INC_BMF_ACTION_ADD_SUFIX);
    }

    /**
     * Check inc bitmap files if any of them is a valid(non-empty) file
     *
     * @return valid then true, false if either inc bitmap file list is empty or they are all invalid(empty)
     * @throws IOException
     */
    public boolean isValidIncBMFiles() throws IOException {
        if (incBitmapFiles != null) {
            for (BMFileStatus incBitmapFile : incBitmapFiles) {
                // Checks the live file length on the file system, stopping at the first non-empty
                // file.
                if (!fileSystem.isEmptyFile(incBitmapFile.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearFiles() throws IOException {
        if (isEmpty()) {
            return;
        }
        for (BMFileStatus incBitmapFile : incBitmapFiles) {
            this.fileSystem.delete(incBitmapFile.getPath());
        }
        this.incBitmapFiles.clear();
    }

    /**
     * Read inc bitmap files to result
     *
     * @param baseBitmap
     * @throws IOException
     */
    public RoaringBitmap read(RoaringBitmap baseBitmap) throws IOException {
        RoaringBitmap ret = baseBitmap;
        // A null base starts from an empty bitmap.
        if (baseBitmap == null) {
            ret = new RoaringBitmap();
        }
        if (isEmpty()) {
            return ret;
        }
        // List order matters: from base {1}, add {2} then cut {2} gives {1}, while cut then add
        // gives {1,2}. Entries flagged invalid are skipped without being opened.
        for (BMFileStatus incBitmapFile : incBitmapFiles) {
            if (incBitmapFile.isValidFile()) {
                try (DataInputStream dis = this.fileSystem.getBMFileInput(incBitmapFile.getPath())) {
                    RoaringBitmap rb = new RoaringBitmap();
                    rb.deserialize(dis);
                    if (this.isAddBitmapFile(incBitmapFile.getPath())) {
                        // The static or and andNot build new bitmaps, so the caller's baseBitmap
                        // itself is not modified.
                        ret = RoaringBitmap.or(ret, rb);
                    } else {
                        ret = RoaringBitmap.andNot(ret, rb);
                    }
                }
            }
        }
        return ret;
    }
}
