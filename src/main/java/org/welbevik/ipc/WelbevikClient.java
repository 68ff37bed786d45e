/*
 * Client-side calls against a tag-zone HBase table, each sent as a coprocessor RPC to one region,
 * a key range, or every region: tagging and untagging host IDs, distributed queries with
 * per-region retry, internal ID lookup, static tag reload, bitmap loading and mutation, and
 * mapping internal row IDs back to host IDs. Most entry points first call
 * ensureTagZoneIdInitialized, which loads the region layout once into two maps: region prefix to
 * zone index, and zone index to prefix. Batch tagging uses the first map to group IDs by region.
 * listTagHosts uses the second to decode "zone#pos" IDs. Each RPC waits on a blocking callback and
 * rethrows any failure the controller recorded; the results are folded into a Batch.Callback
 * object.
 */
package org.welbevik.ipc;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.WelbevikTable;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.welbevik.client.QueryRequest;
import org.welbevik.client.QueryResult;
import org.welbevik.common.HBaseUtils;
import org.welbevik.common.WelbevikConstants;
import org.welbevik.common.WelbevikRowKeys;
import org.welbevik.filter.TFilter;
import org.welbevik.filter.WelbevikFilterUtil;
import org.welbevik.protobuf.WelbevikServiceProtos;
import org.welbevik.protobuf.WelbevikServiceProtos.GetTagHostIdRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.GetTagHostIdResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.LoadStaticBitmapFilesRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.LoadStaticBitmapFilesResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.MarcoTag;
import org.welbevik.protobuf.WelbevikServiceProtos.MutateStaticTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.MutateStaticTagResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.QueryResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.ReloadStaticTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.ReloadStaticTagResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.TaggingRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.TaggingResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.TaggingValue;
import org.welbevik.protobuf.WelbevikServiceProtos.WelbevikService;
import org.welbevik.protobuf.WelbevikServiceProtos.TearTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.TearTagResponse;

public class WelbevikClient {

	private static final Log LOG = LogFactory.getLog(WelbevikClient.class);

	private final Connection connection;

	/**
	 * Ordered by unsigned byte comparison so that floorEntry returns the greatest region prefix
	 * not above a host ID, which is the prefix of the region holding that ID.
	 */
	final ConcurrentSkipListMap<byte[],Integer> prefix2ZoneID = new ConcurrentSkipListMap<byte[],Integer>(Bytes.BYTES_COMPARATOR);

	/**
	 * Reverse of prefix2ZoneID, keyed by the region's position in start-key order; both maps are
	 * filled together under LOCK.
	 */
	final Map<Integer,byte[]> zoneID2Prefix = new HashMap<Integer,byte[]>();

	private byte[][] tagZoneStartKeys;

	private List<String> tagZoneRegionNames = Lists.newArrayList();

	/**
	 * Volatile and set only after both maps and the region name list are filled, so a thread that
	 * sees true also sees the loaded data without taking LOCK.
	 */
	private volatile boolean tagZonePartitionLoaded = false;

	private final Object LOCK = new Object();

	private TableName tagZoneTableName;

	private boolean dumpMetrics;

	/**
	 * Static, so it is shared by all instances; every constructor overwrites it from its own
	 * connection's hbase.client.retries.number, which defaults to 5. It caps the attempts made by
	 * the private query method.
	 */
	private static int CLIENT_RETRIES_NUMBER;

	public WelbevikClient(Connection connection,TableName tagZoneTableName) {
		this(connection, tagZoneTableName,false);
	}

	public WelbevikClient(Connection connection,TableName tagZoneTableName,boolean dumpMetrics) {
		this.connection = connection;
		this.tagZoneTableName = tagZoneTableName;
		this.dumpMetrics = dumpMetrics;
		CLIENT_RETRIES_NUMBER = connection.getConfiguration().getInt("hbase.client.retries.number", 5);
	}

