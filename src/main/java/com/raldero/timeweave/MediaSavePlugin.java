/*
 * Copies a finished export from the app's cache directory into the shared gallery. saveMedia
 * decides whether the legacy storage permission is needed, and persist queues persistInBackground
 * on one background thread. persistInBackground validates the source, normalizes the MIME type,
 * builds a display name and calls saveToGallery, then resolves the call or rejects it with a code.
 * saveToGallery and safeFilename normalize their own inputs again, so their rules still hold when
 * they are called directly.
 */
package com.raldero.timeweave;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "MediaSave",
    permissions = {
        @Permission(alias = "legacyWrite", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class MediaSavePlugin extends Plugin {
    /**
     * Validates the call's arguments and saves the media on the calling thread,
     * resolving or rejecting the call with the outcome.
     */
    public static void runPersist(Context context, PluginCall call) {
        persistInBackground(context, call);
    }

    // Every failure ends the call. An IllegalArgumentException from validation, naming or the
    // empty-file check becomes INVALID_ARGUMENT with its own message. Any other exception becomes
    // MEDIA_SAVE_FAILED with a fixed message and the cause attached.
    private static void persistInBackground(Context context, PluginCall call) {
        try {
            File source = validateSource(context, call.getString("uri"));
            String mimeType = normalizeMime(call.getString("mimeType"));
            String displayName = safeFilename(
                call.getString("filename"),
                mimeType
            );
            Uri destination = saveToGallery(
                context,
                source,
                displayName,
                mimeType
            );
            JSObject result = new JSObject();
            result.put("saved", true);
            result.put("uri", destination.toString());
            result.put("filename", displayName);
            call.resolve(result);
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage(), "INVALID_ARGUMENT");
        } catch (Exception error) {
            call.reject(
                "Could not save media. Check available storage and try again.",
                "MEDIA_SAVE_FAILED",
                error
            );
        }
    }

    // Drops any parameters and lowercases the rest, so 'Video/MP4; codecs=avc1' becomes
    // 'video/mp4'; a null type is an argument error.
    private static String normalizeMime(String mimeType) {
        if (mimeType == null) throw new IllegalArgumentException("A media type is required.");
        return mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    }

    @PermissionCallback
    private void onStoragePermission(PluginCall call) {
        // The state is read again here, so a denial and a dismissed dialog both reject.
        if (getPermissionState("legacyWrite") != PermissionState.GRANTED) {
            call.reject("Allow storage access to save the export.", "PERMISSION_DENIED");
            return;
        }
        persist(call);
    }

    private void persist(PluginCall call) {
        // The application context outlives any activity, so the queued copy does not hold an
        // activity.
        Context appContext = getContext().getApplicationContext();
        // The single-thread executor runs saves one at a time in submission order.
        storage.execute(() -> persistInBackground(appContext, call));
    }

    // Only four MIME types are accepted, and each one fixes the extension, whatever extension was
    // requested. Example: 'C:\clips\My.Trip.mov' with 'video/mp4' becomes 'My.Trip.mp4', because
    // backslashes become slashes, the directory part is dropped and only the last extension is
    // stripped.
    public static String safeFilename(String requested, String mimeType) {
        String mime = normalizeMime(mimeType);
        String extension = switch (mime) {
            case "video/mp4" -> ".mp4";
            case "video/webm" -> ".webm";
            case "image/jpeg" -> ".jpg";
            case "image/png" -> ".png";
            default -> throw new IllegalArgumentException("This media format cannot be saved.");
        };
        String stem = requested == null ? "" : requested.replace('\\', '/');
        stem = stem.substring(stem.lastIndexOf('/') + 1);
        int dot = stem.lastIndexOf('.');
        if (dot >= 0) stem = stem.substring(0, dot);
        // Control characters and characters reserved in common file systems become underscores;
        // trimming leading and trailing dots and spaces then turns '..' into an empty stem.
        stem = stem.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_").trim().replaceAll("^[. ]+|[. ]+$", "");
        // An empty result falls back to a fixed stem. The 100-character cap applies to the stem
        // only.
        if (stem.isEmpty()) stem = "Timeweave";
        if (stem.length() > 100) stem = stem.substring(0, 100);
        return stem + extension;
    }

    public static Uri saveToGallery(
        Context context,
        File source,
        String displayName,
        String mimeType
    ) throws IOException {
        String mime = normalizeMime(mimeType);
        // safeFilename returns its own output unchanged ('My.Trip.mp4' stays 'My.Trip.mp4'), and
        // the result always ends in a known extension.
        String safeName = safeFilename(displayName, mime);
        long expectedSize = source.length();
        // The size is taken before copying so that the byte count can detect a file that changes
        // during the copy.
        if (expectedSize <= 0) throw new IllegalArgumentException("The export file is empty.");
        boolean video = mime.startsWith("video/");
        // From Android 10 (Q), rows are inserted as pending with a relative path; older releases
        // store a real file path in DATA.
        boolean usePendingRows = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        ContentResolver resolver = context.getContentResolver();
        Uri collection = video
            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (usePendingRows) {
            collection = video
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        String directory = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = null;
        File legacyFile = null;
        try {
            if (usePendingRows) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/Timeweave");
                // A pending row stays hidden from other apps until the final update clears the
                // flag.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                File folder = new File(Environment.getExternalStoragePublicDirectory(directory), "Timeweave");
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Could not create the media folder.");
                }
                int dot = safeName.lastIndexOf('.');
                // The dot is always found because safeName ends in a fixed extension. The 'tw-'
                // prefix meets createTempFile's three-character minimum, and createTempFile adds a
                // unique part so existing files are not overwritten.
                String prefix = "tw-" + safeName.substring(0, dot) + "-";
                legacyFile = File.createTempFile(prefix, safeName.substring(dot), folder);
                values.put(MediaStore.MediaColumns.DATA, legacyFile.getAbsolutePath());
            }
            uri = resolver.insert(collection, values);
            if (uri == null) throw new IOException("Could not create the gallery entry.");
            ParcelFileDescriptor destination = resolver.openFileDescriptor(uri, "w");
            if (destination == null) throw new IOException("Could not open the media destination.");
            try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(destination);
                 FileInputStream in = new FileInputStream(source)) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                long total = 0;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
                out.flush();
                // Syncing pushes the bytes to storage before the row is published.
                out.getFD().sync();
                if (total != expectedSize) throw new IOException("The export file changed while saving.");
            }
            // Records the size and, on Q and later, clears the pending flag; the update must touch
            // exactly one row.
            ContentValues finish = new ContentValues();
            finish.put(MediaStore.MediaColumns.SIZE, expectedSize);
            if (usePendingRows) finish.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (resolver.update(uri, finish, null, null) != 1) {
                throw new IOException("Could not publish the completed media.");
            }
            return uri;
        } catch (Throwable error) {
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignored) {
                    // The primary failure remains the useful signal.
                }
            }
            if (legacyFile != null) legacyFile.delete();
            throw error;
        }
    }

    // Accepts only a bare file: URI and returns the canonical file. Canonicalizing both paths
    // resolves '..' and symbolic links before the prefix test. The appended separator keeps a
    // sibling such as 'cache-old' from matching 'cache'. The root itself, directories, unreadable
    // files and empty files are rejected.
    public static File validateSource(Context context, String sourceUri) throws IOException {
        if (sourceUri == null) throw new IllegalArgumentException("A cache file URI is required.");
        Uri uri = Uri.parse(sourceUri);
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null || (uri.getAuthority() != null && !uri.getAuthority().isEmpty()) || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Only an app-cache file can be saved.");
        }
        File cacheRoot = context.getCacheDir().getCanonicalFile();
        File source = new File(uri.getPath()).getCanonicalFile();
        String rootPath = cacheRoot.getPath();
        if (!source.getPath().startsWith(rootPath + File.separator) || !source.isFile()
            || !source.canRead() || source.length() <= 0) {
            throw new IllegalArgumentException("The export file is missing or empty.");
        }
        return source;
    }

    @PluginMethod
    public void saveMedia(PluginCall call) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Scoped saves via MediaStore need no runtime permission.
            persist(call);
            return;
        }
        if (getPermissionState("legacyWrite") == PermissionState.GRANTED) {
            persist(call);
            return;
        }
        // The call continues in onStoragePermission once the user answers.
        requestPermissionForAlias("legacyWrite", call, "onStoragePermission");
    }

    // shutdown in handleOnDestroy lets already queued saves finish.
    private final ExecutorService storage = Executors.newSingleThreadExecutor();

    @Override
    public void handleOnDestroy() {
        storage.shutdown();
    }
}
