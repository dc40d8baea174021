package com.pritenia.samboapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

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
        assertEquals(new Utiles().Jmap(main.data.get("banners")).size() + 1,
                ((LinearLayout) banners.getChildAt(0)).getChildCount());
    }

    @Test
    public void withTheServerDownMainActivityOpensOffline() {
        App.server().stop();
        MainActivity main = App.start();
        assertEquals(new TreeMap<String, Object>() {{ put("online", 0); }}, main.data);
        assertEquals(0, ((HorizontalScrollView) main.findViewById(R.id.scroll)).getChildCount());
    }
}
