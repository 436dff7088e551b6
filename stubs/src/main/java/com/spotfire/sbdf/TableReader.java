// Stand-in for the SBDF library's table reader: walks the table slices row by row, one value a
// call, and marks the values flagged by the IsInvalid property as INVALID_VALUE.
package com.spotfire.sbdf;

import java.io.IOException;

public class TableReader {

    /** Returned by readValue in place of a missing value. */
    public static final Object INVALID_VALUE = new Object();

    private final BinaryReader br;

    private final TableMetadata metadata;

    private Object[][] slice = new Object[0][];

    private int row;

    private int column;

    private boolean ended;

    public TableReader(BinaryReader br, TableMetadata metadata) {
        this.br = br;
        this.metadata = metadata;
    }

    public TableMetadata getMetadata() {
        return metadata;
    }

    /**
     * Gives the next value, the columns of a row in order and then the next row; null once the
     * table has ended.
     */
    public Object readValue() throws IOException {
        while (!ended && (slice.length == 0 || row >= slice[0].length)) {
            readSlice();
        }
        if (ended) {
            return null;
        }
        Object value = slice[column][row];
        if (++column == slice.length) {
            column = 0;
            row++;
        }
        return value;
    }

    private void readSlice() throws IOException {
        int section = br.readSection();
        if (section == 5) {
            ended = true;
            return;
        } else if (section != 3) {
            throw new IOException("Expected an SBDF table slice but found section " + section);
        }
        slice = new Object[br.readInt()][];
        for (int c = 0; c < slice.length; c++) {
            br.expectSection(4);
            slice[c] = br.readArray();
            for (int p = br.readInt(); p > 0; p--) {
                boolean invalidFlags = "IsInvalid".equals(br.readValue(0x0a));
                Object[] property = br.readArray();
                for (int r = 0; invalidFlags && r < property.length; r++) {
                    if (Boolean.TRUE.equals(property[r])) {
                        slice[c][r] = INVALID_VALUE;
                    }
                }
            }
        }
        row = 0;
        column = 0;
    }
}
