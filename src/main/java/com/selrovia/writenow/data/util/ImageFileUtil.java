/*
 * Re-encodes an image file in place at a chosen quality level, and reads image dimensions without
 * loading pixels. compressImageFile reads the size through readImageSize, has the Compressor library
 * write a prefixed copy beside the original, then deletes the original and renames the copy onto
 * its name.
 */
package com.selrovia.writenow.data.util;

import app.file.FileUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import androidx.annotation.StringRes;

import com.selrovia.writenow.R;

import java.io.File;
import java.io.IOException;

import id.zelory.compressor.Compressor;

public abstract class ImageFileUtil {

    public static boolean compressImageFile(Context context, File file, Bitmap.CompressFormat format,
                                            CompressionQuality quality) {
        // ORIGINAL leaves the file untouched and counts as success.
        if(quality == CompressionQuality.ORIGINAL) return true; // no need to do anything
        Size size = readImageSize(file);
        // A zero or negative width or height reports failure before any file is written.
        if(size.getWidth() <= 0 || size.getHeight() <= 0) return false;

        Compressor compressor = new Compressor(context);
        // The file's own dimensions are passed as the maximum size, and the output goes to the
        // source's own directory.
        compressor
                .setCompressFormat(format)
                .setQuality(quality.getQuality())
                .setMaxWidth(size.getWidth())
                .setMaxHeight(size.getHeight())
                .setDestinationDirectoryPath(file.getParent());

        try {
            // For photo.jpg this writes compressed-photo.jpg beside it, which the rename below
            // moves onto photo.jpg; the method returns the rename's result.
            File compressedFile = compressor.compressToFile(file, "compressed-" + file.getName());

            // replace original
            FileUtils.deleteRecursively(file);
            return compressedFile.renameTo(file);
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without allocating a
     * bitmap.
     */
    public static Size readImageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Each level pairs the value handed to setQuality, from 100 down to 40, with a string resource
     * for its label.
     */
    public enum CompressionQuality {
        ORIGINAL(100, R.string.compression_quality_original),
        HIGH(80, R.string.compression_quality_high),
        MEDIUM(60, R.string.compression_quality_medium),
        LOW(40, R.string.compression_quality_low);

        private final int mQuality;
        private final int mLabelRes;

        CompressionQuality(int quality, @StringRes int labelRes) {
            mQuality = quality;
            mLabelRes = labelRes;
        }

        @StringRes
        public int getLabelRes() {
            return mLabelRes;
        }

        public int getQuality() {
            return mQuality;
        }
    }
}
