/*
 * Inflates a compressed response body, gzip or raw zlib, into a string in the given charset. Both
 * public methods share readAll, which drains the stream into memory and closes it. Any read error,
 * corrupt data or unknown charset is printed and turned into a null result rather than thrown, so
 * callers must check for null.
 */
package com.tornerel.trafficpolice.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * 解压gzip、zlib压缩的响应内容
 */
public class ZipHelper {

    private ZipHelper() {
    }

    /**
     * gzip解压为字符串
     */
    public static String decompressForGzip(byte[] compressed, String charsetName) {
        try {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(compressed)), charsetName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * zlib解压为字符串
     */
    public static String decompressToStringForZlib(byte[] compressed, String charsetName) {
        try {
            return readAll(new InflaterInputStream(new ByteArrayInputStream(compressed)), charsetName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads in 4096-byte chunks until end of stream and closes the stream even on failure. Bytes
     * become text only after all of them are in memory, so a multibyte character split across two
     * chunks still decodes whole.
     */
    private static String readAll(InputStream in, String charsetName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString(charsetName);
    }
}
