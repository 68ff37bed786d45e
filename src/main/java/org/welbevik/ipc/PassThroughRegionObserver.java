/*
 * Gives every RegionObserver hook a default body, so a coprocessor can implement this interface
 * while extending another class and override only the hooks it needs. Void hooks do nothing and
 * never call bypass or complete on the context, so HBase goes on with its own processing. Hooks
 * that return a value hand back the scanner, reader, flag, cell or result they were given, except
 * the pre-append and pre-increment hooks, which return null. Each overload taking a
 * CompactionRequest or an HLogKey forwards to its shorter sibling.
 */
package org.welbevik.ipc;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.NavigableSet;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.io.FSDataInputStreamWrapper;
import org.apache.hadoop.hbase.io.Reference;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.regionserver.DeleteTracker;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.KeyValueScanner;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.regionserver.ScanType;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionRequest;
import org.apache.hadoop.hbase.regionserver.wal.HLogKey;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.wal.WALKey;

/**
 * A region observer whose methods pass everything through, as HBase's {@code BaseRegionObserver} does:
 * the base of the Welbevik coprocessors, which extend their generated protobuf services instead.
 */
public interface PassThroughRegionObserver extends RegionObserver {

    /**
     * Nothing is set up at start, so stop has nothing to release; a coprocessor that holds
     * resources overrides both.
     */
    @Override
    default void start(CoprocessorEnvironment e) throws IOException { }

    @Override
    default void stop(CoprocessorEnvironment e) throws IOException { }

