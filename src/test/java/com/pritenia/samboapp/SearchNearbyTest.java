/*
 * Robolectric tests for the header search and the nearby-places map. Each test gets its own server
 * from App.server() and a MainActivity from App.start(), both set up by open(). The search tests
 * type into the searchtext box and send the search by the button, by Enter or by the Done action.
 * They then read the rows of the list in the "buscar" screen and check which command codes and
 * parameters reached the server through count and lastParams. The map tests grant or deny the two
 * location permissions, turn providers on or off, and feed fixes through the shadow
 * LocationManager. They then read the map's rows through markers(). Many steps wait with
 * App.until, because screens and rows appear only after the server's answer.
 */
package com.pritenia.samboapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import webservice.WebService;

/** Search from the header, and nearby places on the map. */
@RunWith(RobolectricTestRunner.class)
public class SearchNearbyTest {
    /**
     * Both location permissions, in the order the request is expected to carry them; the map test
     * compares the request to this array exactly, so reordering it breaks that assertion.
     */
    static final String[] LOC = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    WebService ws;
    MainActivity main;
    LocationManager lm;

    /**
     * Runs before each test. Every test starts with its own server handle, a newly started
     * activity and that activity's LocationManager, whose shadow the map tests use to enable
     * providers and simulate fixes.
     */
    @Before
    public void open() {
        ws = App.server();
        main = App.start();
        lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The screen with this tag once the answer that opens it has arrived. */
    Fragment shown(String tag) {
        // Waits for both the fragment and its view, since the fragment can be registered before
        // its view exists and callers go straight to getView().
        App.until(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Counts the requests with this command code that the server has received so far; tests take
     * it before and after an action, so only the difference matters.
     */
    int count(String cmd) {
        return Collections.frequency(ws.commands(), cmd);
    }

    /**
     * Fills the search box and fires the search through send. It then waits until the "buscar"
     * list has a child view for every adapter row, so callers can read any row with getChildAt by
     * its position.
     */
    ListView results(String text, Runnable send) {
        ((EditText) main.findViewById(R.id.searchtext)).setText(text);
        send.run();
        ListView l = (ListView) shown("buscar").getView().findViewById(R.id.lista);
        App.until(() -> l.getChildCount() == l.getCount());
        return l;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsPagesAndItemsByNameAndATapOpensTheItemsPage() {
        EditText box = (EditText) main.findViewById(R.id.searchtext);
        // The blank query below must not send command 5, so this count has to rise by exactly one
        // after the real search.
        int sent = count("5");
        // Only spaces: the button press that follows is expected to send nothing.
        box.setText("   ");
        App.click(main.findViewById(R.id.searchbutton));
        ListView l = results("teatro", () -> box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals(sent + 1, count("5"));
        // lastParams(5) gives the parameters of the latest command 5 request; the query travels in
        // the criterio field.
        assertEquals("teatro", ws.lastParams(5).get("criterio"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) names.add(text(l.getChildAt(i), R.id.title));
        // both pages are named "Teatros": one row
        assertEquals(List.of("Teatros", "Teatros Abierto", "Teatros Centro", "Teatros de Otoño", "Teatros del Malecón"), names);
        // The first row is a page, and it shows the drawable built from the artecultura resource,
        // not a downloaded image.
        assertEquals(R.drawable.artecultura, shadowOf(((ImageView) l.getChildAt(0).findViewById(R.id.img_left)).getDrawable()).getCreatedFromResId());
        ImageView logo = (ImageView) l.getChildAt(2).findViewById(R.id.img_left);
        // Row 2 is an item whose logo arrives as a bitmap once its download ends; the tap waits
        // for it.
        App.until(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
        // Tapping item row 2 asks for its page with command 3, sending the item's category, the
        // page order and its iditem.
        l.performItemClick(l.getChildAt(2), 2, 2);
        ListView page = (ListView) shown("resultadobusqueda").getView().findViewById(R.id.lista);
        assertEquals(Map.of("command", "3", "categoria", "entretenimiento", "orden", "3", "iditem", "401"), ws.lastParams(3));
        App.until(() -> page.getChildCount() > 0);
        assertEquals("Teatros Centro", text(page.getChildAt(0), R.id.titulo));
        // Closing the search also empties the box.
        App.click(main.findViewById(R.id.closebuscar));
        assertEquals("", box.getText().toString());
    }

    @Test
    public void doneSearchesAndAPageRowAsksForThePageWithoutItem() {
        EditText box = (EditText) main.findViewById(R.id.searchtext);
        // The keyboard's Done action sends the search too.
        ListView l = results("museo", () -> box.onEditorAction(EditorInfo.IME_ACTION_DONE));
        assertEquals("Museos", text(l.getChildAt(0), R.id.title));
        // A page row carries no item, so the command 3 request has categoria and orden but no
        // iditem, and the page opens as FragmentT2.
        l.performItemClick(l.getChildAt(0), 0, 0);
        assertTrue(shown("resultadobusqueda") instanceof FragmentT2);
        assertEquals(Map.of("command", "3", "categoria", "arte", "orden", "3"), ws.lastParams(3));
    }

    @Test
    public void aResultWhosePageRequestFailsClosesTheLoader() {
        EditText box = (EditText) main.findViewById(R.id.searchtext);
        ListView l = results("museo", () -> box.onEditorAction(EditorInfo.IME_ACTION_DONE));
        // With the server stopped, the page request that the tap starts fails.
        ws.stop();
        l.performItemClick(l.getChildAt(0), 0, 0);
        // The loader appears as soon as the request starts and must go away after the failure.
        assertNotNull(App.loader(main));
        App.until(() -> App.loader(main) == null);
    }

    /** The map's rows: the camera line, then one per marker (tag: the Marker). */
    ViewGroup markers(FragmentMapaCercanos f) {
        // Reaches into the child map fragment registered under R.id.map1; the first child of its
        // view is the group that holds the rows.
        return (ViewGroup) ((ViewGroup) f.getChildFragmentManager().findFragmentById(R.id.map1).getView()).getChildAt(0);
    }

    /**
     * Tapping the nearby icon opens the map under the tag "lugarescercanos"; a second tap puts a
     * new map fragment in place of the old one.
     */
    FragmentMapaCercanos nearby() {
        App.click(main.findViewById(R.id.lugarescercanos));
        return (FragmentMapaCercanos) shown("lugarescercanos");
    }

    /**
     * Builds a fix for the given provider and hands it to the shadow LocationManager, which passes
     * it to the registered listeners, such as the map fragment.
     */
    void fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        shadowOf(lm).simulateLocation(l);
    }

    @Test
    public void nearbyAsksPermissionShowsNearestMarkersAndTheTappedPlace() {
        // Only the network provider is on and no permission is granted yet, so opening the map
        // must ask for both location permissions.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        FragmentMapaCercanos f = nearby();
        PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(LOC, r.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        // Hands the answer back as Android would; 0 is PERMISSION_GRANTED for each of the two
        // entries.
        main.onRequestPermissionsResult(r.requestCode, LOC, new int[]{0, 0});
        fix(LocationManager.NETWORK_PROVIDER, -2.17, -79.92);
        View overlay = f.getView().findViewById(R.id.conectando);
        // The conectando overlay is hidden once the nearby answer has been drawn.
        App.until(() -> overlay.getVisibility() == View.GONE);
        // The fix's coordinates are sent as strings in command 6.
        assertEquals(Map.of("command", "6", "latitud", "-2.17", "longitud", "-79.92"), ws.lastParams(6));
        ViewGroup m = markers(f);
        // 12 rows: the camera line, the own position, and so 10 places.
        assertEquals(12, m.getChildCount());
        TextView first = (TextView) m.getChildAt(2);
        assertEquals("La Taberna del Puerto", first.getText());
        assertEquals("Restaurante La Casona", ((TextView) m.getChildAt(3)).getText());
        // Index 0 of the compound drawables is the left one, so the place row carries an icon.
        assertNotNull(first.getCompoundDrawables()[0]);
        App.click(m.getChildAt(1)); // own position: nothing to show
        assertEquals(View.GONE, f.getView().findViewById(R.id.info).getVisibility());
        App.click(first);
        assertEquals("La Taberna del Puerto", text(f.getView(), R.id.nombresitio));
        // The nav button starts Google Maps navigation to the place's own coordinates, not to the
        // fix given above.
        App.click(f.getView().findViewById(R.id.nav));
        Intent nav = shadowOf(main).getNextStartedActivity();
        assertEquals("google.navigation:q=-2.1702,-79.9208", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // The info panel opens the place's page with command 3. Orden 0 and iditem 101 come from
        // the tapped marker, and the page opens as FragmentT1.
        App.click(f.getView().findViewById(R.id.info));
        assertTrue(shown("resultadobusqueda") instanceof FragmentT1);
        assertEquals(Map.of("command", "3", "categoria", "entretenimiento", "orden", "0", "iditem", "101"), ws.lastParams(3));
    }

    @Test
    public void failedPageAndNearbyRequestsCloseTheLoaderAndTheOverlay() {
        // The permissions are granted up front, so opening the map asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        FragmentMapaCercanos f = nearby();
        fix(LocationManager.NETWORK_PROVIDER, -2.17, -79.92);
        // Waits for f.points to be set before tapping a marker.
        App.until(() -> f.points != null);
        App.click(markers(f).getChildAt(2));
        // With the server stopped, the page request from the info tap fails, and the loader must
        // close.
        ws.stop();
        f.getView().findViewById(R.id.info).performClick();
        assertNotNull(App.loader(main));
        App.until(() -> App.loader(main) == null);
        // A new map then gets a failed nearby request as well; its overlay must still hide.
        FragmentMapaCercanos again = nearby();
        fix(LocationManager.NETWORK_PROVIDER, -2.16, -79.93);
        App.until(() -> again.getView().findViewById(R.id.conectando).getVisibility() == View.GONE);
    }

    @Test
    public void leavingTheMapStopsItsLocationUpdates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        FragmentMapaCercanos f = nearby();
        // The fragment itself is registered as the location listener.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(f));
        FragmentMapaCercanos again = nearby(); // the icon again replaces the map
        // Replacing the map unregisters the old fragment and registers the new one.
        assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().contains(f));
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(again));
    }

    @Test
    public void withLocationOffTheAlertOpensSettingsAndRetriesOnReturn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOC);
        // Both providers are off, so opening the map shows the alert asking to turn location on.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        FragmentMapaCercanos f = nearby();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        App.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Pause and resume as when coming back from the settings screen; with GPS now on, the
        // resume must register for updates, so the later GPS fix reaches the map.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        App.until(() -> true);
        fix(LocationManager.GPS_PROVIDER, -2.16, -79.93);
        App.until(() -> f.points != null);
        // The retry sends the new fix's latitude.
        assertEquals("-2.16", ws.lastParams(6).get("latitud"));
        assertEquals("Mirador 360", ((TextView) markers(f).getChildAt(2)).getText());
    }

    @Test
    public void deniedPermissionAlertsAndCancelLeavesTheMap() {
        // No permission is granted, so opening the map requests it; -1 is PERMISSION_DENIED for
        // both entries.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        nearby();
        PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(r.requestCode, LOC, new int[]{-1, -1});
        // Cancel on the denial alert removes the map and shows the main screen again.
        App.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("lugarescercanos"));
        assertTrue(main.fragmentmain.isVisible());
    }
}
