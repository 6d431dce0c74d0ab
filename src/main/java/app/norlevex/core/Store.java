/*
 * Keeps JSON and binary files in one data directory, with media and backups subfolders created
 * when the store is built. writeBytes writes a temp file, syncs it, moves the current file to
 * name.bak and then renames the temp file into place. readJson reads the primary file and falls
 * back to the .bak copy when the primary is missing or fails to parse.
 */
package app.norlevex.core;

import app.norlevex.core.util.J;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Single local JSON store. All writes are atomic (temp file + rename), every
 * operation is synchronized, and each file keeps its previous version as a
 * .bak backup. A corrupt or missing primary falls back to the backup, then
 * to null.
 */
public final class Store {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File dir;
    private final File media;
    private final File backups;

    public Store(File dir) {
        this.dir = dir;
        this.media = new File(dir, "media");
        this.backups = new File(dir, "backups");
        dir.mkdirs();
        media.mkdirs();
        backups.mkdirs();
    }

    public File dir() { return dir; }
    public File mediaDir() { return media; }
    public File backupDir() { return backups; }

    public synchronized JSONObject readJson(String name) {
        File f = new File(dir, name);
        // A missing primary, as between the two renames in writeBytes, is served from the backup.
        if (!f.exists()) f = new File(dir, name + ".bak");
        if (!f.exists()) return null;
        try {
            return J.parse(new String(readAll(f), UTF8));
        } catch (Exception e) {
            // primary corrupt — try last known good
            File bak = new File(dir, name + ".bak");
            // If the primary was missing, this re-reads the same backup that just failed, so it
            // fails again and null is returned.
            try {
                if (bak.exists()) return J.parse(new String(readAll(bak), UTF8));
            } catch (Exception e2) { /* both bad -> caller gets null */ }
            return null;
        }
    }

    public synchronized void writeJson(String name, JSONObject obj) {
        writeBytes(name, obj.toString().getBytes(UTF8));
    }

    /** Atomic binary write; the previous file is renamed to .bak. */
    public synchronized void writeBytes(String name, byte[] data) {
        File target = new File(dir, name);
        File tmp = new File(dir, name + ".tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(data);
                // Syncing before any rename means whatever takes the primary name already has its
                // bytes on disk.
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            if (target.exists()) {
                File bak = new File(dir, name + ".bak");
                // The old backup is removed first so the current file's rename does not meet an
                // existing file.
                bak.delete();
                target.renameTo(bak);
            }
            // This failure and any IOException above reach the caller as an unchecked
            // IllegalStateException.
            if (!tmp.renameTo(target)) {
                throw new IOException("rename failed");
            }
        } catch (IOException e) {
            throw new IllegalStateException("تعذر الحفظ: " + e.getMessage());
        }
    }

    public synchronized void delete(String name) {
        // Both copies go, so a later readJson returns null instead of reviving the backup.
        new File(dir, name).delete();
        new File(dir, name + ".bak").delete();
    }

    public static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 16 KB at a time until read stops returning bytes; the File overload closes the
        // stream, this one does not.
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static String str(byte[] b) { return new String(b, UTF8); }

    public static byte[] bytes(String s) { return s.getBytes(UTF8); }
}
