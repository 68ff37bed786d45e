/*
 * Region coprocessor that gives each region its own tag zone when the region opens. It serves
 * protobuf RPCs for querying, tagging and removing tags, and for loading static bitmaps, and it
 * intercepts puts that carry tag columns. start creates executors and one client connection,
 * shared by every instance in the class loader, once under a static lock. postOpen then builds the
 * TagZone, registers it with the zone manager and picks a QueryExecutor, and most RPC handlers
 * check for that executor before working. batchQuery fans one request out to every zone of the
 * table open on this server, through each region's own coprocessor instance. Region splits are
 * refused, and preClose closes and unregisters the zone.
 */
package org.welbevik.ipc;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.CoprocessorService;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionServerServices;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.common.HBaseQualifiers;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.HdfsUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.common.WelbevikRowKeys;
import org.welbevik.common.ThreadPoolUtils;
import org.welbevik.common.Utils;
import org.welbevik.protobuf.WelbevikServiceProtos;
import org.welbevik.query.parser.ParseException;
import org.welbevik.store.DynamicTagStore;
import org.welbevik.store.HBaseDynamicTagStore;
import org.welbevik.store.WelbevikFileSystem;
import org.welbevik.zone.TagZone;
import org.welbevik.zone.TagZoneContext;
import org.welbevik.zone.WelbevikZoneManager;

/**
 * This class is the implementation for Coprocessor side of the data plane stuff. User can extends it and create their
 * own implementation of the data plane stuff.
 */
public class WelbevikCoprocessor extends WelbevikBaseCoprocessor implements CoprocessorService {

    private static final Log LOG = LogFactory.getLog(WelbevikCoprocessor.class);
    /**
     * Set only when postOpen gets through every check; it stays null if postOpen returns early,
     * and preClose then has nothing to close.
     */
    private TagZone tagZone;
    private HRegion region;
    /**
     * Derived from the region start key and used only to build posting-list row keys in
     * internalDirectWrite.
     */
    private byte[] tagZonePrefix;
    private RegionServerServices rs;
    private volatile Configuration conf;
    private RegionCoprocessorEnvironment env;
    /**
     * The executors and connection are static, so all regions on the server share one set, created
     * lazily by the first region to start.
     */
    private static volatile ExecutorService bitmapOpenExecutor;
    private static volatile ExecutorService bitmapQueryExecutor;
    private static volatile ExecutorService batchQueryExecutor;
    private static volatile Connection connection;
    private static final Object LOCK =new Object();

    /**
     * Null until postOpen finishes, so handlers call ensureQueryExecutorInitialized first and fail
     * with an IOException instead of a NullPointerException.
     */
    private QueryExecutor queryExecutor;

    public QueryExecutor getQueryExecutor() {
        return queryExecutor;
    }

    @Override
    public void start(CoprocessorEnvironment e) throws IOException {
        if (e instanceof RegionCoprocessorEnvironment) {
            this.env = (RegionCoprocessorEnvironment) e;
            this.conf = e.getConfiguration();
            // The unlocked null check skips the lock on later starts; createExecutor checks each
            // field again inside the lock, so two regions starting at once create each pool only
            // once.
            if (bitmapOpenExecutor == null) {
                synchronized (LOCK) {
                    createExecutor(this.conf);
                }
            }

            // Must run after the executors exist, because the connection is built on
            // bitmapOpenExecutor as its thread pool.
            if (connection == null) {
                synchronized (LOCK) {
                    createConnection(this.conf);
                }
            }
            checkAndCreateBitmapDir();
        } else {
            // Any other environment type is rejected, because the coprocessor needs a region and
            // its region info.
            throw new CoprocessorException("Must be loaded on a table region!");
        }
    }

