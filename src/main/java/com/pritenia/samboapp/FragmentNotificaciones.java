/*
 * Shows the user's notification subscriptions as a checkbox list grouped by page and sends the
 * checked ones to the server. setData parses the "notif" and "parents" data and fills paginas with
 * page names; onCreateView then builds the rows in filllist. Row ids map through idpags and
 * templates to the values sent on save. guardar reads the stored original token, turns each
 * checked box into a "c-N" parameter and posts command 11. httpSuccess leaves the screen when the
 * server returns code 1.
 */
package com.pritenia.samboapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import extras.ConnectionListener;
import extras.CustomListAdapter;
import extras.CustomRow;
import extras.HttpConnection;
import extras.ListListener;
import extras.Notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import utiles.Config;
import utiles.Iconos;
import utiles.Utiles;

@SuppressWarnings("unchecked")
public class FragmentNotificaciones extends Fragment implements ListListener, ConnectionListener {
    View view;
    TreeMap<String, Object> datadic;
    String TAG;
    Utiles u = new Utiles();
    Config c = new Config();
    String[] categorias = {"", "entretenimiento", "servicios", "gastronomia", "educacion", "salud", "banca", "arte","deporte", "tiendas", "vactual", "ciudad"};
    CustomListAdapter adapter;
    TreeMap<Integer,Integer> iconos = new Iconos().getIconos();
    List<CheckBox> checkboxlist = new ArrayList<CheckBox>();
    TreeMap<String, Object> parents;
    Notifications.TokenRefresh notifications = new Notifications.TokenRefresh();

    /**
     * Page names per category, indexed by id_cat − 1 and then orden − 1; for example, id_cat 3 and
     * orden 2 give paginas[2][1], "A la Carta".
     */
    String[][] paginas = new String[11][];

    /**
     * Both maps are keyed by row id k; idpags holds the page or entry id, and templates holds the
     * template code.
     */
    TreeMap<Integer,Integer> idpags;
    TreeMap<Integer,Integer> templates;
    public FragmentNotificaciones() {
    }

