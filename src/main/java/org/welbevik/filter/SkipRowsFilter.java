/*
 * Restricts an HBase scan to a fixed set of row keys, or keeps it away from them, by binary search
 * in a sorted copy of the keys. For each row, filterRowKey decides the row and sets the per-row
 * code and seek hint. filterKeyValue and getNextCellHint then hand these to the scanner. The done
 * flag ends the scan once no listed row lies ahead. toByteArray and parseFrom carry the op, the
 * direction and the rows to the region server.
 */
package org.welbevik.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Row filter over a list of row keys.<br/>
 * EQUAL keeps only the listed rows and seeks over the rows between them; NOT_EQUAL keeps all
 * rows but the listed ones. {@code reversed} tells the filter the scan visits rows in descending
 * order (then it skips row by row instead of seeking).
 */
public class SkipRowsFilter extends CompareFilter {

    /**
     * Sorted with Bytes.BYTES_COMPARATOR, the same unsigned byte order indexOf compares in; binary
     * search needs it. The constructor sorts a new list, so the caller's list keeps its order.
     */
    private List<byte[]> sortedRows;

    /**
     * Set by filterRowKey for the current row and returned for every cell of that row.
     */
    private ReturnCode rowCode = ReturnCode.INCLUDE;
    private Cell nextRowHint;
    /**
     * Once true it stays true, and filterAllRemaining makes the scanner stop.
     */
    private boolean done;

    public SkipRowsFilter(CompareOp compareOp, List<byte[]> sortedRows, boolean reversed) {
        // No comparator is given; the filter compares row keys itself in indexOf.
        super(compareOp, null);
        // Any other op is rejected here, and parseFrom turns this into a DeserializationException.
        if (compareOp != CompareOp.EQUAL && compareOp != CompareOp.NOT_EQUAL) {
            throw new IllegalArgumentException("SkipRowsFilter supports EQUAL and NOT_EQUAL only, not " + compareOp);
        }
        this.sortedRows = new ArrayList<byte[]>(sortedRows);
        Collections.sort(this.sortedRows, Bytes.BYTES_COMPARATOR);
        setReversed(reversed);
    }

    @Override
    public boolean filterRowKey(byte[] buffer, int offset, int length) throws IOException {
        // For rows [b, d] scanning forward: row c gives index -2, so next is 1 and the scan seeks
        // to d; row e gives -3, so next is 2, past the end, and the scan is done. Reversed, row a
        // gives -1, so next is -1 and the scan is done as well.
        int index = indexOf(buffer, offset, length);
        // Reset for every row so a hint or seek code from the previous row never applies to this
        // one.
        nextRowHint = null;
        rowCode = ReturnCode.INCLUDE;
        if (compareOp == CompareOp.NOT_EQUAL) {
            // True filters the row out, so NOT_EQUAL drops exactly the rows found in the list.
            return index >= 0;
        }
        if (index >= 0) {
            return false;
        }
        // With insertion point p = -index - 1, forward scans want the first listed row at p (above
        // the current row), reversed ones the listed row at p - 1 (below it).
        int next = isReversed() ? -index - 2 : -index - 1;
        if (next < 0 || next >= sortedRows.size()) {
            done = true;
            // No listed row remains in scan order, so the current row is dropped and the scan
            // ends.
            return true;
        }
        if (isReversed()) {
            // A reversed scan is not given a seek hint; the unlisted row is just skipped and the
            // next row is tested.
            return true;
        }
        // The first possible cell of the target row, so the seek lands at the start of that row.
        nextRowHint = KeyValueUtil.createFirstOnRow(sortedRows.get(next));
        // The row itself passes filterRowKey, but its first cell answers SEEK_NEXT_USING_HINT,
        // which makes the scanner ask getNextCellHint and jump.
        rowCode = ReturnCode.SEEK_NEXT_USING_HINT;
        return false;
    }

    @Override
    public ReturnCode filterKeyValue(Cell cell) throws IOException {
        return rowCode;
    }

    @Override
    public Cell getNextCellHint(Cell currentCell) throws IOException {
        return nextRowHint;
    }

    @Override
    public boolean filterAllRemaining() throws IOException {
        return done;
    }

    /**
     * Works like Arrays.binarySearch: the index when found, otherwise -(insertion point + 1),
     * which is always negative.
     */
    private int indexOf(byte[] buffer, int offset, int length) {
        int low = 0;
        int high = sortedRows.size() - 1;
        while (low <= high) {
            // An unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            byte[] row = sortedRows.get(mid);
            int cmp = Bytes.compareTo(row, 0, row.length, buffer, offset, length);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    /**
     * The layout is the op name as UTF, the reversed flag, the row count, then each row as its
     * length followed by its bytes; parseFrom reads the same fields in the same order.
     */
    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(compareOp.name());
        out.writeBoolean(isReversed());
        out.writeInt(sortedRows.size());
        for (byte[] row : sortedRows) {
            out.writeInt(row.length);
            out.write(row);
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * HBase rebuilds a custom filter on the server through this static method. The constructor
     * sorts the rows again and checks the op.
     */
    public static SkipRowsFilter parseFrom(byte[] pbBytes) throws DeserializationException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pbBytes));
        try {
            CompareOp compareOp = CompareOp.valueOf(in.readUTF());
            boolean reversed = in.readBoolean();
            int size = in.readInt();
            List<byte[]> rows = new ArrayList<byte[]>(size);
            for (int i = 0; i < size; i++) {
                byte[] row = new byte[in.readInt()];
                in.readFully(row);
                rows.add(row);
            }
            return new SkipRowsFilter(compareOp, rows, reversed);
        } catch (IOException | IllegalArgumentException e) {
            throw new DeserializationException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + compareOp.name() + " " + sortedRows.size() + " rows";
    }
}
