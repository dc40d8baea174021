/*
 * Builds a horizontal strip of banner ImageViews inside a HorizontalScrollView from a map whose
 * entries are keyed "0" to "n-1". Each banner image is requested through a Volley ImageLoader,
 * with the URL made by putting the entry's id into path. The listener gets BannerLoad once every
 * request has answered, and BannerClick with the banner's index. When animated, a copy of the
 * first banner is added after the last one and a Timer scrolls one banner width every 10 s,
 * jumping back to the start at the copy. unload stops the timer and drops the images.
 */
package extras;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class BannerSlider {
	Utiles u = new Utiles();
	Config c = new Config();
	ImageView[] niv;
	ImageLoader imageLoader;
	BitmapTools bitmaptools = new BitmapTools();
	/**
	 * Indexes of banners whose request has answered, whether it succeeded or failed; its size is
	 * compared with count.
	 */
	List<Integer> loadedimages = new ArrayList<Integer>();
	private BannerListener listener;
	int startat = 0;
	int endat = 0;
	LinearLayout ll;
	Timer timer;

	@SuppressWarnings({ "deprecation", "unchecked" })
	@SuppressLint({ "NewApi", "NewApi" })
	public BannerSlider(final View view, TreeMap<String, Object> data, String path, final int width, final int height, final HorizontalScrollView hsv, BannerListener _listener, final String returntag, final boolean fillcanvas, final boolean animated) {
		
		// With null data nothing is built and hsv keeps its old content.
		if(data != null){
			if (imageLoader == null){
				ImageCache imageCache = new LruBitmapCache();
				imageLoader = new ImageLoader(Volley.newRequestQueue(view.getContext()), imageCache);
			}
			listener = _listener;
			ll = new LinearLayout(view.getContext());
			// A copy of banner 0 placed after the last one, so scrolling onto it looks like
			// wrapping back to the first banner.
			final ImageView firstniv = new ImageView(view.getContext());
			TreeMap<String, Object> bn;
			// The loop reads keys "0" to count-1, so the map needs exactly those keys.
			final int count = data.size();
			u.log("SIZE "+data);
			if (imageLoader == null){
				ImageCache imageCache = new LruBitmapCache();
				imageLoader = new ImageLoader(Volley.newRequestQueue(view.getContext()), imageCache);
			}
			niv = new ImageView[count];
			for(int i = 0; i < count; i++){
				bn = u.Jmap(data.get(""+i)); 
				niv[i] = new ImageView(view.getContext());
				// the click listener reads the banner index from the tag
				niv[i].setTag(i);
				// For example, path "banners/{id}.png" with id "7" gives "banners/7.png"; id must
				// be a String or the cast throws.
				String pathnew = path.replace("{id}", (String)bn.get("id"));
				// Each request's listener fills its own slot, also when banners share a URL.
				final int bi = i;
				imageLoader.get(pathnew, new ImageListener(){
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// A failed image counts as arrived, so BannerLoad still fires.
						loadedimages.add(bi);
						if(loadedimages.size() == count){
							listener.BannerLoad(count);
						}
					}
					@SuppressWarnings("deprecation")
					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						// Volley's ImageLoader can call onResponse at once with a null bitmap
						// while the request is still running; only a later call carries the image.
						if(response.getBitmap() != null){
							niv[bi].setImageBitmap(response.getBitmap());
							if(bi == 0 && animated){
								firstniv.setImageBitmap(response.getBitmap());
								firstniv.setTag(0);
							}
							if(fillcanvas){
								try{
									// The image is blurred with radius 20 and set as the
									// background, filling the space that the FIT_CENTER image
									// leaves around itself.
									BitmapDrawable ob = new BitmapDrawable(view.getResources(), bitmaptools.fastblur(response.getBitmap(), 20));
									niv[bi].setBackground(ob);
									if(bi == 0 && animated){
										firstniv.setBackground(ob);
									}
								}catch(Exception e){u.log("Cannot blur, low mem");}
							}
							niv[bi].setScaleType(ScaleType.FIT_CENTER);
						}
						// Responses with a bitmap are counted, also those served at once from the
						// cache. BannerLoad fires once count images have arrived.
						if(response.getBitmap() != null){
							loadedimages.add(bi);
							if(loadedimages.size() == count){
								listener.BannerLoad(count);
							}
						}
					}});
				// Every banner has the same width, and the timer's scroll steps rely on that.
				niv[i].setLayoutParams(new AbsListView.LayoutParams(width, height));
				niv[i].setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						listener.BannerClick((Integer)v.getTag(), returntag);
					}});
				ll.addView(niv[i]);
			}
			if(animated){
				firstniv.setLayoutParams(new AbsListView.LayoutParams(width, height));
				firstniv.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						listener.BannerClick(0, returntag);
					}});
				ll.addView(firstniv);
			}
			// Replaces whatever hsv held before with the new strip.
			hsv.removeAllViews();
			hsv.addView(ll);
			
			if(animated){
				timer = new Timer();
				
				TimerTask task = new TimerTask () {
					@Override
		            public void run() { hsv.post(new Runnable() { public void run() {
		            	// Banners sit at x = 0, width, and so on, with the copy at width*count;
		            	// with width 400 and 3 banners, reaching 1200 jumps back to 0.
		            	if(hsv.getScrollX() >= width*count){ 
		            		u.log("MAX");
		            		hsv.scrollTo(0, 0);
		            		run();
		            		startat = 0;
		            	}
		            	else{ 
		            		// Scrolls to the next multiple of width: from scrollX 450 with width
		            		// 400 it scrolls 350, to 800.
		            		hsv.smoothScrollBy(width-hsv.getScrollX()%width, 0);
		            		startat = width-hsv.getScrollX()%width;
		            	}
		            }});};
		         };
		         // The task runs on the Timer thread and hands the scrolling to the UI thread.
		         timer.scheduleAtFixedRate(task, 10000, 10000);
			}
		}
	}
	/**
	 * Stops the auto-scrolling and drops the image drawables and blur buffers. bitmaptools is
	 * null afterwards, so it cannot blur again.
	 */
	public void unload(){
		// timer is only created when animated.
		if(timer != null) timer.cancel();
		u.log("Unloading that fat banner..."+niv.length);
		for(int i = 0; i < niv.length; i++){ niv[i].setImageDrawable(null); niv[i].setBackground(null); }
		bitmaptools.freeblurMemory();
		bitmaptools = null;
	}
}
