/*
 * Drives the side menu's screens through the running app: each test opens the menu, taps one row,
 * then checks what the screen shows and which commands and parameters reached the webservice. The
 * helpers read list rows by adapter position, tap calendar cells with touch events and poll the
 * main looper until a toast, fragment or view appears. The field initialisers start the server
 * before the app, so the login that App.start waits for has something to answer it.
 */
package com.pritenia.samboapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import extras.CustomRow;
import extras.Notifications;
import hirondelle.date4j.DateTime;
import utiles.Utiles;
import webservice.WebService;

/** The side menu's Notificaciones, Calendario, Promociones, Contactos, Acerca de and link rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MenuScreensTest {
    final WebService ws = App.server();
    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh server
     * handle and a freshly started MainActivity.
     */
    final MainActivity m = App.start();

    /** Opens the side menu and taps its row n (the row listens for touches); returns the screen tagged tag, once shown. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T menu(int n, String tag) {
        App.click(m.findViewById(R.id.activity_main_content_button_menu));
        App.until(m.mainLayout::isMenuShown);
        // linear_listview holds one container per menu row, and the first child of that container
        // is the view that reacts to touches; a lone ACTION_UP at (10, 10) stands in for the tap.
        View row = ((ViewGroup) ((ViewGroup) m.findViewById(R.id.linear_listview)).getChildAt(n)).getChildAt(0);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // With a null tag the wait ends at once. Otherwise it waits until the fragment is both
        // found and has its view, because a fragment can be added before its view exists.
        App.until(() -> tag == null || m.getSupportFragmentManager().findFragmentByTag(tag) != null
                && m.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return tag == null ? null : (T) m.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A ListView keeps child views only for the visible rows, so adapter position p is shifted by
     * the first visible position; a row scrolled out of view gives null.
     */
    static View row(ListView l, int p) {
        return l.getChildAt(p - l.getFirstVisiblePosition());
    }

    /**
     * performItemClick calls the list's item listener with row p and id p without any touch; until
     * with an always-true condition just idles the main looper once, running what the click
     * posted.
     */
    static void tap(ListView l, int p) {
        l.performItemClick(row(l, p), p, p);
        App.until(() -> true);
    }

    static String title(ListView l, int p) {
        return ((TextView) row(l, p).findViewById(R.id.title)).getText().toString();
    }

    static boolean checked(ListView l, int p) {
        return ((CheckBox) row(l, p).findViewById(R.id.checkb)).isChecked();
    }

    /**
     * Polls until the latest toast has exactly this text; a different toast, or none, runs into
     * App.until's 20 s limit.
     */
    static void toast(String text) {
        App.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationsListedCheckedAsSavedAndGuardarLeaves() {
        // One run of the refresh service is expected to leave originaltoken among the saved
        // values; the screen must then send that same value with command 10.
        Robolectric.buildService(Notifications.TokenRefresh.class).create().startCommand(0, 1);
        String tok = (String) new Utiles().Load(RuntimeEnvironment.getApplication()).get("originaltoken");
        FragmentNotificaciones f = menu(0, "notif");
        assertEquals(tok, ws.lastParams(10).get("originaltoken"));
        ListView l = f.getView().findViewById(R.id.list);
        assertEquals("BARES Y RESTAURANTES", title(l, 0));
        assertEquals("Café Malecón", title(l, 2));
        assertFalse(checked(l, 0) || checked(l, 2));
        App.click(row(l, 0).findViewById(R.id.checkb));
        App.click(row(l, 2).findViewById(R.id.checkb));
        App.click(f.getView().findViewById(R.id.guardar));
        toast("Notificaciones Guardadas");
        // Checking rows 0 and 2 must store exactly these two subscriptions for the token, and
        // nothing for row 1.
        assertEquals(Set.of("1,1000", "102,1"), ws.subscriptions(tok));
        assertFalse(f.isAdded());
        // Reopening the screen reads the saved subscriptions back into the check boxes.
        ListView again = menu(0, "notif").getView().findViewById(R.id.list);
        assertTrue(checked(again, 0) && !checked(again, 1) && checked(again, 2));
    }

    @Test
    public void withoutASavedTokenNothingIsAskedAndTheLoaderCloses() {
        // No token is saved here, so the number of commands must not change, and the content frame
        // must keep only its one child, which shows the loader was removed again.
        int sent = ws.commands().size();
        menu(0, null);
        assertEquals(sent, ws.commands().size());
        ViewGroup content = m.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }

    /** The cell of day d in the month shown, tapped when tap is set. */
    static View day(CaldroidFragment cal, LocalDate d, boolean tap) {
        for (DateGridFragment g : cal.getFragments()) {
            List<DateTime> days = g.getGridAdapter().getDatetimeList();
            int p = days.indexOf(new DateTime(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 0, 0, 0, 0));
            GridView gv = g.getGridView();
            if (p < 0 || days.get(15).getMonth() != d.getMonthValue()) continue;
            View cell = gv.getChildAt(p - gv.getFirstVisiblePosition());
            if (tap) { // a finger on the cell
                float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
                // A DOWN and an UP 50 ms apart at the cell's centre make the GridView see a tap;
                // idling 200 ms then runs the click it posts.
                gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                gv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            return cell;
        }
        throw new AssertionError("no cell for " + d);
    }

    /**
     * A day with events is marked by a plain green ColorDrawable background; any other background
     * counts as unmarked.
     */
    static boolean marked(View cell) {
        return cell.getBackground() instanceof ColorDrawable && ((ColorDrawable) cell.getBackground()).getColor() == Color.GREEN;
    }

    @Test
    public void calendarDayListsItsEventsAndAnEventOpensItsOwnPage() {
        FragmentCalendario f = menu(1, "calendario");
        assertEquals("8", ws.commands().get(ws.commands().size() - 1));
        CaldroidFragment cal = (CaldroidFragment) m.getSupportFragmentManager().findFragmentById(R.id.calendarcontainer);
        // free walks from the 1st to the first unmarked day of the month.
        LocalDate today = LocalDate.now(), free = today.withDayOfMonth(1);
        while (marked(day(cal, free, false))) free = free.plusDays(1);
        ListView l = f.getView().findViewById(R.id.list);
        assertTrue(marked(day(cal, today, false)));
        // Tapping today fills the list with its events; tapping the empty day afterwards must
        // leave them there, because the titles are searched next.
        day(cal, today, true);
        day(cal, free, true); // a day without events leaves the list
        // The event's position is not fixed, so it is found by its title, and the row after it
        // must be the second event.
        int p = 0;
        while (!title(l, p).equals("Menú de temporada")) p++;
        assertEquals("Función con orquesta", title(l, p + 1));
        tap(l, p);
        App.until(() -> m.getSupportFragmentManager().findFragmentByTag("evento") != null);
        // Tapping an event asks command 3 with the item's own id and its category.
        assertEquals("2302", ws.lastParams(3).get("iditem"));
        assertEquals("gastronomia", ws.lastParams(3).get("categoria"));
        FragmentT3 page = (FragmentT3) m.getSupportFragmentManager().findFragmentByTag("evento");
        // The page's rows come from the answer, so the wait goes on until its list has children.
        App.until(() -> page.getView() != null && ((ListView) page.getView().findViewById(R.id.lista)).getChildCount() > 0);
        assertEquals("Bistró del Parque", ((TextView) page.getView().findViewById(R.id.titulo)).getText().toString());
        // With the server stopped the next request fails. The wait passes only once some toast is
        // shown and the loader is gone from the content.
        ws.stop();
        tap(l, p + 1); // the request fails: the loader goes, the error is shown
        App.until(() -> ShadowToast.getTextOfLatestToast() != null && App.loader(m) == null);
    }

    @Test
    public void promoRowsOpenTheirOwnUrl() {
        FragmentPromos f = menu(2, "promos");
        // Opening Promociones must make command 9 the last one sent, and the list must have 12
        // rows.
        assertEquals("9", ws.commands().get(ws.commands().size() - 1));
        ListView l = f.getView().findViewById(R.id.list);
        assertEquals(12, l.getCount());
        String[] promo = {"2", "11"}, url = {"https://tiendas.example/ofertas", "http://www.mascotas.example/bano"};
        for (int i = 0; i < 2; i++) {
            int p = 0;
            while (!((CustomRow) l.getItemAtPosition(p)).getImageUrl(0).endsWith("/t5logo/" + promo[i] + ".jpg")) p++;
            tap(l, p);
            // App.next removes the started intent from the queue, so the second pass of the loop
            // reads a new one.
            Intent web = App.next(m);
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(url[i], web.getDataString());
        }
    }

    @Test
    public void contactSendsAndARefusedMessageShowsTheRetryText() {
        // Row 3 shows the contact form inside MainActivity, with no tag to wait for, so its views
        // are read from the activity.
        menu(3, null);
        ((EditText) m.findViewById(R.id.email)).setText("ana@correo.example");
        ((EditText) m.findViewById(R.id.contmsg)).setText("Falta la farmacia de turno");
        App.click(m.findViewById(R.id.contenviar));
        toast("Gracias, su mensaje fue enviado.");
        assertTrue(ws.messages().contains(Map.of("email", "ana@correo.example", "mensaje", "Falta la farmacia de turno")));
        ((EditText) m.findViewById(R.id.contmsg)).setText("");
        App.click(m.findViewById(R.id.contenviar));
        toast("Hubo un problema al enviar su mensaje, por favor reintente.");
        assertEquals("", ws.lastParams(7).get("mensaje"));
    }

    @Test
    public void aboutShowsTheCompanyAndTheManifestVersion() {
        // Row 4 shows Acerca de, whose version line must come from the manifest.
        menu(4, null);
        assertTrue(((TextView) m.findViewById(R.id.info)).getText().toString().startsWith("Somos Producciones Ejemplo."));
        assertEquals("Versión 1.0", ((TextView) m.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void theLinkRowOpensTheBrowser() {
        // Row 5 opens no screen; instead it starts an ACTION_VIEW intent for the site.
        menu(5, null);
        Intent web = App.next(m);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.mediatv.example", web.getDataString());
    }
}