	/**
	 * A single ID is sent straight to the region containing it. Several IDs are grouped by region
	 * prefix and sent as one request per region. Failed values from every response are gathered,
	 * and one IOException is thrown after all regions have been tried.
	 */
	public void tag(byte[][] tagHostIDs,byte[] tagName) throws ServiceException, Throwable{
		List<TaggingValue> totalFailedValues = new ArrayList<TaggingValue>();
		//single tag
		if(tagHostIDs.length == 1){
			byte[] tagHostID = tagHostIDs[0];
			TaggingRequest request = buildTaggingRequest(tagHostID, tagName);
			try (Table table = connection.getTable(tagZoneTableName) ){
				// The host ID is both start and stop row, so the coprocessor runs only on the
				// region whose range contains that row.
				taggingPerRegion(table, tagHostID, request, totalFailedValues);
			}
		}else{
			ensureTagZoneIdInitialized();
			// A comparator-based TreeMap is needed because byte[] uses identity equality; with it,
			// IDs that resolve to equal prefixes share one builder.
			TreeMap<byte[],TaggingValue.Builder> requests = new TreeMap<byte[],TaggingValue.Builder>(Bytes.BYTES_COMPARATOR);
			for(byte[] tagHostID : tagHostIDs){
				// Example with prefixes {A, M}: host ID "K1" floors to A, "Z9" floors to M, and an
				// ID sorting before A gets null and falls back to the first-region prefix.
				Entry<byte[], Integer> e = prefix2ZoneID.floorEntry(tagHostID);
				byte[] prefix;
				if(e == null){
					prefix = WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
				}else{
					prefix = e.getKey();
				}
				TaggingValue.Builder builder = requests.get(prefix);
				if(builder == null){
					builder = TaggingValue.newBuilder();
					builder.setTagName(ByteString.copyFrom(tagName));
					requests.put(prefix, builder);
				}
				builder.addTagHostIds(ByteString.copyFrom(tagHostID));
			}
			try (Table table = connection.getTable(tagZoneTableName) ){
				for(Entry<byte[], TaggingValue.Builder> entry : requests.entrySet()){
					byte[] key = entry.getKey();
					TaggingValue.Builder builder = entry.getValue();
					TaggingRequest.Builder requestBuilder = TaggingRequest.newBuilder();
					requestBuilder.addValues(builder.build());
					TaggingRequest request = requestBuilder.build();
					// The prefix is used as both start and stop row, so each grouped request
					// reaches only the region containing that prefix row.
					taggingPerRegion(table, key, request, totalFailedValues);
				}
			}
		}
		// Only the presence of failures is reported; the collected TaggingValue details are not
		// included in the exception.
		if(totalFailedValues.size() > 0){
			throw new IOException("Insert new tag information failed.");
		}
	}

	/**
	 * Same grouping and failure handling as tag, but it sends TearTagRequest messages to the
	 * tearTag RPC.
	 */
	public void tearTag(byte[][] tagHostIDs,byte[] tagName) throws ServiceException, Throwable{
		List<TaggingValue> totalFailedValues = new ArrayList<TaggingValue>();
		//single tear
		if(tagHostIDs.length == 1){
			byte[] tagHostID = tagHostIDs[0];
			TearTagRequest request = buildTearTagRequest(tagHostID, tagName);
			try (Table table = connection.getTable(tagZoneTableName) ){
				tearTagPerRegion(table, tagHostID, request,totalFailedValues);
			}
		}else{
			ensureTagZoneIdInitialized();
			TreeMap<byte[],TaggingValue.Builder> requests = new TreeMap<byte[],TaggingValue.Builder>(Bytes.BYTES_COMPARATOR);
			for(byte[] tagHostID : tagHostIDs){
				Entry<byte[], Integer> e = prefix2ZoneID.floorEntry(tagHostID);
				byte[] prefix;
				if(e == null){
					prefix = WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
				}else{
					prefix = e.getKey();
				}
				TaggingValue.Builder builder = requests.get(prefix);
				if(builder == null){
					builder = TaggingValue.newBuilder();
					builder.setTagName(ByteString.copyFrom(tagName));
					requests.put(prefix, builder);
				}
				builder.addTagHostIds(ByteString.copyFrom(tagHostID));
			}
			try (Table table = connection.getTable(tagZoneTableName) ){
				for(Entry<byte[], TaggingValue.Builder> entry : requests.entrySet()){
					byte[] key = entry.getKey();
					TaggingValue.Builder builder = entry.getValue();
					TearTagRequest.Builder requestBuilder = TearTagRequest.newBuilder();
					requestBuilder.addValues(builder.build());
					TearTagRequest request = requestBuilder.build();
					tearTagPerRegion(table, key, request, totalFailedValues);
				}
			}
		}
		if(totalFailedValues.size() > 0){
			throw new IOException("Tear tag information failed.");
		}
	}

