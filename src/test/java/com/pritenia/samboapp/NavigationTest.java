/*
 * Walks MainActivity's navigation as a user would: taps on the main and category icons, touch
 * streams on the header and the side menu, and Back. Screens are followed through
 * main.myfragmentbackstack and the view on top of the content frame, and requests through the
 * commands and parameters the webservice records. answer ties a tap to its reply: it waits until a
 * new command has been sent and no AsyncTask is still running, then returns the screen that was
 * pushed, if any.
 */
package com.pritenia.samboapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadPoolExecutor;

import webservice.WebService;

/** Main screen, sections, category pages, the submenu, Back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * CATS[n - 1] is the tag of section n's screen. PAGES gives each category's page count, used
     * to work out the first page id of each section.
     */
    static final String[] CATS = {"entretenimiento", "servicios", "gastronomia", "educacion", "salud", "banca", "arte", "deporte", "tiendas", "vactual", "ciudad"};
    static final int[] PAGES = {7, 14, 9, 5, 9, 5, 7, 4, 14, 5, 5};
    final WebService ws = App.server();
    final MainActivity main = App.start();

    /** The shared helper: a tap, the request sent and answered (no AsyncTask left running), then the screen it opened, or null. */
    Fragment answer(Runnable tap) {
        // Both sizes are taken before the tap; a larger back stack afterwards means the new screen
        // sits at index n.
        int n = main.myfragmentbackstack.size(), sent = ws.commands().size();
        tap.run();
        // Waiting for the thread pool to be idle as well as for the command means the reply's
        // background work is done, and the final idle in App.until then runs what it posted to the
        // main thread.
        App.until(() -> ws.commands().size() > sent && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        return n == main.myfragmentbackstack.size() ? null : main.myfragmentbackstack.get(n);
    }

    /**
     * Screens are added over each other, so the last child of the content frame is the one drawn
     * on top.
     */
    View top() {
        ViewGroup f = main.findViewById(R.id.activity_main_content_fragment);
        return f.getChildAt(f.getChildCount() - 1);
    }

    /**
     * Icons sit three to a row from child 1 of content, so icon i is at row i / 3 + 1 and column i
     * % 3; for example, icon 7 is in row 3, column 1.
     */
    View icon(Fragment f, int i) {
        return ((ViewGroup) ((ViewGroup) f.getView().findViewById(R.id.content)).getChildAt(i / 3 + 1)).getChildAt(i % 3);
    }

    /**
     * Main-screen icon n, 1 to 11, requests section n.
     */
    FragmentCategoria section(int n) {
        return (FragmentCategoria) answer(() -> App.click(icon(main.fragmentmain, n)));
    }

    Fragment page(FragmentCategoria cat, int i) {
        return answer(() -> App.click(icon(cat, i)));
    }

    /**
     * The events go to the activity, so they reach whichever view lies under those window
     * coordinates, as a finger's would.
     */
    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        main.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger 5 px into the view (clear of the header's buttons) at x0, lifted at x1. */
    void touch(View v, float x0, float x1) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        float y = p[1] + 5;
        touch(MotionEvent.ACTION_DOWN, p[0] + x0, y);
        // A MOVE is sent only for a drag; a tap is a DOWN and an UP at the same point.
        if (x1 != x0) touch(MotionEvent.ACTION_MOVE, p[0] + x1, y);
        touch(MotionEvent.ACTION_UP, p[0] + x1, y);
        App.until(() -> true);
    }

    void tap(View v) {
        touch(v, v.getWidth() / 2f, v.getWidth() / 2f);
    }

    /**
     * The menu is child 0 of mainLayout and the content is child 1. Shown means the menu is
     * visible and the content is shifted right by the menu's width; shut means the menu is GONE
     * and the content is back at 0. The wait needs all three, so it covers the slide.
     */
    void menu(boolean shown) {
        View menu = main.mainLayout.getChildAt(0);
        App.until(() -> main.mainLayout.isMenuShown() == shown && menu.getVisibility() == (shown ? View.VISIBLE : View.GONE)
                && main.mainLayout.getChildAt(1).getLeft() == (shown ? menu.getWidth() : 0));
    }

    View row(int i) {
        return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.linear_listview)).getChildAt(i)).getChildAt(0);
    }

    View entry(int j) {
        // Row 6 holds the submenu: its second child lists the entries, and the first child of each
        // entry takes the touches.
        return ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.linear_listview)).getChildAt(6)).getChildAt(1)).getChildAt(j)).getChildAt(0);
    }

    String firstRow(Fragment f) {
        // Row 0 is built from the adapter instead of read from the ListView's children, so it
        // works whether or not the list has been laid out.
        ListView l = f.getView().findViewById(R.id.lista);
        return ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.titulo)).getText().toString();
    }

    @Test
    public void bannersIconsAndTheSlidingMenu() {
        // Banners arrive after the screen is shown, so they are counted only once getBannerLoaded
        // is true.
        App.until(() -> main.fragmentmain.getBannerLoaded());
        ViewGroup banners = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scroll)).getChildAt(0);
        assertEquals(4, banners.getChildCount()); // 3 login banners and banner 0 again
        for (int i = 0; i < 4; i++) assertTrue(((ImageView) banners.getChildAt(i)).getDrawable() != null);
        for (int i = 0; i < 12; i++) assertTrue(icon(main.fragmentmain, i).hasOnClickListeners());
        App.click(main.btMenu);
        menu(true);
        App.click(main.btMenu);
        menu(false);
        View header = main.findViewById(R.id.headertop);
        // Each drag moves the finger 100 px across the header.
        touch(header, 5, 105); // drag right: opens
        menu(true);
        touch(header, 5, -95); // drag left: closes
        menu(false);
        touch(header, 105, 5); // a drag left with the menu shut: the content stays
        assertEquals(0, main.mainLayout.getChildAt(1).getLeft());
        assertFalse(main.mainLayout.isMenuShown());
    }

    @Test
    public void eachSectionIconOpensItsCategory() {
        // first is section n's first page id: 1 for section 1, then 1 + 7 = 8 for section 2, then
        // 8 + 14 = 22 for section 3.
        for (int n = 1, first = 1; n <= 11; first += PAGES[n - 1], n++) {
            FragmentCategoria cat = section(n);
            assertEquals("" + n, ws.lastParams(2).get("seccion"));
            assertEquals(CATS[n - 1], cat.getTag());
            assertNull(App.loader(main));
            assertSame(cat.getView(), top());
            // Icon 0 of a category must come from drawable p plus first, for example p22 for
            // gastronomia.
            assertEquals(main.getResources().getIdentifier("p" + first, "drawable", main.getPackageName()),
                    shadowOf(((ImageView) icon(cat, 0)).getDrawable()).getCreatedFromResId());
            // Every section except 10 must have three children inside its scroll.
            if (n != 10) assertEquals(3, ((ViewGroup) ((ViewGroup) cat.getView().findViewById(R.id.scroll)).getChildAt(0)).getChildCount());
            // Back pops each category before the next one opens, so the back stack does not grow
            // across the loop.
            main.onBackPressed();
        }
    }

    @Test
    public void categoryIconsOpenPagesInTemplates123() {
        FragmentCategoria cat = section(1);
        FragmentT1 t1 = (FragmentT1) page(cat, 0);
        // The whole parameter set is compared, so the request must carry no other parameter.
        assertEquals("{categoria=entretenimiento, command=3, orden=0}", ws.lastParams(3).toString());
        assertEquals("La Taberna del Puerto", firstRow(t1));
        main.onBackPressed();
        FragmentT2 t2 = (FragmentT2) page(cat, 1);
        assertEquals("Estreno: La Ciudad Dormida", ((TextView) t2.getView().findViewById(R.id.titulo)).getText().toString());
        // Two Backs, one for the page and one for the category, before section 3 opens.
        main.onBackPressed();
        main.onBackPressed();
        FragmentT3 t3 = (FragmentT3) page(section(3), 1);
        assertEquals("{categoria=gastronomia, command=3, orden=1}", ws.lastParams(3).toString());
        assertEquals("Restaurante La Casona", firstRow(t3));
        assertSame(t3.getView(), top());
    }

    @Test
    public void submenuEntriesOpenTheirSections() {
        App.click(main.btMenu);
        menu(true);
        tap(row(6)); // Menú Principal only unfolds its entries
        menu(true);
        int[] p = new int[2];
        entry(0).getLocationInWindow(p);
        // The UP comes 90 px above the DOWN, so no tap is recognised on the entry.
        touch(MotionEvent.ACTION_DOWN, p[0] + 5, p[1] + 5); // a drag up from an entry scrolls the menu and opens nothing
        touch(MotionEvent.ACTION_MOVE, p[0] + 5, p[1] - 40);
        touch(MotionEvent.ACTION_MOVE, p[0] + 5, p[1] - 90);
        touch(MotionEvent.ACTION_UP, p[0] + 5, p[1] - 90);
        App.until(() -> true);
        assertTrue(main.mainLayout.isMenuShown());
        assertEquals(50, ((View) main.findViewById(R.id.linear_listview).getParent()).getScrollY());
        int sent = ws.commands().size();
        Fragment f = answer(() -> tap(entry(0)));
        assertEquals("[2]", ws.commands().subList(sent, ws.commands().size()).toString()); // one tap, one request
        assertEquals("1", ws.lastParams(2).get("seccion"));
        assertEquals("entretenimiento", f.getTag());
        // The submenu titles in order; entry j opens section j + 1.
        String[] names = {"Entretenimiento", "Servicio", "Restaurant", "Educación", "Salúd", "Banca", "Arte y Cultura", "Deporte"};
        for (int j = 1; j < names.length; j++) {
            // Opening a section shuts the menu, so each pass waits for that and opens the menu
            // again.
            menu(false);
            App.click(main.btMenu);
            menu(true);
            assertEquals(names[j], ((TextView) entry(j).findViewById(R.id.textViewTitle)).getText().toString());
            View e = entry(j);
            // Lower entries can lie below the menu's visible height; true scrolls to the entry at
            // once, without animation.
            e.requestRectangleOnScreen(new Rect(0, 0, 1, e.getHeight()), true); // the menu scrolls to it
            f = answer(() -> tap(e));
            assertEquals("" + (j + 1), ws.lastParams(2).get("seccion"));
            assertEquals(CATS[j], f.getTag());
            assertSame(f.getView(), top());
        }
    }

    @Test
    public void backClosesTheMenuThenTheLastScreen() {
        FragmentCategoria cat = section(3);
        Fragment page = page(cat, 0);
        App.click(main.btMenu);
        menu(true);
        // With the menu open, Back only shuts it and leaves the page on top.
        main.onBackPressed();
        menu(false);
        assertSame(page.getView(), top());
        main.onBackPressed();
        App.until(() -> true);
        assertSame(cat.getView(), top());
        main.onBackPressed();
        App.until(() -> true);
        assertSame(main.fragmentmain.getView(), top());
        App.click(main.btMenu);
        menu(true);
        tap(row(4)); // Acerca de
        // The back stack is empty again by this point, so Acerca de is entry 0.
        Fragment about = main.myfragmentbackstack.get(0);
        assertTrue(about instanceof FragmentAcercaDe);
        assertSame(about.getView(), top());
        menu(false);
        main.onBackPressed();
        App.until(() -> true);
        assertSame(main.fragmentmain.getView(), top());
    }

    @Test
    public void backWithNothingOpenLeavesTheApp() {
        // With nothing pushed and the menu shut, Back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
