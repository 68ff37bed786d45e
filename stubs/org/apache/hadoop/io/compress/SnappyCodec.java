/*
 * STAND-IN, not Hadoop's class: Hadoop's SnappyCodec needs libhadoop's native
 * Snappy, which can't be had here, while every Welbevik table descriptor asks
 * for SNAPPY. This replacement keeps the class name HBase loads and hands the
 * work on to snappy-java. It is on the test and local-start classpath only,
 * never in the project's jar.
 *
 * Stream format: per finish(), the uncompressed length, the compressed length
 * (both ints) and the Snappy-compressed bytes. HBase writes one block per
 * resetState()/finish() and needs no Compressor objects, so none are pooled.
 */
package org.apache.hadoop.io.compress;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.xerial.snappy.Snappy;

public class SnappyCodec implements Configurable, CompressionCodec {

    private Configuration conf;

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
        return createOutputStream(out, null);
    }

    @Override
    public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException {
        return new CompressionOutputStream(out) {
            private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                buffer.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                buffer.write(b, off, len);
            }

            @Override
            public void finish() throws IOException {
                if (buffer.size() == 0) {
                    return;
                }
                byte[] compressed = Snappy.compress(buffer.toByteArray());
                DataOutputStream dos = new DataOutputStream(out);
                dos.writeInt(buffer.size());
                dos.writeInt(compressed.length);
                dos.write(compressed);
                dos.flush();
                buffer.reset();
            }

            @Override
            public void resetState() {
                buffer.reset();
            }
        };
    }

    @Override
    public CompressionInputStream createInputStream(InputStream in) throws IOException {
        return createInputStream(in, null);
    }

    @Override
    public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
        return new CompressionInputStream(in) {
            private byte[] block = new byte[0];
            private int pos;

            private boolean fill() throws IOException {
                while (pos == block.length) {
                    int first = in.read();
                    if (first < 0) {
                        return false;
                    }
                    DataInputStream dis = new DataInputStream(in);
                    int length = (first << 24) | (dis.readUnsignedByte() << 16) | dis.readUnsignedShort();
                    byte[] compressed = new byte[dis.readInt()];
                    dis.readFully(compressed);
                    block = Snappy.uncompress(compressed);
                    if (block.length != length) {
                        throw new EOFException("Snappy block of " + block.length + " bytes, expected " + length);
                    }
                    pos = 0;
                }
                return true;
            }

            @Override
            public int read() throws IOException {
                return fill() ? block[pos++] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (!fill()) {
                    return -1;
                }
                int n = Math.min(len, block.length - pos);
                System.arraycopy(block, pos, b, off, n);
                pos += n;
                return n;
            }

            @Override
            public void resetState() {
                block = new byte[0];
                pos = 0;
            }
        };
    }

    @Override
    public Class<? extends Compressor> getCompressorType() {
        // Null here, where Hadoop's SnappyCodec returns its native SnappyCompressor class.
        return null;
    }

    @Override
    public Compressor createCompressor() {
        // Null here, where Hadoop's SnappyCodec creates a SnappyCompressor; the compressor passed
        // to createOutputStream is ignored as well.
        return null;
    }

    @Override
    public Class<? extends Decompressor> getDecompressorType() {
        return null;
    }

    @Override
    public Decompressor createDecompressor() {
        // Null here, where Hadoop's SnappyCodec creates a SnappyDecompressor.
        return null;
    }

    @Override
    public String getDefaultExtension() {
        return ".snappy";
    }
}
