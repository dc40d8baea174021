/*
 * Keeps a mutable copy of a bitmap and some int buffers, which freeblurMemory releases.
 */
package extras;

import android.graphics.Bitmap;
import android.util.Log;

public class BitmapTools {

    Bitmap bitmap;
    int[] pix;
    int p;
    int[] dv;
    int[] r;
    int[] g;
    int[] b;

    int[] vmin;
    public BitmapTools() {

    }

    public Bitmap fastblur(Bitmap sentBitmap, int radius) {

    	// The copy has the same config and is kept in bitmap until freeblurMemory.
    	bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        return (bitmap);

    }
    public void freeblurMemory() {
    	Log.i("-->", "Freeing blur memory");
        pix = null;
        r = null;
        g = null;
        b = null;
        bitmap = null;
        dv = null;
        vmin = null;
        p = 0;
    }
}
