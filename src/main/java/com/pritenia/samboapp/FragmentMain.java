/*
 * Builds the home screen as a grid: one banner row followed by eleven category tiles, and sends a
 * section request to the web service when a cell is tapped. setData must supply the data map
 * before onCreateView runs, or the grid is left unfilled. fillgrid uses a sliding banner row when
 * the map's online value is 1 and a fixed placeholder otherwise. When there are banners, it starts
 * a timer that moves the banner scroller one cell width at a time. The timer field is shared with
 * onDestroyView, which cancels it.
 */
package com.pritenia.samboapp;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;

import extras.ConnectionListener;
import extras.CustomListAdapter;
import extras.CustomRow;
import extras.HttpConnection;
import extras.ListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentMain extends Fragment implements ConnectionListener, ListListener {

    View view;
    Utiles u=new Utiles();
    Config c=new Config();

    /**
     * Server data given by setData. fillgrid unboxes its online value as an Integer, so that key
     * must be present, and reads its banners map when online is 1.
     */
    TreeMap<String,Object> datadic;
    /**
     * Looked up again on every slider tick rather than kept from fillgrid, because the grid's
     * first child changes as the grid scrolls and reuses views.
     */
    HorizontalScrollView hsv;
    Timer timer;

    public void setData(TreeMap<String,Object> _datadic)
    {   datadic=_datadic;}

    /**
     * Tile images and colours are parallel arrays indexed by tile number 0 to 10. fillgrid reads
     * both for each of its 11 tiles, so the two arrays must keep the same length and order.
     */
    int[] cuadros={R.drawable.entretenimiento,R.drawable.servicios,R.drawable.gastronomia,R.drawable.educacion,R.drawable.salud,R.drawable.banca,R.drawable.artecultura,R.drawable.deporte,R.drawable.tiendas,R.drawable.vidaactual,R.drawable.ciudad};
    String[] colores={"#FF01A254","#FFE58024","#FF41B19B","#FF2780BA","#FFEFC31A","#FF2780BA","#FFE44D3D","#FF41B19B","#FF01A254","#FFEFC31A","#FFE58024"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, null);
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if(datadic!=null)
        {
            // The grid gets the full display width, and the display height less the header and a
            // further 100 dp. For example, a 1920 px display with a 168 px header and 300 px for
            // 100 dp leaves 1452 px.
            fillgrid(size.x,size.y-u.HeaderHeight(getResources())-u.DPtoPixels(getResources(),100));
        }

        return view;
    }

    /**
     * The index is the grid position, and position 0 is the banner row, so the first tile sends
     * section 1 and the last sends 11. The request tag seccion-N is what comes back to
     * httpSuccess.
     */
    private void menuItemClick(int index)
    {
        u.log("click "+index);
        u.Loader(view);
        Map<String, String> params = new TreeMap<String, String>();
        params.put("command", "2");
        params.put("seccion", ""+index);
        HttpConnection comunicacion = new HttpConnection(this);
        comunicacion.exec(c.cfg_url+"webservice.php", params,"seccion-"+index,true);
    }

    @Override
    public void listButtonClick(int position,int tag) {
        u.log("clicked "+position+" "+tag);
    }

    @Override
    public void listLoaded(int position,int tag) {
        u.log("LOADED1 "+position+" "+tag);
    }

    @Override
    public void httpSuccess(String tag, TreeMap<String,Object> result) {
        u.log("loaded");
    }

    @Override
    public void httpError(int result)
    {   u.closeLoader(view);
        u.log("Error en la conexion");
    }

    public void fillgrid(int width,int height)
    {
        List<CustomRow> customRowList = new ArrayList<CustomRow>();
        int bcount=0;

        // Online: one grid_type2 row holds every banner, each as a cell one third of the width
        // wide. Banners are keyed by their index as a string ("0", "1" and so on), and each image
        // URL is built from that banner's id.
        if((Integer)datadic.get("online")==1)
        {
            CustomRow bannercr = new CustomRow();
            TreeMap<String, Object> banners=u.Jmap(datadic.get("banners"));
            bcount=banners.size();
            bannercr.fillcanvas=true;
            bannercr.layout=R.layout.grid_type2;
            bannercr.width=width/3;
            // height/3 is integer division before Math.ceil is applied, so a 1452 px height gives
            // 484 px rows.
            bannercr.height=(int)Math.ceil(height/3);
            bannercr.slider=R.id.bannercontainer;
            for(int i=0;i<bcount;i++)
            {
                TreeMap<String, Object> b=u.Jmap(banners.get(i+""));
                bannercr.setImage(i,0,R.id.img1,c.cfg_url+"admin/uploads/t5logo/thumb/"+(String)b.get("id")+"_300x270.jpg");
            }
            customRowList.add(bannercr);
        }
        else {
            // Offline: a single grey placeholder row is used, and bcount stays 0, so no slider
            // timer starts.
            CustomRow bannercr = new CustomRow();
            bannercr.layout = R.layout.grid_type1;
            bannercr.setImage(0, R.drawable.nobanner, R.id.img1, null);
            bannercr.color = "#414141";
            bannercr.height = (int) Math.ceil(height / 3);
            customRowList.add(bannercr);
        }

        // These tiles take adapter positions 1 to 11, after the banner row at 0.
        for(int i=0;i<11;i++)
        {
            CustomRow cr = new CustomRow();
            cr.layout=R.layout.grid_type1;
            cr.setImage(0, cuadros[i], R.id.img1, null);
            cr.color = colores[i];
            cr.height=(int)Math.ceil(height/3);
            u.log("ADDING "+i);
            customRowList.add(cr);
        }

        CustomListAdapter adapter = new CustomListAdapter(getActivity(), this, customRowList);
        // Declared final so the click listener and the timer task can both reach it.
        final GridView maingrid = (GridView)view.findViewById(R.id.maingrid);
        maingrid.setAdapter(adapter);

        maingrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                menuItemClick(position);
            }
        });

        //Slider

        if(bcount!=0)
        {
            final int finalcount = bcount;
        // Created only when there are banners, which is why onDestroyView checks for a null timer.
        timer = new Timer();
        // First advance after 5 s, then every 5 s; the scrolling itself runs on the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() { maingrid.post(new Runnable() { public void run() {

                // The banner row is adapter position 0, so the first child holds the scroller only
                // while the grid is at its top. Otherwise the lookup below finds nothing and the
                // tick is only logged.
                View v=maingrid.getChildAt(0);
                if(v!=null)
                {
                    hsv=(HorizontalScrollView)v.findViewById(R.id.bannerscroller);

                    if(hsv!=null)
                    {
                        // Once the scroll reaches width/3 times the banner count, it jumps back to
                        // the start and reruns the step at once. After scrollTo the position is 0,
                        // so the rerun takes the else branch and advances one cell without
                        // recursing again.
                        if(hsv.getScrollX()>=(width/3)*finalcount) {
                            hsv.scrollTo(0, 0);
                            this.run();
                        }
                        else {
                            // Moves to the next cell boundary rather than by a fixed width, so a
                            // manual drag gets snapped. With 360 px cells and scrollX 500, it
                            // moves 360 − 140 = 220 px, to 720.
                            hsv.smoothScrollBy(width / 3 - hsv.getScrollX() % (width / 3), 0);
                        }
                    }
                    else
                    {   u.log("cannot find hsv, scrolled up?");}
                }
                else
                {   u.log("view is null.. called too soon?");   }
                }});}
        }, 5000, 5000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The slider's timer goes with the grid it scrolls.
        if(timer!=null) timer.cancel();
    }
}