	public QueryResult query(final QueryRequest request) throws ServiceException, Throwable {
		return query(request, null, null);
	}

	/**
	 * Retried batch querying is used only when the table is a WelbevikTable and no key bounds are
	 * given. Otherwise one coprocessorService pass runs over [startKey, endKey] using the plain
	 * query RPC, with no retry loop. The request ID is the start time in milliseconds as a string.
	 */
	public QueryResult query(final QueryRequest request,final byte[] startKey, final byte[] endKey) throws ServiceException, Throwable {
		ensureTagZoneIdInitialized();
		long wholeStart = System.currentTimeMillis();
		String requestID = wholeStart + "";
		QueryMetrics metrics  = null;
		if(dumpMetrics){
			metrics = new QueryMetrics(requestID);
		}
		// The callback is built before either path runs, so both paths feed the same accumulator;
		// its result is taken after the table is closed.
		QueryCallback queryCallback = new QueryCallback(this,metrics, request.getFirstPageSize(),tagZoneRegionNames);
		try (final Table table = connection.getTable(tagZoneTableName)) {
			if(table instanceof WelbevikTable && startKey == null && endKey == null){
				//try to use retryer to handle exceptions
				ArrayList<Pair<byte[], byte[]>> startKeyEndKeys = null;
				// On the first attempt the region list is null and the request carries no region
				// restriction.
				query((WelbevikTable)table,startKeyEndKeys, request, requestID, queryCallback);
			}else{
				final WelbevikServiceProtos.QueryRequest queryReq = buildQueryRequest(request, requestID,null);
				table.coprocessorService(WelbevikService.class, startKey, endKey, new Batch.Call<WelbevikService, QueryResponse>() {
					@Override
					public QueryResponse call(WelbevikService instance) throws IOException {
						ServerRpcController controller = new ServerRpcController();
						BlockingRpcCallback<QueryResponse> rpcCallback = new BlockingRpcCallback<>();
						instance.query(controller, queryReq, rpcCallback);
						QueryResponse response = rpcCallback.get();
						if (controller.failedOnException()) {
							throw controller.getFailedOn();
						}
						return response;
					}
				}, queryCallback);
			}
		}
		// This end time covers opening the table, the region calls and the callback processing;
		// result building is timed separately.
		long distributedQueryAndProcessEnd = System.currentTimeMillis();
		QueryResult result =  queryCallback.createResult();
		if(metrics != null){
			long wholeEnd = System.currentTimeMillis();
			metrics.setDistributedQueryTime(distributedQueryAndProcessEnd-wholeStart);
			metrics.setResultBuildTime(wholeEnd-distributedQueryAndProcessEnd);
			metrics.setTotalLatency(wholeEnd - wholeStart);
			metrics.prettyPrint();
		}
		return result;
	}

