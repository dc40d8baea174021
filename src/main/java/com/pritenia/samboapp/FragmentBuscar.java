/*
 * Shows one merged, name-sorted list of search hits and opens the page of the hit the user taps.
 * setData supplies the server reply before the view is built. onCreateView drops the reply's code
 * entry, and fillList merges the paginas, t1, t2, t3 and t4 groups into resultados, keyed by
 * nombre. A tap maps the row position back to a resultados key and sends a command 3 request.
 * httpSuccess then pushes a FragmentT1, T2 or T3, chosen by the reply's template value.
 */
package com.pritenia.samboapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import extras.ConnectionListener;
import extras.CustomListAdapter;
import extras.CustomRow;
import extras.HttpConnection;
import extras.ListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Iconos;
import utiles.Utiles;

public class FragmentBuscar extends Fragment implements ListListener, ConnectionListener {
    View view;
    /**
     * Server reply given to setData. If setData never ran it stays null, and the view is inflated
     * with no list filled in.
     */
    TreeMap<String,Object> datadic;
    public String TAG;
    Utiles u=new Utiles();
    Config c=new Config();
    /**
     * Hits keyed by nombre. The TreeMap keeps its keys sorted, so the list rows and the positions
     * used in listButtonClick share the same order.
     */
    TreeMap<String,Object> resultados;
    /**
     * Indexed by a row's id_cat. Entry 0 is empty, so id_cat values 1 to 11 select a category
     * name.
     */
    String[] categorias={"","entretenimiento","servicios","gastronomia","educacion","salud","banca","arte","deporte","tiendas","vactual","ciudad"};

    public FragmentBuscar() {
    }

    public void setData(TreeMap<String,Object> _dic, String _tag){
        datadic=_dic;
        TAG=_tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_buscar, null);
        if(datadic!=null){
            datadic.remove("code");
            fillList();
        }
        return view;
    }

    private void fillList(){
        List<CustomRow> list;
        list=new ArrayList<>();
        TreeMap<String,Object> paginas=u.Jmap(datadic.get("paginas"));
        TreeMap<String,Object> t1=u.Jmap(datadic.get("t1"));
        TreeMap<String,Object> t2=u.Jmap(datadic.get("t2"));
        TreeMap<String,Object> t3=u.Jmap(datadic.get("t3"));
        TreeMap<String,Object> t4=u.Jmap(datadic.get("t4"));
        resultados=new TreeMap<>();
        // Groups merge in the order paginas, t1, t2, t3, t4. A later hit with the same nombre
        // overwrites an earlier one, so a t2 entry with the same name as a paginas entry replaces
        // it and only one row appears.
        if(paginas!=null) {
            for (Object r : paginas.values()) {
                TreeMap<String, Object> row = u.Jmap(r);
                resultados.put((String) row.get("nombre"), r);
            }
        }
        if(t1!=null) {
            for (Object r : t1.values()) {
                TreeMap<String, Object> row = u.Jmap(r);
                resultados.put((String) row.get("nombre"), r);
            }
        }
        if(t2!=null) {
            for (Object r : t2.values()) {
                TreeMap<String, Object> row = u.Jmap(r);
                resultados.put((String) row.get("nombre"), r);
            }
        }
        if(t3!=null) {
            for (Object r : t3.values()){
                TreeMap<String, Object> row = u.Jmap(r);
                resultados.put((String) row.get("nombre"), r);
            }
        }
        if(t4!=null) {
            for (Object r : t4.values()){
                TreeMap<String, Object> row = u.Jmap(r);
                resultados.put((String) row.get("nombre"), r);
            }
        }
        int titlesize=u.textScale(view.getContext(),17);
        Iconos ico=new Iconos();
        TreeMap<Integer,Integer> iconos=ico.getIconos();
        int[] size=u.screenSize(view.getContext());
        // values() walks the keys in sorted order, so row i matches the i-th key that
        // listButtonClick looks up.
        for(Object r : resultados.values()){
            TreeMap<String,Object> row=u.Jmap(r);
            CustomRow cr=new CustomRow();
            cr.layout= R.layout.row_type5;
            int tipo=Integer.parseInt((String) row.get("tipo"));
            // Type 0 rows use a bundled icon looked up by the item's numeric id. Other types load
            // a remote logo from their own folder: tipo 3 with id 42 gives
            // admin/uploads/t3logo/42.jpg under cfg_url.
            if(tipo==0){
                cr.setImage(0,iconos.get(Integer.parseInt((String) row.get("id"))),R.id.img_left,"");
            }else{
                cr.setImage(0,0,R.id.img_left,c.cfg_url+"admin/uploads/t"+tipo+"logo/"+(String)row.get("id")+".jpg");
            }
            cr.setText(0,R.id.title,(String)row.get("nombre"),titlesize);
            // Integer division happens before rounding, so a first screenSize entry of 1080 gives
            // a row height of 154.
            cr.height=Math.round(size[0]/7);
            list.add(cr);
        }
        CustomListAdapter adapter=new CustomListAdapter(getActivity(),this,list);
        ListView listView=(ListView)view.findViewById(R.id.lista);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listButtonClick(position, 0);
            }
        });
    }
    @Override
    public void listButtonClick(int position, int tag) {
        // The key array is rebuilt on every tap, and position indexes it in the same sorted order
        // the rows were built in. The tag argument is not used.
        String key=(String) resultados.keySet().toArray()[position];
        TreeMap<String,Object> item=u.Jmap(resultados.get(key));
        u.log(item);
        int tipo=Integer.parseInt((String) item.get("tipo"));
        u.Loader(view);
        // id_cat must be a numeric string from 1 to 11 to name a category; 0 maps to the empty
        // name.
        String cat=categorias[Integer.parseInt((String) item.get("id_cat"))];
        Map<String,String> params=new TreeMap<String,String>();
        params.put("command","3");
        params.put("categoria",cat);
        // orden is sent one lower, so 4 becomes 3. This is the same zero-based index that
        // FragmentCategoria.IconClick sends from its icon grid.
        params.put("orden",""+(Integer.parseInt((String)item.get("orden"))-1));
        // Only hits whose tipo is not 0 name a specific item; type 0 hits send no iditem.
        if(tipo!=0){
            params.put("iditem",(String)item.get("id"));
        }
        HttpConnection comunicacion = new HttpConnection(this);
        // The tag busquedapagina routes the reply in httpSuccess. The loader shown above stays up
        // until httpSuccess or httpError closes it.
        comunicacion.exec(c.cfg_url+"webservice.php",params,"busquedapagina",true);
    }
    @Override
    public void listLoaded(int position, int tag) {

    }

    @Override
    public void httpSuccess(String tag, TreeMap<String, Object> result) {
        if(tag.equals("busquedapagina")) {
            String Ftag = "resultadobusqueda";
            // The loader is closed before the code check, so a reply whose code is not 1 still
            // clears it but opens nothing.
            int template = u.toint(result, "template");
            u.closeLoader(view);
            if (((String) result.get("code")).equals("1")) {
                FragmentManager fm;
                FragmentTransaction ft;
                // add plus addToBackStack keeps this list under the new page, so Back returns to
                // it. Template values other than 1, 2 or 3 open nothing.
                if (template == 1) {
                    FragmentT1 fragment = new FragmentT1();
                    fragment.setData(result, Ftag, TAG, tag);
                    fm = getFragmentManager();
                    ft = fm.beginTransaction();
                    ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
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
	@Override
	public void httpError(int result) {
		u.closeLoader(view);
	}
}
