/*
 * Maps content URIs to capture files in a native-media folder under the app cache and serves them
 * through openFile, getType and query; insert, update and delete throw. Every entry point resolves
 * through file(uri). That method rejects any URI without the exact package-derived authority and a
 * single path segment matching the capture name pattern, or with a query or fragment. It then
 * requires an existing file whose canonical path sits directly in that folder.
 */
package app.garnotro.nativeclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves one exact native-owned capture path through a least-privilege content URI. */
public final class NativeCaptureFileProvider extends ContentProvider {
    /**
     * The whole name must be "capture-", exactly 36 lowercase hex digits or hyphens, then .jpg or
     * .mp4; uppercase hex or other extensions fail.
     */
    static boolean name(String value) { return value != null && value.matches("capture-[a-f0-9-]{36}\\.(jpg|mp4)"); }

    private File file(Uri uri) throws FileNotFoundException {
        if (getContext() == null || !"content".equals(uri.getScheme()) || !(getContext().getPackageName() + ".captures").equals(uri.getAuthority()) || uri.getQuery() != null || uri.getFragment() != null || uri.getPathSegments().size() != 1 || !name(uri.getLastPathSegment())) throw new FileNotFoundException();
        // Because root is already canonical, a candidate whose canonical form differs is a
        // symbolic link or similar redirection and is rejected. The parent comparison keeps
        // results to direct children of root.
        try { File root = new File(getContext().getCacheDir(), "native-media").getCanonicalFile(); File candidate = new File(root, uri.getLastPathSegment()); if (!candidate.isFile() || !candidate.getCanonicalFile().equals(candidate) || !candidate.getCanonicalFile().getParentFile().equals(root)) throw new FileNotFoundException(); return candidate; }
        catch (IOException error) { throw new FileNotFoundException(); }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // "w" and "wt" both open write-only with truncation, "rw" opens read-write, and any other
        // mode, such as "rwt" or "wa", maps to -1.
        int access = "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY : "w".equals(mode) || "wt".equals(mode) ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE : "rw".equals(mode) ? ParcelFileDescriptor.MODE_READ_WRITE : -1;
        if (access == -1) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), access);
    }

    @Override public String getType(Uri uri) {
        // The name pattern admits only .jpg and .mp4, so any file without .mp4 is JPEG. An invalid
        // URI yields null instead of throwing.
        try { return file(uri).getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg"; } catch (FileNotFoundException error) { return null; }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        // Projection, selection and sort are ignored: one row with the display name and byte
        // length is always returned for a valid URI.
        try { File item = file(uri); MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}); cursor.addRow(new Object[]{item.getName(), item.length()}); return cursor; }
        catch (FileNotFoundException error) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    /**
     * Returns true with no setup because the context is read on each request.
     */
    @Override public boolean onCreate() { return true; }
}
