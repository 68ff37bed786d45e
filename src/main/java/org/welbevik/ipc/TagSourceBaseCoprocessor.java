package org.welbevik.ipc;

import java.io.IOException;

import org.apache.hadoop.hbase.Coprocessor;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.welbevik.protobuf.WelbevikServiceProtos;

/**
 * Base of the tag source coprocessor: the generated {@code TagSourceService} endpoint plus a pass-through region observer.
 */
public abstract class TagSourceBaseCoprocessor extends WelbevikServiceProtos.TagSourceService
        implements Coprocessor, PassThroughRegionObserver {

    @Override
    public void start(CoprocessorEnvironment e) throws IOException { }

    @Override
    public void stop(CoprocessorEnvironment e) throws IOException { }
}
