package org.welbevik.mapreduce;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * A split of {@link ArcherInputFormat}: the start keys of the tag zone regions one map task handles.
 */
public class ArcherInputSplit extends InputSplit implements Writable {

    /**
     * Start keys of the tag zone regions this split covers, in the order given; the list is used
     * as passed, not copied.
     */
    private List<byte[]> startKeys;

    /** For deserialization. */
    public ArcherInputSplit() {
        this(new ArrayList<byte[]>());
    }

    public ArcherInputSplit(List<byte[]> startKeys) {
        this.startKeys = startKeys;
    }

    public List<byte[]> getStartKeys() {
        return startKeys;
    }

    /**
     * Serializes start keys as the split itself is written: the number of keys (int),
     * then each key as a vint length and its bytes ({@link Bytes#writeByteArray}).
     */
    public static byte[] serializeBytes(List<byte[]> startKeys) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(startKeys.size());
        for (byte[] startKey : startKeys) {
            Bytes.writeByteArray(dos, startKey);
        }
        dos.flush();
        return bos.toByteArray();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Writes the same bytes serializeBytes returns, so readFields can read back a split or a
        // serializeBytes result. Keys "a" and "bc" give 4 + (1+1) + (1+2) = 9 bytes.
        out.write(serializeBytes(startKeys));
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int size = in.readInt();
        // Replaces the list rather than appending, so a reused split holds only what was read.
        startKeys = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            startKeys.add(Bytes.readByteArray(in));
        }
    }

    @Override
    public long getLength() throws IOException, InterruptedException {
        // A count of regions, not bytes: one region weighs the same as any other.
        return startKeys.size();
    }

    @Override
    public String[] getLocations() throws IOException, InterruptedException {
        // No host hints, so the scheduler places map tasks without locality.
        return new String[0];
    }

}
