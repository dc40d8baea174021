/*
 * Robolectric tests of push notifications started through Notifications, the token refresh
 * services, the logo's video activity, ACRA crash reports, the grid form of the main screen, and
 * HttpConnection.obtenerRespuesta. Most tests start the server with App.server() and then check
 * what reached it through lastParams, commands, tokens or reports, since these paths leave little
 * on screen to look at.
 */
package com.pritenia.samboapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.iid.FirebaseInstanceId;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import extras.CustomRow;
import extras.HttpConnection;
import extras.Notifications;
import utiles.Utiles;
import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void aPushMessageNotifiesAndItsIntentOpensThePage() {
        WebService ws = App.server();
        // A first push with other values comes before the one under test; notification 0 must
        // still carry the later push's title and text.
        Robolectric.buildService(Notifications.class, new Intent().putExtra("title", "Antes").putExtra("message", "Otro").putExtra("params", "23,2305")).create().startCommand(0, 1);
        // params "1,108" turns into id 1 and iditem 108 in command 13 once the notification is
        // opened.
        Intent push = new Intent().putExtra("title", "Sambo").putExtra("message", "Nuevo bar").putExtra("params", "1,108");
        Robolectric.buildService(Notifications.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Sambo", shadowOf(n).getContentTitle());
        assertEquals("Nuevo bar", shadowOf(n).getContentText());

        // Launches the activity with the intent saved inside the notification's PendingIntent, as
        // a tap on it would.
        MainActivity main = App.launch(shadowOf(n.contentIntent).getSavedIntent());
        App.until(() -> main.getSupportFragmentManager().findFragmentByTag("evento") != null);
        assertEquals("1", ws.lastParams(13).get("id"));
        assertEquals("108", ws.lastParams(13).get("iditem"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("evento") instanceof FragmentT1);

        // Counts the command 13 requests and all commands so far, to show that the pause and
        // resume do not ask for the page again.
        int asked = Collections.frequency(ws.commands(), "13"), sent = ws.commands().size();
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnResume(main); // resumed later: the page is not asked for again
        ((TextView) main.findViewById(R.id.searchtext)).setText("bar");
        main.search(); // a later request, sent after any the resume made
        // sent is the log size before the search, so a longer log that ends with command 5 means
        // the search request has arrived.
        App.until(() -> ws.commands().size() > sent && ws.commands().get(ws.commands().size() - 1).equals("5"));
        assertEquals(asked, Collections.frequency(ws.commands(), "13"));
    }

    @Test
    public void aNewTokenIsSavedAndSentWhileTheFirstStays() throws Exception {
        WebService ws = App.server();
        // TokenRefresh gets a token and sends it; the server keys tokens by the first token, so at
        // this point the value stored under first equals first.
        Robolectric.buildService(Notifications.TokenRefresh.class).create().startCommand(0, 1);
        String first = FirebaseInstanceId.getInstance().getToken();
        App.until(() -> first.equals(ws.tokens().get(first)));

        Robolectric.buildService(Notifications.forceRefresh.class).create().startCommand(0, 1); // drops the instance id
        App.until(() -> !first.equals(FirebaseInstanceId.getInstance().getToken()));
        Robolectric.buildService(Notifications.TokenRefresh.class).create().startCommand(0, 1);
        String second = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(first, second);
        // After the refresh, the server maps the first token to the second, so the new token is
        // sent as a replacement for the original one.
        App.until(() -> second.equals(ws.tokens().get(first)));
        // Utiles.Load reads the saved settings: token holds the newest value and originaltoken the
        // first.
        TreeMap<String, Object> saved = new Utiles().Load(RuntimeEnvironment.getApplication());
        assertEquals(second, saved.get("token"));
        assertEquals(first, saved.get("originaltoken"));
    }

    @Test
    public void theLogoPlaysTheChannelsVideo() {
        App.server();
        MainActivity main = App.start();
        App.click(main.findViewById(R.id.sambologo));
        // App.next(main) gives the intent the logo tap started, and the video activity is built
        // from it.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, App.next(main)).setup();
        for (int turn = 0; turn < 2; turn++) { // as opened, then recreated by a rotation
            if (turn == 1) {
                // Landscape qualifiers plus configurationChange recreate the activity; the player
                // must show the same channel playing afterwards.
                RuntimeEnvironment.setQualifiers("+land");
                video.configurationChange();
            }
            App.until(() -> true);
            TextView player = (TextView) ((android.view.ViewGroup) video.get().findViewById(R.id.videoplayer)).getChildAt(0);
            assertEquals("YouTube: sambocanal1 (playing)", player.getText().toString());
        }
    }

    @Test
    public void aCrashReportReachesTheServerSilently() {
        WebService ws = App.server();
        // Reports are counted first, so the new report is read at index before.
        int before = ws.reports().size();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("prueba"));
        App.until(() -> ws.reports().size() > before);
        Map<String, String> report = ws.reports().get(before);
        // The report holds exactly 4 fields, and its STACK_TRACE includes the exception's message.
        assertEquals(4, report.size());
        assertTrue(report.get("STACK_TRACE").contains("prueba"));
    }

    @Test
    public void theGridMainScreenShowsBannersOrTheNoBannerTileAndItsTilesAskForSections() {
        WebService ws = App.server();
        MainActivity main = App.start();
        // Checks the grid twice, online 1 and then 0, each time on a new FragmentMain given a copy
        // of main.data in which only online differs.
        for (int online = 1; online >= 0; online--) {
            FragmentMain grid = new FragmentMain();
            TreeMap<String, Object> data = new TreeMap<String, Object>(main.data);
            data.put("online", online);
            grid.setData(data);
            main.getSupportFragmentManager().beginTransaction().add(R.id.activity_main_content_fragment, grid).commit();
            // Runs the transaction now so that grid.getView() exists on the next line.
            main.getSupportFragmentManager().executePendingTransactions();
            GridView tiles = (GridView) grid.getView().findViewById(R.id.maingrid);
            assertEquals(12, tiles.getAdapter().getCount());
            App.until(() -> true); // laid out
            assertEquals(3, tiles.getNumColumns()); // 4 rows of 3
            CustomRow first = (CustomRow) tiles.getAdapter().getItem(0);
            // Online, the first tile uses grid_type2 with image resource 0; offline, it uses
            // grid_type1 with the nobanner drawable.
            assertEquals(online == 1 ? R.layout.grid_type2 : R.layout.grid_type1, first.layout);
            assertEquals(online == 1 ? 0 : R.drawable.nobanner, first.getImageResId(0));
            // Tapping position 4 must send command 2 with seccion 4.
            tiles.performItemClick(null, 4, 4);
            App.until(() -> ws.lastParams(2) != null && "4".equals(ws.lastParams(2).get("seccion")));
        }
    }

    @Test
    public void obtenerRespuestaGivesTheLastCOfTheAElements() {
        // The expected result is "dos": the c inside b is ignored, the last a is chosen over the
        // first, and within it the first c is returned, not "tres".
        HttpConnection http = new HttpConnection(null);
        assertArrayEquals("dos".getBytes(), http.obtenerRespuesta("<r><a><c>uno</c></a><b><c>no</c></b><a><c>dos</c><c>tres</c></a></r>"));
    }
}
