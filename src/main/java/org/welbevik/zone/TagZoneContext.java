/*
 * Mutable holder for the four values the TagZone constructor reads: tag source, host group, zone
 * name and partition ID. Each setter returns this so calls chain, as in new
 * TagZoneContext().setTagSource(s).setTagZoneName(n). The partition array is stored and returned
 * as given.
 */
package org.welbevik.zone;

public class TagZoneContext
{
	private String tagSource;
	private String tagHostGroup;
	private String tagZoneName;
	private byte[] partitionID;
	
	public String getTagSource()
	{
		return tagSource;
	}
	public TagZoneContext setTagSource(String tagSource)
	{
		this.tagSource = tagSource;
		return this;
	}
	public String getTagHostGroup()
	{
		return tagHostGroup;
	}
	public TagZoneContext setTagHostGroup(String tagHostGroup)
	{
		this.tagHostGroup = tagHostGroup;
		return this;
	}
	
	public String getTagZoneName()
	{
		return tagZoneName;
	}

	public TagZoneContext setTagZoneName(String tagZoneName)
	{
		this.tagZoneName = tagZoneName;
		return this;
	}
	
	public byte[] getPartitionID()
	{
		return partitionID;
	}
	
	public TagZoneContext setPartitionID(byte[] partitionID)
	{
		this.partitionID = partitionID;
		return this;
	}
}
