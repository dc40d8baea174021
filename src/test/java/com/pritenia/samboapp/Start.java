/*
 * Runs as a test only to print the main screen. It starts the server and the activity, waits until
 * the banners have loaded, then writes to standard output the online flag, the banner count, each
 * row of icons and the side menu labels. It has no assertions.
 */
package com.pritenia.samboapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the webservice stand-in, then the app launched as Android does; prints the main screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void main() {
        // Prints the server's address.
        System.out.println("Webservice stand-in at " + App.server().url());
        MainActivity main = App.start();
        App.until(() -> main.fragmentmain.getBannerLoaded());
        System.out.println("MainActivity opened, online = " + main.data.get("online"));
        ViewGroup content = main.fragmentmain.getView().findViewById(R.id.content);
        // Child 0 of content holds the banner slider, whose inner group has one child more than
        // there are banners, hence the minus one.
        ViewGroup banners = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println("Banner slider: " + (banners.getChildCount() - 1) + " banners loaded from the server " + main.data.get("banners"));
        // Rows from index 1 on hold the icons; the ensambo icon is printed as magazines, and any
        // other icon is printed with its tag as the section.
        for (int i = 1; i < content.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) content.getChildAt(i);
            StringBuilder line = new StringBuilder("Icons:");
            for (int j = 0; j < row.getChildCount(); j++) {
                View icon = row.getChildAt(j);
                line.append(icon.getId() == R.id.ensambo ? "  [magazines]" : "  [section " + icon.getTag() + "]");
            }
            System.out.println(line);
        }
        ViewGroup menu = main.findViewById(R.id.linear_listview);
        StringBuilder items = new StringBuilder("Menu:");
        for (int i = 0; i < menu.getChildCount(); i++) {
            items.append("  ").append(((TextView) menu.getChildAt(i).findViewById(R.id.textViewName)).getText());
        }
        System.out.println(items);
    }
}
