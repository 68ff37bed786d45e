/*
 * Client side of the static tag endpoint. Each public method validates the tag name and wraps it
 * in a protobuf request. It then invokes the matching TagSourceService call on the tag source
 * table through the coprocessor endpoint mechanism. The tag name's bytes serve as both start and
 * end row, so the call goes only to the region holding that row key. Each call borrows a Table
 * from the shared Connection and closes it before returning, and a failure reported through the
 * RPC controller is rethrown to the caller.
 */
package org.welbevik.ipc;

import com.google.protobuf.ServiceException;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.util.Bytes;
import org.welbevik.protobuf.WelbevikServiceProtos.AddStaticTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.AddStaticTagResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.DeleteStaticTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.DeleteStaticTagResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.TagSourceService;
import org.welbevik.schema.TagValidation;

/**
 * Client code for operations on tag source table.
 *
 */
public class TagSourceClient {
    /**
     * Shared connection supplied by the caller; this class only borrows Tables from it and never
     * closes it.
     */
    private final Connection connection;
    private TableName tagSourceName;

    public TagSourceClient(Connection connection,TableName tagSourceName){
        this.connection = connection;
        this.tagSourceName = tagSourceName;
    }

    /**
     * Add a new static tag to tag source.
     *
     * @param tagName
     */
    public void addStaticTag(String tagName) throws ServiceException,Throwable{
        // The name is checked on the client before a request is built or any Table is opened.
        TagValidation.validateTagName(tagName);
        final AddStaticTagRequest.Builder requestBuilder = AddStaticTagRequest.newBuilder();
        requestBuilder.setTagName(tagName);
        final AddStaticTagRequest request = requestBuilder.build();
        // Using the same bytes as start and end key limits the endpoint call to the one region
        // whose key range contains that row; for example, tag red is sent only to the region
        // covering row key red.
        byte[] tagNameBytes = Bytes.toBytes(tagName);
        Table table = this.connection.getTable(tagSourceName);
        try {
            table.coprocessorService(TagSourceService.class,tagNameBytes,tagNameBytes,
                    new Batch.Call<TagSourceService,AddStaticTagResponse>() {
                @Override
                public AddStaticTagResponse call(TagSourceService instance) throws IOException {
                    // A fresh controller per call collects any RPC failure, and
                    // BlockingRpcCallback.get() waits until the endpoint runs the callback.
                    ServerRpcController controller = new ServerRpcController();
                    BlockingRpcCallback<AddStaticTagResponse> rpcCallback = new BlockingRpcCallback<AddStaticTagResponse>();
                    instance.addStaticTag(controller,request,rpcCallback);
                    AddStaticTagResponse response = rpcCallback.get();
                    // Checked after get() returns, because a failed call can still deliver a
                    // response; rethrowing turns the failure into an exception from
                    // coprocessorService.
                    if (controller.failedOnException()) {
                        throw controller.getFailedOn();
                    }
                    return response;
                }
            }, null);
        } finally {
            // Closing in finally releases the Table on both success and failure, while the shared
            // connection stays open.
            if(table!=null) table.close();
        }
    }

    /**
     * Delete a static tag from tag source table.
     *
     * @param tagName
     */
    public void deleteStaticTag(String tagName) throws ServiceException,Throwable {
        // Same flow as addStaticTag: client-side validation, then a single-row endpoint call
        // routed by the tag name's bytes.
        TagValidation.validateTagName(tagName);
        final DeleteStaticTagRequest.Builder requestBuilder = DeleteStaticTagRequest.newBuilder();
        requestBuilder.setTagName(tagName);
        final DeleteStaticTagRequest request = requestBuilder.build();
        byte[] tagNameBytes = Bytes.toBytes(tagName);
        Table table = this.connection.getTable(tagSourceName);
        try {
            table.coprocessorService(TagSourceService.class, tagNameBytes, tagNameBytes,
                    new Batch.Call<TagSourceService, DeleteStaticTagResponse>() {
                        @Override
                        public DeleteStaticTagResponse call(TagSourceService instance) throws IOException {
                            ServerRpcController controller = new ServerRpcController();
                            BlockingRpcCallback<DeleteStaticTagResponse> rpcCallback = new BlockingRpcCallback<DeleteStaticTagResponse>();
                            instance.deleteStaticTag(controller, request, rpcCallback);
                            DeleteStaticTagResponse response = rpcCallback.get();
                            if (controller.failedOnException()) {
                                // As in addStaticTag, a failure recorded on the controller is
                                // rethrown instead of returning the response.
                                throw controller.getFailedOn();
                            }
                            return response;
                        }
                    }, null);
        } finally {
            if(table!=null) table.close();
        }
    }
}
