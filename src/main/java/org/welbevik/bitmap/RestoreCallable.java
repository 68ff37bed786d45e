/*
 * Restores one tag's Bitmap from a stored file as a Callable task, and call returns the result of
 * executeWithRetries on a RetriableAction. Each attempt reads a RoaringBitmap through a reader
 * that try-with-resources closes and hands it to Bitmap.restore. It compacts the file when the
 * file is an incremental load, and only then marks the bitmap GREEN through applyChangeList. An
 * IOException is logged and rethrown, so GREEN is not set; failureReturn builds the failed status.
 */
package org.welbevik.bitmap;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.common.RetriableAction;
import org.welbevik.store.BMFile;
import org.welbevik.store.BMFileReader;

public class RestoreCallable implements Callable<RestoreTaskStatus> {

    private static final Log LOG = LogFactory.getLog(RestoreCallable.class);
    
    private BitmapRestoreAction restoreAction;

    public RestoreCallable (String tagKey, Bitmap bitmap, BMFile bmFile, int retries, int logDumpThreshold) {
        this.restoreAction = new BitmapRestoreAction(tagKey, bitmap, bmFile, retries, logDumpThreshold);
    }

    @Override
    public RestoreTaskStatus call() {
        return restoreAction.executeWithRetries();
    }

    private class BitmapRestoreAction extends RetriableAction<RestoreTaskStatus> {

        private String tagKey;

        private Bitmap bitmap;

        private BMFile bmFile;

        /**
         * Set when the action is built, so failureReturn reports the time elapsed since
         * construction.
         */
        private long start;

        public BitmapRestoreAction(String tagKey, Bitmap bitmap, BMFile bmFile, int retries, int logDumpThreshold) {
            super(retries, logDumpThreshold);
            this.tagKey = tagKey;
            this.bitmap = bitmap;
            this.bmFile = bmFile;
            this.start = System.currentTimeMillis();
        }

        @Override
        protected String getActionName() {
            return tagKey;
        }

        @Override
        protected RestoreTaskStatus failureReturn() {
            RestoreTaskStatus taskStatus = new RestoreTaskStatus();
            taskStatus.setTagKey(tagKey);
            taskStatus.setSuccess(false);
            taskStatus.setRestoreTimeCost(System.currentTimeMillis() - start);
            return taskStatus;
        }

        @Override
        protected RestoreTaskStatus execute() throws IOException {
            if(LOG.isDebugEnabled()) {
                LOG.debug("Restore bitmap from " + bmFile.toPath() + " for tag " + tagKey);
            }

            RestoreTaskStatus taskStatus = new RestoreTaskStatus();
            taskStatus.setTagKey(tagKey);
            try(BMFileReader reader = bmFile.createReader()) {
                
                // This local shadows the field, so a successful status times only the file read
                // and leaves out restore and compaction.
                long start = System.currentTimeMillis();
                RoaringBitmap rbm = reader.read();
                long end = System.currentTimeMillis();
                
                // The bitmap is now YELLOW; applyChangeList after the try block moves it to GREEN.
                bitmap.restore(rbm);
                
                if (bmFile.isIncLoad()) {
                    // A failure here is caught below and logged as a deserialize failure, although
                    // restore has already replaced the bitmap's base.
                    bmFile.compact(rbm);
                }
                
                long cost = end - start;

                taskStatus.setRestoreTimeCost(cost);
                taskStatus.setSuccess(true);
                if(LOG.isInfoEnabled()) {
                    // the bitmap is not yet readable for every consistency level, so use the restored data
                    LOG.info("Deserialize bitmap for tag " + tagKey + " from file "
                            + bmFile.toAbsolutePath() + " cost " + (end - start) + "ms." 
                            + " Bitmap cardinality: " + (rbm == null ? -1 : rbm.getCardinality()));
                }
            } catch (IOException e) {
                LOG.error("Deserialize bitmap for tag " + tagKey + " from file "
                            + bmFile.toAbsolutePath() + " failed", e);
                throw e;
            }
            
            bitmap.applyChangeList();
            
            return taskStatus;
        }
    }
}
