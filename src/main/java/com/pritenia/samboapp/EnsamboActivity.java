/*
 * Shows a horizontally paged set of screens, each a fragment that stacks a full-height video
 * section above a web page, built from a map of screen entries passed in the launching intent. The
 * activity gives that map to the pager adapter, which makes one page per entry and hands the same
 * map to every fragment through a static field; each fragment looks up its entry using its
 * position as a string key. Two static maps keyed by position, mediaplayers and loadedstatus, are
 * shared by all fragments. A fragment registers a player when its view is built, loads and plays
 * video once its surface exists and it is the visible page, and the activity releases every player
 * on back. Touch and scroll listeners, sized from the screen height, snap each page between its
 * video section and its web content.
 */
package com.pritenia.samboapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class EnsamboActivity extends Activity {

    Utiles u = new Utiles();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Stays empty unless the intent has extras, in which case it holds a sorted copy of the
     * "datadic" map; an empty map gives a pager with no pages.
     */
    private TreeMap<String, Object> data = new TreeMap<>(); // array con los datos de todas las pantallas
    /**
     * Static so the static fragment class can reach it; keyed by page position and rebuilt on
     * every onCreate, so it must exist before the pager creates any fragment.
     */
    static TreeMap<Integer, MediaPlayer> mediaplayers; // array con los mediaplayers
    static TreeMap<Integer, Integer> loadedstatus;     // sin entrada = no cargado, 1 = cargando, 2 = cargado

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ensambo);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            Intent intent = getIntent();
            // The extra is cast to a HashMap without a check; the TreeMap sorts keys as strings
            // ("10" before "2"), but pages find their entry by key, so the order does not change
            // which entry a page gets.
            data = new TreeMap<>((HashMap<String, Object>) intent.getSerializableExtra("datadic"));
        }

        u.log(data);

        mediaplayers = new TreeMap<>();
        loadedstatus = new TreeMap<>();
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        // Must run before setAdapter, because the pager asks getCount right away and getCount
        // reads this map.
        mSectionsPagerAdapter.setData(data);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ensambo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // destroying media player if it's not already destroyed
        u.log("UNLOADING VIDEOS");
        // Stops, resets and releases each player, then empties both maps so no position is left
        // marked as loading or loaded.
        for (Map.Entry<Integer, MediaPlayer> entry : EnsamboActivity.mediaplayers.entrySet()) {
            MediaPlayer m = entry.getValue();
            if (m != null) {
                m.stop();
                m.reset();
                m.release();
            }
        }
        EnsamboActivity.loadedstatus.clear();
        EnsamboActivity.mediaplayers.clear();

        super.onBackPressed();
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        TreeMap<String, Object> fragmentdata;

        public void setData(TreeMap<String, Object> fragmentdata) {
            this.fragmentdata = fragmentdata;
        }

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            u.log("POSITION " + position);
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // every call also rewrites the static holderdata with the same map.
            return PlaceholderFragment.newInstance(position, fragmentdata);
        }

        @Override
        public int getCount() {
            // One page per entry, so page p reads the entry whose key is the string form of p.
            return (fragmentdata.size());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

    }

    public static class PlaceholderFragment extends Fragment implements TextureView.SurfaceTextureListener,
            MediaPlayer.OnBufferingUpdateListener {

        Utiles u = new Utiles();
        Config c = new Config();
        FrameLayout loadscreen;
        ProgressBar progressbar;
        ScrollView scroll;
        View view;
        WebView web;
        MotionEvent scrollevent;
        Surface surface;
        /**
         * scrollfirsts is true while the page rests on its video section and false after it snaps
         * to the content; loadingvideo is only ever set here.
         */
        boolean scrollprocesed = false, scrollfirsts = true, loadingvideo = true;
        /**
         * Scroll offset recorded when the finger lifts, read by the scroll-changed listener.
         */
        float startat = 0;
        /**
         * Screen height minus the status bar: the height of the video section and the scroll
         * offset where the content begins.
         */
        int boundary = 0;
        /**
         * activescreen gates loading and playback to the visible page; firstrun lets page 0 mark
         * itself active on its first view creation, because it is shown before any visibility
         * change arrives.
         */
        boolean activescreen = false, firstrun = true;
        /**
         * Datos de todas las pantallas, compartidos por todos los fragments.
         */
        static TreeMap<String, Object> holderdata;

        public PlaceholderFragment() {
        }


        /*
        * Returns a new instance of this fragment for the given section
        * number.
        */
        public static PlaceholderFragment newInstance(int sectionNumber, TreeMap<String, Object> holderdata) {
            // The section number goes into the arguments so it survives recreation; the shared map
            // is kept in a static field and not in the Bundle.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section", sectionNumber);
            fragment.setArguments(args);
            PlaceholderFragment.holderdata = holderdata;
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_web1, container, false);
            int num = getArguments().getInt("section");
            u.log("created " + num);

            // VIDEO
            loadscreen = (FrameLayout) view.findViewById(R.id.videoloader);
            progressbar = (ProgressBar) view.findViewById(R.id.progress);

            int[] size = u.screenSize(view.getContext());
            int barheight = u.notificationHeight(view);
            // For example, a 1920 px screen with a 72 px status bar gives boundary 1848, so the
            // video section fills exactly one visible screen.
            boundary = size[1] - barheight;

            RelativeLayout videocontainer = (RelativeLayout) view.findViewById(R.id.videocontainer);
            videocontainer.getLayoutParams().height = boundary;

            scroll = (ScrollView) view.findViewById(R.id.scroll);

            // The entry for this page, turned into a map by u.Jmap; it supplies "html" here and
            // "id" and "bucle" in loadvideo.
            final TreeMap<String, Object> item = u.Jmap(holderdata.get(num + ""));
            TextureView tv = (TextureView) view.findViewById(R.id.videotexture);
            tv.setSurfaceTextureListener(this);

            tv.setFocusableInTouchMode(true);
            tv.requestFocus();


            // CONFIG VIDEOLOADER
            if (mediaplayers.containsKey(num)) {
                // video ya fue cargado
                loadscreen.setVisibility(View.GONE);
            } else {
                // crear el mediaplayer
                u.log("SETTING PLAYER " + num);
                if (num == 0 && firstrun) {
                    activescreen = true;
                    firstrun = false;
                }
                // A fresh idle player is registered at view creation; loadvideo only loads
                // positions that already have a player in the map.
                MediaPlayer m = new MediaPlayer();
                mediaplayers.put(num, m);
                loadscreen.setVisibility(View.VISIBLE);

            }

            web = (WebView) view.findViewById(R.id.web);


            web.getLayoutParams().height = size[1] - barheight;

            // Clears the cache so the page is fetched again on each view creation.
            web.clearCache(true);
            web.setHorizontalScrollBarEnabled(false);
            web.setVerticalScrollBarEnabled(true);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);

            final String siteurl = c.cfg_url + "admin/" + item.get("html");
            web.loadUrl(siteurl);
            web.setWebViewClient(new WebViewClient() {
                // Any link inside the page reloads this screen's own URL instead, keeping the
                // WebView on it.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(siteurl);
                    return true;
                }

                public void onPageFinished(WebView view, String url) {
                    try {
                        // Converts pixels to CSS pixels, e.g. 1080 px at density 3 gives 360.
                        // Images with alt "full" get the full viewport size; the rest get only the
                        // width.
                        int w = Math.round(size[0] / getResources().getDisplayMetrics().density);
                        int h = Math.round((size[1] - barheight) / getResources().getDisplayMetrics().density);
                        String javascript = "javascript:document.body.style.margin=0;";

                        javascript += "var a=document.getElementsByTagName('img');";
                        javascript += "for(var i=0;i<a.length;i++){ if(a[i].alt=='full'){";
                        javascript += "a[i].width=" + w + ";a[i].height=" + h + ";}else{";
                        javascript += "a[i].width=" + w + ";}}";

                        // Reports the content height in CSS pixels back to resize through the
                        // MyApp interface.
                        javascript += "MyApp.resize(document.body.getBoundingClientRect().height);";

                        view.loadUrl(javascript);
                        super.onPageFinished(view, url);
                    } catch (Exception e) {
                        u.log("Webview ya no existe");
                    }

                }
            });

            // Exposes this fragment to page scripts as MyApp; only methods marked
            // @JavascriptInterface, here resize, can be called from the page.
            web.addJavascriptInterface(this, "MyApp");

            final ScrollView scroll = (ScrollView) view.findViewById(R.id.scroll);
            scroll.setTag(num);
            scroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        startat = scroll.getScrollY();
                    }

                    scrollprocesed = false;
                    scrollevent = event;
                    int scrollY = scroll.getScrollY();

                    // Snaps on finger lift. With boundary 1848: from the video section, a lift
                    // below 184 returns to 0, otherwise it snaps to 1848. From the content, a lift
                    // below 1664 returns to 0, one between 1664 and 1848 snaps to 1848, and one at
                    // or past 1848 is left to the ScrollView.
                    if (scrollevent.getAction() == MotionEvent.ACTION_UP) {
                        if (scrollfirsts) {
                            if (scrollY < (boundary / 10)) {
                                scroll.smoothScrollTo(0, 0);
                            } else {
                                scrollfirsts = false;
                                scroll.smoothScrollTo(0, boundary);
                            }
                        } else {
                            if (scrollY < (boundary - (boundary / 10))) {
                                scrollfirsts = true;
                                scroll.smoothScrollTo(0, 0);
                            } else {
                                if (scrollY < boundary) {
                                    scroll.smoothScrollTo(0, boundary);
                                } else {
                                    return false;
                                }
                            }
                        }
                    } else {
                        // Events other than a lift return false so the ScrollView still drags
                        // normally.
                        return false;
                    }

                    // Consuming the lift keeps the ScrollView from flinging over the snap.
                    return true;
                }
            });

            scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver
                    .OnScrollChangedListener() {
                public void onScrollChanged() {

                    // If the finger lifted inside the content and a later scroll such as a fling
                    // crosses back above the boundary, it is pulled back to the boundary.
                    // Resetting startat stops this from firing again.
                    if ((scroll.getScrollY()) != 0) {
                        if (startat > boundary) {
                            if (scroll.getScrollY() < boundary) {
                                // si se movio hacia arrriba
                                scroll.smoothScrollTo(0, boundary);
                                startat = boundary;
                            }
                        }
                    }
                }

            });

            ImageView leermas = (ImageView) view.findViewById(R.id.leermas);
            leermas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the content state so the next lift uses the content thresholds.
                    scrollfirsts = false;
                    scroll.smoothScrollTo(0, boundary);
                }
            });


            return view;
        }

        /**
         * Called from the page's script thread, so the layout change is posted to the UI thread.
         * For example, 2000 CSS px at density 3 gives 6000 px, which replaces a current 1848 px
         * height; full-width LinearLayout params replace the old ones.
         */
        @JavascriptInterface
        public void resize(final float height) {

            // ajustar la altura del webview a la del contenido, sin bajar de la actual

            final float pixelHeight = height * getResources().getDisplayMetrics().density;
            final float targetHeight = web.getLayoutParams().height > pixelHeight ? web.getLayoutParams().height : pixelHeight;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    web.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) targetHeight));
                }
            });
        }

        // surface created
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            u.log("surface created");
            final int num = getArguments().getInt("section");


            // A new Surface is made each time the texture becomes available; only the active page
            // starts loading, so neighbouring pages built early stay idle.
            surface = new Surface(surfaceTexture);
            if (activescreen) {
                loadvideo(num);
            }

        }

        // surface size changed
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

        }

        // surface destroyed
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture. The Surface made on it
            // is released here, and onSurfaceTextureAvailable makes a new one.
            surface.release();
            surface = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }

        /**
         * Once more than three positions are tracked, the players exactly three positions away are
         * released and dropped from both maps, e.g. at page 5 those of pages 2 and 8. A released
         * position gets a player again only when onCreateView rebuilds its view.
         */
        public void loadvideo(final int num) {
            // descargar los videos que estan 3 antes y 3 despues
            if (loadedstatus.size() > 3) {
                int antes = num - 3;
                int despues = num + 3;

                if (loadedstatus.containsKey(antes)) {
                    loadedstatus.remove(antes);
                    MediaPlayer m = mediaplayers.get(antes);
                    if (m != null) {
                        m.stop();
                        m.reset();
                        m.release();
                    }
                    mediaplayers.remove(antes);
                    u.log("DESCARGANDO " + antes + " estando en " + num);
                }
                if (loadedstatus.containsKey(despues)) {
                    loadedstatus.remove(despues);
                    MediaPlayer m = mediaplayers.get(despues);
                    if (m != null) {
                        m.stop();
                        m.reset();
                        m.release();
                    }
                    mediaplayers.remove(despues);
                    u.log("DESCARGANDO " + despues + " estando en " + num);
                }
            }


            MediaPlayer mp = mediaplayers.get(num);
            if (loadedstatus.get(num) != null) {
                // ya empezo la carga del video

                if (loadedstatus.get(num) == 2 && activescreen && !mp.isPlaying()) {
                    u.log("PLAYING THE LOADED VIDEO " + num + " with an active screen");
                    // The current surface is attached again because it may have been recreated
                    // since loading began.
                    mp.setSurface(surface);
                    mp.start();

                }
            } else {
                // With no status yet, the position is loaded only if it still has a player.
                if (mediaplayers.containsKey(num)) {

                    u.log("LOADING VIDEO CONTAINER " + num);
                    loadedstatus.put(num, 1);
                    // reset returns the player to the idle state so a data source may be set.
                    mp.reset();
                    mp.setSurface(surface);

                    final TreeMap<String, Object> item = u.Jmap(holderdata.get(num + ""));
                    try {
                        u.log(c.cfg_url + "admin/uploads/videos/" + item.get("id") + ".mp4");
                        // The video URL is built from the entry's id under the config base URL.
                        mp.setDataSource(c.cfg_url + "admin/uploads/videos/" + item.get("id") + ".mp4");
                        // prepareAsync returns at once; the buffering listener set next moves the
                        // status to 2 and starts playback.
                        mp.prepareAsync();
                        mp.setOnBufferingUpdateListener(this);
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {

                            }
                        });

                        // A "bucle" value of "1" makes the video loop.
                        if (item.get("bucle").equals("1")) {
                            mp.setLooping(true);
                        }

                        mediaplayers.put(num, mp);
                    } catch (IOException ioe) {
                        u.log("cannot create");
                        ioe.printStackTrace();
                        // Removing the status lets a later call try loading again.
                        loadedstatus.remove(num);
                    }

                }
            }
        }

        public void pausevideo(int num) {
            MediaPlayer mp = mediaplayers.get(num);
            // Pauses only a loaded player; any exception from the player is ignored.
            if (loadedstatus.get(num) != null && loadedstatus.get(num) == 2) {
                try {
                    mp.pause();
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            int num = getArguments().getInt("section");

            if (percent != 100) {

                int base = 40; // cuantos por ciento considerar para que se vea (1 = 1%, 100 = 100%);
                // Scales buffering so that 40% fills the bar. The division is integer, e.g.
                // percent 20 gives 2000 / 40 = 50; the bar never moves backwards.
                int per = Math.round((percent * 100) / base);

                if (progressbar.getProgress() < per) {
                    progressbar.setProgress(per);
                }

                u.log(percent + "% pantalla " + num);
            }

            // Past 40%, the first callback while active marks the video as loaded and calls
            // loadvideo, which starts playback; later ones hide the loader and clear the bar.
            // While the page is not active, the status stays 1 until a callback arrives with the
            // page active.
            if (percent > 40) {
                if (percent != 100) {
                    loadscreen.setVisibility(View.GONE);
                }
                if (activescreen) {
                    if (loadedstatus.get(num) == 2) {
                        loadscreen.setVisibility(View.GONE);
                        progressbar.setProgress(0);
                    } else {
                        loadedstatus.put(num, 2);
                        loadvideo(num);
                    }
                }
            }
        }


        @Override
        public void setUserVisibleHint(final boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            int num = getArguments().getInt("section");


            // The pager can call this before the view exists, when scroll is still null, so
            // changes apply only once the fragment is shown.
            if (this.isVisible()) {
                // solo si el fragment ya esta mostrado
                scroll.scrollTo(0, 0); // regresar scroll para el siguiente que salga
                scrollfirsts = true;

                if (!isVisibleToUser) {
                    activescreen = false;
                    pausevideo(num);
                    u.log(num + " not visible");
                } else {
                    activescreen = true;
                    loadvideo(num);
                    u.log(num + " is visible");

                }
            }
        }


        @Override
        public void onResume() {
            super.onResume();


            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // The key listener only logs the back key and returns false, so back still reaches the
            // activity, which releases the players.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            u.log("BACK: MATANDO TODOS LOS VIDEOS");
                            getArguments().getInt("section");
                        }
                    }
                    return false;
                }
            });
        }
    }
}
