/*
 * Shows one item of the "items" map in a detail area: title, review text, rating, and either a
 * YouTube player or a background image. Below it sits a horizontal banner of every item's logo.
 * onCreateView shows item "0" through loadIndex and builds the banner, and BannerClick reloads the
 * detail area for the chosen index. This means the map keys must be the decimal strings "0", "1"
 * and so on. ytFragment is shared by loadIndex and the back key handler from onResume, which also
 * restores the header.
 */
package com.pritenia.samboapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import extras.BannerListener;
import extras.BannerSlider;
import extras.CustomRow;
import extras.LruBitmapCache;
import extras.PlayerYouTubeFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentT2  extends Fragment implements BannerListener{

    private String pagina;
    private String categoria;
    public String TAG;

    TreeMap<String, Object> datadic;
    /**
     * The "items" map, read once in onCreateView. Both loadIndex and the banner index into it.
     */
    TreeMap<String, Object> items;

    View view;
    Utiles u = new Utiles();
    Config c = new Config();
    private List<CustomRow> customRow = new ArrayList<CustomRow>();
    PlayerYouTubeFrag ytFragment = null;
    ImageLoader imageLoader;

    public FragmentT2(){

    }

    public void setData(TreeMap<String, Object> _dic, String _tag, String _categoria, String _pagina){
        datadic = _dic;
        TAG = _tag;
        categoria = _categoria;
        pagina = _pagina;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Definimos la vista que tendrá el Fragmento
        view= inflater.inflate(R.layout.fragment_t2, null);

        // With no data nothing is loaded, but the header is still switched below.
        if(datadic != null) {
            items = u.Jmap(datadic.get("items"));
            u.log(items);
            loadIndex(0);
            fillBanner();
        }
        ((MainActivity)getActivity()).changeheader(2);

        return view;
    }


    private void loadIndex(int index){

        // The index becomes a string key, so 2 looks up "2".
        TreeMap<String, Object> shown = u.Jmap(items.get(""+index));
        TextView titulo = (TextView)view.findViewById(R.id.titulo);
        titulo.setText((String)shown.get("titulo"));
        titulo.setTextSize(u.textScale(view.getContext(),17));

        TextView descripcion = (TextView)view.findViewById(R.id.descripcion);
        descripcion.setText((String)shown.get("resena"));
        descripcion.setTextSize(u.textScale(view.getContext(),14));

        TextView rating = (TextView)view.findViewById(R.id.rating);
        rating.setText((String)shown.get("rating"));
        rating.setTextSize(u.textScale(view.getContext(),17));


        // Any previous player is paused and removed first, and the frame emptied, so only the
        // item's own player or image stays attached to the frame.
        if(ytFragment != null) {
            ytFragment.pause();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().remove(ytFragment).commit();
            ytFragment = null;
        }
        ((FrameLayout) view.findViewById(R.id.youtubeplayerfragment)).removeAllViews();

        // An empty youtube field means a background image is shown instead of a player. The field
        // must be present, or equals on null throws NullPointerException.
        if(shown.get("youtube").equals("")) {
            // One image queue for the screen, made at the first image.
            if(imageLoader == null) {
                ImageLoader.ImageCache imageCache = new LruBitmapCache();
                imageLoader = new ImageLoader(Volley.newRequestQueue(getContext()), imageCache);
            }
            NetworkImageView ytimage = new NetworkImageView(getContext());
            ytimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image address is built from the item's id under the t2fondo folder.
            ytimage.setImageUrl(c.cfg_url + "admin/uploads/t2fondo/" + shown.get("id") + ".jpg", imageLoader);
            FrameLayout fm = (FrameLayout) view.findViewById(R.id.youtubeplayerfragment);
            fm.addView(ytimage);

        }else {

            ytFragment = PlayerYouTubeFrag.newInstance((String) shown.get("youtube"));
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.youtubeplayerfragment, ytFragment).commit();

        }

    }
    private void fillBanner(){

        int[] size = u.screenSize(view.getContext());
        HorizontalScrollView hsv = (HorizontalScrollView)view.findViewById(R.id.scroll);

        // The banner height is a quarter of size[1] minus the header height. For example, 1920
        // with a header of 150 gives round(1770 * 0.25) = round(442.5) = 443. Each logo is
        // size[0]/3 wide.
        int h = Math.round((size[1]-u.HeaderHeight(view.getResources(),50))*0.25f);
        new BannerSlider(view, items, c.cfg_url+"admin/uploads/t2logo/{id}.jpg", size[0]/3, h, hsv, this, "mainbanner",false,false);

    }

    @Override
    public void BannerClick(int index, String tag){
        // index comes from the banner and must match a key of items.
        loadIndex(index);
    }
    @Override
    public void BannerLoad(int count) {
    }

    @Override
    public void onResume() {
        super.onResume();

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
                    // On back, any player is paused and removed and the header is restored. false
                    // is still returned, so the back press goes on to its normal handling.
                    if(ytFragment != null){
                    ytFragment.pause();
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().remove(ytFragment).commit();
                    }
                    ((MainActivity)getActivity()).changeheader(0);

                }
                return false;
            }
        } );
    }

}
