package org.welbevik.mapreduce;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Writes HFiles as {@link HFileOutputFormat2} does, one directory per output name, so that one job can
 * produce HFiles of several tables: {@code <outputDir>/<named output>/<family>/<hfile>} for what is
 * written through {@link org.apache.hadoop.mapreduce.lib.output.MultipleOutputs}, and
 * {@code <outputDir>/part/<family>/<hfile>} for what the reducer writes to its context.
 * Each of these directories can be loaded with {@link org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles}.
 * The family settings {@link HFileOutputFormat2#configureIncrementalLoad} puts into the job
 * (compression, bloom type, block size, data block encoding) apply to every output.
 */
public class MultiTableOutputFormat extends FileOutputFormat<ImmutableBytesWritable, Cell> {

    /**
     * Only the committer of this outer format commits the task and moves the work dir into the
     * output dir. The HFileOutputFormat2 below never commits.
     */
    @Override
    public RecordWriter<ImmutableBytesWritable, Cell> getRecordWriter(TaskAttemptContext context)
            throws IOException, InterruptedException {
        // the task's work dir, whose content is moved to the output dir when the task commits
        Path workPath = ((FileOutputCommitter) getOutputCommitter(context)).getWorkPath();
        // "part", or the named output's name when written through MultipleOutputs
        final Path outputWorkPath = new Path(workPath, getOutputName(context));

        // HFileOutputFormat2's writer takes the dir for its family dirs from its committer's work
        // path. Overriding the committer makes it write under the named output's dir.
        HFileOutputFormat2 hfileOutputFormat = new HFileOutputFormat2() {
            @Override
            public synchronized OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException {
                // only asked for the dir to write the family dirs in
                return new FileOutputCommitter(getOutputPath(context), context) {
                    @Override
                    public Path getWorkPath() throws IOException {
                        // Family dirs land in <work dir>/<name>/<family>, so the task commit moves
                        // them to <outputDir>/<name>/<family>.
                        return outputWorkPath;
                    }
                };
            }
        };
        // Each call builds a new writer for one name. MultipleOutputs calls once per named output.
        return hfileOutputFormat.getRecordWriter(context);
    }

}
