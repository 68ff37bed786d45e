/*
 * Reads one serialized RoaringBitmap from a path on the Hadoop file system chosen by the HBase
 * configuration, then prints its cardinality and, on request, its full contents. main turns the
 * boolean from doMain into exit code 0 or 1, while read failures escape as exceptions rather than
 * a false result.
 */
package org.welbevik.tools;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.roaringbitmap.RoaringBitmap;

public class BitmapFileChecker {

    public static void main(String[] args) throws Exception {
        final boolean success = doMain(args);
        System.exit(success ? 0 : 1);
    }

    public static boolean doMain(String[] args) throws IOException {
        Configuration conf = HBaseConfiguration.create();
        // GenericOptionsParser moves generic Hadoop options, such as -D settings, into conf, so
        // only the file path and the optional detail flag remain.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (otherArgs.length != 1 && otherArgs.length != 2) {
            printUsage("Wrong number of parameters: " + args.length);
            return false;
        }

        final String filePath = otherArgs[0];

        boolean printDetail = false;
        if (otherArgs.length == 2) {
            // parseBoolean gives true only for "true" in any letter case, so text such as "yes"
            // leaves detail printing off.
            printDetail = Boolean.parseBoolean(otherArgs[1]);
        }

        FileSystem fs = FileSystem.get(conf);

        // Putting fs in its own resource closes the file system after the inner stream has closed.
        try (FileSystem closeFs = fs) {
            RoaringBitmap rb = new RoaringBitmap();

            try (FSDataInputStream is = fs.open(new Path(filePath))) {
                rb.deserialize(is);

                int cardinality = rb.getCardinality();
                System.out.println("cardinality=" + cardinality);

                if (printDetail) {
                    System.out.println(rb.toString());
                }
            }
        }

        return true;
    }

    private static void printUsage(String errorMessage) {
        System.err.println("ERROR: " + errorMessage);
        printUsage();
    }

    private static void printUsage() {
        System.err.println("Usage: BitmapFileChecker [options] <FilePath> <Detail>");
    }
}
