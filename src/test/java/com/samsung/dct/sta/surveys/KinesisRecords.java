package com.samsung.dct.sta.surveys;

import android.content.Context;

import com.samsung.sea.mi.kinesis.KinesisClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads back what the stream recorder keeps in its folder (the client's own context's "kinesis" dir). */
final class KinesisRecords {
    private KinesisRecords() { }

    static String waitFor(Context ctx, String marker) throws Exception {
        Field f = KinesisClient.class.getSuperclass().getDeclaredField("mAppContext");
        f.setAccessible(true);
        File dir = ((Context) f.get(KinesisClient.getInstance(ctx))).getDir("kinesis", 0);
        String all = "";
        for (int i = 0; i < 100 && !all.contains(marker); i++) {
            Thread.sleep(50);
            all = read(dir);
        }
        return all;
    }

    private static String read(File f) throws Exception {
        if (f.isFile()) {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        }
        StringBuilder sb = new StringBuilder();
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                sb.append(read(c));
            }
        }
        return sb.toString();
    }
}
