/*
 * Shows the current month in a Caldroid calendar with event days highlighted in green, lists the
 * events of a tapped day, and opens the page of a tapped event. setData keeps only the eventos
 * map. onCreateView records each event's day in dates and wires up the calendar, and selectdate
 * builds the list for one day. listButtonClick turns a tapped row back into its event and sends a
 * command 3 request, after which httpSuccess opens a FragmentT1, T2 or T3 according to the reply's
 * template.
 */
package com.pritenia.samboapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import extras.ConnectionListener;
import extras.CustomListAdapter;
import extras.CustomRow;
import extras.HttpConnection;
import extras.ListListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentCalendario extends Fragment implements ConnectionListener, ListListener {
    View view;
    TreeMap<String,Object> datadic;
    /**
     * Maps each event key to the day part of its fechahora. Built in onCreateView and read by
     * selectdate to find a day's events.
     */
    TreeMap<String,String> dates;
    String TAG;
    Utiles u=new Utiles();
    Config c=new Config();
    String[] categorias={"","entretenimiento","servicios","gastronomia","educacion","salud","banca","arte","deporte","tiendas","vactual","ciudad"};

    public void setData(TreeMap<String,Object> _data, String _tag){
        // Only the eventos entry is kept; the rest of the reply is dropped.
        datadic=u.Jmap(_data.get("eventos"));
        TAG=_tag;
    }
    public FragmentCalendario() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view= inflater.inflate(R.layout.fragment_calendario, null);
        CaldroidFragment caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added to give the one-based month Caldroid
        // takes.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        caldroidFragment.setArguments(args);
        // Rebuilt on each view creation. When datadic is null it stays empty and no day is marked.
        dates=new TreeMap<>();
        if(datadic!=null){
            for(Map.Entry<String, Object> entry : datadic.entrySet()){
                TreeMap<String,Object> row=u.Jmap(entry.getValue());
                // The day is the text before the first space of fechahora. It must match the
                // string u.date(Date) returns for a tapped day, or selectdate finds no events for
                // that day.
                String[] dia=((String)row.get("fechahora")).split(" ");
                dates.put(entry.getKey(),dia[0]);
                caldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(Color.GREEN),u.date((String)row.get("fechahora")));
            }
            for(Map.Entry<String, String> entry : dates.entrySet()){
                u.log(entry.getKey()+" "+entry.getValue());
            }
            // The listener is set only when events exist, so without them tapping a day does
            // nothing.
            caldroidFragment.setCaldroidListener(new CaldroidListener(){
                @Override
                public void onSelectDate(Date date, View view) {
                    selectdate(u.date(date));
                }
                @Override
                public void onChangeMonth(int month, int year) {

                }
                @Override
                public void onLongClickDate(Date date, View view) {

                }
                @Override
                public void onCaldroidViewCreated() {

                }
            });
        }
        // replace swaps out any calendar left in the container from an earlier onCreateView before
        // adding the new one.
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.calendarcontainer, caldroidFragment);
        t.commit();
        return view;
    }

    private void selectdate(String datestring){
        u.log(datestring);
        // A day with no events leaves the previous list on screen, because the ListView adapter is
        // only set when a match exists.
        if(dates.containsValue(datestring)) {
            List<CustomRow> list = new ArrayList<>();
            String[] dias={"","Lunes","Martes","Miércoles","Jueves","Viernes","Sábado","Domingo"};
            int[] size = u.screenSize(view.getContext());
            int titlesize = u.textScale(view.getContext(), 20);
            // Every event is scanned, so a day with several events gets one row for each, in key
            // order.
            for (Map.Entry<String, String> entry : dates.entrySet()) {
                u.log(entry.getValue()+" val");
                if (entry.getValue().equals(datestring)) {
                    TreeMap<String, Object> row = u.Jmap((String) datadic.get(entry.getKey()));
                    CustomRow cr = new CustomRow();
                    // The event key is stored as the row id. It must be a decimal integer without
                    // leading zeros, because listButtonClick rebuilds it with String.valueOf: key
                    // 12 round-trips, but 012 would come back as 12.
                    cr.id=Integer.parseInt(entry.getKey());
                    cr.layout = R.layout.row_type5;
                    // Event logos always come from the t2logo folder, whatever the event's
                    // category.
                    cr.setImage(0, 0, R.id.img_left, c.cfg_url + "admin/uploads/t2logo/" + (String) row.get("id") + ".jpg");
                    cr.setText(0, R.id.title, (String) row.get("titulo"), titlesize);
                    list.add(cr);
                }
            }
            final CustomListAdapter adapter = new CustomListAdapter(getActivity(), this, list);
            ListView listView = (ListView) view.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter item is read instead of the position, so the row's stored event
                    // key reaches listButtonClick.
                    CustomRow object = (CustomRow) adapter.getItem(position);
                    listButtonClick(object.id, 0);
                }
            });
        }
    }

	@Override
	public void httpSuccess(String tag, TreeMap<String, Object> result) {
		// Nothing here runs unless code is 1 and the tag is evento, the only tag this fragment
		// sends.
		if(result.get("code").equals("1")){
			if (tag.equals("evento")) {
                String Ftag = "evento";
                // Template 1, 2 or 3 picks the page fragment. Any other value opens nothing once
                // the loader is closed.
                int template = u.toint(result, "template");
                u.closeLoader(view);
                if (((String) result.get("code")).equals("1")) {
                    FragmentManager fm;
                    FragmentTransaction ft;
                    if (template == 1) {
                        FragmentT1 fragment = new FragmentT1();
                        fragment.setData(result, Ftag, TAG, tag);
                        fm = getFragmentManager();
                        ft = fm.beginTransaction();
                        ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
                        // add with addToBackStack leaves the calendar underneath, so Back returns
                        // to it with the day's list still shown.
                        ft.addToBackStack(null).commit();
                    } else if (template == 2) {
                        FragmentT2 fragment = new FragmentT2();
                        fragment.setData(result, Ftag, TAG, tag);
                        fm = getFragmentManager();
                        ft = fm.beginTransaction();
                        ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
                        ft.addToBackStack(null).commit();
                    } else if (template == 3) {
                        FragmentT3 fragment = new FragmentT3();
                        fragment.setData(result, Ftag, TAG, tag);
                        fm = getFragmentManager();
                        ft = fm.beginTransaction();
                        ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
                        ft.addToBackStack(null).commit();
                    }
                }
            }
		}
	}
	@Override
	public void httpError(int result) {
		u.closeLoader(view);
		Toast.makeText(view.getContext(), "Hubo un problema al enviar su mensaje, por favor reintente.",Toast.LENGTH_LONG).show();
	}
    @Override
    public void listButtonClick(int position, int tag) {
        u.log(datadic);
        u.log(position+" position");
        // The row's id is the event's own key, set in selectdate.
        String key=String.valueOf(position);
        TreeMap<String,Object> item=u.Jmap(datadic.get(key));
        u.Loader(view);
        // id_cat selects a category name from 1 to 11, orden is sent one lower, and iditem names
        // the event, so the request asks for that event's page.
        String cat=categorias[Integer.parseInt((String) item.get("id_cat"))];
        Map<String,String> params=new TreeMap<String,String>();
        params.put("command","3");
        params.put("categoria",cat);
        params.put("orden",""+(Integer.parseInt((String)item.get("orden"))-1));
        params.put("iditem",(String)item.get("id"));
        HttpConnection comunicacion = new HttpConnection(this);
        // The reply comes back tagged evento in httpSuccess. A failure closes the loader in
        // httpError and shows a toast.
        comunicacion.exec(c.cfg_url+"webservice.php",params,"evento",true);
    }
    @Override
    public void listLoaded(int position, int tag) {

    }
}
