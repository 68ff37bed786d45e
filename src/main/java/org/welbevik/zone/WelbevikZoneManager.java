/*
 * Process-wide registry of TagZones keyed by HBase table name and region, held in a static
 * TreeBasedTable. Writers take the write side of a shared ReentrantReadWriteLock. Readers wait up
 * to 60 seconds for the read side and throw IllegalStateException on timeout. getTagZones returns
 * an immutable copy of one table's row, so callers can iterate over it after the lock is released.
 */
package org.welbevik.zone;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;

public class WelbevikZoneManager
{
	private static WelbevikZoneManager instance = null;
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private WelbevikZoneManager()
	{}

	/**
	 * TreeBasedTable orders rows and columns with their compareTo, so lookups depend on how
	 * TableName and HRegionInfo compare.
	 */
	private static Table<TableName, HRegionInfo, TagZone> table = TreeBasedTable.create();
	private static final Log LOG = LogFactory.getLog(WelbevikZoneManager.class);

	/**
	 * Created lazily; synchronized uses the lock object's monitor, which is separate from its read
	 * and write locks.
	 */
	public static WelbevikZoneManager getInstance()
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
				{
					instance = new WelbevikZoneManager();
				}
			}

		}
		return instance;
	}

	/**
	 * Replaces any zone already stored for the same table and region.
	 */
	public void AddTagZone(TableName tableName, HRegionInfo regionInfo, TagZone tagZone)
	{
		lock.writeLock().lock();
		table.put(tableName, regionInfo, tagZone);
		lock.writeLock().unlock();
	}

	public void removeTagZone(TableName tableName, HRegionInfo regionInfo)
	{
		lock.writeLock().lock();
		table.remove(tableName, regionInfo);
		lock.writeLock().unlock();
	}

	/**
	 * Returns null when no zone is registered for the pair; an interrupt while waiting is logged
	 * and rethrown.
	 */
	public TagZone getTagZone(TableName tableName, HRegionInfo regionInfo) throws InterruptedException
	{
		TagZone tagZone = null;
		boolean isLock = false;
		try
		{
			isLock = lock.readLock().tryLock(60000, TimeUnit.MILLISECONDS);
			if (!isLock)
			{
				throw new IllegalStateException("Timed out waiting for lock on tableName: " + tableName + ",regionName: " + regionInfo.getRegionNameAsString());
			}
			tagZone = table.get(tableName, regionInfo);
		}
		catch (InterruptedException e)
		{
			LOG.error("Thread interrupted waiting for lock on tableName: " + tableName + ",regionName: " + regionInfo.getRegionName(), e);
			throw e;
		}
		finally
		{
			// Unlock only a lock this thread acquired; releasing an unheld read lock throws
			// IllegalMonitorStateException.
			if (isLock == true)
			{
				lock.readLock().unlock();
			}
		}

		return tagZone;
	}

	/**
	 * An unknown table gives an empty map, because row() returns an empty view for it.
	 */
	public ImmutableMap<HRegionInfo, TagZone> getTagZones(TableName tableName) throws InterruptedException
	{
		ImmutableMap<HRegionInfo, TagZone> tagZones = null;
		boolean isLock = false;
		try
		{
			isLock = lock.readLock().tryLock(60000, TimeUnit.MILLISECONDS);
			if (!isLock)
			{
				throw new IllegalStateException("Timed out waiting for lock on tableName: " + tableName);
			}
			ImmutableMap.Builder<HRegionInfo, TagZone> builder = ImmutableMap.builder();
			builder.putAll(table.row(tableName));
			tagZones = builder.build();
		}
		catch (InterruptedException e)
		{
			LOG.error("Thread interrupted waiting for lock on tableName: " + tableName, e);
			throw e;
		}
		finally
		{
			if (isLock == true)
			{
				lock.readLock().unlock();
			}
		}

		return tagZones;

	}

}
