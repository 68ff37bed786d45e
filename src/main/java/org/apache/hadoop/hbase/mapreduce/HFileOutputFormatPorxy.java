/*
 * Makes HFileOutputFormat2.configurePartitioner callable from other packages by forwarding the job
 * and split points from a public class in the same package.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Job;

/**
 * {@link HFileOutputFormat2} 代理类，代理一些只有protected的方法
 *
 */
public class HFileOutputFormatPorxy {

  public static void configurePartitioner(Job job,
      List<ImmutableBytesWritable> splitPoints) throws IOException {
    HFileOutputFormat2.configurePartitioner(job, splitPoints);
  }

}
