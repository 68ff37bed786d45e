/*
 * Puts one tag zone's WelbevikContainer behind the BitmapService interface and manages the
 * resources the container needs. When the caller passes null, the constructor creates its own
 * Configuration, executor and HBase connection, and records which ones it created so that close()
 * releases only those. It then starts a background TagsLoadTask, which scans the tag source and
 * hands back a container. setContainerAndStartRestoreBitmaps calls container.init, and the zone
 * becomes ready only when init's callback reports true. Each service method first calls
 * ensureContainerInitialized, so a call made before the zone is ready fails at once with
 * IOException instead of waiting.
 */
package org.welbevik.zone;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.roaringbitmap.RoaringBitmap;
import org.welbevik.annotation.VisibleForTest;
import org.welbevik.bitmap.Bitmap;
import org.welbevik.bitmap.service.BitmapService;
import org.welbevik.common.Callback;
import org.welbevik.common.Configurations;
import org.welbevik.common.ThreadPoolUtils;
import org.welbevik.dynamictag.DynamicTagService;
import org.welbevik.query.TQuery;
import org.welbevik.query.parser.TagQueryParser;
import org.welbevik.store.DynamicTagStore;
import org.welbevik.store.WelbevikFileSystem;

public class TagZone implements BitmapService,Closeable
{
	private static final Log LOG = LogFactory.getLog(TagZone.class);
	
	/**
	 * An empty partition ID is replaced with this two-byte array, which isFristTagZone compares
	 * against.
	 */
	public static final byte[] EMPTY_PARTITION_ID = new byte[] {0,0};

	private String tagSource;
	private String tagHostGroup;
	private String tagZoneName;
	private byte[] partitionID;
	private WelbevikContainer container;
	private Configuration conf;
	private Connection connection;
	private ExecutorService queryExecutor;
	private DynamicTagService dynamicTagService;
	
	/**
	 * Written by the container's init callback on another thread; volatile makes that write
	 * visible to threads calling ensureContainerInitialized.
	 */
	private volatile boolean serviceReady;
	private volatile boolean selfManagedConnection;
	private volatile boolean selfManagedExecutor;
	
	@VisibleForTest
	public TagZone(TagZoneContext context,
		           Configuration conf,
                   Connection connection,
				   ExecutorService queryExecutor,
                   DynamicTagStore dynamicTagStorage
                   ) throws IOException
	{
		this.tagSource = context.getTagSource();
		this.tagHostGroup = context.getTagHostGroup();
		this.tagZoneName = context.getTagZoneName();

		byte[] partitionID = context.getPartitionID();
		// Both an empty partition ID and one equal to EMPTY_PARTITION_ID end up stored as
		// EMPTY_PARTITION_ID, so isFristTagZone returns true for either.
		if(Bytes.equals(partitionID, HConstants.EMPTY_BYTE_ARRAY))
		{
			this.partitionID = EMPTY_PARTITION_ID;
		}
		else
		{
			this.partitionID = partitionID;
		}
		if(conf==null)
		{
			if(LOG.isDebugEnabled())
			{
				LOG.debug("Creating a new Configuration instance instead of use a shared instance");
			}
			conf = HBaseConfiguration.create();
		}
		this.conf = conf;
		
		// The executor must be settled before the connection, because a self-created connection is
		// built over this executor.
		if(queryExecutor==null)
		{
			queryExecutor = ThreadPoolUtils.createWelbevikQueryExecutor(conf);
			// The ownership flags tell close() which resources it created itself; resources passed
			// in by the caller are left open.
			selfManagedExecutor = true;
		}
		this.queryExecutor = queryExecutor;
		
		if(connection==null)
		{
			if(LOG.isDebugEnabled())
			{
				LOG.debug("Creating a new Connection instance instead of use a shared instance");
			}			
			connection =  ConnectionFactory.createConnection(this.conf,this.queryExecutor);
			selfManagedConnection = true;
		}
		this.connection = connection;

		// Without a store, dynamicTagService stays null and null is what container.init receives.
		if(dynamicTagStorage!=null)
		{
			boolean enableChunkBuffer = this.conf.getBoolean(Configurations.Optional.DYNAMICTAG_ENABLE_CHUNKBUFFER,
					Configurations.DefaultValues.DYNAMICTAG_ENABLE_CHUNKBUFFER);
			dynamicTagService = new DynamicTagService(tagZoneName,dynamicTagStorage,enableChunkBuffer);
		}
		// Only starts the load thread and returns, so the constructor finishes before the zone is
		// ready.
		initializeContainer();
	}	
	
	@Override
	public RoaringBitmap query(String condition) throws IOException
	{
		ensureContainerInitialized();

		return container.query(condition);
	}
	
	@Override
	public void tag(String tagKey, int tagHost) throws IOException
	{
		ensureContainerInitialized();
		
		container.tag(tagKey,tagHost);
	}

	@Override
	public void tag(String tagKey, int[] tagHosts) throws IOException
	{
		ensureContainerInitialized();
		container.tag(tagKey,tagHosts);
	}

	@Override
	public void tearTag(String tagKey, int tagHost) throws IOException
	{		
		ensureContainerInitialized();
		container.tearTag(tagKey,tagHost);
	}

	@Override
	public void tearTag(String tagKey, int[] tagHosts) throws IOException
	{		
		ensureContainerInitialized();
		container.tearTag(tagKey,tagHosts);
	}