	/**
	 * Up to CLIENT_RETRIES_NUMBER attempts. After an attempt, if the callback reports no error but
	 * some regions failed, those regions' key ranges are looked up again and the failed list is
	 * cleared. The request is rebuilt for only the regions returned, and the loop sleeps 1 s, 2 s,
	 * and so on before retrying. With 5 attempts it sleeps 1 to 4 s and throws on the fifth
	 * failing attempt. In any other case the loop ends.
	 */
	private void query(final WelbevikTable table,List<Pair<byte[],byte[]>> startKeyEndKeys,final QueryRequest request,final String requestID, QueryCallback queryCallback) throws Throwable{
		WelbevikServiceProtos.QueryRequest queryReq = buildQueryRequest(request, requestID, null);
		for (int i=0; i < CLIENT_RETRIES_NUMBER; i++) {
			// The anonymous Batch.Call can only capture an effectively final variable, and
			// queryReq is reassigned between attempts.
			final WelbevikServiceProtos.QueryRequest finalQueryReq = queryReq;
			table.retryCoprocessorService(WelbevikService.class, startKeyEndKeys , new Batch.Call<WelbevikService, QueryResponse>() {
				@Override
				public QueryResponse call(WelbevikService instance) throws IOException {
					ServerRpcController controller = new ServerRpcController();
					BlockingRpcCallback<QueryResponse> rpcCallback = new BlockingRpcCallback<QueryResponse>();
					instance.batchQuery(controller, finalQueryReq, rpcCallback);
					QueryResponse response = rpcCallback.get();
					if (controller.failedOnException()) {
						throw controller.getFailedOn();
					}
					return response;
				}
			}, queryCallback);

			if(!queryCallback.hasError() && queryCallback.hasFailedRegions()){
				if(i == CLIENT_RETRIES_NUMBER-1){
					throw new IOException("Query failed. " +queryCallback.getFailedRegions());
				}
				List<String> failedRegions = queryCallback.getFailedRegions();
				Pair<List<Pair<byte[], byte[]>>,List<String>> updateRegions = table.getRegionStartKeyEndKeys(failedRegions);
				startKeyEndKeys = updateRegions.getFirst();
				queryCallback.cleanFailedRegions();
				// The second element of the pair holds the region names the rebuilt request is
				// limited to.
				queryReq = buildQueryRequest(request, requestID, updateRegions.getSecond());
				Thread.sleep(1000*(i+1));
			}else{
				break;
			}
		}
	}

	/**
	 * Copies the scalar options as they are, and adds interest tags and the filter only when
	 * present. Each macro tag becomes a nested request built recursively with the same request ID
	 * and no region list. Region names are added only when the list is non-null and non-empty.
	 */
	private WelbevikServiceProtos.QueryRequest buildQueryRequest(QueryRequest request,String requestID, List<String> queryRegions) throws IOException{
		WelbevikServiceProtos.QueryRequest.Builder requestBuilder = WelbevikServiceProtos.QueryRequest.newBuilder();
		requestBuilder.setCondition(request.getCondition());
		requestBuilder.setCountOnly(request.isCountOnly());
		requestBuilder.setFirstPageSize(request.getFirstPageSize());
		requestBuilder.setLimit(request.getLimit());
		requestBuilder.setMinimumNumberShouldMatch(request.getMinimumNumberShouldMatch());
		requestBuilder.setMinimumScoreShouldMatch(request.getMinimumScoreShouldMatch());
		requestBuilder.setCountOfGroups(request.isCountOfGroups());
		requestBuilder.setScoreDynamicTag(request.isScoreDynamicTag());
		requestBuilder.setRequestID(requestID);
		List<String> interestTags = request.getInterestTags();
		if(interestTags != null){
			requestBuilder.addAllInterestTags(interestTags);
		}
		TFilter filter = request.getFilter();
		if(filter != null){
			requestBuilder.setFilter(WelbevikFilterUtil.toFilter(filter));
		}
		Map<String, QueryRequest> marcoTags = request.getMarcoTags();
		if(marcoTags != null && !marcoTags.isEmpty()){
			for(Entry<String, QueryRequest> entry : marcoTags.entrySet()){
				MarcoTag.Builder marcoTagBuilder = MarcoTag.newBuilder();
				marcoTagBuilder.setTagName(entry.getKey());
				marcoTagBuilder.setQueryRequest(buildQueryRequest(entry.getValue(), requestID,null));
				requestBuilder.addMarcoTags(marcoTagBuilder.build());
			}
		}
		if(queryRegions != null && !queryRegions.isEmpty()){
			for(String region : queryRegions){
				requestBuilder.addQueryRegions(region);
			}
		}
		return requestBuilder.build();
	}

