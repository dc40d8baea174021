/*
 * Shows a list of promotions, one logo per row, and opens a promo's web address when its row is
 * tapped. setData must run before the view is built, because filllist reads datadic without a null
 * check. filllist makes one CustomRow per datadic entry and stores the entry's key as the row id.
 * The click listener passes that id to listButtonClick, which looks up the same key again to get
 * the url.
 */
package com.pritenia.samboapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import extras.CustomListAdapter;
import extras.CustomRow;
import extras.ListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentPromos extends Fragment implements ListListener{

    View view;
    TreeMap<String, String> dates;
    Utiles u = new Utiles();
    Config c = new Config();
    String[] categorias = {"","entretenimiento", "servicios","gastronomia","educacion","salud","banca","arte","deporte","tiendas","vactual","ciudad"};
    /**
     * Promo data keyed by decimal strings. It is built in setData from the "promos" entry and read
     * both when rows are built and when a row is tapped.
     */
    TreeMap<String, Object> datadic;

    String TAG;

    public FragmentPromos(){
    }

    public void setData(TreeMap<String, Object> _data, String _tag) {
        datadic = u.Jmap(_data.get("promos"));
        TAG = _tag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Definimos la vista que tendrá el Fragmento
        view= inflater.inflate(R.layout.fragment_promos, null);
        filllist();
        return view;
    }

    private void filllist() {

        List<CustomRow> customRowList = new ArrayList<CustomRow>();

        // A TreeMap walks its keys in string order, so key "10" comes before "2", and the rows
        // appear in that order.
        for (Map.Entry<String,Object> entry : datadic.entrySet()){
            // Each value is cast to String before Jmap, so a value of any other type throws
            // ClassCastException here.
            TreeMap<String, Object> row = u.Jmap((String)datadic.get(entry.getKey()));
            CustomRow cr = new CustomRow();

            // A key that is not a decimal integer throws NumberFormatException.
            cr.id = Integer.parseInt(entry.getKey());
            cr.layout = R.layout.row_type4;

            cr.setImage(0, 0, R.id.imageView8, c.cfg_url+"admin/uploads/t5logo/"+(String)row.get("id")+".jpg");
            customRowList.add(cr);
        }

        final CustomListAdapter adapter = new CustomListAdapter(getActivity(), this, customRowList);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                CustomRow object = (CustomRow) adapter.getItem(position);
                listButtonClick(object.id, 0);
            }
        });
    }

    @Override
    public void listButtonClick(int position, int tag) {
            u.log(position+" position");
            // The int received is the promo's own key, set as the row id in filllist.
            String key = String.valueOf(position);
            // Only a key written without sign or leading zeros survives the trip through parseInt
            // and String.valueOf. For example, "07" becomes 7 in filllist and "7" here, which is
            // not the stored key.
            String url = (String)u.Jmap(datadic.get(key)).get("url");
            if(!url.startsWith("http"))
                url = "http://" + url;
            Intent launchBrowser = new Intent(android.content.Intent.ACTION_VIEW);
            launchBrowser.setData(Uri.parse(url));
            startActivity(launchBrowser);
    }

    @Override
    public void listLoaded(int position, int tag) {

    }
}
