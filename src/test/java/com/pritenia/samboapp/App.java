package com.pritenia.samboapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import webservice.WebService;

/** Runs the app as Android would: the webservice stand-in, intents through a Parcel, the main looper idled until answers arrive. */
class App {

    static WebService server() {
        return WebService.start();
    }

    static IntroActivity intro;

    /** The launcher starts IntroActivity, which opens MainActivity with the login answer. */
    static MainActivity start() {
        intro = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pritenia.samboapp", IntroActivity.class.getName()));
        MainActivity main = launch(next(intro));
        until(() -> main.fragmentmain.getView() != null);
        return main;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent parceled = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        try {
            Class<T> c = (Class<T>) Class.forName(parceled.getComponent().getClassName());
            return Robolectric.buildActivity(c, parceled).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity a screen starts, once it has started one. */
    static Intent next(Activity a) {
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in 20 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loader Utiles shows over the activity's content, or null. */
    static View loader(Activity a) {
        return a.findViewById(android.R.id.content).findViewWithTag("utiles.Utiles.loader");
    }

    static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
