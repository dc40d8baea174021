/*
 * Builds the home screen from a fixed layout: a banner slider on top and rows of tappable icons
 * below, each row a third of the height left under the header. Tapping an icon or the ensambo
 * image shows a loader and posts a web service request. The request's tag comes back to
 * httpSuccess, which closes the loader. It then either opens EnsamboActivity with the returned
 * magazines or pushes a FragmentCategoria named after the section. setData must run before
 * onCreateView for the slider to be built.
 */
package com.pritenia.samboapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import extras.BannerListener;
import extras.BannerSlider;
import extras.ConnectionListener;
import extras.HttpConnection;

import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentMain1 extends Fragment implements ConnectionListener, BannerListener {

    View view;
    Utiles u=new Utiles();
    Config c=new Config();
    /**
     * Set by the slider's BannerLoad callback and read by others through getBannerLoaded.
     */
    boolean bannerloaded=false;
    MainActivity mainactivity;
    TreeMap<String,Object> datadic;
    BannerSlider bs;

    public void setData(TreeMap<String,Object> _datadic,MainActivity _ma)
    {   datadic=_datadic; mainactivity=_ma; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main1, null);
        int[] size=u.screenSize(view.getContext());
        // Row height is the display height less the header and 100 dp, split in three. For
        // example, 1920 − 168 − 300 = 1452 gives 484 px.
        int rowheight=(size[1]-u.HeaderHeight(view.getResources())-u.DPtoPixels(view.getResources(),100))/3;

        FrameLayout scroll=(FrameLayout)view.findViewById(R.id.scroll);
        ViewGroup.LayoutParams params=scroll.getLayoutParams();
        params.height=rowheight;

        if(datadic!=null)
        {
            // The same view is read as a FrameLayout above and as a HorizontalScrollView here.
            // Both casts work because HorizontalScrollView extends FrameLayout.
            HorizontalScrollView hsv=(HorizontalScrollView)view.findViewById(R.id.scroll);
            // Each banner's id fills {id} in the URL template. Slides are a third of the screen
            // width wide and one row high.
            bs=new BannerSlider(view,u.Jmap(datadic.get("banners")),c.cfg_url+"admin/uploads/t5logo/thumb/{id}_300x270.jpg",size[0]/3,rowheight,hsv,this,"mainbanner",true,true);
        }


        LinearLayout ll=(LinearLayout)view.findViewById(R.id.content);

        int k=0;

        // Child 0 of content is skipped. Each later row gets the row height, and each of its
        // children gets the tag row index (from 0) times 3 plus column. With three icons per row
        // the tags run 0, 1, 2, then 3, 4, 5. IconClick sends that tag as the section number.
        for(int i=1;i<ll.getChildCount();i++)
        {
            LinearLayout row=(LinearLayout)ll.getChildAt(i);
            params=row.getLayoutParams();
            params.height=rowheight;
            for(int j=0;j<row.getChildCount();j++){
                View mv=row.getChildAt(j);
                mv.setTag((k*3)+j);

                mv.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // setTag stored a boxed Integer, so this cast unboxes it back to int.
                        IconClick((int)v.getTag());
                    }});
            }
            k++;
        }

        ImageView ensambo=(ImageView)view.findViewById(R.id.ensambo);
        ensambo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                u.Loader(view,true);
                Map<String, String> params = new TreeMap<String, String>();
                params.put("command", "4");
                HttpConnection comunicacion = new HttpConnection(FragmentMain1.this);
                // The tag ensambo routes the reply to the magazine branch of httpSuccess.
                comunicacion.exec(c.cfg_url+"webservice.php", params,"ensambo",true);
            }});

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the slider's timer with the view it scrolls.
        if(bs!=null) bs.unload();
    }

    @Override
    public void BannerClick(int index,String tag){
        u.log(index+" "+tag);
    }

    @Override
    public void BannerLoad(int count){
        bannerloaded=true;
    }
    public boolean getBannerLoaded() { return bannerloaded; }

    public void IconClick(int index)
    {
        u.log("click "+index);
        u.Loader(view,true);
        Map<String, String> params = new TreeMap<String, String>();
        params.put("command", "2");
        params.put("seccion", ""+index);
        HttpConnection comunicacion = new HttpConnection(this);
        // The request tag lets httpSuccess pick the section name. Icon tag 1 sends seccion-1,
        // which maps to entretenimiento.
        comunicacion.exec(c.cfg_url+"webservice.php", params,"seccion-"+index,true);
    }


    @Override
    public void httpSuccess(String tag, TreeMap<String,Object> result) {
        u.closeLoader(view);

        // Stays empty for any tag not listed below, including seccion-0 and ensambo.
        String Ftag="";

        if(tag.equals("seccion-1")) {
            Ftag="entretenimiento";
        }
        else if(tag.equals("seccion-2"))  {
            Ftag="servicios";
        }
        else if(tag.equals("seccion-3"))  {
            Ftag="gastronomia";
        }
        else if(tag.equals("seccion-4"))  {
            Ftag="educacion";
        }
        else if(tag.equals("seccion-5"))  {
            Ftag="salud";
        }
        else if(tag.equals("seccion-6"))  {
            Ftag="banca";
        }
        else if(tag.equals("seccion-7"))  {
            Ftag="arte";
        }
        else if(tag.equals("seccion-8"))  {
            Ftag="deporte";
        }
        else if(tag.equals("seccion-9"))  {
            Ftag="tiendas";
        }
        else if(tag.equals("seccion-10"))  {
            Ftag="vactual";
        }
        else if(tag.equals("seccion-11"))  {
            Ftag="ciudad";
        }

        // For ensambo, the reply replaces datadic and is marked online, and its revistas map goes
        // to EnsamboActivity as the datadic extra. Every other tag takes the category branch.
        if(tag.equals("ensambo"))
        {
            u.log(result);
            datadic=result;
            datadic.put("online",1);
            Intent intent=new Intent(getActivity(), EnsamboActivity.class);
            intent.putExtra("datadic",u.Jmap(datadic.get("revistas")));
            startActivity(intent);
        }
        else
            {
                u.log("empezando categoria");
                FragmentCategoria fragment = new FragmentCategoria();
                fragment.setData(result,Ftag,mainactivity);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // The category is added over this fragment rather than replacing it, and put
                    // on the back stack so Back returns here. MainActivity is then told which
                    // fragment is now current.
                    ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
                    ft.addToBackStack(null).commit();
                ((MainActivity) getActivity()).setCurrentFragment(fragment);
            }

    }

    @Override
    public void httpError(int result)
    {   u.closeLoader(view);  }
}
