package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Recycles bitmaps and moves them to and from cache files: PNG files, or ".raw" files holding
 * width, height and the ARGB_8888 pixels of a buffer.
 */
final class BitmapRecycler {
    private BitmapRecycler() {
    }

    static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    static Bitmap loadBitmap(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        if (!path.endsWith(".raw")) {
            return BitmapFactory.decodeFile(path);
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            int w = in.readInt();
            int h = in.readInt();
            byte[] pixels = new byte[w * h * 4];
            in.readFully(pixels);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            return bitmap;
        } catch (IOException e) {
            Log2.error("BitmapRecycler", "loadBitmap " + e);
            return null;
        }
    }

    static boolean writeBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log2.error("BitmapRecycler", "writeBitmap " + e);
            return false;
        }
    }

    static boolean writeBuffer(ByteBuffer buffer, int width, int height, String path) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(width);
            out.writeInt(height);
            ByteBuffer copy = buffer.duplicate();
            copy.rewind();
            byte[] pixels = new byte[Math.min(copy.remaining(), width * height * 4)];
            copy.get(pixels);
            out.write(pixels);
            return true;
        } catch (IOException e) {
            Log2.error("BitmapRecycler", "writeBuffer " + e);
            return false;
        }
    }
}
