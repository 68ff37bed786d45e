/*
 * Region-side endpoint for the tag source table that adds and deletes static tags by delegating to
 * a pluggable TagSourceExecutor. start() must run before any RPC. It reads the executor class from
 * welbevik.tagsource.executor.class and builds it by reflection with the region server's
 * connection and the hosting region. Any loading or construction error falls back to
 * HBaseTagSourceExecutor. When the region opens, it seeds tag zone records from table descriptors
 * on the file system if the tag source holds none. Each RPC handler always completes its callback
 * and marks a failure both in the response and on the controller.
 */
package org.welbevik.ipc;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.CoprocessorException;
import org.apache.hadoop.hbase.coprocessor.CoprocessorService;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.FSUtils;
import org.welbevik.common.HBaseUtils;
import org.welbevik.protobuf.WelbevikServiceProtos.AddStaticTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.AddStaticTagResponse;
import org.welbevik.protobuf.WelbevikServiceProtos.DeleteStaticTagRequest;
import org.welbevik.protobuf.WelbevikServiceProtos.DeleteStaticTagResponse;

/**
 * This class is the TagSource Coprocessor service. Implements the following interface:
 * 1. Create static tags.
 * 2. Delete static tags.
 */
public class TagSourceCoprocessor extends TagSourceBaseCoprocessor
			implements CoprocessorService{
	protected static final Log LOG = LogFactory.getLog(TagSourceCoprocessor.class);
	/**
	 * Set only by start(); checkTagZoneRecords reaches the region and configuration through it.
	 */
	private RegionCoprocessorEnvironment env;
	private TagSourceExecutor tagSourceExecutor;

	@Override
	public void start(CoprocessorEnvironment env) throws IOException {
		// Only region environments are accepted because the executor and the record check both
		// need an HRegion; any other environment ends in a CoprocessorException.
		if(env instanceof RegionCoprocessorEnvironment){
			this.env = (RegionCoprocessorEnvironment)env;
			String executorClass = this.env.getConfiguration().get("welbevik.tagsource.executor.class",
					"org.welbevik.ipc.HBaseTagSourceExecutor");
			tagSourceExecutor = initializeTagSourceExecutor(
					this.env.getRegionServerServices().getConnection(), (HRegion)this.env.getRegion(), executorClass);
			return;
		}
		throw new CoprocessorException("Must be loaded on a table region!");
	}

	@Override
	public void stop(CoprocessorEnvironment coprocessorenvironment) throws IOException {
		
	}

	@Override
	public void postOpen(ObserverContext<RegionCoprocessorEnvironment> c) {
		checkTagZoneRecords();
	}

	@Override
	public Service getService() {
		// The coprocessor is itself the protobuf Service, so HBase dispatches addStaticTag and
		// deleteStaticTag calls to this instance.
		return this;
	}

	@Override
	public void addStaticTag(RpcController controller,
			AddStaticTagRequest request,
			RpcCallback<AddStaticTagResponse> done) {
		AddStaticTagResponse.Builder builder = AddStaticTagResponse.newBuilder();
		try {
			tagSourceExecutor.addStaticTag(request.getTagName());
			builder.setError(false);
		} catch (Exception e) {
			if(LOG.isWarnEnabled()) {	
				LOG.warn("Add static tag failed due to "+e.getMessage(),e);
			}
			// The converted exception is attached to the controller so the RPC reports a failure,
			// and the error flag also records it in the response.
			ResponseConverter.setControllerException(controller,HBaseUtils.convertException(e));
			builder.setError(true);
		} finally {
			// Running done in finally releases the caller's blocking callback on both paths;
			// without it the client would keep waiting.
			done.run(builder.build());
		}
	}

	@Override
	public void deleteStaticTag(RpcController controller, DeleteStaticTagRequest request, RpcCallback<DeleteStaticTagResponse> done) {
		DeleteStaticTagResponse.Builder builder = DeleteStaticTagResponse.newBuilder();
		try {
			tagSourceExecutor.deleteStaticTag(request.getTagName());
			builder.setError(false);
		} catch (Exception e) {
			if(LOG.isWarnEnabled()) {
				LOG.warn("Delete static tag failed due to "+e.getMessage(),e);
			}
			// As in addStaticTag, the failure goes to both the controller and the response flag.
			ResponseConverter.setControllerException(controller,HBaseUtils.convertException(e));
			builder.setError(true);
		} finally {
			done.run(builder.build());
		}
	}

	/**
	 * When the tag source has no tag zone records yet, register the tag zone tables
	 * of the default namespace that are configured with this tag source.
	 */
	private void checkTagZoneRecords() {
		List<String> tableNameRecords = null;
		try {
			// A failure reading existing records skips seeding entirely.
			tableNameRecords = HBaseUtils.getTagZoneTableNamesFromTagSource((HRegion)env.getRegion());
		} catch (IOException e) {
			LOG.warn("Get tag zone table name from tag source table failed.",e);
			return;
		}

		// Any existing record means the tag source is already populated, so the directory scan
		// runs only while it holds no records.
		if(tableNameRecords.size()> 0){
			return;
		}
		String tagSourceTableName = env.getRegion().getTableDesc().getNameAsString();
		Configuration conf = env.getConfiguration();
		try {
			FileSystem fs = FSUtils.getCurrentFileSystem(conf);
			Path rootDir = FSUtils.getRootDir(conf);
			// Only table directories of the default namespace are scanned, so tag zone tables in
			// other namespaces are not registered here.
			List<Path> tableDirs = FSUtils.getLocalTableDirs(fs, FSUtils.getNamespaceDir(rootDir, "default"));
			for (Path p : tableDirs) {
				if (!p.getName().endsWith("_TAGZONE")) {
					continue;
				}
				// The descriptor is read straight from the table directory on the file system.
				HTableDescriptor htd = FSTableDescriptors.getTableDescriptorFromFs(fs, p);
				String configTagSource = htd.getValue("_TAG_SOURCE_");
				// A directory is registered only when its _TAG_SOURCE_ value is this table's name;
				// for example, orders_TAGZONE with that value gets a row built from the bytes of
				// orders_TAGZONE.
				if(StringUtils.isNotEmpty(configTagSource) && configTagSource.equals(tagSourceTableName) && !tableNameRecords.contains(configTagSource)){
					Put put = HBaseUtils.getPutForTagSource(Bytes.toBytes(p.getName()));
					env.getRegion().put(put);
				}
			}
		} catch (IOException e) {
			// An I/O error stops the scan at that directory; rows already put remain in the
			// region.
			LOG.warn("Check TagZone record error.",e);
		}

	}

	/**
	 * Create tag source executor. Returns the default HBaseTagSourceExecutor if the class cannot be loaded or constructed.
	 */
	@SuppressWarnings("unchecked")
	static TagSourceExecutor initializeTagSourceExecutor(Connection connection,HRegion region,String className) {
		Class<?> implClass = null;

		try {
			// The class is loaded through this class's own class loader, so a custom executor must
			// be visible to the loader that loaded the coprocessor.
			implClass = TagSourceCoprocessor.class.getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			if(LOG.isWarnEnabled()){
				LOG.warn("Query executor class "+className+" was not found. Will use default class",e);
			}
			return new HBaseTagSourceExecutor(connection,region);
		}
		
		Constructor<? extends TagSourceExecutor> constructor = null;
		try {
			// getConstructor only finds a public constructor taking exactly (Connection, HRegion);
			// any other signature falls back to the default executor.
			constructor = (Constructor<? extends TagSourceExecutor>)implClass.getConstructor(
					Connection.class,HRegion.class);
		} catch (NoSuchMethodException | SecurityException e) {
			if(LOG.isWarnEnabled()){
				LOG.warn("Get default constructor failed for query executor class "+className+". Will use default class",e);
			}
			return new HBaseTagSourceExecutor(connection,region);
		}
		
		try {
			// An exception thrown inside the custom constructor arrives wrapped as
			// InvocationTargetException and also leads to the default executor.
			return constructor.newInstance(connection,region);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			if(LOG.isWarnEnabled()){
				LOG.warn("Construct executor class "+className+" failed. Will use default class",e);
			}
			return new HBaseTagSourceExecutor(connection,region);
		}
	}
}