    /**
     * Must run before onCreateView, because filllist reads datadic, parents and paginas.
     */
    public void setData(TreeMap<String, Object> _data, String _tag) {
        this.datadic = u.Jmap(_data.get("notif"));
        this.parents = u.Jmap(_data.get("parents"));
        this.TAG = _tag;
        paginas[0] = new String[]{"Bares y restaurantes","Cines","Juegos","Teatros","Conciertos","Videoclubs","Clubes"};
        paginas[1] = new String[]{"Telefonía","Transportes","Servicios Básicos","Reparaciones","Prediales","Estética","Automotrices","Seguridad","Asesorias","Catering","Limpieza","Sastrería","Medios","Viajes"};
        paginas[2] = new String[]{"Comida Rápida","A la Carta","Gourmet","Buffets","Típica","Internacionales","Panadería y Pastelería","Catering","Postres"};
        paginas[3] = new String[]{"Parvularios","Escuelas","Colegios","Educación Superior","Academias"};
        paginas[4] = new String[]{"Dentales","Spas","Veterinarias","Hospitales","Laboratorios","Consultorios","Salúd mental","Farmacias","Nutrición"};
        paginas[5] = new String[]{"Jurídico","Bancos","Coop Ahorro","Seguros","Notarias"};
        paginas[6] = new String[]{"Teatros","Cines","Exposiciones","Museos","Culturales","Bibliotecas","Conciertos"};
        paginas[7] = new String[]{"Fitness","Artes marciales","Canchas","Academias Deportivas"};
        paginas[8] = new String[]{"Tecnología","Ropa y Accesorios","Víveres","Librerias","Ferreterias","Jugueterías","Viveros","Licoreras","Farmacias","Mascotas","Hogar","Papelería","Video Clubs","Ópticas"};
        paginas[9] = new String[]{"Tips","Tendencias","Moda","Curiosidades","Personalidades"};
        paginas[10] = new String[]{"Bienes Raices","Compra y Venta de Vehículos","Informativos","Religión","Centros Comerciales"};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notificaciones,null);
        filllist();
        return view;
    }

    private void filllist(){
        List<CustomRow> customRowList = new ArrayList<CustomRow>();
        idpags = new TreeMap<Integer, Integer>();
        templates = new TreeMap<Integer, Integer>();
        int k = 0;
        // Each category value is a JSON string of entries and each entry is a JSON string, so both
        // levels are parsed with u.Jmap.
        for (Map.Entry<String, Object> entry : datadic.entrySet()) {
            TreeMap<String,Object> row =  u.Jmap((String)datadic.get(entry.getKey()));
            int oldidp = 0;
            for (Map.Entry<String, Object> subentry : row.entrySet()) {
                TreeMap<String,Object> subrow =  u.Jmap((String)row.get(subentry.getKey()));
                int idp = Integer.parseInt((String)subrow.get("id_pagina"));
                boolean state = false;
                // A header row goes in whenever id_pagina differs from the previous entry's.
                // Consecutive entries of one page share a header, and oldidp restarts at 0 for
                // each category.
                if(idp!=oldidp){
                    oldidp = idp;
                    // The header starts checked when the page id, as a string, appears among the
                    // parents values.
                    if(parents.containsValue(""+idp)){
                        state = true;
                    }
                    int idcat =Integer.parseInt((String)subrow.get("id_cat"))-1;
                    int orden =Integer.parseInt((String)subrow.get("orden"))-1;
                    CustomRow cr = new CustomRow();
                    cr.id=k;
                    cr.layout= R.layout.row_type7;
                    cr.setImage(0, iconos.get(idp), R.id.img_left, "");
                    cr.setText(0,R.id.title,paginas[idcat][orden].toUpperCase());
                    cr.setCheckbox(0,R.id.checkb,state);
                    cr.setTextSize(0,u.textScale(view.getContext(),14));
                    cr.color = "#ADF1C8";
                    cr.height = 130;
                    customRowList.add(cr);
                    idpags.put(k,idp);
                    // Header rows carry template 1000, so a checked header is sent as
                    // "pageid,1000".
                    templates.put(k,1000);
                    k++;
                } //grupo
                
                state = false;
                // Entry rows start checked when their "check" field is "1"; they store the entry's
                // own id and template.
                if(((String)subrow.get("check")).equals("1")){
                    state = true;
                }
                CustomRow cr = new CustomRow();
                cr.id=k;
                cr.layout= R.layout.row_type7;
                cr.setImage(0,R.drawable.bulletblack,R.id.img_left,"");
                cr.setText(0,R.id.title,(String)subrow.get("nombre"));
                cr.setCheckbox(0,R.id.checkb,state);
                customRowList.add(cr);
                idpags.put(k,u.toint(subrow,"id"));
                templates.put(k,u.toint(subrow,"template"));
                k++;
            } //paginas
        } // categorias
        adapter = new CustomListAdapter(getActivity(), this, customRowList);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                CustomRow object = (CustomRow) adapter.getItem(position);
                // A row tap only reaches listButtonClick, which logs the row id.
                listButtonClick(object.id, 0);
            }
        });
        Button btn = (Button) view.findViewById(R.id.guardar);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                guardar();
            }
        });
    }

    private void guardar(){
        u.log("GUARDAR");
        // Without saved data or an originaltoken, nothing is sent and no loader is shown.
        TreeMap<String,Object> savedp = u.Load(getContext());
        if(savedp!=null){
            String originaltoken = (String) savedp.get("originaltoken");
            if(originaltoken!=null){
                u.Loader(view,true);
                List<CustomRow> crlist = adapter.getList();
                TreeMap<String,Object> params = new TreeMap<String,Object>();
                params.put("command",11);
                params.put("device",1);
                params.put("originaltoken",originaltoken);
                int f = 0;
                for(CustomRow cr: crlist){
                    Set<Integer> cblist = cr.getCheckboxes();
                    if(cblist.size() != 0){
                        // Each checked box adds one parameter, numbered by f; for example, two
                        // checked rows give c-0 and c-1, each holding "id,template".
                        for ( int k : cblist ){
                            boolean state = cr.getCheckboxState(k);
                            if(state){
                                params.put("c-"+f,(String.valueOf(idpags.get(cr.id))+","+String.valueOf(templates.get(cr.id))));
                                f++;
                            }
                        }
                    }
                }
                if(params.size()>1){
                    HttpConnection comunicacion = new HttpConnection(this);
                    comunicacion.exec(c.cfg_url+"webservice.php", params, "notif", true);
                }
            } else {
                u.log("original is null");
            }
        } else {
            u.log("refresh token");
        }
    }

    @Override
    public void listLoaded(int position, int tag){
    }
    @Override
    public void listButtonClick(int position, int tag){
        u.log(position+" position");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void httpSuccess(String tag, TreeMap<String,Object> result){
        // Code 1 closes the loader, leaves this screen and confirms with a toast. Code 2 only
        // shows the error toast and keeps the list open.
        if(u.toint(result,"code")==1){
            u.closeLoader(view);
            getFragmentManager().popBackStack();
            Toast.makeText(view.getContext(),"Notificaciones Guardadas",Toast.LENGTH_SHORT).show();
        } else if(u.toint(result,"code")==2){
            Toast.makeText(view.getContext(),"Error al guardar",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void httpError(int result){
        // A failed request closes the loader and leaves the list as it was, so the user can save
        // again.
        u.closeLoader(view);
    }

}