	/**
	 * The string is turned into UTF-8 bytes and used as both start and stop row, so only the
	 * region holding that row answers. The callback keeps the returned int.
	 */
	public int getInternalTagHostID(String tagHostID) throws ServiceException, Throwable{
		ensureTagZoneIdInitialized();
		byte[] tagHostIDBT = Bytes.toBytes(tagHostID);
		GetTagHostIdRequest.Builder builder = GetTagHostIdRequest.newBuilder();
		ByteString bs = ByteString.copyFrom(tagHostIDBT);
		builder.setTagHostId(bs);
		final GetTagHostIdRequest req = builder.build();
		GetInternalIDCallback queryCallback = new GetInternalIDCallback();
		try (Table table = connection.getTable(tagZoneTableName) ){
			 table.coprocessorService(WelbevikService.class, tagHostIDBT, tagHostIDBT,new Batch.Call<WelbevikService, GetTagHostIdResponse>() {
				@Override
				public GetTagHostIdResponse call(WelbevikService instance) throws IOException {
					ServerRpcController controller = new ServerRpcController();
					BlockingRpcCallback<GetTagHostIdResponse> rpcCallback = new BlockingRpcCallback<GetTagHostIdResponse>();
					instance.getInternalTagHostID(controller, req, rpcCallback);
					GetTagHostIdResponse response = rpcCallback.get();
					if (controller.failedOnException()) {
						throw controller.getFailedOn();
					}
					return response;
				}
			}, queryCallback);
		}
		return queryCallback.tagHostID;
	}

	public boolean reloadStaticTag() throws ServiceException, Throwable{
		ensureTagZoneIdInitialized();

		ReloadStaticTagRequest.Builder builder = ReloadStaticTagRequest.newBuilder();
		final ReloadStaticTagRequest req = builder.build();
		ReloadStaticTagCallback callback = new ReloadStaticTagCallback();
		try (Table table = connection.getTable(tagZoneTableName) ){
			// Null start and stop rows send the request to every region of the table.
			table.coprocessorService(WelbevikService.class, null, null,new Batch.Call<WelbevikService, ReloadStaticTagResponse>() {
				@Override
				public ReloadStaticTagResponse call(WelbevikService instance) throws IOException {
					ServerRpcController controller = new ServerRpcController();
					BlockingRpcCallback<ReloadStaticTagResponse> rpcCallback = new BlockingRpcCallback<ReloadStaticTagResponse>();
					instance.reloadStaticTag(controller, req, rpcCallback);
					ReloadStaticTagResponse response = rpcCallback.get();
					if (controller.failedOnException()) {
						throw controller.getFailedOn();
					}
					return response;
				}
			}, callback);
		}
		return callback.success;
	}

	private class ReloadStaticTagCallback implements Batch.Callback<ReloadStaticTagResponse> {

		/**
		 * Starts true and is only ever set to false, so one null or error response from any region
		 * makes the whole call report failure.
		 */
		boolean success = true;
		@Override
		public void update(byte[] region, byte[] row, ReloadStaticTagResponse response) {
			if(response == null || response.getError()){
				success = false;
			}
		}
	}

