/*
 * Exposes one file, updates/app.apk in the app's cache directory, through a content URI. file()
 * checks the URI and resolves the path, and both openFile and query go through it, so they accept
 * and reject the same URIs.
 */
package tr.com.prilato.bistinsight;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves only the cached update installer, read-only. */
public final class UpdateFileProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Only the exact path /app.apk under the authority of the package name plus ".updates" is
        // accepted. Any other URI, or a missing file, throws FileNotFoundException.
        if (!"/app.apk".equals(uri.getPath()) || !uri.getAuthority().equals(getContext().getPackageName() + ".updates")) throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), "updates/app.apk"); if (!file.isFile()) throw new FileNotFoundException(); return file;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * Any mode other than "r", such as "w" or "rw", is refused.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { if (!"r".equals(mode)) throw new FileNotFoundException(); return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY); }
    /**
     * With no projection, the display name and size columns are returned, and any other requested
     * column gets null. A rejected URI yields a null cursor instead of an exception.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { try { File file = file(uri); if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }; MatrixCursor cursor = new MatrixCursor(projection); Object[] row = new Object[projection.length]; for (int i = 0; i < projection.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? "app.apk" : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null; cursor.addRow(row); return cursor; } catch (FileNotFoundException ignored) { return null; } }
    /**
     * Inserts, deletes and updates all throw, since the provider only serves a file for reading.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
