/*
 * Runs the main screen: a slide-out MainLayout menu whose rows are built in code, a header with a
 * search box, and a content frame where fragments are shown. The server map passed in the
 * "datadic" extra goes to FragmentMain1. Menu taps, searches and notification extras send
 * webservice requests through HttpConnection. httpSuccess then routes each reply by its tag to a
 * fragment. Back first closes the menu, then removes fragments tracked in myfragmentbackstack, and
 * only then pops the FragmentManager back stack. The removelast flag makes each new menu choice
 * pop the back stack entry left by the previous one.
 */
package com.pritenia.samboapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.greysonparrelli.permiso.Permiso;

import extras.ConnectionListener;
import extras.HttpConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class MainActivity extends FragmentActivity implements YouTubePlayer.OnInitializedListener, ConnectionListener {

    /**
     * Set by menuItemClick once a menu choice has pushed a back stack entry; the next
     * menuItemClick pops that entry before adding its own, and onBackPressed clears the flag.
     */
    boolean removelast = false;
    boolean GPSon = false;
    private Location loc = null;
    /**
     * Shared by every top-level row: setupDrawer reads it to decide whether a row's submenu area
     * starts shown. Row taps flip it, but only rows built afterwards would see the new value.
     */
    boolean isFirstViewClick = false;
    /**
     * Read when each submenu row is built, to choose whether its third-level area starts shown and
     * which arrow it gets; no shown code changes it.
     */
    boolean isSecondViewClick = false;
    LocationManager locManager;
    private LinearLayout mLinearListView;
    Button btMenu;
    Utiles u = new Utiles();
    Config c = new Config();
    /**
     * Stays an empty map when the activity is started without a "datadic" extra.
     */
    TreeMap<String, Object> data = new TreeMap<String, Object>();
    MainLayout mainLayout;
    FragmentMain1 fragmentmain;
    LinearLayout headertop;
    LinearLayout searcharea;
    ImageView sectiontitle;
    ImageView sambologo;
    View view;
    TextView tvTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        u.log("WELCOME TO MAINACTIVITY");
        // Registers this activity with the permission library; onResume registers it again after
        // the activity returns to the foreground.
        Permiso.getInstance().setActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated with no parent, and its root must be a MainLayout for this cast
        // to work.
        mainLayout = (MainLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(mainLayout);
        view = mainLayout;

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("datadic")) {
            // The extra must come back as a HashMap for this cast. It is copied into a TreeMap so
            // keys iterate in sorted order.
            data = new TreeMap<String, Object>((HashMap) extras.getSerializable("datadic"));
        }

        u.log(data);
        // Must follow setContentView, because it looks up views, and must follow the read of data,
        // because it hands data to FragmentMain1.
        setupDrawer();

        ImageView iv=(ImageView) findViewById(R.id.sambologo);
        iv.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v1) {
                Intent i = new Intent(v1.getContext(), VideoActivity.class);
                // Brings an existing VideoActivity in this task to the front instead of stacking a
                // new copy on top of this one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        });
        Intent intent = new Intent();
        // Result code 1 goes back to an activity that started this one for a result.
        setResult(1, intent);
        headertop=(LinearLayout)findViewById(R.id.headertop);
        searcharea=(LinearLayout)findViewById(R.id.searcharea);
        sectiontitle=(ImageView)findViewById(R.id.sectiontitle);
        sambologo=(ImageView) findViewById(R.id.sambologo);

        final TextView search=(TextView)findViewById(R.id.searchtext);
        search.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                u.log("KEY LISTENER");
                // Only the key-down of Enter starts a search, and it is consumed there. The
                // matching key-up and all other keys return false and reach the normal text
                // handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            search();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The mask keeps only the action bits of actionId, so a Done action still matches
                // when option flags are combined with it.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    search();
                    return true;
                }
                return false;
            }
        });
        final ImageView closebuscar=(ImageView)findViewById(R.id.closebuscar);
        closebuscar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                // Clears the box only; no request is sent and shown results stay.
                search.setText("");
            }
        });
        final ImageView searchbutton=(ImageView)findViewById(R.id.searchbutton);
        searchbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {
                search();
            }
        });
        final ImageView lugarescercanos=(ImageView)findViewById(R.id.lugarescercanos);
        lugarescercanos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v1) {

                final String Ftag = "lugarescercanos";
                FragmentMapaCercanos fragment = new FragmentMapaCercanos();
                fragment.setData(Ftag);
                u.ReplaceFragment(getSupportFragmentManager(), fragment, Ftag);
            }
        });

    }

    /**
     * Hides the soft keyboard first, even when nothing is searched. Text that is blank after
     * trimming, for example "   ", sends nothing and shows no loader. Otherwise it shows the
     * loader and sends command "5" with the text as "criterio", and the reply arrives in
     * httpSuccess under the tag "busqueda".
     */
    void search() {
        TextView textview = (TextView) findViewById(R.id.searchtext);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textview.getWindowToken(), 0);

        String t = textview.getText().toString();
        if (!t.trim().equals("")) {
            u.Loader(view);
            Map<String, String> params = new TreeMap<String, String>();
            params.put("command", "5");
            params.put("criterio", t);
            HttpConnection comunicacion = new HttpConnection(this);
            comunicacion.exec(c.cfg_url + "webservice.php", params, "busqueda", true);
        }
    }


    /**
     * Builds the slide-out menu from a map whose keys carry 1-based row numbers: "name-N" for the
     * label, "icon-N" for a drawable id, and "submenu-N" for a list of sub-item labels. Row i of
     * the loop reads the keys for N = i + 1. It then wires the menu button and adds FragmentMain1
     * to the content frame.
     */
    @SuppressWarnings("unchecked")
    protected void setupDrawer() {
        mLinearListView = (LinearLayout) findViewById(R.id.linear_listview);
        // Any exception thrown while building rows is caught by the empty catch below. Rows
        // already added stay, and the menu button and FragmentMain1 setup after the try still run.
        try {

            HashMap<String, Object> menu = new HashMap<>();
            menu.put("name-1", "Notificaciones");
            menu.put("name-2", "Calendario");
            menu.put("name-3", "Promociones");
            menu.put("name-4", "Contactos");
            menu.put("name-5", "Acerca de");
            menu.put("name-6", "mediatv.example");
            menu.put("name-7", "Menú Principal");
            menu.put("icon-1", R.drawable.m02);
            menu.put("icon-2", R.drawable.m03);
            menu.put("icon-3", R.drawable.m04);
            menu.put("icon-4", R.drawable.m05);
            menu.put("icon-5", R.drawable.m06);
            menu.put("icon-6", R.drawable.m07);
            menu.put("icon-7", R.drawable.m08);

            LinkedList<String> sMenu7 = new LinkedList<>();
            sMenu7.add("Entretenimiento");
            sMenu7.add("Servicio");
            sMenu7.add("Restaurant");
            sMenu7.add("Educación");
            sMenu7.add("Salúd");
            sMenu7.add("Banca");
            sMenu7.add("Arte y Cultura");
            sMenu7.add("Deporte");
            menu.put("submenu-7", sMenu7);

            for (int i = 0; i < 8; i++) {
                LayoutInflater minflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View mLinearView = minflater.inflate(R.layout.row_type1, null);

                final ImageView mImageArrowFirst;
                final LinearLayout mLinearScrollSecond;
                final ImageView mainimg;

                TextView name = (TextView) mLinearView.findViewById(R.id.textViewName);
                RelativeLayout mLinearFirstArrow = (RelativeLayout) mLinearView.findViewById(R.id.linearFirst);

                mImageArrowFirst = (ImageView) mLinearView.findViewById(R.id.imageFirstArrow);
                mLinearScrollSecond = (LinearLayout) mLinearView.findViewById(R.id.linear_scroll);
                mainimg = (ImageView) mLinearView.findViewById(R.id.mainimg);

                if (i == 7) {
                    mImageArrowFirst.setBackgroundResource(R.drawable.next);
                }

                // The view id carries the row index that the touch handler passes to
                // menuItemClick. For example, the first row, "Notificaciones", gets id 0 and
                // reaches the id == 0 branch.
                mLinearFirstArrow.setId(i);
                if (!isFirstViewClick) {
                    mLinearScrollSecond.setVisibility(View.GONE);
                    if (i == 7) {
                        mImageArrowFirst.setBackgroundResource(R.drawable.next);
                    }
                } else {
                    mLinearScrollSecond.setVisibility(View.VISIBLE);
                    if (i == 7) {
                        mImageArrowFirst.setBackgroundResource(R.drawable.next);
                    }
                }

                // Consumes the row's touch events so the tap's ACTION_UP reaches it, and acts once,
                // on that ACTION_UP; a drag that scrolls the menu cancels it.
                mLinearFirstArrow.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return true;
                        }
                        int id = v.getId();
                        // The menu action runs before the row's own submenu area toggles. For
                        // example, tapping "Menú Principal" (id 6) calls menuItemClick(0, 6),
                        // which keeps the menu open, and then expands the list of categories below
                        // the row.
                        menuItemClick(0, id);
                        if (mLinearScrollSecond.getVisibility() != View.VISIBLE) {
                            isFirstViewClick = true;
                            if (id == 7) {
                                mImageArrowFirst.setBackgroundResource(R.drawable.next);
                            }
                            mLinearScrollSecond.setVisibility(View.VISIBLE);
                        } else {
                            isFirstViewClick = false;
                            if (id == 7) {
                                mImageArrowFirst.setBackgroundResource(R.drawable.next);
                            }
                            mLinearScrollSecond.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });

                // The stored value is an Integer drawable id, unboxed by the cast.
                mainimg.setBackgroundResource((int) menu.get("icon-" + (i + 1)));
                name.setText((String) menu.get("name-" + (i + 1)));

                // Only "submenu-7" exists in the map, so only the seventh row (i == 6) gets
                // sub-item rows inside its scroll area.
                if (menu.containsKey("submenu-" + (i + 1))) {
                    LinkedList<String> submenu = (LinkedList<String>) menu.get("submenu-" + (i + 1));
                    for (int j = 0; j < submenu.size(); j++) {

                        String subitem = submenu.get(j);

                        LayoutInflater minflater2 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View mLinearView2 = minflater2.inflate(R.layout.row_type2, null);

                        TextView mSubItemName = (TextView) mLinearView2.findViewById(R.id.textViewTitle);
                        RelativeLayout mLinearSecondArrow = (RelativeLayout) mLinearView2.findViewById(R.id.linearSecond);
                        final ImageView mImageArrowSecond = (ImageView) mLinearView2.findViewById(R.id.imageSecondArrow);
                        LinearLayout mLinearScrollThird = (LinearLayout) mLinearView2.findViewById(R.id.linear_scroll_third);

                        if (!isSecondViewClick) {
                            mLinearScrollThird.setVisibility(View.GONE);
                            mImageArrowSecond.setBackgroundResource(R.drawable.arrowright);
                        } else {
                            mLinearScrollThird.setVisibility(View.VISIBLE);
                            mImageArrowSecond.setBackgroundResource(R.drawable.arrowdown);
                        }

                        // The tag is the sub-item's index in the list. Tapping "Entretenimiento"
                        // (index 0) calls menuItemClick(7, 0), which then calls
                        // fragmentmain.IconClick(1).
                        mLinearSecondArrow.setTag(j);
                        mLinearSecondArrow.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Acts once per tap, as the row above does.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    menuItemClick(7, (int) v.getTag());
                                }
                                return true;
                            }
                        });

                        mSubItemName.setText(subitem);
                        u.log(subitem);
                        mLinearScrollSecond.addView(mLinearView2);
                    }
                }
                mLinearListView.addView(mLinearView);
            }
        } catch (Exception e) {
        }

        // The menu button opens and closes the slide-out menu in both directions.
        btMenu = (Button) findViewById(R.id.activity_main_content_button_menu);
        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainLayout.toggleMenu();
            }
        });

        // FragmentMain1 is added without a back stack entry, so it stays under every fragment
        // added later. It also receives this activity along with the server data.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragmentmain = new FragmentMain1();
        fragmentmain.setData(data, this);
        ft.add(R.id.activity_main_content_fragment, fragmentmain);
        ft.commit();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void menuItemClick(int line, int id) {
        u.log(line + " click " + id);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Removes the back stack entry left by the previous menu choice, so that consecutive
        // choices do not pile up entries.
        if (removelast) {
            getSupportFragmentManager().popBackStack();
        }

        if (line == 0) {
            // Row 6 only expands its submenu, so the menu stays open and removelast is not set.
            if (id != 6) {
                removelast = true;
                mainLayout.toggleMenu();
            }

            if (id == 0) {
                u.Loader(view, true);
                // Reads locally saved values. Without a saved "originaltoken" no request is sent,
                // and the loader that was just shown is closed again.
                TreeMap<String, Object> saved = u.Load(view.getContext());
                u.log(saved);
                String originaltoken = (String) saved.get("originaltoken");
                if (originaltoken != null) {
                    Map<String, String> params = new TreeMap<String, String>();
                    params.put("command", "10");

                    params.put("device", "1");

                    params.put("originaltoken", originaltoken);

                    HttpConnection comunicacion = new HttpConnection(this);
                    comunicacion.exec(c.cfg_url + "webservice.php", params, "notif", true);
                } else {
                    u.closeLoader(view);
                }
            } else if (id == 1) {
                u.Loader(view, true);
                Map<String, String> params = new TreeMap<String, String>();
                params.put("command", "8");
                HttpConnection comunicacion = new HttpConnection(this);
                comunicacion.exec(c.cfg_url + "webservice.php", params, "calendario", true);
            } else if (id == 2) {
                u.Loader(view, true);
                Map<String, String> params = new TreeMap<String, String>();
                params.put("command", "9");
                HttpConnection comunicacion = new HttpConnection(this);
                comunicacion.exec(c.cfg_url + "webservice.php", params, "promos", true);
            } else if (id == 3) {
                FragmentContacto fragment = new FragmentContacto();
                ft.add(R.id.activity_main_content_fragment, fragment);
                setCurrentFragment(fragment);
            } else if (id == 4) {
                FragmentAcercaDe fragment = new FragmentAcercaDe();
                ft.add(R.id.activity_main_content_fragment, fragment);
                setCurrentFragment(fragment);
            } else if (id == 5) {
                // Opens the page in whatever app handles a view intent for that address; this
                // activity stays underneath.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.mediatv.example"));
                startActivity(intent);
            }
        } else {

            // Submenu items always close the menu. IconClick gets a 1-based number, id + 1.
            removelast = true;
            mainLayout.toggleMenu();
            fragmentmain.IconClick(id + 1);
        }

        // Committed on every call with addToBackStack, even when nothing was added to ft. Each
        // menu tap therefore leaves one back stack entry, which the removelast pop removes on the
        // next tap.
        ft.addToBackStack(null).commit();
    }


    /**
     * Kept apart from the FragmentManager back stack; Back removes the fragments passed to
     * setCurrentFragment first, and only then pops that back stack.
     */
    List<Fragment> myfragmentbackstack = new ArrayList<Fragment>();
    int lastid = 0;

    /**
     * Order of checks: an open menu is only closed. Otherwise the most recently tracked fragment
     * is removed. With none tracked, the superclass handles Back. removelast is cleared in both of
     * the last two cases, so the next menu tap does not pop an entry.
     */
    @Override
    public void onBackPressed() {
        u.log("BACK");
        if (mainLayout.isMenuShown()) {
            u.log("menu is open");
            mainLayout.toggleMenu();
        } else {
            u.log("menu is closed ");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (myfragmentbackstack != null && myfragmentbackstack.size() != 0) {
                // The removal runs in its own transaction, which is not put on the back stack. The
                // list entry is dropped only after this commit has been scheduled.
                ft.remove(myfragmentbackstack.get(myfragmentbackstack.size() - 1)).commit();
                myfragmentbackstack.remove(myfragmentbackstack.size() - 1);

            } else {
                // Nothing tracked is open: the superclass pops the FragmentManager back stack, or
                // finishes the activity when it is empty.
                super.onBackPressed();
            }
            removelast = false;

        }
    }

    public void setRemovelast(boolean _removelast) {
        removelast = false;
    }

    public Location getLocation() {
        return loc;
    }

    /**
     * Looks up the gridframe view, so it only works once a view with that id is attached to this
     * activity's hierarchy. The listener removes itself on its first call, so the measured width
     * and height are printed once, after the first layout pass.
     */
    public void onActivityCreated() {
        final FrameLayout layout = (FrameLayout) findViewById(R.id.gridframe);

        System.out.println("WAS" + layout.toString());

        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = layout.getMeasuredWidth();
                int height = layout.getMeasuredHeight();
                System.out.println("Ancho:" + width);
                System.out.println("Alto:" + height);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Permiso.getInstance().setActivity(this);

        Bundle extras = getIntent().getExtras();

        // The extra is removed from the launching intent once read, so a later resume does not
        // send the request again.
        if (extras != null && extras.containsKey("notification")) {
            getIntent().removeExtra("notification");
            // The extra is a string that u.Jmap turns into a map. The map's "params" value must be
            // a comma-separated string with at least two parts. For example, "12,40" sends id "12"
            // and iditem "40", and fewer parts throw an ArrayIndexOutOfBoundsException.
            TreeMap<String, Object> d = u.Jmap(extras.getString("notification"));
            u.log(d);

            String[] p = ((String) d.get("params")).split(",");

            Map<String, String> params = new TreeMap<String, String>();
            params.put("command", "13");
            params.put("id", p[0]);
            params.put("iditem", p[1]);
            HttpConnection comunicacion = new HttpConnection(this);
            comunicacion.exec(c.cfg_url + "webservice.php", params, "notifpage", true);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the permission library can run the callbacks it is holding for
        // this request.
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }


    /**
     * Both player callbacks are required by the listener interface and do nothing here.
     */
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
    }

    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

    }

    /**
     * n == 0 gives the tall green header (110 dp) with the search area, section title and normal
     * logo. n == 2 gives a black 50 dp header with those views hidden and the black logo. Any
     * other value changes nothing. The height is changed on the existing LayoutParams object, so
     * requestLayout is needed for it to take effect.
     */
    public void changeheader(int n){
        u.log("HEADER CHANGE");
        if(n==0){
            headertop.setBackgroundColor(Color.parseColor("#094221"));
            headertop.getLayoutParams().height = u.DPtoPixels(this.getResources(), 110);
            headertop.requestLayout();
            searcharea.setVisibility(View.VISIBLE);
            sectiontitle.setVisibility(View.VISIBLE);
            sambologo.setImageResource(R.drawable.minilogo);
        }
        if(n==2){
            headertop.setBackgroundColor(Color.parseColor("#000000"));
            headertop.getLayoutParams().height = u.DPtoPixels(this.getResources(),50);
            headertop.requestLayout();
            searcharea.setVisibility(View.GONE);
            sectiontitle.setVisibility(View.GONE);
            sambologo.setImageResource(R.drawable.minilogoblack);
        }
    }

    /**
     * Closes the loader for every reply. Nothing else happens unless the string "code" equals "1",
     * and a missing "code" makes get() return null and throws. The tag picks the fragment.
     * Calendar, promotions, notifications and notification pages are tracked, so Back removes them
     * first.
     */
    public void httpSuccess(String tag, TreeMap<String, Object> result) {
        u.closeLoader(view);

        if (result.get("code").equals("1")) {
            if (tag.equals("busqueda")) {
                u.log("buscando... ");
                final String Ftag = "buscar";
                FragmentBuscar fragment = new FragmentBuscar();
                fragment.setData(result, Ftag);
                // Search results are not passed to setCurrentFragment, so Back pops them off the
                // back stack only once no tracked fragment is left.
                u.ReplaceFragment(getSupportFragmentManager(), fragment, Ftag);
            } else if (tag.equals("calendario")) {
                final String Ftag = "calendario";
                FragmentCalendario fragment = new FragmentCalendario();
                fragment.setData(result, Ftag);
                u.ReplaceFragment(getSupportFragmentManager(), fragment, Ftag);
                setCurrentFragment(fragment);
            } else if (tag.equals("promos")) {
                final String Ftag = "promos";
                FragmentPromos fragment = new FragmentPromos();
                fragment.setData(result, Ftag);
                u.ReplaceFragment(getSupportFragmentManager(), fragment, Ftag);
                setCurrentFragment(fragment);
            } else if (tag.equals("notif")) {
                final String Ftag = "notif";
                FragmentNotificaciones fragment = new FragmentNotificaciones();
                fragment.setData(result, Ftag);
                u.ReplaceFragment(getSupportFragmentManager(), fragment, Ftag);
                setCurrentFragment(fragment);
            } else if (tag.equals("notifpage")) {
                // A notification page shows one of three layouts chosen by the numeric "template"
                // field. Any other template value shows nothing, and the loader is already closed.
                final String Ftag = "evento";
                int template = u.toint(result, "template");

                u.closeLoader(view);

                if (((String) result.get("code")).equals("1")) {
                    String TAG = "notificacion";


                    if (template == 1) {
                        FragmentT1 fragment = new FragmentT1();
                        // The request tag "notifpage" is passed along, together with the fragment
                        // tag and "notificacion".
                        fragment.setData(result, Ftag, TAG, tag);
                        u.ReplaceFragment(getSupportFragmentManager(), fragment, Ftag);
                        setCurrentFragment(fragment);
                    } else if (template == 2) {
                        FragmentT2 fragment = new FragmentT2();
                        fragment.setData(result, Ftag, TAG, tag);
                        u.ReplaceFragment(getSupportFragmentManager(), fragment, Ftag);
                        setCurrentFragment(fragment);
                    } else if (template == 3) {
                        FragmentT3 fragment = new FragmentT3();
                        fragment.setData(result, Ftag, TAG, tag);
                        u.ReplaceFragment(getSupportFragmentManager(), fragment, Ftag);
                        setCurrentFragment(fragment);
                    }
                }
            }
        }
    }

    /**
     * Shared by every request in this activity. It closes the loader and shows a short toast, so
     * the screen stays as it was before the request; an exception from the toast is swallowed.
     */
    public void httpError(int result) {
        u.closeLoader(view);
        try {
            Toast.makeText(this, "Error de conexión.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }

    }


    /**
     * Appends to the list that onBackPressed reads from the end, so the most recently added
     * fragment is the first one Back removes.
     */
    public void setCurrentFragment(Fragment _f) {
        u.log("adding fragment ");
        myfragmentbackstack.add(_f);
    }


}
