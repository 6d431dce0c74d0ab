package app.norlevex.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** يقدّم ملف التحديث المرفوع لمثبّت النظام، للقراءة فقط. */
public final class UpdateProvider extends ContentProvider {

    static final String TYPE = "application/vnd.android.package-archive";

    /** The staged APK that Api and Cloud write. */
    public static File file(Context c) {
        return new File(new File(new File(c.getFilesDir(), "norlevex"), "update"), "norlevex-update.apk");
    }

    @Override public boolean onCreate() { return true; }

    private File served(Uri uri) throws FileNotFoundException {
        if (!"norlevex-update.apk".equals(uri.getLastPathSegment())) throw new FileNotFoundException(String.valueOf(uri));
        return file(getContext());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(served(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return TYPE; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        try { f = served(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