	/**
	 * With incLoad false, the stop row is the first-region prefix, which limits the call to the
	 * key range ending there. With incLoad true, the stop row is null and every region is called.
	 */
	public boolean loadStaticBitmapFiles(String filesDir,boolean incLoad) throws ServiceException, Throwable{
		ensureTagZoneIdInitialized();

		LoadStaticBitmapFilesRequest.Builder builder = LoadStaticBitmapFilesRequest.newBuilder();
		builder.setInputDir(filesDir);
		builder.setIncLoad(incLoad);
		final LoadStaticBitmapFilesRequest req = builder.build();

		byte[] stopRow = WelbevikConstants.TAGZONE_FIRST_REGION_PREFIX;
		if(incLoad){
			stopRow = null;
		}

		LoadStaticBitmapFilesCallback callback = new LoadStaticBitmapFilesCallback();
		try (Table table = connection.getTable(tagZoneTableName) ){
			table.coprocessorService(WelbevikService.class, null, stopRow,new Batch.Call<WelbevikService, LoadStaticBitmapFilesResponse>() {
				@Override
				public LoadStaticBitmapFilesResponse call(WelbevikService instance) throws IOException {
					ServerRpcController controller = new ServerRpcController();
					BlockingRpcCallback<LoadStaticBitmapFilesResponse> rpcCallback = new BlockingRpcCallback<LoadStaticBitmapFilesResponse>();
					instance.loadStaticBitmapFiles(controller, req, rpcCallback);
					LoadStaticBitmapFilesResponse response = rpcCallback.get();
					if (controller.failedOnException()) {
						throw controller.getFailedOn();
					}
					return response;
				}
			}, callback);
		}
		return callback.success;
	}

	private class LoadStaticBitmapFilesCallback implements Batch.Callback<LoadStaticBitmapFilesResponse> {

		boolean success = true;
		@Override
		public void update(byte[] region, byte[] row, LoadStaticBitmapFilesResponse response) {
			if(response == null || response.getError()){
				success = false;
			}
		}
	}

	/**
	 * Sent to every region; the result is false if any region returns a null response or sets the
	 * error flag.
	 */
	public boolean mutateStaticTag(boolean delete,String tagKey, int tagId) throws ServiceException, Throwable{
		ensureTagZoneIdInitialized();
		MutateStaticTagRequest.Builder builder = MutateStaticTagRequest.newBuilder();
		builder.setDelete(delete).setTagKey(tagKey).setTagId(tagId);
		final MutateStaticTagRequest req = builder.build();
		MutateStaticTagCallback callback = new MutateStaticTagCallback();
		try (Table table = connection.getTable(tagZoneTableName) ){
			table.coprocessorService(WelbevikService.class, null, null,new Batch.Call<WelbevikService, MutateStaticTagResponse>() {
				@Override
				public MutateStaticTagResponse call(WelbevikService instance) throws IOException {
					ServerRpcController controller = new ServerRpcController();
					BlockingRpcCallback<MutateStaticTagResponse> rpcCallback = new BlockingRpcCallback<MutateStaticTagResponse>();
					instance.mutateStaticTag(controller, req, rpcCallback);
					MutateStaticTagResponse response = rpcCallback.get();
					return response;
				}
			}, callback);
		}
		return callback.success;
	}

	private class MutateStaticTagCallback implements Batch.Callback<MutateStaticTagResponse> {

		boolean success = true;
		@Override
		public void update(byte[] region, byte[] row, MutateStaticTagResponse response) {
			if(response == null || response.getError()){
				success = false;
			}
		}
	}

	private class GetInternalIDCallback implements Batch.Callback<GetTagHostIdResponse> {

		/**
		 * Stays 0 if update is never called.
		 */
		int tagHostID;
		@Override
		public void update(byte[] region, byte[] row, GetTagHostIdResponse response) {
			this.tagHostID = response.getTagHostId();
		}
	}

