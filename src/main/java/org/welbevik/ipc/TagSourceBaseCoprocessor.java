package org.welbevik.ipc;

import org.welbevik.protobuf.WelbevikServiceProtos;

/**
 * Base of the tag source coprocessor: the generated {@code TagSourceService} endpoint plus a pass-through region observer.
 */
public abstract class TagSourceBaseCoprocessor extends WelbevikServiceProtos.TagSourceService
        implements PassThroughRegionObserver {
}
