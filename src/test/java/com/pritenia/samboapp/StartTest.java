/*
 * Tests the app's start. Online, the banners from the login answer fill the main screen's slider.
 * With the server stopped, the activity opens offline and its data holds only online 0. A
 * BannerSlider whose image downloads all fail must still report every banner as loaded to its
 * listener.
 */
package com.pritenia.samboapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

import extras.BannerListener;
import extras.BannerSlider;
import utiles.Config;
import utiles.Utiles;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void onlineTheLoginBannersReachTheMainScreen() {
        App.server();
        MainActivity main = App.start();
        assertEquals(1, main.data.get("online"));
        HorizontalScrollView banners = (HorizontalScrollView) main.findViewById(R.id.scroll);
        App.until(() -> main.fragmentmain.getBannerLoaded());
        // The slider's row has one child per banner plus one more.
        assertEquals(new Utiles().Jmap(main.data.get("banners")).size() + 1,
                ((LinearLayout) banners.getChildAt(0)).getChildCount());
    }

    @Test
    public void withTheServerDownMainActivityOpensOffline() {
        App.server().stop();
        MainActivity main = App.start();
        assertEquals(new TreeMap<String, Object>() {{ put("online", 0); }}, main.data);
        assertEquals(0, ((HorizontalScrollView) main.findViewById(R.id.scroll)).getChildCount());
        // Lets pending work run before checking that no second error screen was started.
        App.until(() -> true);
        assertNull(shadowOf(App.intro).getNextStartedActivity()); // the network error is told once
    }

    @Test
    public void aBannerImageThatFailsStillCountsAsLoaded() {
        App.server();
        View view = App.start().fragmentmain.getView();
        // A one-slot array lets the anonymous listener store the count that the wait reads.
        int[] loaded = {0};
        BannerListener l = new BannerListener() {
            public void BannerLoad(int n) { loaded[0] = n; }
            public void BannerClick(int i, String tag) { }
        };
        // Two banners, with ids 1 and 2.
        TreeMap<String, Object> two = new Utiles().Jmap("{\"0\":{\"id\":\"1\"},\"1\":{\"id\":\"2\"}}");
        // The URL template points to a missing path, so the download for each {id} fails; the
        // listener must still get BannerLoad(2).
        new BannerSlider(view, two, new Config().cfg_url + "admin/missing/{id}.jpg", 90, 90,
                new HorizontalScrollView(view.getContext()), l, "t", false, false);
        App.until(() -> loaded[0] == 2);
    }
}
