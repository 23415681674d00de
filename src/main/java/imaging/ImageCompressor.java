/*
 * Brings a picked or captured image into the note's assets at the chosen compression quality:
 * the file (moved, or copied when its source stays) or the Uri's content becomes a new image
 * asset, which ImageFileUtil then re-encodes in place. Also maps file extensions to and from the
 * Bitmap formats the cropper saves in.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.selrovia.writenow.data.AssetManager;
import com.selrovia.writenow.data.model.AssetType;
import com.selrovia.writenow.data.util.ImageFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.file.FileUtils;

public final class ImageCompressor {

    private ImageCompressor() {
    }

    /** JPEG unless the extension names PNG or WebP. */
    public static Bitmap.CompressFormat fromExtension(String extension) {
        if ("png".equalsIgnoreCase(extension)) {
            return Bitmap.CompressFormat.PNG;
        } else if ("webp".equalsIgnoreCase(extension)) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    public static String toExtension(Bitmap.CompressFormat format) {
        switch (format) {
            case PNG:
                return "png";
            case WEBP:
                return "webp";
            default:
                return "jpg";
        }
    }

    /** Returns the new asset's id, or null when the image could not be stored. */
    public static String compressFile(Context context, AssetManager assets, File file, boolean deleteSource,
                                      ImageFileUtil.CompressionQuality quality) {
        String assetId;
        if (deleteSource) {
            assetId = assets.importFile(AssetType.IMAGE, file);
        } else {
            try {
                assetId = assets.importStream(AssetType.IMAGE, file.getName(), new FileInputStream(file), true);
            } catch (IOException e) {
                return null;
            }
        }
        return compressAsset(context, assets, assetId, quality);
    }

    /** Returns the new asset's id, or null when the image could not be read or stored. */
    public static String compressUri(Context context, AssetManager assets, Uri uri,
                                     ImageFileUtil.CompressionQuality quality) {
        return compressAsset(context, assets, assets.importFromUri(context, AssetType.IMAGE, uri), quality);
    }

    private static String compressAsset(Context context, AssetManager assets, String assetId,
                                        ImageFileUtil.CompressionQuality quality) {
        if (assetId == null) {
            return null;
        }
        File file = assets.getAsset(assetId).getFile();
        if (!ImageFileUtil.compressImageFile(context, file, fromExtension(FileUtils.getExtension(file.getName())), quality)) {
            assets.deleteAsset(assetId);
            return null;
        }
        return assetId;
    }
}
