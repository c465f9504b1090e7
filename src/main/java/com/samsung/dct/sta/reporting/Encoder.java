package com.samsung.dct.sta.reporting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflates (zlib format) the reports before they are Base64 encoded and sent.
 */
public class Encoder {

    public static byte[] compress(byte[] in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length);
        DeflaterOutputStream dos = new DeflaterOutputStream(bos);
        try {
            dos.write(in);
        } finally {
            dos.close();
        }
        return bos.toByteArray();
    }
}
