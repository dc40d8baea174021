package com.pritenia.samboapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import utiles.Config;

/** The ensambo icon opens the magazines; the device's part (surface, media, buffering, page load, frames) is done here. */
@RunWith(RobolectricTestRunner.class)
public class MagazinesTest {

    static final String URL = new Config().cfg_url;
    EnsamboActivity e;
    ViewPager pager;

    @Test
    public void theVisiblePageLoadsPlaysAndLoopsItsVideoSwipesPauseAndBackReleasesAll() {
        open();
        assertEquals("4", App.server().lastParams(4).get("command"));
        assertEquals(5, pager.getAdapter().getCount());
        EnsamboActivity.PlaceholderFragment p0 = page(0), p1 = page(1);
        surface(p1); // the neighbour is drawn too, but only the page shown loads its video
        assertEquals(State.IDLE, shadowOf(EnsamboActivity.mediaplayers.get(1)).getState());
        MediaPlayer m0 = EnsamboActivity.mediaplayers.get(0);
        assertEquals(DataSource.toDataSource(URL + "admin/uploads/videos/1.mp4"), shadowOf(m0).getDataSource());
        assertEquals(State.PREPARED, shadowOf(m0).getState());
        assertTrue(m0.isLooping()); // bucle "1"
        View loader = p0.getView().findViewById(R.id.videoloader);
        p0.onBufferingUpdate(m0, 20);
        assertEquals(50, ((ProgressBar) p0.getView().findViewById(R.id.progress)).getProgress());
        assertFalse(m0.isPlaying());
        assertEquals(View.VISIBLE, loader.getVisibility());
        p0.onBufferingUpdate(m0, 41);
        assertTrue(m0.isPlaying());
        assertEquals(View.GONE, loader.getVisibility());

        pager.setCurrentItem(1);
        assertEquals(State.PAUSED, shadowOf(m0).getState());
        MediaPlayer m1 = EnsamboActivity.mediaplayers.get(1);
        assertEquals(DataSource.toDataSource(URL + "admin/uploads/videos/2.mp4"), shadowOf(m1).getDataSource());
        assertFalse(m1.isLooping()); // bucle "0"
        App.until(() -> true);
        p1.onBufferingUpdate(m1, 60);
        assertTrue(m1.isPlaying());

        pager.setCurrentItem(2);
        surface(page(2));
        pager.setCurrentItem(1);
        surface(page(0)); // page 0 comes back with a new view
        pager.setCurrentItem(0);
        assertTrue(m0.isPlaying());
        assertEquals(State.PAUSED, shadowOf(m1).getState());

        MediaPlayer m2 = EnsamboActivity.mediaplayers.get(2);
        for (int n = 1; n <= 4; n++) pager.setCurrentItem(n); // swiped on to page 4
        assertEquals(State.END, shadowOf(m1).getState());
        assertFalse(EnsamboActivity.mediaplayers.containsKey(1)); // three pages before is released
        e.onBackPressed();
        for (MediaPlayer m : new MediaPlayer[]{m0, m1, m2}) assertEquals(State.END, shadowOf(m).getState());
        assertTrue(EnsamboActivity.mediaplayers.isEmpty());
        assertTrue(e.isFinishing());
    }

    @Test
    public void theHtmlLoadsAndGrowsAndTheScrollSnapsToTheVideoOrTheText() {
        open();
        EnsamboActivity.PlaceholderFragment p0 = page(0);
        WebView web = (WebView) p0.getView().findViewById(R.id.web);
        assertEquals(URL + "admin/revistas/1.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(URL + "admin/revistas/2.html", shadowOf((WebView) page(1).getView().findViewById(R.id.web)).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, URL + "admin/revistas/1.html");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("MyApp.resize("));
        ((EnsamboActivity.PlaceholderFragment) shadowOf(web).getJavascriptInterface("MyApp")).resize(800);
        web.requestLayout(); // Robolectric's WebView sets layout params without asking for a layout
        App.until(() -> true);
        int b = p0.boundary;
        ScrollView s = (ScrollView) p0.getView().findViewById(R.id.scroll);
        assertEquals(b + (int) (800 * web.getResources().getDisplayMetrics().density), s.getChildAt(0).getHeight());
        assertEquals(b, lift(s, b / 10));          // from the video, past 10%: to the text
        assertEquals(b + 200, lift(s, b + 200));   // in the text: scrolls freely
        assertEquals(0, lift(s, b - b / 10 - 1));   // from the text, above 90%: back to the video
        assertEquals(0, lift(s, b / 10 - 1));      // a short drag stays on the video
        App.click(p0.getView().findViewById(R.id.leermas));
        frames();
        assertEquals(b, s.getScrollY());           // "leer más" shows the text,
        assertEquals(b + 200, lift(s, b + 200));   // where the reader scrolls on
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        assertEquals(0, s.getScrollY());           // a page comes back at its video,
        assertEquals(b, lift(s, b / 10));          // and a drag past 10% goes to the text
    }

    @Test
    public void aPageLeftBeforeItsSurfaceCameLoadsItsVideoWhenShownAgain() {
        launch(); // swiped on before page 0 is drawn
        pager.setCurrentItem(1);
        surface(page(0));
        MediaPlayer m0 = EnsamboActivity.mediaplayers.get(0);
        assertEquals(State.IDLE, shadowOf(m0).getState());
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.PREPARED, shadowOf(m0).getState());
    }

    private void open() {
        launch();
        surface(page(0)); // the device draws the page shown
        App.until(() -> true);
    }

    private void launch() {
        App.server();
        for (int id = 1; id <= 5; id++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "admin/uploads/videos/" + id + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = App.start();
        App.click(main.findViewById(R.id.ensambo));
        e = App.launch(App.next(main));
        App.until(() -> true);
        pager = (ViewPager) e.findViewById(R.id.container);
    }

    private EnsamboActivity.PlaceholderFragment page(int n) {
        return (EnsamboActivity.PlaceholderFragment) e.getFragmentManager().findFragmentByTag("pager:" + R.id.container + ":" + n);
    }

    private void surface(EnsamboActivity.PlaceholderFragment p) {
        p.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, p.boundary);
    }

    /** The finger lifts at y; the device draws frames until the scroll settles. */
    private int lift(ScrollView s, int y) {
        s.scrollTo(0, y);
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        frames();
        return s.getScrollY();
    }

    private void frames() {
        View root = e.getWindow().getDecorView();
        Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            root.draw(c); // drawing runs the ScrollView's smooth scroll
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