	@Override
	public boolean addNewBitmap(String tagKey, Integer tagID) throws IOException
	{
		ensureContainerInitialized();
		return container.addNewBitmap(tagKey, tagID);
	}	

	@Override
	public boolean deleteBitmap(String tagKey) throws IOException
	{
		ensureContainerInitialized();
		return container.deleteBitmap(tagKey);
	}

	@Override
	public boolean reloadStaticBitmap() throws IOException
	{
		ensureContainerInitialized();
		
		return container.reloadStaticBitmap();
	}

	@Override
	public void dynamicTag(String tagKey, int tagHost) throws IOException
	{
		ensureContainerInitialized();
		container.dynamicTag(tagKey,tagHost);
	}

	@Override
	public void dynamicTag(String tagKey, int[] tagHosts) throws IOException
	{
		ensureContainerInitialized();
		container.dynamicTag(tagKey,tagHosts);
	}

	@Override
	public void tearDynamicTag(String tagKey, int tagHost) throws IOException
	{
		ensureContainerInitialized();
		container.tearDynamicTag(tagKey,tagHost);
	}

	@Override
	public void tearDynamicTag(String tagKey, int[] tagHosts) throws IOException
	{
		ensureContainerInitialized();
		container.tearDynamicTag(tagKey,tagHosts);
	}

	@Override
	public Map<String,Bitmap> getBitmaps() throws IOException	
	{
		ensureContainerInitialized();
		return container.getBitmaps();
	}
	
	/**
	 * For host group "g1" and zone "z1" this returns "g1,z1".
	 */
	public String getTagZoneNameWithHostGroup()
	{
		return tagHostGroup+','+tagZoneName;
	}
	
	public boolean isServiceReady()
	{
		return serviceReady;
	}
	
	public boolean isFristTagZone()
	{
		return Bytes.equals(partitionID, EMPTY_PARTITION_ID);
	}
	
	public Connection getConnection()
	{
		return connection;
	}
	
	public Configuration getConf()
	{
		return conf;
	}
	
	public String getTagSource()
	{
		return tagSource;
	}
	
	public String getTagHostGroup()
	{
		return tagHostGroup;
	}
	
	public String getTagZoneName()
	{
		return tagZoneName;
	}
	
	public ExecutorService getQueryExecutor()
	{
		return queryExecutor;
	}
	
	@VisibleForTest	
	public WelbevikContainer getContainer()
	{
		return container;
	}
	
	/**
	 * Unlike the service methods, this reads container directly without calling
	 * ensureContainerInitialized.
	 */
	public WelbevikFileSystem getWelbevikFileSystem()
	{
		return container.getWelbevikFileSystem();
	}
	
	@Override
	@VisibleForTest
	public void setQueryParser(TagQueryParser parser) throws IOException
	{
		ensureContainerInitialized();
		container.setQueryParser(parser);
	}

	@Override
	public void close() throws IOException
	{
		// The connection is closed before the executor is shut down because a self-created
		// connection runs on that executor; shutdownNow also interrupts queries that are still
		// running.
		if(selfManagedConnection && this.connection!=null)
		{
			this.connection.close();
		}
		if(selfManagedExecutor && this.queryExecutor!=null)
		{
			this.queryExecutor.shutdownNow();
		}
	}

	@Override
	public RoaringBitmap query(TQuery query) throws IOException
	{
		ensureContainerInitialized();

		return container.query(query);
	}

	@Override
	public TagQueryParser newQueryParser() throws IOException
	{
		ensureContainerInitialized();
		
		return container.newQueryParser();
	}
	
	@Override	
	public List<Integer> countWithBaseBitmap(List<String> conditions, RoaringBitmap baseBitmap) throws IOException
	{
		ensureContainerInitialized();
		
		return container.countWithBaseBitmap(conditions, baseBitmap);
	}
	
	private void initializeContainer()
	{
		// Runs on the load thread once TagsLoadTask has built the container.
		TagZone tagZoneRef = this;
		
		Callback<WelbevikContainer> callback = new Callback<WelbevikContainer>()
		{			
			@Override
			public void call(WelbevikContainer container)
			{
				tagZoneRef.setContainerAndStartRestoreBitmaps(container);
			}
		};

		TagsLoadTask ldTask = new TagsLoadTask(this, this.tagSource, callback);
		ldTask.start();
	}
	
	/**
	 * container.init runs before this.container is assigned. If init's callback fires first,
	 * ensureContainerInitialized still fails until the assignment below, because it checks both
	 * the field and the ready flag.
	 */
	private void setContainerAndStartRestoreBitmaps(WelbevikContainer container)
	{
		TagZone tagZoneRef = this;
		
		// The zone becomes ready once the container reports the static tags restored
		Callback<Boolean> callback = new Callback<Boolean>()
		{
			@Override
			public void call(Boolean result)
			{
				// A false result leaves serviceReady unset, and nothing here retries, so the zone
				// keeps rejecting calls.
				if(result==true)
				{
					LOG.info("TagZone "+TagZone.this.getTagZoneNameWithHostGroup()+" restore static tag successfully");
					tagZoneRef.serviceReady = true;	
				}
			}
		};
		
		container.init(this.queryExecutor,this.dynamicTagService,callback);
		
		this.container = container;
	}
	
	private void ensureContainerInitialized() throws IOException
	{
		// Both checks are needed: the container can be assigned while its static tags are still
		// being restored.
		if (this.container == null || isServiceReady()==false)
		{
			throw new IOException("Welbevik container was not initialized.");
		}
	}

}