    /**
     * The open and close hooks ignore their context; postClose also ignores abortRequested, so an
     * aborting close is treated like any other.
     */
    @Override
    default void preOpen(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException { }

    @Override
    default void postOpen(ObserverContext<RegionCoprocessorEnvironment> e) { }

    /**
     * Runs after WAL replay on open and does nothing here.
     */
    @Override
    default void postLogReplay(ObserverContext<RegionCoprocessorEnvironment> e) { }

    @Override
    default void preClose(ObserverContext<RegionCoprocessorEnvironment> c, boolean abortRequested) throws IOException { }

    @Override
    default void postClose(ObserverContext<RegionCoprocessorEnvironment> e, boolean abortRequested) { }

    /**
     * Returning the memstore flush scanner it was given leaves the flush reading the memstore as
     * HBase set it up.
     */
    @Override
    default InternalScanner preFlushScannerOpen(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
            KeyValueScanner memstoreScanner, InternalScanner s) throws IOException { return s; }

    @Override
    default void preFlush(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException { }

    @Override
    default void postFlush(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException { }

    /**
     * Returning the store scanner unchanged writes every flushed cell as is.
     */
    @Override
    default InternalScanner preFlush(ObserverContext<RegionCoprocessorEnvironment> e, Store store,
            InternalScanner scanner) throws IOException { return scanner; }

    /**
     * The new store file is not inspected after a flush.
     */
    @Override
    default void postFlush(ObserverContext<RegionCoprocessorEnvironment> e, Store store, StoreFile resultFile)
            throws IOException { }

    /**
     * Neither preSplit overload calls the other, so an override of one only sees the calls HBase
     * makes to that one.
     */
    @Override
    default void preSplit(ObserverContext<RegionCoprocessorEnvironment> e) throws IOException { }

    @Override
    default void preSplit(ObserverContext<RegionCoprocessorEnvironment> c, byte[] splitRow) throws IOException { }

    /**
     * No meta mutations are added before the point of no return; metaEntries is left as passed.
     */
    @Override
    default void preSplitBeforePONR(ObserverContext<RegionCoprocessorEnvironment> ctx, byte[] splitKey,
            List<Mutation> metaEntries) throws IOException { }

    @Override
    default void preSplitAfterPONR(ObserverContext<RegionCoprocessorEnvironment> ctx) throws IOException { }

    /**
     * The split rollback hooks and postCompleteSplit do nothing either.
     */
    @Override
    default void preRollBackSplit(ObserverContext<RegionCoprocessorEnvironment> ctx) throws IOException { }

    @Override
    default void postRollBackSplit(ObserverContext<RegionCoprocessorEnvironment> ctx) throws IOException { }

    @Override
    default void postCompleteSplit(ObserverContext<RegionCoprocessorEnvironment> ctx) throws IOException { }

    /**
     * The two daughter regions are not touched after the split.
     */
    @Override
    default void postSplit(ObserverContext<RegionCoprocessorEnvironment> e, Region l, Region r) throws IOException { }

    /**
     * The candidate list is not changed, so HBase picks the files to compact as usual.
     */
    @Override
    default void preCompactSelection(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
            List<StoreFile> candidates) throws IOException { }

    @Override
    default void preCompactSelection(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
            List<StoreFile> candidates, CompactionRequest request) throws IOException {
        // Drops the request and calls the three-argument overload, so an override of that overload
        // also runs when HBase calls this one.
        preCompactSelection(c, store, candidates);
    }

    @Override
    default void postCompactSelection(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
            ImmutableList<StoreFile> selected) { }

    @Override
    default void postCompactSelection(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
            ImmutableList<StoreFile> selected, CompactionRequest request) {
        // Same forwarding for the selected files: overriding the shorter overload covers both.
        postCompactSelection(c, store, selected);
    }

    /**
     * Returning the scanner given leaves the compaction output equal to what HBase would write
     * without a coprocessor.
     */
    @Override
    default InternalScanner preCompact(ObserverContext<RegionCoprocessorEnvironment> e, Store store,
            InternalScanner scanner, ScanType scanType) throws IOException { return scanner; }

    @Override
    default InternalScanner preCompact(ObserverContext<RegionCoprocessorEnvironment> e, Store store,
            InternalScanner scanner, ScanType scanType, CompactionRequest request) throws IOException {
        // Forwards without the request; its result is returned as the compaction scanner.
        return preCompact(e, store, scanner, scanType);
    }

    /**
     * Returns the scanner it got, which may be null; nothing new is opened for compaction.
     */
    @Override
    default InternalScanner preCompactScannerOpen(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
            List<? extends KeyValueScanner> scanners, ScanType scanType, long earliestPutTs, InternalScanner s)
            throws IOException { return s; }

    @Override
    default InternalScanner preCompactScannerOpen(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
            List<? extends KeyValueScanner> scanners, ScanType scanType, long earliestPutTs, InternalScanner s,
            CompactionRequest request) throws IOException {
        // Forwards to the overload without the request, so both signatures behave the same.
        return preCompactScannerOpen(c, store, scanners, scanType, earliestPutTs, s);
    }

    @Override
    default void postCompact(ObserverContext<RegionCoprocessorEnvironment> e, Store store, StoreFile resultFile)
            throws IOException { }

    @Override
    default void postCompact(ObserverContext<RegionCoprocessorEnvironment> e, Store store, StoreFile resultFile,
            CompactionRequest request) throws IOException {
        // Forwards to the three-argument postCompact.
        postCompact(e, store, resultFile);
    }

    /**
     * Both closest-row-before hooks leave the result as the region fills it.
     */
    @Override
    default void preGetClosestRowBefore(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
            Result result) throws IOException { }

    @Override
    default void postGetClosestRowBefore(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
            Result result) throws IOException { }

    /**
     * The Get hooks leave the results list untouched.
     */
    @Override
    default void preGetOp(ObserverContext<RegionCoprocessorEnvironment> e, Get get, List<Cell> results)
            throws IOException { }

    @Override
    default void postGetOp(ObserverContext<RegionCoprocessorEnvironment> e, Get get, List<Cell> results)
            throws IOException { }

    /**
     * Both exists hooks return the flag they received, so the region's own answer stands.
     */
    @Override
    default boolean preExists(ObserverContext<RegionCoprocessorEnvironment> e, Get get, boolean exists)
            throws IOException { return exists; }

    @Override
    default boolean postExists(ObserverContext<RegionCoprocessorEnvironment> e, Get get, boolean exists)
            throws IOException { return exists; }

    /**
     * Put and delete hooks leave the mutation and the WAL edit as passed.
     */
    @Override
    default void prePut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit, Durability durability)
            throws IOException { }

    @Override
    default void postPut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit, Durability durability)
            throws IOException { }

    @Override
    default void preDelete(ObserverContext<RegionCoprocessorEnvironment> e, Delete delete, WALEdit edit,
            Durability durability) throws IOException { }

    /**
     * Leaves the timestamp preparation of the delete to the region.
     */
    @Override
    default void prePrepareTimeStampForDeleteVersion(ObserverContext<RegionCoprocessorEnvironment> e,
            Mutation delete, Cell cell, byte[] byteNow, Get get) throws IOException { }

    @Override
    default void postDelete(ObserverContext<RegionCoprocessorEnvironment> e, Delete delete, WALEdit edit,
            Durability durability) throws IOException { }

    /**
     * Batch hooks do not look at the mini batch, and postBatchMutateIndispensably ignores its
     * success flag.
     */
    @Override
    default void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
            MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException { }

    @Override
    default void postBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
            MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException { }

    @Override
    default void postBatchMutateIndispensably(ObserverContext<RegionCoprocessorEnvironment> ctx,
            MiniBatchOperationInProgress<Mutation> miniBatchOp, boolean success) throws IOException { }

    /**
     * Every check-and-put and check-and-delete hook returns the result flag it was handed, before
     * or after the row lock.
     */
    @Override
    default boolean preCheckAndPut(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
            byte[] qualifier, CompareOp compareOp, ByteArrayComparable comparator, Put put, boolean result)
            throws IOException { return result; }

    @Override
    default boolean preCheckAndPutAfterRowLock(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row,
            byte[] family, byte[] qualifier, CompareOp compareOp, ByteArrayComparable comparator, Put put,
            boolean result) throws IOException { return result; }

    @Override
    default boolean postCheckAndPut(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
            byte[] qualifier, CompareOp compareOp, ByteArrayComparable comparator, Put put, boolean result)
            throws IOException { return result; }

    @Override
    default boolean preCheckAndDelete(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
            byte[] qualifier, CompareOp compareOp, ByteArrayComparable comparator, Delete delete, boolean result)
            throws IOException { return result; }

    @Override
    default boolean preCheckAndDeleteAfterRowLock(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row,
            byte[] family, byte[] qualifier, CompareOp compareOp, ByteArrayComparable comparator, Delete delete,
            boolean result) throws IOException { return result; }

    @Override
    default boolean postCheckAndDelete(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
            byte[] qualifier, CompareOp compareOp, ByteArrayComparable comparator, Delete delete, boolean result)
            throws IOException { return result; }

    /**
     * Returns null without calling bypass, so the region performs the append itself.
     */
    @Override
    default Result preAppend(ObserverContext<RegionCoprocessorEnvironment> e, Append append) throws IOException {
        return null;
    }

    @Override
    default Result preAppendAfterRowLock(ObserverContext<RegionCoprocessorEnvironment> e, Append append)
            throws IOException { return null; }

    /**
     * Passes the append result through to the client unchanged.
     */
    @Override
    default Result postAppend(ObserverContext<RegionCoprocessorEnvironment> e, Append append, Result result)
            throws IOException { return result; }

    /**
     * The increment amount and, afterwards, the new value are both returned as received.
     */
    @Override
    default long preIncrementColumnValue(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
            byte[] qualifier, long amount, boolean writeToWAL) throws IOException { return amount; }

    @Override
    default long postIncrementColumnValue(ObserverContext<RegionCoprocessorEnvironment> e, byte[] row, byte[] family,
            byte[] qualifier, long amount, boolean writeToWAL, long result) throws IOException { return result; }

    /**
     * Like preAppend, null without bypass leaves the increment to the region.
     */
    @Override
    default Result preIncrement(ObserverContext<RegionCoprocessorEnvironment> e, Increment increment)
            throws IOException { return null; }

    @Override
    default Result preIncrementAfterRowLock(ObserverContext<RegionCoprocessorEnvironment> e, Increment increment)
            throws IOException { return null; }

    /**
     * Hands the increment result back unchanged.
     */
    @Override
    default Result postIncrement(ObserverContext<RegionCoprocessorEnvironment> e, Increment increment, Result result)
            throws IOException { return result; }

    /**
     * Scanner-open hooks hand back the scanner given instead of wrapping it.
     */
    @Override
    default RegionScanner preScannerOpen(ObserverContext<RegionCoprocessorEnvironment> e, Scan scan, RegionScanner s)
            throws IOException { return s; }

    /**
     * Returns whatever store scanner it receives, even null.
     */
    @Override
    default KeyValueScanner preStoreScannerOpen(ObserverContext<RegionCoprocessorEnvironment> c, Store store,
            Scan scan, NavigableSet<byte[]> targetCols, KeyValueScanner s) throws IOException { return s; }

    @Override
    default RegionScanner postScannerOpen(ObserverContext<RegionCoprocessorEnvironment> e, Scan scan, RegionScanner s)
            throws IOException { return s; }

    /**
     * Returning hasMore as received lets the scan continue or stop as the region decided.
     */
    @Override
    default boolean preScannerNext(ObserverContext<RegionCoprocessorEnvironment> e, InternalScanner s,
            List<Result> results, int limit, boolean hasMore) throws IOException { return hasMore; }

    @Override
    default boolean postScannerNext(ObserverContext<RegionCoprocessorEnvironment> e, InternalScanner s,
            List<Result> results, int limit, boolean hasMore) throws IOException { return hasMore; }

    /**
     * Row filtering is not changed; hasMore goes back as received.
     */
    @Override
    default boolean postScannerFilterRow(ObserverContext<RegionCoprocessorEnvironment> e, InternalScanner s,
            byte[] currentRow, int offset, short length, boolean hasMore) throws IOException { return hasMore; }

    /**
     * Scanner close hooks do nothing.
     */
    @Override
    default void preScannerClose(ObserverContext<RegionCoprocessorEnvironment> e, InternalScanner s)
            throws IOException { }

    @Override
    default void postScannerClose(ObserverContext<RegionCoprocessorEnvironment> e, InternalScanner s)
            throws IOException { }

    /**
     * WAL restore hooks do nothing with the key or the edit.
     */
    @Override
    default void preWALRestore(ObserverContext<? extends RegionCoprocessorEnvironment> env, HRegionInfo info,
            WALKey logKey, WALEdit logEdit) throws IOException { }

    @Override
    default void preWALRestore(ObserverContext<RegionCoprocessorEnvironment> env, HRegionInfo info, HLogKey logKey,
            WALEdit logEdit) throws IOException {
        // The cast selects the WALKey overload; without it the call would resolve to this more
        // specific HLogKey method and recurse until the stack overflows.
        preWALRestore(env, info, (WALKey) logKey, logEdit);
    }

    @Override
    default void postWALRestore(ObserverContext<? extends RegionCoprocessorEnvironment> env, HRegionInfo info,
            WALKey logKey, WALEdit logEdit) throws IOException { }

    @Override
    default void postWALRestore(ObserverContext<RegionCoprocessorEnvironment> env, HRegionInfo info, HLogKey logKey,
            WALEdit logEdit) throws IOException {
        // The same cast keeps the call on the WALKey overload instead of this one.
        postWALRestore(env, info, (WALKey) logKey, logEdit);
    }

    @Override
    default void preBulkLoadHFile(ObserverContext<RegionCoprocessorEnvironment> ctx,
            List<Pair<byte[], String>> familyPaths) throws IOException { }

    /**
     * Returns the hasLoaded flag unchanged, so the bulk load result stands.
     */
    @Override
    default boolean postBulkLoadHFile(ObserverContext<RegionCoprocessorEnvironment> ctx,
            List<Pair<byte[], String>> familyPaths, boolean hasLoaded) throws IOException { return hasLoaded; }

    /**
     * Both store file reader hooks return the reader they were given.
     */
    @Override
    default StoreFile.Reader preStoreFileReaderOpen(ObserverContext<RegionCoprocessorEnvironment> ctx, FileSystem fs,
            Path p, FSDataInputStreamWrapper in, long size, CacheConfig cacheConf, Reference r,
            StoreFile.Reader reader) throws IOException { return reader; }

    @Override
    default StoreFile.Reader postStoreFileReaderOpen(ObserverContext<RegionCoprocessorEnvironment> ctx, FileSystem fs,
            Path p, FSDataInputStreamWrapper in, long size, CacheConfig cacheConf, Reference r,
            StoreFile.Reader reader) throws IOException { return reader; }

    /**
     * Returning newCell keeps the cell computed for the append or increment as the one written.
     */
    @Override
    default Cell postMutationBeforeWAL(ObserverContext<RegionCoprocessorEnvironment> ctx, MutationType opType,
            Mutation mutation, Cell oldCell, Cell newCell) throws IOException { return newCell; }

    /**
     * Region operation hooks run around each region operation and do nothing here.
     */
    @Override
    default void postStartRegionOperation(ObserverContext<RegionCoprocessorEnvironment> ctx, Region.Operation op)
            throws IOException { }

    @Override
    default void postCloseRegionOperation(ObserverContext<RegionCoprocessorEnvironment> ctx, Region.Operation op)
            throws IOException { }

    /**
     * The delete tracker is returned unchanged, so deletes are tracked by the region's own
     * tracker.
     */
    @Override
    default DeleteTracker postInstantiateDeleteTracker(ObserverContext<RegionCoprocessorEnvironment> ctx,
            DeleteTracker delTracker) throws IOException { return delTracker; }
}
