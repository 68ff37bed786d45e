/*
 * Turns the regions of the HBase table named by the input-table setting into map input splits, and
 * hands every split to an ArcherRecordReader. Each split is an ArcherInputSplit carrying a
 * contiguous run of region start keys. getSplits opens a connection only for the region lookup and
 * closes it before returning, so the splits hold plain byte arrays and no live HBase state.
 */
package org.welbevik.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class ArcherInputFormat extends InputFormat<BytesWritable, Text> {
    
    public static final String INPUT_TABLE = "hbase.mapreduce.inputtable";

    @Override
    public List<InputSplit> getSplits(JobContext jobContext)
            throws IOException, InterruptedException {
        Configuration configuration = jobContext.getConfiguration();
        List<InputSplit> inputSplitList = new ArrayList<>();
        try (Connection connection = ConnectionFactory.createConnection(configuration)) {
            RegionLocator regionLocator = connection.getRegionLocator(TableName.valueOf(configuration.get(INPUT_TABLE)));
            // Without an explicit map-task count, the count equals the number of regions, so each
            // split ends up with exactly one start key.
            int mapTasks = configuration.getInt(MRJobConfig.NUM_MAPS, regionLocator.getAllRegionLocations().size());
            List<byte[]> startKeys = Arrays.asList(regionLocator.getStartKeys());
            for(List<byte[]> bytes : partitionStartKeys(startKeys, mapTasks)) {
                inputSplitList.add(new ArcherInputSplit(bytes));
            }
        }
        return inputSplitList;
    }

    @Override
    public RecordReader<BytesWritable, Text> createRecordReader(InputSplit inputSplit, 
            TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        return new ArcherRecordReader();
    }
    
    /**
     * Splits the list, in order, into partitionNumber contiguous groups whose sizes differ by at
     * most one, with the first remainder groups taking one extra item. The count is first lowered
     * to the list size so that no group is empty. Example: 10 keys into 3 gives basic size 3 and
     * remainder 1, so groups of 4, 3 and 3 holding indices 0-3, 4-6 and 7-9.
     */
    private static <T> List<List<T>> partitionStartKeys(List<T> tList, int partitionNumber) {
        if (tList.size() < partitionNumber) partitionNumber = tList.size();
        List<List<T>> partitions = new ArrayList<>();
        int basicPartitionContainNumber = tList.size() / partitionNumber;
        int remainder = tList.size() % partitionNumber;
        int tListIndex = 0;
        for (int i=0; i<partitionNumber; i++) {
            List<T> partition = new ArrayList<>();
            for (int j=0; j<basicPartitionContainNumber; j++) {
                partition.add(tList.get(tListIndex));
                tListIndex ++;
            }
            if (i < remainder) {
                partition.add(tList.get(tListIndex));
                tListIndex ++;
            }
            partitions.add(partition);
        }
        return partitions;
    }
    
}
