package gallery;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import kotlin.io.ByteStreamsKt;

/** Adds image files to the device's gallery. */
public final class GalleryUtils {
    /**
     * Adds the image at path to the gallery under displayName, typed by that name. From API 29 it
     * goes into MediaStore's images under Pictures; below 29 it is copied into the public Pictures
     * directory and handed to the media scanner. Any failure throws.
     */
    public static void saveImageToGallery(Context context, String path, String displayName) throws IOException {
        String mimeType = URLConnection.guessContentTypeFromName(displayName);
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not accept the image.");
            }
            try (InputStream input = new FileInputStream(path); OutputStream output = resolver.openOutputStream(uri)) {
                if (output == null) {
                    throw new IOException("Cannot open the gallery entry.");
                }
                ByteStreamsKt.copyTo(input, output, 8192);
            }
            return;
        }
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File target = new File(pictures, displayName);
        try (InputStream input = new FileInputStream(path); OutputStream output = new FileOutputStream(target)) {
            ByteStreamsKt.copyTo(input, output, 8192);
        }
        MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, new String[]{mimeType}, null);
    }
}
