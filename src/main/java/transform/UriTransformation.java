/*
 * Picasso transformation that turns a decoded image upright by the EXIF orientation of the image
 * at its Uri (camera photos are stored sideways with an orientation tag).
 */
package transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.squareup.picasso.Transformation;

import java.io.InputStream;

public class UriTransformation implements Transformation {
    private final Context context;
    private final Uri uri;

    public UriTransformation(Context context, Uri uri) {
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    private int readRotation() {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return 0;
            }
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int rotation = readRotation();
        if (rotation == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    @Override
    public String key() {
        return "orientation:" + uri;
    }
}
