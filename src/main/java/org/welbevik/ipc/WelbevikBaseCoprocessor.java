package org.welbevik.ipc;

import java.io.IOException;

import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.welbevik.protobuf.WelbevikServiceProtos;

/**
 * Base of the tag zone coprocessor: the generated {@code WelbevikService} endpoint plus a pass-through region observer.
 */
public abstract class WelbevikBaseCoprocessor extends WelbevikServiceProtos.WelbevikService
        implements PassThroughRegionObserver {

    /**
     * Called before a region is split into more than two regions; does nothing by default.
     */
    public void preMultiSplit(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException { }
}
