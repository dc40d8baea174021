/*
 * Tests the three page templates reached from the main screen. page() starts a fresh server and
 * activity, taps a section icon and then a page icon of that category, and returns the page
 * fragment found under the tag cat-pagina-orden. The other helpers scroll to rows, tap buttons,
 * press Back, read the video player frame and answer the CALL_PHONE permission screen. Template 1
 * and template 3 pages are lists whose row buttons show or hide according to the item's fields.
 * Template 2 shows one item at a time, with a banner strip to pick the others. Button taps are
 * checked through the intent the activity started.
 */
package com.pritenia.samboapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The page templates 1, 2, 3 reached from the main screen, against the webservice stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    /**
     * Short names for the visibility values compared in the shown() arrays.
     */
    static final int GONE = View.GONE, SHOWN = View.VISIBLE;
    /**
     * Prefix of the strings that tap() returns for a view intent: the action followed by a space.
     */
    static final String V = Intent.ACTION_VIEW + " ";
    MainActivity main;

    /** Taps section icon sec of the main screen, then page icon orden of the category; gives the page. */
    Fragment page(int sec, String cat, int orden) {
        // Each call starts its own server and activity, so a test calls page first; the other
        // helpers read main.
        App.server();
        main = App.start();
        ViewGroup icons = (ViewGroup) main.fragmentmain.getView().findViewById(R.id.content);
        // Row 0 of content is the banner slider, so the icons sit in rows from 1, three per row:
        // sec 4 gives row 1 + 4/3 = 2 and column 4 % 3 = 1.
        App.click(((ViewGroup) icons.getChildAt(1 + sec / 3)).getChildAt(sec % 3));
        App.until(() -> frag(cat) != null && frag(cat).getView() != null);
        icons = (ViewGroup) frag(cat).getView().findViewById(R.id.content);
        App.click(((ViewGroup) icons.getChildAt(1 + orden / 3)).getChildAt(orden % 3));
        // For "entretenimiento" and orden 1, the tag is "entretenimiento-pagina-1".
        String tag = cat + "-pagina-" + orden;
        App.until(() -> frag(tag) != null && frag(tag).getView() != null);
        return frag(tag);
    }

    /** Back pressed; gives the view now on top of the main content. */
    View back() {
        main.onBackPressed();
        App.until(() -> true);
        ViewGroup content = main.findViewById(R.id.activity_main_content_fragment);
        // The last child of the content frame is the view on top, which tests compare by identity
        // with a fragment's view.
        return content.getChildAt(content.getChildCount() - 1);
    }

    Fragment frag(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Scrolls the list to row pos; gives the row's view. */
    View row(Fragment f, int pos) {
        ListView l = (ListView) f.getView().findViewById(R.id.lista);
        // The ListView has views only for rows on screen, so after scrolling the child index is
        // pos minus the first visible position: for example, pos 6 with row 4 first gives child 2.
        l.setSelection(pos);
        App.until(() -> true);
        return l.getChildAt(pos - l.getFirstVisiblePosition());
    }

    /** Taps button id of row pos; gives what was started ("action data"), or null. */
    String tap(Fragment f, int pos, int id) {
        App.click(row(f, pos).findViewById(id));
        Intent i = shadowOf(main).getNextStartedActivity();
        // Null when nothing was started, as when a call needs a permission first.
        return i == null ? null : i.getAction() + " " + i.getData();
    }

    static String text(View v, int id) {
        // Adding "" turns the CharSequence into a String.
        return "" + ((TextView) v.findViewById(id)).getText();
    }

    static int[] shown(View row, int... ids) {
        int[] v = new int[ids.length];
        // One visibility per id, in the order given, for comparison with arrays of SHOWN and GONE.
        for (int i = 0; i < ids.length; i++) v[i] = row.findViewById(ids[i]).getVisibility();
        return v;
    }

    /** What the player frame shows on top: the player's text, or its last view. */
    static Object screen(Fragment f) {
        ViewGroup fm = (ViewGroup) f.getView().findViewById(R.id.youtubeplayerfragment);
        // Null when the frame is empty, as after the video is closed.
        View top = fm.getChildCount() == 0 ? null : fm.getChildAt(fm.getChildCount() - 1);
        // A TextView gives its text, so tests compare strings such as "YouTube: id (playing)"; any
        // other view, such as a NetworkImageView, is returned as it is.
        return top instanceof TextView ? "" + ((TextView) top).getText() : top;
    }

    /** The user answers the system's CALL_PHONE screen; Android hands the result to the activity. */
    void answer(int result) {
        // The request appears as a started activity with ACTION_REQUEST_PERMISSIONS; taking it
        // here means the next getNextStartedActivity sees only later starts.
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        String[] p = {Manifest.permission.CALL_PHONE};
        // The shadow's grant state is set to match the answer, so a later permission check agrees
        // with it.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(main).grantPermissions(p);
        else shadowOf(main).denyPermissions(p);
        // Delivers the names and results as the system screen would, so the activity receives the
        // permission answer.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        App.until(() -> true);
    }

    @Test
    public void t1RowsShowTheirFieldsAndEveryRowsButtonsActOnThatRow() {
        Fragment t1 = page(1, "entretenimiento", 0); // 12 items: rows in the order of the keys "0","1","10","11","2"...
        View r = row(t1, 0);
        assertEquals("La Taberna del Puerto|Mariscos y música en vivo frente al río.|Horarios: 12:00 - 23:00 (Viernes)",
                text(r, R.id.titulo) + "|" + text(r, R.id.descripcion) + "|" + text(r, R.id.horario));
        // row(t1, 0) is called inside the wait, so the current view of row 0 is read on each
        // check.
        App.until(() -> ((ImageView) row(t1, 0).findViewById(R.id.image)).getDrawable() != null); // the logo
        int[] all = {R.id.call, R.id.fb, R.id.web, R.id.map, R.id.tw, R.id.vid};
        // Row 0 has every link, so all six buttons show; row 1 lacks facebook, twitter and video,
        // and row 5 has only the phone.
        assertArrayEquals(new int[]{SHOWN, SHOWN, SHOWN, SHOWN, SHOWN, SHOWN}, shown(r, all));
        assertArrayEquals(new int[]{SHOWN, GONE, SHOWN, SHOWN, GONE, GONE}, shown(row(t1, 1), all));
        assertArrayEquals(new int[]{SHOWN, GONE, GONE, GONE, GONE, GONE}, shown(row(t1, 5), all)); // no place: no map
        assertEquals(V + "https://www.facebook.com/n/?tabernapuerto", tap(t1, 0, R.id.fb));
        assertEquals(V + "http://cafemalecon.example", tap(t1, 1, R.id.web));
        assertEquals("Terraza Las Peñas", text(row(t1, 2), R.id.titulo));
        assertEquals(V + "https://www.facebook.com/n/?terrazapenas", tap(t1, 2, R.id.fb));
        assertEquals(V + "https://cerveceriario.example", tap(t1, 6, R.id.web));
        // Without an activity check, the twitter: URI is started as it is.
        assertEquals(V + "twitter://user?screen_name=tabernapuerto", tap(t1, 0, R.id.tw));
        // Without the Twitter app the profile opens in the browser.
        shadowOf(main.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that nothing resolves fails; only the
        // browser is registered, for the web profile URI, so the twitter: intent fails and the
        // button opens the web URI instead.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        Uri web = Uri.parse("https://twitter.com/#!/tabernapuerto");
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        assertEquals(V + web, tap(t1, 0, R.id.tw));
    }

    @Test
    public void t1CallAsksCallPhoneNothingWhenDeniedRationaleThenCallsWhenGranted() {
        Fragment t1 = page(1, "entretenimiento", 0);
        // Tapping call without the permission requests CALL_PHONE.
        App.click(row(t1, 3).findViewById(R.id.call));
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        answer(PackageManager.PERMISSION_DENIED);
        // After a denial, no call is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Once the rationale flag is set, the next tap must show the rationale dialog first and
        // start nothing.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        App.click(row(t1, 3).findViewById(R.id.call));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // OK on the rationale asks again; granting then places the call to the row's number.
        App.click(rationale.getButton(DialogInterface.BUTTON_POSITIVE));
        answer(PackageManager.PERMISSION_GRANTED);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:042301012", call.getAction() + " " + call.getData()); // El Patio
    }

    @Test
    public void t1MapShowsTheMarkerOnThePlaceAndNavigates() {
        Fragment t1 = page(1, "entretenimiento", 0);
        // The map button of row 4 opens the single-place map under "mapaunitem".
        App.click(row(t1, 4).findViewById(R.id.map));
        App.until(() -> frag("mapaunitem") != null && frag("mapaunitem").getView() != null);
        Fragment map = frag("mapaunitem");
        assertEquals("El Rincón Salsero", text(map.getView(), R.id.nombresitio));
        ViewGroup drawn = (ViewGroup) ((ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.map1).getView()).getChildAt(0);
        // The map draws the camera line at the place with zoom 16, then one marker: two rows in
        // all.
        assertEquals("Map: -2.1668, -79.9251 zoom 16.0", ((TextView) drawn.getChildAt(0)).getText());
        assertEquals("lat/lng: (-2.1668,-79.9251)", ((TextView) drawn.getChildAt(1)).getText());
        assertEquals(2, drawn.getChildCount());
        App.click(map.getView().findViewById(R.id.nav));
        Intent nav = shadowOf(main).getNextStartedActivity();
        assertEquals("google.navigation:q=-2.1668,-79.9251 com.google.android.apps.maps", nav.getData() + " " + nav.getPackage());
        assertSame(t1.getView(), back()); // Back leaves the map for the list, then the page for the category
        assertSame(frag("entretenimiento").getView(), back());
    }

    @Test
    public void t1VideoPlaysTheRowsVideoAndCloseOrBackHideIt() {
        Fragment t1 = page(1, "entretenimiento", 0);
        // The video box starts hidden and shows only while a row's video plays.
        View box = t1.getView().findViewById(R.id.videocontainer);
        assertEquals(GONE, box.getVisibility());
        App.click(row(t1, 0).findViewById(R.id.vid));
        assertEquals(SHOWN, box.getVisibility());
        assertEquals("YouTube: yt-taberna (playing)", screen(t1));
        // Closing hides the box and empties the player frame.
        App.click(t1.getView().findViewById(R.id.closevideo));
        assertEquals(GONE, box.getVisibility());
        assertNull(screen(t1));
        // Another row plays its own video.
        App.click(row(t1, 6).findViewById(R.id.vid));
        assertEquals("YouTube: yt-cerveza (playing)", screen(t1));
        // Back on the page view is consumed while the video shows, and it hides the video.
        assertTrue(t1.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        App.until(() -> true);
        assertEquals(GONE, box.getVisibility());
        assertNull(screen(t1));
    }

    @Test
    public void t2ShowsItemZeroThenTheTappedBannersItemInABlackHeaderUntilBack() {
        // Page icon 1 of this category opens template 2.
        Fragment t2 = page(1, "entretenimiento", 1);
        View v = t2.getView(), header = main.findViewById(R.id.headertop);
        // The header is opaque black while template 2 is shown.
        assertEquals(0xff000000, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals("Estreno: La Ciudad Dormida|Un thriller urbano que se sigue sin respiro.|4.5",
                text(v, R.id.titulo) + "|" + text(v, R.id.descripcion) + "|" + text(v, R.id.rating));
        assertEquals("YouTube: yt-ciudaddormida (playing)", screen(t2));
        ViewGroup strip = (ViewGroup) ((ViewGroup) v.findViewById(R.id.scroll)).getChildAt(0);
        // The strip has 3 children, one per item: tapping child 1 shows the second item and child
        // 2 the third.
        assertEquals(3, strip.getChildCount());
        App.click(strip.getChildAt(1));
        assertEquals("Reseña: Río Adentro|4.0", text(v, R.id.titulo) + "|" + text(v, R.id.rating));
        assertTrue(screen(t2) instanceof NetworkImageView); // no video: the background image
        ViewGroup frame = v.findViewById(R.id.youtubeplayerfragment);
        assertEquals(1, frame.getChildCount()); // item 0's player is gone
        // Counts the Volley CacheDispatcher threads; tapping the banner already shown must not
        // start another request queue, so the count stays the same.
        long queues = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
        App.click(strip.getChildAt(1));
        assertEquals(queues, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count());
        App.click(strip.getChildAt(2));
        assertEquals("Clásico del mes: Tiempos Modernos", text(v, R.id.titulo));
        assertEquals("YouTube: yt-tiemposmodernos (playing)", screen(t2));
        // Back leaves the page, and the header gets 0xff094221 instead of black.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        App.until(() -> true);
        assertEquals(0xff094221, ((ColorDrawable) header.getBackground()).getColor());
    }

    @Test
    public void t3RowsAndButtonsAsT1OnEveryRow() {
        Fragment t3 = page(3, "gastronomia", 1); // 11 items
        View r = row(t3, 0);
        assertEquals("Restaurante La Casona|Horarios: 12:00 - 22:00 (Martes)", text(r, R.id.titulo) + "|" + text(r, R.id.horario));
        // Template 3 rows have no twitter button, so the button arrays hold five ids.
        assertNull(r.findViewById(R.id.tw));
        int[] all = {R.id.call, R.id.fb, R.id.web, R.id.map, R.id.vid};
        assertArrayEquals(new int[]{SHOWN, SHOWN, SHOWN, SHOWN, SHOWN}, shown(r, all));
        assertArrayEquals(new int[]{SHOWN, GONE, GONE, GONE, GONE}, shown(row(t3, 3), all)); // Parrilla: no place
        assertEquals("Trattoria Nonna Lucia", text(row(t3, 2), R.id.titulo));
        assertEquals(V + "http://trattorianonna.example", tap(t3, 2, R.id.web));
        App.click(row(t3, 2).findViewById(R.id.vid));
        assertEquals("YouTube: yt-nonna (playing)", screen(t3));
        App.click(t3.getView().findViewById(R.id.closevideo));
        // After the video is closed, the map button of row 1 opens the single-place map, and Back
        // returns to the template 3 list.
        App.click(row(t3, 1).findViewById(R.id.map));
        App.until(() -> frag("mapaunitem") != null && frag("mapaunitem").getView() != null);
        assertEquals("Bistró del Parque", text(frag("mapaunitem").getView(), R.id.nombresitio));
        assertSame(t3.getView(), back());
    }
}
