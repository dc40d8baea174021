/*
 * Shows the intro layout and sends one webservice request with command "1", tagged "login",
 * through HttpConnection, which reports back to this activity as its ConnectionListener. Either
 * outcome starts MainActivity with a "datadic" extra. On success the extra is the server's result
 * map with "online" set to 1. On error it is a new map holding only "online" = 0.
 */
package com.pritenia.samboapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import extras.ConnectionListener;
import extras.HttpConnection;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class IntroActivity extends Activity implements ConnectionListener {

    Utiles u = new Utiles();
    Config c = new Config();
    TreeMap<String, Object> datadic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);

        //CONNECT TO SERVER
        Map<String, String> params = new TreeMap<String, String>();
        params.put("command", "1");
        HttpConnection comunicacion = new HttpConnection(this);
        comunicacion.exec(c.cfg_url + "webservice.php", params, "login", true);

    }


    /**
     * The tag is not checked, so any successful reply leads on to MainActivity. The server's map
     * itself is stored in the field and changed, not a copy.
     */
    public void httpSuccess(String tag, TreeMap<String, Object> result) {
        u.log(result);

        datadic = result;
        datadic.put("online", 1);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("datadic", (Serializable) datadic);
        startActivity(intent);

    }

    public void httpError(int result) {
        u.log("connection error");

        // This local map hides the datadic field, so after an error the field stays null.
        TreeMap<String, Object> datadic = new TreeMap<String, Object>();
        datadic.put("online", 0);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("datadic", (Serializable) datadic);
        startActivity(intent);
    }
}
