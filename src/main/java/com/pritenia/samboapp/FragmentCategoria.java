/*
 * Builds one category's home screen: a banner strip on top and a grid of icons whose taps request
 * a page of that category. setData must run first. It maps the category name in TAG to one of
 * eleven layouts and keeps the reply and the MainActivity. onCreateView sizes the banner area and
 * the icon rows from the screen size and numbers each icon. IconClick sends a command 3 request,
 * and httpSuccess opens a FragmentT1, T2 or T3 and tells MainActivity it is now current.
 */
package com.pritenia.samboapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

public class FragmentCategoria extends Fragment implements ConnectionListener, BannerListener {
    View view;
    BannerSlider bs;
    TreeMap<String,Object> datadic;
    MainActivity mainactivity;
    public String TAG;
    Utiles u=new Utiles();
    Config c=new Config();
    /**
     * Layout resource to inflate. 0 means none, and onCreateView then returns no view.
     */
    int targetfragment=0;

    public FragmentCategoria() {
    }
    public void setData(TreeMap<String,Object> _dic, String _tag, MainActivity _ma){
        datadic=_dic;
        TAG=_tag;
        TreeMap<String,Integer> layouts=new TreeMap<>();
        layouts.put("entretenimiento",R.layout.fragment_entretenimiento);
        layouts.put("servicios",R.layout.fragment_servicios);
        layouts.put("gastronomia",R.layout.fragment_gastronomia);
        layouts.put("educacion",R.layout.fragment_educacion);
        layouts.put("salud",R.layout.fragment_salud);
        layouts.put("banca",R.layout.fragment_banca);
        layouts.put("arte",R.layout.fragment_arte);
        layouts.put("deporte",R.layout.fragment_deporte);
        layouts.put("tiendas",R.layout.fragment_tiendas);
        layouts.put("vactual",R.layout.fragment_actual);
        layouts.put("ciudad",R.layout.fragment_ciudad);
        mainactivity=_ma;
        // TAG must be one of the eleven keys above, because the layout id is unboxed from the map
        // lookup.
        targetfragment=(int)layouts.get(TAG);
		System.gc();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(targetfragment==0){
            return null;
        }
		view = inflater.inflate(targetfragment, null);
		//BANNERS
        int bheight;
        int[] size;
        size=u.screenSize(view.getContext());
        // Half of the screen height left after the header and a 25dp margin. With a second
        // screenSize entry of 1920, a header of 150 and 25dp as 75 pixels, this gives
        // (1920-150-75)/2 = 847.
        bheight=(size[1]-u.HeaderHeight(view.getResources())-u.DPtoPixels(view.getResources(),25))/2;
        // The fragment_actual layout has no scroll container. Its single banner image gets the
        // same height instead.
        if(targetfragment!=R.layout.fragment_actual) {
            FrameLayout scroll=(FrameLayout)view.findViewById(R.id.scroll);
            ViewGroup.LayoutParams params = scroll.getLayoutParams();
            params.height = bheight;
        }
        if(datadic!=null) {
            if(targetfragment!=R.layout.fragment_actual) {
                HorizontalScrollView hsv = (HorizontalScrollView) view.findViewById(R.id.scroll);
                // The slider takes banner ids from the banners entry and fills {id} in the URL
                // template. Its BannerLoad callback closes the loader.
                bs = new BannerSlider(view, u.Jmap(datadic.get("banners")), c.cfg_url + "admin/uploads/t5logo/{id}.jpg",size[0],bheight, hsv, this, "mainbanner", true, true);
            }else{
                ImageView bnr=(ImageView)view.findViewById(R.id.banner);
                ViewGroup.LayoutParams params = bnr.getLayoutParams();
                params.height = bheight;
            }
        }
		//FIN BANNERS
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.content);
		int k=0;
		// Child 0 of content is skipped. Each later row is half a banner high, so 423 when bheight
		// is 847.
		for(int i=1;i<ll.getChildCount();i++) {
			LinearLayout row=(LinearLayout)ll.getChildAt(i);
            ViewGroup.LayoutParams params = row.getLayoutParams();
            params.height = bheight/2;
			for(int j=0;j<row.getChildCount();j++) {
				View mv = row.getChildAt(j);
                // Tags count up from zero at three per row, so the second icon of the second row
                // gets 1*3+1 = 4. The numbering assumes at most three icons per row.
                mv.setTag(k*3+j);
				mv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						IconClick((int)v.getTag());
					}
				});
			}
			k++;
		}
        return view;
    }
    @Override
    public void BannerClick(int index, String tag) {
		u.log(index+" "+tag);
    }
    @Override
    public void BannerLoad(int count) {
		u.log("ALL BANNERS LOADED");
		u.closeLoader(view);
    }
	public void IconClick(int index){
		u.log("icon "+index);
		u.Loader(view,true);
		Map<String,String> params=new TreeMap<String,String>();
        params.put("command","3");
        params.put("categoria",TAG);
        // The icon index is sent as orden. The tag pagina-index comes back in httpSuccess and
        // becomes part of the new fragment's tag.
        params.put("orden",""+index);
        HttpConnection comunicacion = new HttpConnection(this);
        comunicacion.exec(c.cfg_url+"webservice.php",params,"pagina-"+index,true);
	}
    @Override
    public void httpSuccess(String tag, TreeMap<String, Object> result) {
        // The fragment tag joins the category and the request tag, for example salud-pagina-4.
        String Ftag=TAG+"-"+tag;
        int template=u.toint(result,"template");
        u.closeLoader(view);
        if(((String)result.get("code")).equals("1")){
            FragmentManager fm;
            FragmentTransaction ft;
            if(template==1){
                FragmentT1 fragment = new FragmentT1();
                fragment.setData(result,Ftag,TAG,tag);
                fm = getFragmentManager();
                ft = fm.beginTransaction();
                ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
                ft.addToBackStack(null).commit();
				// MainActivity is told which page is now showing once the transaction is
				// committed.
				mainactivity.setCurrentFragment(fragment);
            }else if(template==2){
                FragmentT2 fragment = new FragmentT2();
                fragment.setData(result,Ftag,TAG,tag);
                fm = getFragmentManager();
                ft = fm.beginTransaction();
                ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
                ft.addToBackStack(null).commit();
				mainactivity.setCurrentFragment(fragment);
            }else if(template==3){
                FragmentT3 fragment = new FragmentT3();
                fragment.setData(result,Ftag,TAG,tag);
                fm = getFragmentManager();
                ft = fm.beginTransaction();
                ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
                ft.addToBackStack(null).commit();
				mainactivity.setCurrentFragment(fragment);
            }
        }
    }

	@Override
	public void httpError(int result) {
		u.closeLoader(view);
	}
    @Override
    public void onStop() {
        super.onStop();
		u.log("Stop");
		// After this reset, a view rebuilt after a stop comes back null until setData runs again.
		targetfragment=0;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
		u.log("View Destroyed");
        if(bs!=null) {
            // The slider is unloaded and dropped whenever the view goes away, since each
            // onCreateView builds a new one.
            bs.unload();
        }
		bs=null;
		System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		u.log("Destroyed");
    }
}
