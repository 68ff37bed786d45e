/*
 * Replaces a tag's base bitmap file in stages. It serializes the bitmap into "<tagID>.tmp" in the
 * tmp dir, moves that file to "<tagID>.tmp" in the data dir, and then swaps it in for the base
 * file.
 */
package org.welbevik.store;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.RoaringBitmap;

public class BMFileWriter implements BMFile.Writer {
    private static final Log LOG = LogFactory.getLog(BMFileWriter.class);

    private BMFile bmFile;

    public BMFileWriter(BMFile bmFile) {
        this.bmFile = bmFile;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public BMFile getBMFile() {
        return bmFile;
    }

    @Override
    public void write(RoaringBitmap bitmap) throws IOException {
        // A null bitmap writes nothing and leaves every file as it was.
        if (bitmap == null) {
            return;
        }

        // Write bm data to tmp file in tmp dir firstly
        String tmpBMFilePathInTmpDir = bmFile.getTmpBMFilePathInTmpDir();
        WelbevikFileSystem fileSystem = bmFile.getFileSystem();
        try (DataOutputStream bmFileOutput = fileSystem.getBMFileOutput(tmpBMFilePathInTmpDir)) {
            bitmap.serialize(bmFileOutput);
        }

        // Move tmp bitmap file in tmp dir to data dir
        String tmpBMFilePathInDataDir = bmFile.getTmpBMFilePathInDataDir();
        String bmFilePath = bmFile.toAbsolutePath();
        // A tmp copy left in the data dir by an interrupted write is dropped if the base file
        // exists. Otherwise it is promoted to the base file, so the last finished write survives
        // before the new rename overwrites the tmp slot.
        if (fileSystem.isFileExisted(tmpBMFilePathInDataDir)) {
            if (fileSystem.isFileExisted(bmFilePath)) {
                fileSystem.delete(tmpBMFilePathInDataDir);
            } else {
                fileSystem.rename(tmpBMFilePathInDataDir, bmFilePath);
            }
        }

        // If this move fails, the base file is untouched and the new data stays only in the tmp
        // dir.
        if (!fileSystem.rename(tmpBMFilePathInTmpDir, tmpBMFilePathInDataDir)) {
            String errMsg = "Move " + tmpBMFilePathInTmpDir + " to " + tmpBMFilePathInDataDir + " failed.";
            LOG.error(errMsg);
            throw new IOException(errMsg);
        }

        // Between the delete and the rename there is briefly no base file. The new data is still
        // in the data-dir tmp copy, which the leftover check at the start of the next write would
        // promote.
        fileSystem.delete(bmFilePath);
        fileSystem.rename(tmpBMFilePathInDataDir, bmFilePath);
    }

    @Override
    public void finish() {

    }

}