	/**
	 * Each "zone#pos" ID becomes a Get, and all Gets are sent in one batch. Missing or empty rows
	 * are skipped, so the returned list can be shorter than the input and its positions may not
	 * match the input order.
	 */
	public List<byte[]> listTagHosts(List<String> internalRowIds) throws ServiceException, Throwable {
		ensureTagZoneIdInitialized();
		List<Get> gets = buildListResultsRequest(internalRowIds);
		try (Table table = connection.getTable(tagZoneTableName)) {
			List<byte[]> rets = new ArrayList<byte[]>();
			Result[] results = table.get(gets);
			for(Result result : results){
				if(result != null && !result.isEmpty()){
					byte[] idBytes = result.getValue(WelbevikConstants.TAGZONE_BASE_FAMILY_BT, WelbevikConstants.TAGZONE_QUALIFIER);
					rets.add(idBytes);
				}
			}
			return rets;
		}
	}

	/**
	 * Rejects a null or empty list before any decoding.
	 */
	private List<Get> buildListResultsRequest(List<String> internalRowIds) throws IOException{
		if(internalRowIds != null && !internalRowIds.isEmpty()){
			return convertInternalRowIds(internalRowIds);
		}
		throw new IOException("InternalRowIds can't be null or empty.InternalRowIds=" +internalRowIds);
	}

	private TaggingRequest buildTaggingRequest(byte[] tagHostID,byte[] tagName) throws IOException {
		TaggingValue.Builder valueBuilder = TaggingValue.newBuilder();
		ByteString tagNameBS = ByteString.copyFrom(tagName);
		valueBuilder.addTagHostIds(ByteString.copyFrom(tagHostID));
		valueBuilder.setTagName(tagNameBS);

		TaggingRequest.Builder requestBuilder = TaggingRequest.newBuilder();
		requestBuilder.addValues(valueBuilder.build());
		return requestBuilder.build();
	}

	private TearTagRequest buildTearTagRequest(byte[] tagHostID,byte[] tagName) throws IOException {
		TaggingValue.Builder valueBuilder = TaggingValue.newBuilder();
		ByteString tagNameBS = ByteString.copyFrom(tagName);
		valueBuilder.addTagHostIds(ByteString.copyFrom(tagHostID));
		valueBuilder.setTagName(tagNameBS);

		TearTagRequest.Builder requestBuilder = TearTagRequest.newBuilder();
		requestBuilder.addValues(valueBuilder.build());
		return requestBuilder.build();
	}

	/**
	 * Double-checked locking: the first check skips the lock once loading is done, and the second
	 * stops a thread that waited on LOCK from loading again. If the region locator throws, the
	 * flag stays false and the next call tries again.
	 */
	private void ensureTagZoneIdInitialized() throws IOException {
		if(tagZonePartitionLoaded){
			return;
		}
		synchronized (LOCK) {
			if(tagZonePartitionLoaded){
				return;
			}
			try (RegionLocator regionLocator = connection.getRegionLocator(tagZoneTableName)) {
				tagZoneStartKeys = regionLocator.getStartKeys();
				int regionIndex = 0;
				for(byte[] startKey : tagZoneStartKeys){
					// Zone IDs are positions in start-key order; a table with three regions gets
					// zones 0, 1 and 2.
					int currIndex = regionIndex++;
					byte[] tagZonePrefix = HBaseUtils.getTagZonePrefixKey(startKey);
					prefix2ZoneID.put(tagZonePrefix, currIndex);
					zoneID2Prefix.put(currIndex, tagZonePrefix);
				}
				// The same list instance is later handed to QueryCallback, so it has to be filled
				// before the flag is set.
				tagZoneRegionNames.addAll(regionLocator.getAllRegionLocations().stream().map(v -> v.getRegionInfo().getRegionNameAsString()).collect(Collectors.toList()));
			}
			tagZonePartitionLoaded = true;
		}
	}

