/*
 * Mutable holder pairing a path with three flags: validFile, baseBMF and tmpBaseBMF. It has no
 * logic of its own.
 */
package org.welbevik.store;

public class BMFileStatus {
    private String path;
    private boolean validFile;
    private boolean baseBMF;
    private boolean tmpBaseBMF;

    /**
     * The three booleans are positional and of the same type, so swapping them compiles without
     * error.
     */
    public BMFileStatus(String path, boolean validFile, boolean baseBMF, boolean tmpBaseBMF) {
        this.path = path;
        this.validFile = validFile;
        this.baseBMF = baseBMF;
        this.tmpBaseBMF = tmpBaseBMF;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isValidFile() {
        return validFile;
    }

    public void setValidFile(boolean validFile) {
        this.validFile = validFile;
    }

    public boolean isBaseBMF() {
        return baseBMF;
    }

    public void setBaseBMF(boolean baseBMF) {
        this.baseBMF = baseBMF;
    }

    public boolean isTmpBaseBMF() {
        return tmpBaseBMF;
    }

    public void setTmpBaseBMF(boolean tmpBaseBMF) {
        this.tmpBaseBMF = tmpBaseBMF;
    }
    
}
