/*
 * Yields a single record per split, whose key is the split's start keys serialized by
 * ArcherInputSplit, so each map call receives the whole key list at once. The value is always null
 * and progress is always reported as 0.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class ArcherRecordReader extends RecordReader<BytesWritable, Text> {
    
    private List<byte[]> startKeys;
    /**
     * Counts the records already returned; it only ever moves from 0 to 1.
     */
    private int count = 0;

    @Override
    public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext)
            throws IOException, InterruptedException {
        ArcherInputSplit archerInputSplit = (ArcherInputSplit) inputSplit;
        this.startKeys = archerInputSplit.getStartKeys();
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // The first call returns true and every later call returns false, which gives exactly one
        // record per split.
        if (count > 0) {
            return false;
        } else {
            count ++;
            return true;
        }
    }

    @Override
    public BytesWritable getCurrentKey() throws IOException, InterruptedException {
        return new BytesWritable(ArcherInputSplit.serializeBytes(startKeys));
    }

    @Override
    public Text getCurrentValue() throws IOException, InterruptedException {
        return null;
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        return 0;
    }

    @Override
    public void close() throws IOException {
    }

}
