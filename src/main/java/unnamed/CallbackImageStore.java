/*
 * Copies images from a content Uri into a private callback_images directory under random
 * callback_<uuid> names and returns FileProvider URIs for them. It also maps such URI strings back
 * to files. resolveCallbackFile accepts only content URIs with this app's authority whose name
 * fits the callback pattern and that sit directly in that directory.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class CallbackImageStore {
    /**
     * Lowercase hex digits and dashes, as UUID.toString produces, plus one of the five extensions
     * importImage writes.
     */
    public static final Pattern CALLBACK_FILE_PATTERN = Pattern.compile("^callback_[a-f0-9-]+\\.(jpg|png|webp|heic|heif)$");
    public final File imageDir;
    public final Context context;
    public final String authority;

    public CallbackImageStore(Context context) {
        this.context = context.getApplicationContext();
        imageDir = new File(this.context.getFilesDir(), "callback_images");
        // The same authority is used to issue URIs in importImage and to check them in
        // resolveCallbackFile.
        authority = this.context.getPackageName() + ".files";
    }

    public File resolveCallbackFile(String rawUri) {
        final File root = imageDir;
        if (rawUri == null || rawUri.isEmpty()) {
            return null;
        }
        final Uri uri = Uri.parse(rawUri);
        if (!"content".equals(uri.getScheme()) || !authority.equals(uri.getAuthority())) {
            return null;
        }
        final String fileName = uri.getLastPathSegment();
        if (fileName == null || !CALLBACK_FILE_PATTERN.matcher(fileName).matches()) {
            return null;
        }
        try {
            // The candidate's canonical parent must be the canonical image directory; a name that
            // resolves elsewhere, for example through a link, gives null.
            final File candidate = new File(root, fileName).getCanonicalFile();
            return root.getCanonicalFile().equals(candidate.getParentFile()) ? candidate : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns null for non-image types or when the directory cannot be created. Copy failures
     * delete the partial file and are rethrown.
     */
    public String importImage(Uri uri, String contentType) throws IOException {
        final Context appContext = context;
        if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("image/")) {
            Assert.warn("Only images can be imported.");
            return null;
        }
        final File directory = imageDir;
        if (!directory.exists() && !directory.mkdirs()) {
            Assert.warn("The private image directory could not be created.");
            return null;
        }
        final String lowerType = contentType.toLowerCase(Locale.US);
        // Only exact lowercase matches count, so "image/png" gives .png while "image/gif" or
        // "image/png; q=1" fall back to .jpg.
        final String extension = "image/png".equals(lowerType) ? ".png" : ("image/webp".equals(lowerType) ? ".webp" : ("image/heic".equals(lowerType) ? ".heic" : ("image/heif".equals(lowerType) ? ".heif" : ".jpg")));
        final File destination = new File(directory, "callback_" + UUID.randomUUID() + extension);
        try (InputStream input = appContext.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) {
                throw new IOException("The selected image could not be opened.");
            }
            final byte[] buffer = new byte[65536];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
            // Forces the bytes to storage before the streams close and the URI is returned.
            output.getFD().sync();
        } catch (IOException error) {
            destination.delete();
            throw error;
        }
        return FileProvider.getUriForFile(appContext, authority, destination).toString();
    }
}
