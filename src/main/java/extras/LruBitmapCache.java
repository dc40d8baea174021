/*
 * Gives Volley's ImageLoader a memory cache of decoded bitmaps keyed by URL, evicting the least
 * recently used images once their total byte size passes an eighth of the VM's maximum heap.
 */
package extras;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageCache {

    public LruBitmapCache() {
        // An eighth of the memory the VM may use, counted in bytes
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    /**
     * Must count in the same unit as the limit set in the constructor, bytes; returning 1 would
     * turn that limit into a count of bitmaps.
     */
    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
