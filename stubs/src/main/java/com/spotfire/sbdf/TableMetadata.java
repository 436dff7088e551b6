// Stand-in for the SBDF library's table metadata: reads the metadata section and keeps each
// column's name; table properties and the other column properties are read past.
package com.spotfire.sbdf;

import java.io.IOException;

public class TableMetadata {

    private final String[] columnNames;

    private TableMetadata(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public static TableMetadata read(BinaryReader br) throws IOException {
        br.expectSection(2);
        for (int i = br.readInt(); i > 0; i--) {
            br.readValue(0x0a);
            int type = br.readByte();
            for (int optional = 0; optional < 2; optional++) {
                if (br.readByte() != 0) {
                    br.readValue(type);
                }
            }
        }
        String[] names = new String[br.readInt()];
        int[] keyTypes = new int[br.readInt()];
        String[] keys = new String[keyTypes.length];
        for (int k = 0; k < keys.length; k++) {
            keys[k] = (String) br.readValue(0x0a);
            keyTypes[k] = br.readByte();
            if (br.readByte() != 0) {
                br.readValue(keyTypes[k]);
            }
        }
        for (int c = 0; c < names.length; c++) {
            for (int k = 0; k < keys.length; k++) {
                if (br.readByte() != 0) {
                    Object value = br.readValue(keyTypes[k]);
                    if (keys[k].equals("Name")) {
                        names[c] = (String) value;
                    }
                }
            }
        }
        return new TableMetadata(names);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }
}