	/**
	 * Each ID must split into exactly two parts: a zone index and a position. For example, "2#17"
	 * looks up zone 2's prefix and encodes position 17 with it into a row key. StringUtils.split
	 * drops empty tokens, so "2##17" also gives two parts. A non-numeric part makes
	 * Integer.valueOf throw NumberFormatException, and an unknown zone throws IOException.
	 */
	private List<Get> convertInternalRowIds(List<String> internalRowIds) throws IOException{
		if(zoneID2Prefix == null){
			throw new IOException("TagZoneIdVsRegion infomation is not initialized.");
		}
		List<Get> results = new ArrayList<Get>();
		for(String internalRowId : internalRowIds){
			String[] parts = StringUtils.split(internalRowId,'#');
			if(parts.length != 2){
				throw new IOException("There is an invalid value in the param. value="+internalRowId);
			}
			byte[] prefix = zoneID2Prefix.get(Integer.valueOf(parts[0]));
			if(prefix == null){
				throw new IOException("There is an invalid value in the param. value="+internalRowId);
			}
			results.add(new Get(WelbevikRowKeys.encodeRowKeyOfPos2ID(prefix, Integer.valueOf(parts[1]))));
		}
		return results;
	}

	/**
	 * The row key is both start and stop row, so one region runs the call. Failed values are added
	 * to the shared list inside the call itself, because no Batch.Callback is passed.
	 */
	private void taggingPerRegion(Table table,byte[] key,final TaggingRequest request,List<TaggingValue> totalFailedValues) throws ServiceException, Throwable{
		table.coprocessorService(WelbevikService.class, key, key, new Batch.Call<WelbevikService, Void>() {
			@Override
			public Void call(WelbevikService instance) throws IOException {
				ServerRpcController controller = new ServerRpcController();
				BlockingRpcCallback<TaggingResponse> rpcCallback = new BlockingRpcCallback<TaggingResponse>();
				instance.tag(controller, request, rpcCallback);
				TaggingResponse response = rpcCallback.get();
				if (controller.failedOnException()) {
					throw controller.getFailedOn();
				}
				List<TaggingValue> failedValues = response.getFailedValuesList();
				if(failedValues != null && !failedValues.isEmpty()){
					totalFailedValues.addAll(failedValues);
				}
				return null;
			}
		}, null);
	}

	/**
	 * Same single-region pattern as taggingPerRegion, calling the tearTag RPC and collecting its
	 * failed values in the same way.
	 */
	private void tearTagPerRegion(Table table,byte[] key,final TearTagRequest request,List<TaggingValue> totalFailedValues) throws ServiceException, Throwable{
		table.coprocessorService(WelbevikService.class, key, key, new Batch.Call<WelbevikService, Void>() {
			@Override
			public Void call(WelbevikService instance) throws IOException {
				ServerRpcController controller = new ServerRpcController();
				BlockingRpcCallback<TearTagResponse> rpcCallback = new BlockingRpcCallback<TearTagResponse>();
				instance.tearTag(controller, request, rpcCallback);
				TearTagResponse response = rpcCallback.get();
				if (controller.failedOnException()) {
					throw controller.getFailedOn();
				}
				List<TaggingValue> failedValues = response.getFailedValuesList();
				if(failedValues != null && !failedValues.isEmpty()){
					totalFailedValues.addAll(failedValues);
				}
				return null;
			}
		}, null);
	}

	private Map<String, List<String>> splitIdByRegion(List<String> idFilters) throws IOException {
		Map<String,List<String>> results = new HashMap<String,List<String>>(idFilters.size());
		for(String idFilter : idFilters){
			HRegionLocation regionLocation = connection.getRegionLocator(tagZoneTableName).getRegionLocation(Bytes.toBytes(idFilter));
			if(regionLocation == null){
				continue;
			}
			String regionName = regionLocation.getRegionInfo().getRegionNameAsString();
			List<String> ids = results.get(regionName);
			if(ids == null){
				ids = new ArrayList<String>();
				results.put(regionName, ids);
			}
			ids.add(idFilter);
		}
		return results;
	}
}
