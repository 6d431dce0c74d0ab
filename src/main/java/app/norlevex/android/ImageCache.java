/*
 * Resolves references of the form "media:<name>" to decoded bitmaps from a single directory. A
 * cached bitmap is reused while it is not recycled; otherwise the file is decoded again. Names
 * whose file is absent or whose decode fails are remembered and return null until invalidate or
 * clear forgets them. Every method locks the instance.
 */
package app.norlevex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ذاكرة مؤقتة لصور الوسائط بسقف ست صور. تُصغَّر الصورة عند فك الترميز حتى لا يتجاوز
 * أي من بُعديها 1600 بكسل، ويُتذكَّر ما تعذّر تحميله.
 */
public final class ImageCache {

    private final File mediaDir;
    /**
     * Access order is true, so each get counts as a use and the least recently read image is
     * evicted once a put pushes the size past six.
     */
    private final Map<String, Bitmap> map = new LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) { return size() > 6; }
    };
    private final Map<String, Boolean> missing = new LinkedHashMap<>();

    public ImageCache(File mediaDir) { this.mediaDir = mediaDir; }

    public synchronized Bitmap get(String ref) {
        if (!ref.startsWith("media:")) return null;
        String name = ref.substring(6);
        // Empty names, slashes and ".." are rejected, so lookups stay inside mediaDir.
        if (name.length() == 0 || name.contains("/") || name.contains("..")) return null;
        Bitmap b = map.get(name);
        if (b != null && !b.isRecycled()) return b;
        if (missing.containsKey(name)) return null;
        File f = new File(mediaDir, name);
        if (!f.exists()) { missing.put(name, true); return null; }
        // فك الترميز أولاً للحدود فقط لمعرفة الأبعاد
        BitmapFactory.Options lo = new BitmapFactory.Options();
        lo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), lo);
        int sample = 1, max = 1600;
        while (lo.outWidth / sample > max || lo.outHeight / sample > max) sample *= 2;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap bmp = null;
        try { bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), o); }
        catch (OutOfMemoryError ignored) { bmp = null; }
        // A failed decode, including running out of memory, is recorded as missing so it is not
        // retried every frame.
        if (bmp == null) { missing.put(name, true); return null; }
        map.put(name, bmp);
        return bmp;
    }

    /**
     * Forgets both the bitmap and any missing mark, so the next get reads the file again.
     */
    public synchronized void invalidate(String name) { map.remove(name); missing.remove(name); }
    public synchronized void clear() { map.clear(); missing.clear(); }
}
