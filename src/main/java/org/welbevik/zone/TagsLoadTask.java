/*
 * Daemon thread that loads the tag definitions for one TagZone from its HBase tag source and
 * builds the zone's WelbevikContainer. run scans the source with retries, creates the container
 * and flattens each tag, turning an enum tag into one FlatTag per item. It then registers a new
 * Bitmap for every FlatTag with the container and hands the container to the callback. The
 * callback is skipped when the scan gives up, when container creation fails or when an exception
 * escapes run, so the zone never becomes ready in those cases. When there are no tags, or no
 * usable flat tags, the callback still receives the empty container.
 */
package org.welbevik.zone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;
import org.welbevik.bitmap.Bitmap;
import org.welbevik.common.Callback;
import org.welbevik.common.Configurations;
import org.welbevik.common.RetriableAction;
import org.welbevik.schema.EnumTag;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.FlatTag;
import org.welbevik.schema.Flattable;
import org.welbevik.schema.Tag;
import org.welbevik.store.TagSourceScanner;

public class TagsLoadTask extends Thread
{
	private static final Log LOG = LogFactory.getLog(TagsLoadTask.class);

	private TagZone tagZone;
	private Configuration conf;
	private String tagSource;
	private Connection connection;
	private Callback<WelbevikContainer> callback;

	public TagsLoadTask(TagZone tagZone, String tagSource, Callback<WelbevikContainer> callback)
	{
		// Daemon, so a load that is still running does not keep the JVM alive.
		this.setDaemon(true);

		this.tagZone = tagZone;
		this.tagSource = tagSource;
		this.callback = callback;

		// Read from the zone here; the TagZone constructor sets both before it starts this task.
		this.conf = this.tagZone.getConf();
		this.connection = this.tagZone.getConnection();
	}

	/**
	 * Wraps scanner.scan() so it can be retried; run treats a null result as a failed load.
	 */
	public class TagLoadAction extends RetriableAction<List<Tag>>
	{

		private String tagSource;
		private TagSourceScanner scanner;

		public TagLoadAction(String tagSource,
							 TagSourceScanner scanner,
							 int maxRetries,
							 int logDumpThreshold)
		{
			super(maxRetries, logDumpThreshold);

			this.tagSource = tagSource;
			this.scanner = scanner;
		}

		@Override
		protected String getActionName()
		{
			return "[Tag Load Action for " + this.tagSource + "]";
		}

		@Override
		protected List<Tag> failureReturn()
		{
			return null;
		}

		@Override
		protected List<Tag> execute() throws IOException
		{
			return this.scanner.scan();
		}

	}

	private List<Tag> scanWithRetries(TagSourceScanner scanner)
	{
		// Both the retry count and the log-dump threshold come from configuration, with defaults
		// when they are unset.
		int maxRetries = conf.getInt(Configurations.Optional.TAG_LOADER_MAXRETRIES,
				Configurations.DefaultValues.TAG_LOADER_MAXRETRIES);
		int threshold = conf.getInt(Configurations.Optional.LOG_DUMP_THRESHOLD,
				Configurations.DefaultValues.LOG_DUMP_THRESHOLD);
		TagLoadAction loadAction = new TagLoadAction(tagSource, scanner, maxRetries, threshold);
		return loadAction.executeWithRetries();
	}

	@Override
	public void run()
	{
		TagSourceScanner scanner = new TagSourceScanner(connection, tagSource);
		List<Tag> tags = scanWithRetries(scanner);
		// The load failed; returning without the callback leaves the zone not ready.
		if (tags == null)
		{
			return;
		}

		WelbevikContainer container;
		try
		{
			container = new WelbevikContainer(conf, tagZone);
		}
		catch (IOException e)
		{
			LOG.error("Create welbevik container failed.", e);
			return;
		}

		if (tags.size() == 0)
		{
			if (LOG.isInfoEnabled())
			{
				LOG.info("No tags was defined in tag source table " + tagSource + " ");
			}
			callback.call(container);
			return;
		}

		List<FlatTag> flatTags = new ArrayList<FlatTag>();

		FlatTag flatTag;
		for (Tag tag : tags)
		{
			// A tag that is not flattable is cast to EnumTag, so any other kind of tag would throw
			// ClassCastException and end the thread. Null flat tags are skipped in both branches.
			if (tag.isFlattable())
			{
				Flattable flattable = (Flattable) tag;
				flatTag = flattable.flatTag();
				if (flatTag != null)
				{
					flatTags.add(flatTag);
				}
			}
			else
			{
				EnumTag enumTag = (EnumTag) tag;

				Iterator<EnumTagItem> iterator = enumTag.iterator();
				while (iterator.hasNext())
				{
					EnumTagItem tagItem = iterator.next();
					flatTag = tagItem.flatTag();
					if (flatTag != null)
					{
						flatTags.add(flatTag);
					}
				}
			}
		}

		if (flatTags.size() == 0)
		{
			if (LOG.isInfoEnabled())
			{
				LOG.info("No available FlatTags was found in tag source table " + tagSource);
			}
			callback.call(container);
			return;
		}

		// Enum valueOf throws IllegalArgumentException for an unknown configured name, which ends
		// the thread before the callback runs.
		Bitmap.ConsistencyLevel consistencyLevel = Bitmap.ConsistencyLevel.valueOf(conf.get(Configurations.Required.CONSISTENCY_LEVEL,
				Configurations.DefaultValues.CONSISTENCY_LEVEL));

		Bitmap bitmap;
		for(FlatTag ftag : flatTags)
		{
		    // Each bitmap is created from only the tag ID and the consistency level, and is
		    // registered under the tag's named key.
		    bitmap = new Bitmap(ftag.getTagID(),consistencyLevel);
		    container.restoreBitmap(ftag.getNamedKey(), bitmap);
		}

		callback.call(container);

	}

}
