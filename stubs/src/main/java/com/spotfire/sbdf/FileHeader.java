// Stand-in for the SBDF library's file header: checks the header section and its version 1.x.
package com.spotfire.sbdf;

import java.io.IOException;

public class FileHeader {

    public static void read(BinaryReader br) throws IOException {
        br.expectSection(1);
        int major = br.readByte();
        br.readByte();
        if (major != 1) {
            throw new IOException("Unsupported SBDF version " + major);
        }
    }
}
