package utiles;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pritenia.samboapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Utiles {

    static final String TAG = "samboapp";
    static final String PREFS = "samboapp";
    static final String LOADER = "utiles.Utiles.loader";

    public void log(Object o) {
        Log.i(TAG, String.valueOf(o));
    }

    // JSON object text -> map of its values, each kept as its String form
    // (nested objects as JSON text)
    public TreeMap<String, Object> Jmap(Object o) {
        if (o == null) {
            return null;
        }
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        String s = o.toString().trim();
        try {
            JSONObject j = new JSONObject(s);
            Iterator<?> keys = j.keys();
            while (keys.hasNext()) {
                String k = (String) keys.next();
                map.put(k, String.valueOf(j.get(k)));
            }
        } catch (JSONException e) {
            log("Jmap: not a JSON object: " + s);
        }
        return map;
    }

    // 0 when the key is missing or its value is not a number
    public int toint(TreeMap<String, Object> map, String key) {
        if (map == null || map.get(key) == null) {
            return 0;
        }
        String s = map.get(key).toString().trim();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // The app's saved values (token, originaltoken); never null
    public TreeMap<String, Object> Load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new TreeMap<String, Object>(p.getAll());
    }

    // Merges the given values into the saved ones; a null value removes its key
    public void Save(Context ctx, TreeMap<String, Object> data) {
        SharedPreferences.Editor e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() == null) {
                e.remove(entry.getKey());
            } else {
                e.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        e.commit();
    }

    public void Loader(View v) {
        Loader(v, false);
    }

    // A progress indicator over the whole screen of v; block keeps touches from the screen below.
    // One loader per screen: any Utiles closes it with closeLoader and any view of that screen.
    public void Loader(View v, final boolean block) {
        onScreen(v, new Screen() {
            public void run(ViewGroup screen) {
                View loader = screen.findViewWithTag(LOADER);
                if (loader == null) {
                    FrameLayout fl = new FrameLayout(screen.getContext());
                    fl.setTag(LOADER);
                    ProgressBar pb = new ProgressBar(screen.getContext());
                    pb.setIndeterminate(true);
                    fl.addView(pb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    screen.addView(fl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    loader = fl;
                }
                loader.setClickable(block);
                loader.setBackgroundColor(block ? Color.parseColor("#66000000") : Color.TRANSPARENT);
                loader.bringToFront();
            }
        });
    }

    public void closeLoader(View v) {
        onScreen(v, new Screen() {
            public void run(ViewGroup screen) {
                screen.removeView(screen.findViewWithTag(LOADER));
            }
        });
    }

    interface Screen {
        void run(ViewGroup screen);
    }

    // Runs s with the content frame of v's window; not at all when v is null or has left its window
    void onScreen(View v, Screen s) {
        if (v == null) {
            return;
        }
        View content = v.getRootView().findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            s.run((ViewGroup) content);
        }
    }

    // {width, height} in px
    public int[] screenSize(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    // MainActivity's header, 110 dp
    public int HeaderHeight(Resources res) {
        return DPtoPixels(res, 110);
    }

    public int HeaderHeight(Resources res, int dp) {
        return DPtoPixels(res, dp);
    }

    public int DPtoPixels(Resources res, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    // A text size for a 360 dp wide screen, scaled to this one
    public int textScale(Context ctx, int size) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float widthdp = dm.widthPixels / dm.density;
        return Math.max(1, Math.round(size * widthdp / 360f));
    }

    public Double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    // "yyyy-MM-dd HH:mm:ss" (or only its day part) -> Date; null when it is neither
    public Date date(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s.trim());
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s.trim().split(" ")[0]);
            } catch (ParseException e2) {
                log("bad date " + s);
                return null;
            }
        }
    }

    // Date -> "yyyy-MM-dd", the day part of "fechahora"
    public String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    // Shows f over the current screen, which stays below it (Back shows it again); a fragment
    // with the same tag is taken away first
    public void ReplaceFragment(FragmentManager fm, Fragment f, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment old = fm.findFragmentByTag(tag);
        if (old != null) {
            ft.remove(old);
        }
        ft.add(R.id.activity_main_content_fragment, f, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public boolean checkPlayServices(Activity a) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(a) == ConnectionResult.SUCCESS;
    }

    // Status bar height in px
    public int notificationHeight(View v) {
        Resources res = v.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
