/*
 * Declares the query operations an executor provides over protobuf request and response types,
 * RoaringBitmap sets and compound queries; every method may throw IOException. Several methods
 * fill a QueryResponseInRegion.Builder passed in instead of returning a value, so one region
 * response can be assembled by several calls.
 */
package org.welbevik.ipc;

import java.io.IOException;
import java.util.List;

import org.roaringbitmap.RoaringBitmap;
import org.welbevik.protobuf.WelbevikServiceProtos;
import org.welbevik.query.CompoundQuery;

public interface QueryExecutor
{
  public WelbevikServiceProtos.QueryResponseInRegion query(
          WelbevikServiceProtos.QueryRequest request)
          throws IOException;
  public WelbevikServiceProtos.GetTagHostIdResponse getInternalTagHostID(
          WelbevikServiceProtos.GetTagHostIdRequest request)
          throws IOException;
  public WelbevikServiceProtos.ListResultsResponse listResults(
          WelbevikServiceProtos.ListResultsRequest request)
          throws IOException;
  /**
   * Two overloads build an MsmQueryResult from the same threshold, one from a CompoundQuery and
   * one from an array of bitmaps.
   */
  public MsmQueryResult minNumShouldMatch(CompoundQuery compoundQuery, short minNumShouldMatch)
          throws IOException;
  public MsmQueryResult minNumShouldMatch(RoaringBitmap[] bitmaps, short minNumShouldMatch)
          throws IOException;
  public void listInternalIDsAndResultsOfFirstPage(
          WelbevikServiceProtos.QueryResponseInRegion.Builder builder,
          WelbevikServiceProtos.QueryRequest request,
          Integer[] internalIDs)
          throws IOException;
  public void countOfInterestTags(
          WelbevikServiceProtos.QueryResponseInRegion.Builder builder,
          WelbevikServiceProtos.QueryRequest request,
          RoaringBitmap finalRequestBitmap)
          throws IOException;
  public void countOfInterestTags4MsmQuery(
          WelbevikServiceProtos.QueryResponseInRegion.Builder builder,
          WelbevikServiceProtos.QueryRequest request,
          Integer[] internalIDs)
          throws IOException;
  public RoaringBitmap buildBitmapById(List<byte[]> ids) throws IOException;
  /**
   * These two convert in opposite directions, from a byte[] tag host ID to an int position and
   * from a position back to an ID.
   */
  public int getBitmapPosition(byte[] tagHostId) throws IOException;
  public byte[] getTagHostID(int position) throws IOException;
  public void printTracingLog(String message);
}