    @Override
    public void postOpen(ObserverContext<RegionCoprocessorEnvironment> e) {

        this.rs = e.getEnvironment().getRegionServerServices();

        this.region = (HRegion) e.getEnvironment().getRegion();
        HTableDescriptor descriptor = this.region.getTableDesc();
        String tableName = descriptor.getNameAsString();
        String tagHostGroup = Utils.getTagHostGroupName(tableName);
        // On any early return here the region stays open without a tag zone or query executor, and
        // later RPCs on it report errors.
        if (StringUtils.isEmpty(tagHostGroup ) ) {
            LOG.error("Tag Zone table name is error" + tableName);
            return;
        }

        String tagSource = descriptor.getValue("_TAG_SOURCE_");
        if (StringUtils.isEmpty(tagSource)) {
            LOG.error("No tag source table was specified in table descriptor of table " + tableName);
            return;
        }
        HRegionInfo regionInfo = this.region.getRegionInfo();
        String regionEncodeName = regionInfo.getEncodedName();

        TagZoneContext context = new TagZoneContext();
        context.setTagHostGroup(tagHostGroup)
                .setTagSource(tagSource).
                setTagZoneName(regionEncodeName).setPartitionID(regionInfo.getStartKey());
        DynamicTagStore dynamicTagStorage = new HBaseDynamicTagStore(this.region, conf);
        try {
            this.tagZone = new TagZone(context,conf,connection,bitmapQueryExecutor,dynamicTagStorage);
        } catch (IOException e1) {
            LOG.error("TagZone " + regionEncodeName + " initialization failed",e1);
            return;
        }
        // Registering here makes the zone visible to batchQuery on other regions. Until
        // queryExecutor is set a few lines below, a batch query that reaches this zone gets an
        // IOException and reports an error entry for this region.
        WelbevikZoneManager.getInstance().AddTagZone(this.region.getTableDesc().getTableName(),regionInfo,this.tagZone);
        this.tagZonePrefix = HBaseUtils.getTagZonePrefixKey(this.region.getRegionInfo().getStartKey());
        // Class name comes from welbevik.query.executor.class and defaults to HBaseQueryExecutor;
        // tracing dump defaults to true.
        String queryExecutorClass = this.conf.get("welbevik.query.executor.class", "org.welbevik.ipc.HBaseQueryExecutor");
        boolean dumpTracingLogs = this.conf.getBoolean("welbevik.query.tracing.dump", true);
        QueryExecutor qe = initializeQueryExecutor(this.region, this.tagZone, queryExecutorClass, dumpTracingLogs);
        // A null result means loading or building the configured class failed and was logged, so
        // the default executor is built directly.
        if (qe == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Using default Query executor HBaseQueryExecutor");
            }
            this.queryExecutor = new HBaseQueryExecutor(this.region, this.tagZone, dumpTracingLogs);
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("Query executor "+ queryExecutorClass + " was loaded successfully");
            }
            this.queryExecutor = qe;
        }

    }


    @Override
    public void preSplit(ObserverContext<RegionCoprocessorEnvironment> c, byte[] splitRow) throws IOException {
        // Throwing makes HBase abandon the split, so every region keeps the start key that
        // postOpen used as its partition ID and tag-zone prefix.
        throw new IOException("Welbevik partition region is not splittable");
    }


    @Override
    public void preMultiSplit(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException {
        throw new IOException("Welbevik partition region is not splittable");
    }

    @Override
    public void preClose(ObserverContext<RegionCoprocessorEnvironment> c, boolean abortRequested) throws IOException {
        // Guarded because tagZone stays null when postOpen returned early.
        if (this.tagZone != null) {
            this.tagZone.close();
            WelbevikZoneManager.getInstance().removeTagZone(this.region.getTableDesc().getTableName(),this.region.getRegionInfo());

        }
    }

    public Service getService() {
        return this;
    }

    /**
     * When a put comes, check if there is a dynamic or static tag field in the put, if so tag and then bypass it
     */
    @Override
    public void prePut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit, Durability durability) throws IOException {
        HRegion region = (HRegion)this.env.getRegion();
        if(findAndTag(region,put, HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.DYNAMIC_TAG_QUALIFIER,false)
                || findAndTag(region,put, HBaseQualifiers.TAGZONE_DYNAMIC_FAMILY, HBaseQualifiers.STATIC_TAG_QUALIFIER,true)) {
            e.bypass();
        }
    }

    @Override
    public void query(RpcController controller, WelbevikServiceProtos.QueryRequest request, RpcCallback<WelbevikServiceProtos.QueryResponse> done) {

        WelbevikServiceProtos.QueryResponse.Builder builder = WelbevikServiceProtos.QueryResponse.newBuilder();
        WelbevikServiceProtos.QueryResponse response = null;

        try {
            ensureQueryExecutorInitialized();
            WelbevikServiceProtos.QueryResponseInRegion responseInRegion = this.queryExecutor.query(request);
            builder.addResponses(responseInRegion);
            response = builder.build();

        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query failed due to " + e.getMessage(), e);

            }
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            builder.setError(true);
            response = builder.build();

        } finally {
            done.run(response);
        }
    }

    @Override
    public void batchQuery(RpcController controller, WelbevikServiceProtos.QueryRequest request, RpcCallback<WelbevikServiceProtos.QueryResponse> done) {

        WelbevikServiceProtos.QueryResponse.Builder builder = WelbevikServiceProtos.QueryResponse.newBuilder();
        WelbevikServiceProtos.QueryResponse response = null;
        try {
            // Snapshot of the zones registered at this moment; zones opened or closed later in the
            // call are not seen.
            ImmutableMap<HRegionInfo, TagZone> currOpenTagZone = WelbevikZoneManager.getInstance().getTagZones(this.region.getTableDesc().getTableName());
            List<CompletableFuture<WelbevikServiceProtos.QueryResponseInRegion>> futures = new ArrayList<>(currOpenTagZone.size());
            boolean queryRegionsFromclient = false;
            // copied so that regions found locally can be removed from it
            List<String> queryRegionList = new ArrayList<>(request.getQueryRegionsList());
            // An empty client list means every open zone of the table is queried.
            if (queryRegionList != null && queryRegionList.size() > 0) {
                queryRegionsFromclient = true;
            }
            for(Map.Entry<HRegionInfo,TagZone> entry : currOpenTagZone.entrySet()) {
                HRegionInfo hRegionInfo = entry.getKey();
                if (queryRegionsFromclient && !queryRegionList.contains(hRegionInfo.getRegionNameAsString())) {
                    continue;
                }
                // Removing each found name leaves only regions the client asked for that are not
                // open here; they get error entries further down.
                queryRegionList.remove(hRegionInfo.getRegionNameAsString());
                Region region = rs.getFromOnlineRegions(hRegionInfo.getEncodedName());
                // Each region has its own coprocessor instance with its own query executor and tag
                // zone, so the query goes through that instance rather than this one.
                WelbevikCoprocessor cp = (WelbevikCoprocessor)region.getCoprocessorHost().findCoprocessor(WelbevikCoprocessor.class.getName());
                CompletableFuture<WelbevikServiceProtos.QueryResponseInRegion> future = new CompletableFuture<>();
                // The supplyAsync result is thrown away; the separate future carries the outcome,
                // and the lambda always completes it in one of the catch paths below.
                CompletableFuture.supplyAsync(() -> {
                    WelbevikServiceProtos.QueryResponseInRegion queryResponseInRegion = null;
                    try {
                        cp.ensureQueryExecutorInitialized();
                        queryResponseInRegion = cp.getQueryExecutor().query(request);
                        future.complete(queryResponseInRegion);
                    } catch (ParseException | RuntimeException e1) {
                        future.completeExceptionally(e1);
                    } catch (IOException e1) {
                        LOG.error(hRegionInfo.getRegionName() + " query exception",e1);
                        WelbevikServiceProtos.QueryResponseInRegion.Builder builderInRegion = WelbevikServiceProtos.QueryResponseInRegion.newBuilder();
                        builderInRegion.setError(true);
                        builderInRegion.setCount(0);
                        builderInRegion.setRegion(ByteString.copyFromUtf8(region.getRegionInfo().getRegionNameAsString()));
                        future.complete(builderInRegion.build());
                    }
                    return "";
                    }, batchQueryExecutor);
                futures.add(future);
            }
            for (CompletableFuture<WelbevikServiceProtos.QueryResponseInRegion> future : futures) {
                // Waits in submission order. The first future that failed throws out of the loop,
                // and a single error response is sent without waiting on the rest.
                WelbevikServiceProtos.QueryResponseInRegion queryResponseInRegion = future.get();
                builder.addResponses(queryResponseInRegion);
            }
            if (queryRegionsFromclient) {
                // Example: the client names regions A, B and C, and only A and B are open here.
                // The response then holds the results for A and B plus an error entry with count 0
                // for C.
                for (String regionName:queryRegionList) {
                    WelbevikServiceProtos.QueryResponseInRegion.Builder builderInRegion= WelbevikServiceProtos.QueryResponseInRegion.newBuilder();
                    builderInRegion.setError(true);
                    builderInRegion.setCount(0);
                    builderInRegion.setRegion(ByteString.copyFromUtf8(regionName));
                    WelbevikServiceProtos.QueryResponseInRegion queryResponseInRegion = builderInRegion.build();
                    builder.addResponses(queryResponseInRegion);
                }
            }
            response = builder.build();
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query failed due to " + e.getMessage(), e);
            }
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(
                    e.getCause() instanceof ParseException ? (ParseException) e.getCause() : e));
            builder.setError(true);
            response = builder.build();

        } finally {
            done.run(response);
        }
    }

    @Override
    public void tag(RpcController controller, WelbevikServiceProtos.TaggingRequest request,
                    RpcCallback<WelbevikServiceProtos.TaggingResponse> done) {

        WelbevikServiceProtos.TaggingResponse.Builder builder = WelbevikServiceProtos.TaggingResponse.newBuilder();
        WelbevikServiceProtos.TaggingResponse responese = null;
        List<WelbevikServiceProtos.TaggingValue> values = request.getValuesList();
        try {

            if (values != null) {
                // index stays outside the loop so the catch knows where processing stopped.
                // Example: with 5 values and the third throwing, index is 2 and values 3 to 5 are
                // returned as failed. If the executor check fails, index is 0 and all values are
                // returned.
                int index = 0;
                try {
                    ensureQueryExecutorInitialized();
                    for (; index < values.size(); index++) {
                        internalTag(values.get(index), true);
                    }
                } catch (Exception e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Tag failed", e);
                    }
                    for (int j = index;  j < values.size(); j++) {
                        builder.addFailedValues(values.get(j));
                    }
                    // This handler sets no controller exception; callers must read the error flag
                    // and the failed values.
                    builder.setError(true);
                }
            }

        } finally {

            responese = builder.build();
            done.run(responese);
        }

    }

    @Override
    public void tearTag(RpcController controller, WelbevikServiceProtos.TearTagRequest request,
                        RpcCallback<WelbevikServiceProtos.TearTagResponse> done) {

        WelbevikServiceProtos.TearTagResponse.Builder builder = WelbevikServiceProtos.TearTagResponse.newBuilder();
        WelbevikServiceProtos.TearTagResponse responese = null;

        List<WelbevikServiceProtos.TaggingValue> values = request.getValuesList();
        try {

            if (values != null) {
                int index = 0;
                try {
                    ensureQueryExecutorInitialized();
                    for (; index < values.size(); index++) {
                        internalTag(values.get(index), false);
                    }
                } catch (Exception e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Tear tag failed", e);
                    }
                    for (int j = index;  j < values.size(); j++) {
                        builder.addFailedValues(values.get(j));
                    }
                    builder.setError(true);
                }

            }
        } finally {
            responese = builder.build();
            done.run(responese);
        }

    }


    @Override
    public void listResults(RpcController controller, WelbevikServiceProtos.ListResultsRequest request,
                            RpcCallback<WelbevikServiceProtos.ListResultsResponse> done) {

        WelbevikServiceProtos.ListResultsResponse responese = null;

        try {
            ensureQueryExecutorInitialized();
            responese = this.queryExecutor.listResults(request);

        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("List results failed due to " + e.getMessage());
            }
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            WelbevikServiceProtos.ListResultsResponse.Builder builder = WelbevikServiceProtos.ListResultsResponse.newBuilder();
            builder.setError(true);
            responese = builder.build();

        } finally {
            done.run(responese);
        }
    }

    @Override
    public void getInternalTagHostID(RpcController controller, WelbevikServiceProtos.GetTagHostIdRequest request,
                                     RpcCallback<WelbevikServiceProtos.GetTagHostIdResponse> done) {
        WelbevikServiceProtos.GetTagHostIdResponse response = null;

        try {
            ensureQueryExecutorInitialized();
            response = this.queryExecutor.getInternalTagHostID(request);

        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("List results failed due to " + e.getMessage());
            }
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            WelbevikServiceProtos.GetTagHostIdResponse.Builder builder = WelbevikServiceProtos.GetTagHostIdResponse.newBuilder();
            builder.setError(true);
            response = builder.build();

        } finally {
            done.run(response);
        }
    }

    @Override
    public void reloadStaticTag(RpcController controller, WelbevikServiceProtos.ReloadStaticTagRequest request,
                                RpcCallback<WelbevikServiceProtos.ReloadStaticTagResponse> done) {

        WelbevikServiceProtos.ReloadStaticTagResponse.Builder builder = WelbevikServiceProtos.ReloadStaticTagResponse.newBuilder();

        try {

            boolean success = this.tagZone.reloadStaticBitmap();
            builder.setError(!success);

        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Reload static tag failed due to " + e.getMessage());
            }
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            builder.setError(true);

        } finally {
            done.run(builder.build());
        }
    }

    @Override
    public void loadStaticBitmapFiles(RpcController controller,
                                      WelbevikServiceProtos.LoadStaticBitmapFilesRequest request,
                                      RpcCallback<WelbevikServiceProtos.LoadStaticBitmapFilesResponse> done) {
        WelbevikServiceProtos.LoadStaticBitmapFilesResponse.Builder builder = WelbevikServiceProtos.LoadStaticBitmapFilesResponse.newBuilder();
        try {
            String inputDir = request.getInputDir();
            boolean incLoad = request.getIncLoad();
            WelbevikFileSystem welbevikFileSystem = tagZone.getWelbevikFileSystem();
            FileSystem fs = FileSystem.get(conf);
            Path checkPointDir = null;
            // Incremental load moves files from inputDir/zoneName into checkpoint/zoneName, so
            // each zone moves only its own files.
            if (incLoad) {
                checkPointDir = welbevikFileSystem.findoutLatestCheckPointPath(tagZone.getTagHostGroup());

                if (checkPointDir != null) {
                    String srcPath = new Path(inputDir, tagZone.getTagZoneName()).toString();
                    String dstPath = new Path(checkPointDir, tagZone.getTagZoneName()).toString();
                    HBaseUtils.checkAndCreateTagZoneDir(welbevikFileSystem, dstPath);
                    List<String> incBMFiles = welbevikFileSystem.listIncBMFiles(srcPath);
                    if (incBMFiles != null && !incBMFiles.isEmpty()) {
                        for (String incBMFile : incBMFiles) {
                            String dstFilePath = new Path(dstPath, new Path(incBMFile).getName()).toString();
                            welbevikFileSystem.rename(incBMFile, dstFilePath);
                        }
                    }
                    LOG.info("Move inc bitmap files to the latest checkpoint:" + checkPointDir.getName());
                    // Returning inside try still runs finally, so the client gets a response with
                    // no error set.
                    return;
                } else {
                    // With no checkpoint, only the zone for which isFristTagZone holds does the
                    // full load, because it renames the whole shared input directory. Every other
                    // zone returns with no error.
                    if (!tagZone.isFristTagZone()) return;
                    LOG.info("No latest checkpoint, switch to full load.");
                    incLoad = false;
                }
            }

            if (!incLoad) {
                Path rootPath = welbevikFileSystem.getRootPath();
                // Checkpoint path is root/tagHostGroup/currentMillis, so a later full load gets a
                // newer directory name.
                checkPointDir = new Path(new Path(rootPath, tagZone.getTagHostGroup()),
                        String.valueOf(System.currentTimeMillis()));
                LOG.info("Move full bitmap files to new checkpoint: " + checkPointDir.getName());
            }

            fs.rename(new Path(inputDir), checkPointDir);
            setOwnerAndPermission(fs, checkPointDir);
            // Only a full load creates a new checkpoint, so only a full load clears expired
            // checkpoints.
            if (!incLoad) HdfsUtils.clearExpiredCheckPoint(fs,this.conf,tagZone.getTagHostGroup());

        }catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Reload static tag failed due to ",e);
            }
            ResponseConverter.setControllerException(controller, HBaseUtils.convertException(e));
            builder.setError(true);

        } finally {
            done.run(builder.build());
        }

    }

    @Override
    public void mutateStaticTag(RpcController controller, WelbevikServiceProtos.MutateStaticTagRequest request,
                                RpcCallback<WelbevikServiceProtos.MutateStaticTagResponse> done) {
        WelbevikServiceProtos.MutateStaticTagResponse.Builder builder = WelbevikServiceProtos.MutateStaticTagResponse.newBuilder();

        try {
            boolean delete = request.getDelete();
            String tagKey = request.getTagKey();
            int tagId = request.getTagId();

            if (LOG.isInfoEnabled()) {
                LOG.warn((delete? "Deleting":"Adding") + " a static tag, " +"tagKey= "+tagKey+", tagId=" + tagId );
            }


            boolean success = false;

            if (delete){
                success = this.tagZone.deleteBitmap(tagKey);
            }else {
                success = this.tagZone.addNewBitmap(tagKey,tagId);
            }

            builder.setError(!success);

        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Mutate static tag failed due to " + e.getMessage());
            }
            builder.setError(true);

        } finally {
            done.run(builder.build());
        }
    }

    private void setOwnerAndPermission(FileSystem fs, Path checkPointDir) throws IOException {

        Path rootPath = new Path(conf.get("welbevik.data.root","/welbevik"));
        FileStatus rootStatus = fs.getFileStatus(rootPath);
        FsPermission permission = rootStatus.getPermission();
        fs.setPermission(checkPointDir, permission);
        fs.setOwner(checkPointDir, rootStatus.getOwner(), rootStatus.getGroup());
    }

    private boolean findAndTag(HRegion region, Put put,byte[] family, byte[] qualifier, boolean staticTag) throws IOException {

        byte[] tagHostID = put.getRow();
        List<Cell> cells = put.get(family, qualifier);
        if (cells!= null && cells.size() > 0) {
            Cell tagCell = cells.get(0);
            byte[] tagKey = CellUtil.cloneValue(tagCell);
            ensureQueryExecutorInitialized();
            int position = this.queryExecutor.getBitmapPosition(tagHostID);
            String tagKeyStr = Bytes.toString(tagKey);

            if (staticTag) {
                this.tagZone.tag(tagKeyStr,position);
            } else {
                this.tagZone.dynamicTag(tagKeyStr,position);
            }
            return true;
        }
        return false;
    }


    private void internalTag(WelbevikServiceProtos.TaggingValue value, boolean append) throws IOException {
        // Sets or clears one tag for each listed host. append true adds the bit positions and
        // false removes them. An empty or missing host list does nothing.
        ByteString tagName = value.getTagName();
        List<ByteString> tagHostIDs = value.getTagHostIdsList();
        int ids;
        if (tagHostIDs == null || (ids = tagHostIDs.size()) == 0) {
            return;
        }
        // A single host uses the scalar overload and skips building an array.
        if (ids == 1) {
            int position = this.queryExecutor.getBitmapPosition(tagHostIDs.get(0).toByteArray());
            if (append) {
                this.tagZone.dynamicTag(Bytes.toString(tagName.toByteArray()),position);
            } else {
                this.tagZone.tearDynamicTag(Bytes.toString(tagName.toByteArray()),position);
            }

        } else {
            // Positions keep the order of the host IDs in the request, one for each ID.
            int[] positions = new int[ids];
            int pos = 0;
            for (ByteString tagHostID : tagHostIDs) {
                positions[pos++] = this.queryExecutor.getBitmapPosition(tagHostID.toByteArray());
            }

            if (append) {
                this.tagZone.dynamicTag(Bytes.toString(tagName.toByteArray()),positions);
            } else {
                this.tagZone.tearDynamicTag(Bytes.toString(tagName.toByteArray()),positions);
            }
        }
    }


    private void internalDirectWrite(HRegion region,WelbevikServiceProtos.TaggingValue value) throws IOException {
        // Read-modify-write of one dynamic posting-list row under its row lock, so concurrent
        // writers to the same tag cannot lose each other's bits. The row key comes from the zone
        // prefix and the tag name.
        ensureQueryExecutorInitialized();
        List<ByteString> tagHostIDs = value.getTagHostIdsList();
        ByteString tagName = value.getTagName();
        int[] positions = new int[tagHostIDs.size()];
        for (int i = 0; i< tagHostIDs.size(); i++) {
            positions[i] = this.queryExecutor.getBitmapPosition(tagHostIDs.get(i).toByteArray());
        }
        byte[] rowKey = WelbevikRowKeys.encodeRowKeyOfDynamicTagPostingList(this.tagZonePrefix,Bytes.toString(tagName.toByteArray()));
        Region.RowLock rowLock = region.getRowLock(rowKey);
        try {
            Get get = new Get(rowKey);
            get.addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER);
            RoaringBitmap rb = new RoaringBitmap();
            Result result = region.get(get);
            if (result != null && !result.isEmpty()) {
                byte[] bitmapValue = result.getValue(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT,WelbevikConstants.TAGZONE_QUALIFIER);
                try{
                    rb.deserialize(new DataInputStream(new ByteArrayInputStream(bitmapValue)));
                }catch (Exception e){
                    LOG.warn("Deserialize from record failed, create a new bitmap.");
                }
            }

            for (int position:positions) {
                rb.add(position);
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            try {
                rb.serialize(out);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            byte[] byteArray = byteStream.toByteArray();
            Put put = new Put(rowKey);
            put.addColumn(WelbevikConstants.TAGZONE_DYNAMIC_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER, byteArray);
            region.put(put);
        }finally {
            // Released in finally so a failed get or put never leaves the row locked.
            rowLock.release();
            rowLock = null;
        }

    }

    public void ensureQueryExecutorInitialized() throws IOException {
        // Guard used by most RPC handlers and by the put hook; queryExecutor is null when postOpen
        // failed or has not run yet.
        if (this.queryExecutor == null) {
            throw new IOException("QueryExecutor was not initialized");
        }
    }

    static QueryExecutor initializeQueryExecutor(HRegion region,TagZone tagZone, String className,
                                                 boolean dumpTracingLogs ) {
        Class<?> implClass = null;


        try {
            implClass = WelbevikCoprocessor.class.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Query executor class "+className+" was not found. Will use default class",e);
            }
            return null;
        }

        Constructor<?> constructor = null;
        try {
            // getConstructor matches parameter types exactly, so the class needs a public
            // constructor taking a boxed Boolean; one declared with primitive boolean is not found
            // and the default executor is used.
            constructor = implClass.getConstructor(HRegion.class, TagZone.class, Boolean.class);
        } catch (NoSuchMethodException | SecurityException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Get default constructor failed for query executor class "+className+". Will use default class",e);
            }
            return null;
        }

        try {
            return (QueryExecutor)constructor.newInstance(region, tagZone, dumpTracingLogs);
        } catch (InstantiationException  | IllegalAccessException | IllegalArgumentException  | InvocationTargetException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Construct executor class "+className+" failed. Will use default class",e);
            }
            return null;
        }

    }

    private static void createExecutor(Configuration conf) {
        // Called under LOCK, and each pool is created only if still null, so a repeated call keeps
        // the pools that already exist.
        if (bitmapOpenExecutor == null) {
            bitmapOpenExecutor = ThreadPoolUtils.createWelbevikOpenRegionExecutor(conf);
        }
        if (bitmapQueryExecutor == null) {
            bitmapQueryExecutor = ThreadPoolUtils.createWelbevikQueryExecutor(conf);
        }
        if (batchQueryExecutor == null) {
            batchQueryExecutor = ThreadPoolUtils.createWelbevikBatchQueryExecutor(conf);
        }
    }

    private static void createConnection(Configuration conf) throws IOException {
            // Re-checked inside the caller's lock so concurrent starts build one shared
            // connection.
            if (connection == null) {
                connection = ConnectionFactory.createConnection(conf, bitmapOpenExecutor);
            }
    }


    private void checkAndCreateBitmapDir() throws IOException {
        // The tag host table name is derived from this region's table qualifier, and the bitmap
        // directory is created for that table if it is absent.
        String tagZoneTableName = this.env.getRegionInfo().getTable().getQualifierAsString();
        String tagHostTableName = HBaseUtils.getTagHostTableName(tagZoneTableName);
        HBaseUtils.checkAndCreateBitmapDir(this.env.getConfiguration(),tagHostTableName);
    }
}
