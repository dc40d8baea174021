/*
 * Shows one place on a Google map, with its name and a button that starts navigation to it.
 * setData supplies the place map (nombre, latitud and longitud as strings), a tag, and whether the
 * connecting message stays visible. onCreateView then asks the child map fragment for its map.
 * onMapReady later places the marker and centres the camera.
 */
package com.pritenia.samboapp;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentMapa extends Fragment implements OnMapReadyCallback {

    View view;
    Utiles u=new Utiles();
    Config c=new Config();
    FrameLayout mapmessage;
    public String TAG;

    /**
     * When false, onCreateView hides the connecting overlay at once.
     */
    boolean usegps=false;

    TreeMap<String,Object> datadic;
    Location loc;

    public void setData(TreeMap<String,Object> _dic,String _tag,boolean _showme)
    {   datadic=_dic;
        TAG=_tag;
        usegps=_showme;
        u.log(datadic);
    }

    MapView mMapView;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mapa, null);
        u.screenSize(view.getContext());

        mapmessage=(FrameLayout)view.findViewById(R.id.conectando);
        if(!usegps) {
            mapmessage.setVisibility(View.GONE);
        }

        if(datadic!=null)
        {
            doMap();
            TextView nombresitio=(TextView)view.findViewById(R.id.nombresitio);
            nombresitio.setText((String)datadic.get("nombre"));

            ImageView navbutton=(ImageView)view.findViewById(R.id.nav);
            navbutton.setTag(0);

            navbutton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    navclick((int)(v.getTag()));
                }});
        }

        return view;
    }

    private void doMap() {

        // Asks for the map only while none is held. The answer arrives later in onMapReady, which
        // is where map is set.
        if (map == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map1);
            supportMapFragment.getMapAsync(this);
        }
    }

    private void navclick(int button)
    {
        // The destination uses the latitud and longitud strings as given. setPackage limits the
        // intent to the Google Maps app.
        Uri gmmIntentUri = Uri.parse("google.navigation:q="+(String)datadic.get("latitud")+","+(String)datadic.get("longitud"));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        u.log("map loaded");
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setRotateGesturesEnabled(false);

        // Both coordinates must be numeric strings, because Double.valueOf throws on anything
        // else. Each is passed through u.round with 4 before the marker is built.
        Double lat=u.round(Double.valueOf((String)datadic.get("latitud")),4);
        Double lon=u.round(Double.valueOf((String)datadic.get("longitud")),4);

        LatLng punto=new LatLng(lat,lon);
        MarkerOptions opMarc = new MarkerOptions();
        opMarc.position(punto);
        // Clearing first leaves a single marker even if the map is delivered again.
        map.clear();
        map.addMarker(opMarc);
        // The camera animates from its current position to the point at zoom 16.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(punto).zoom(16).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
