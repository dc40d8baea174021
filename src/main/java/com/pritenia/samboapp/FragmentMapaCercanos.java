/*
 * Shows a Google map centred on the device's position, with one marker for each nearby place the
 * server returns. If setData was called, onCreateView asks trygps for network and GPS updates, and
 * each fix flows into LocationUpdate. LocationUpdate stores the fix and calls doMap, which loads
 * the map once and then redraws through MapUpdate. Live fixes also post command 6 ("cercanos");
 * its reply fills points and triggers another redraw. Tapping a marker shows the nav and info
 * buttons, which start navigation or fetch the place page (command 3) and open one of three
 * template fragments. GPSstatus is shared by all of these and steers retries, camera animation and
 * whether a cached fix is used.
 */
package com.pritenia.samboapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.greysonparrelli.permiso.Permiso;

import extras.ConnectionListener;
import extras.HttpConnection;

import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Iconos;
import utiles.Utiles;

public class FragmentMapaCercanos extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, LocationListener, ConnectionListener {
    View view;
    FrameLayout mapmessage;
    ImageView navbutton;
    ImageView infobutton;
    TextView nombresitio;
    public String TAG;
    /**
     * Key into points of the last tapped marker; onMarkerClick sets it, and navclick and infoclick
     * read it.
     */
    String selected;
    TreeMap<String,Object> datadic = null;
    Utiles u = new Utiles();
    Config c = new Config();
    /**
     * Set only by setData; while false no location is requested, so location stays null and the
     * map is never drawn.
     */
    boolean usegps = false;
    /**
     * Stops noGPSAlert from stacking several dialogs when several providers report trouble; both
     * dialog buttons reset it.
     */
    boolean dialogvisible = false;
    private Location location = null;
    LocationManager locationmanager;
    /**
     * 0 means no location or the user cancelled, 1 means the user was sent to location settings, 2
     * means a network fix arrived, and 3 means a GPS fix arrived.
     */
    int GPSstatus = 0;
    /**
     * Server key to a JSON string per place, parsed with u.Jmap on each use; it is null until a
     * "cercanos" reply arrives and is cleared by the back key.
     */
    TreeMap<String, Object> points = null;
    TreeMap<String,Marker> markers = new TreeMap<String, Marker>();
    Iconos iconos = new Iconos();
    /**
     * Indexed by the place's id_cat, with index 0 unused; for example, id_cat "3" gives
     * "gastronomia".
     */
    String[] categorias = {"", "entretenimiento", "servicios", "gastronomia", "educacion", "salud", "banca", "arte","deporte", "tiendas", "vactual", "ciudad"};


    /**
     * Must run before onCreateView, since only there is usegps read to start location requests.
     */
    public void setData(String _tag) {
        this.TAG = _tag;
        this.usegps=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_mapa,null);
        // Without Play Services the fragment pops itself and returns the bare view, so the
        // buttons, overlay and location manager stay unset.
        if(!u.checkPlayServices(getActivity())){
            getFragmentManager().popBackStack();
        } else {

            u.screenSize(view.getContext());

            mapmessage = (FrameLayout) view.findViewById(R.id.conectando);
            if(!this.usegps){ mapmessage.setVisibility(View.GONE);
            } else {
                locationmanager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
                // Both providers are registered with no minimum time and a 60 m minimum distance;
                // whichever reports first centres the map.
                trygps(this, LocationManager.NETWORK_PROVIDER, 0, 60f);
                trygps(this, LocationManager.GPS_PROVIDER, 0, 60f);
            }
            this.navbutton = (ImageView)this.view.findViewById(R.id.nav);
            this.navbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    navclick();
                }
            });
            // Both buttons stay hidden until onMarkerClick picks a place, so navclick and
            // infoclick always have a selection.
            this.navbutton.setVisibility(View.GONE);
            this.infobutton = (ImageView)this.view.findViewById(R.id.info);
            this.infobutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    infoclick();
                }
            });
            this.infobutton.setVisibility(View.GONE);
            this.nombresitio = (TextView)this.view.findViewById(R.id.nombresitio);
        }
        return view;
    }

    /**
     * Acts only when the provider is enabled: it asks Permiso for coarse and fine location and,
     * once both are granted, registers the listener with seconds turned into milliseconds (20
     * becomes 20000). It then feeds the provider's cached fix to LocationUpdate as type 0. A
     * denied permission shows noGPSAlert.
     */
    private void trygps(final LocationListener locationlistener, final String provider, final long seconds, final float meters){
        u.log("Trying GPS");
        if (locationmanager.isProviderEnabled(provider)) {
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {
                    if (resultSet.areAllPermissionsGranted()) {
                        // From Android M on, it also checks that fine or coarse location is really
                        // granted before registering; either one is enough.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                u.log("permissions ok (version M) "+provider);
                                locationmanager.requestLocationUpdates(provider, seconds * 1000, meters, locationlistener);
                                Location loc = locationmanager.getLastKnownLocation(provider);
                                // A cached fix is used only while GPSstatus is below 2, so a stale
                                // position never replaces a live one already drawn.
                                if(loc != null && (GPSstatus<2)){
                                    LocationUpdate(loc, 0);
                                    u.log("last known "+loc.getLatitude()+", "+loc.getLongitude());
                                }
                            }
                        } else {
                            u.log("permissions ok (not M) "+provider);
                            locationmanager.requestLocationUpdates(provider, seconds * 1000, meters, locationlistener);
                            Location loc = locationmanager.getLastKnownLocation(provider);
                            if(loc != null && (GPSstatus<2)){
                                LocationUpdate(loc,0);
                                u.log("last known "+loc.getLatitude()+", "+loc.getLongitude());
                            }
                        }
                    } else {
                        u.log("not granted "+provider);
                        noGPSAlert();
                    }
                }
                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    Permiso.getInstance().showRationaleInDialog("Title", "Message", null, callback);
                }
            }, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            u.log(provider+" disabled");
            // A disabled provider alone is not an error; for example, with GPS off and network on,
            // the network request proceeds and no alert appears.
            if(!locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (!locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    u.log("all providers disabled!!");
                    noGPSAlert();
                }
            }
        }
    }

    /**
     * Needs location to be set, because MapUpdate reads it; until the map exists, onMapReady
     * performs the first draw.
     */
    private void doMap(){
        if(map == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment)
                    getChildFragmentManager().findFragmentById(R.id.map1);
            supportMapFragment.getMapAsync(this);
        } else {
            MapUpdate();
        }
    }

    private void navclick(){
        // The intent is limited to the Google Maps app package and opens turn-by-turn navigation
        // to the selected place's latitud and longitud.
        TreeMap<String,Object> item = u.Jmap((String)points.get(selected));
        Uri gmmIntentUri = Uri.parse("google.navigation:q="+(String)item.get("latitud")+","+(String)item.get("longitud"));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    /**
     * Opens the selected place's page. The server's 1-based orden is sent 0-based (5 is sent as
     * 4), and iditem is added only for items whose tipo is not 0. The loader shown here is closed
     * in httpSuccess for "busquedapagina", or in httpError.
     */
    private void infoclick(){
        TreeMap<String,Object> item = u.Jmap((String)points.get(selected));
        int tipo = Integer.parseInt((String)item.get("tipo"));
            u.Loader(view);
            // For example, id_cat "4" sends categoria "educacion".
            String cat = categorias[Integer.parseInt((String)item.get("id_cat"))];
            Map<String,String>  params 	= new TreeMap<String,String>();
            params.put("command","3");
            params.put("categoria", cat);
            params.put("orden", ""+(Integer.parseInt((String)item.get("orden"))-1));
            if(tipo!=0){
                params.put("iditem", (String)item.get("id"));
            }
        HttpConnection comunicacion = new HttpConnection(this);
        comunicacion.exec(c.cfg_url+"webservice.php", params, "busquedapagina", true);
    }

    /**
     * Null until onMapReady; doMap uses that to decide between loading and redrawing.
     */
    private GoogleMap map;
    @Override
    public void onMapReady(GoogleMap googleMap) {
        u.log("map loaded");
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.setOnMarkerClickListener(this);
        // Draws at once the location that was stored while the map was still loading.
        MapUpdate();
    }

    /**
     * "Habilitar GPS" sets GPSstatus to 1 and opens the system location settings, so onResume
     * retries the providers on return. "Cancelar" resets the status and leaves this fragment at
     * once.
     */
    private void noGPSAlert() {

        if(!dialogvisible){
            dialogvisible = true;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
            alertDialogBuilder.setMessage("Su GPS no esta habilitado. ¿Desea habilitarlo?");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Habilitar GPS", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialogvisible = false;
                    GPSstatus = 1;
                    Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                }
            });
            alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialogvisible = false;
                    dialog.cancel();
                    GPSstatus = 0;
                    getFragmentManager().popBackStackImmediate();
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Updates can still arrive after the fragment is detached; LocationUpdate uses the view
        // and resources, so those updates are dropped.
        if(this.isAdded()){
        u.log("location changed "+loc.getProvider());
        if(loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
            u.log("updating");
            // A network fix sets status 2 and a GPS fix sets status 3; both are above 1, so
            // MapUpdate animates the camera instead of jumping, and both request nearby places.
            GPSstatus = 2;
            LocationUpdate(loc,1);}
        if(loc.getProvider().equals(LocationManager.GPS_PROVIDER)){
            u.log("updating");
            GPSstatus = 3;
            LocationUpdate(loc,2);}
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        u.log("Provider Status: "+status+" "+provider);
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onProviderDisabled(String provider) {
        u.log("disabled autodetected");
        // As in trygps, one working provider is enough: the alert comes only when both are off.
        if(!locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            noGPSAlert();
        }
    }

    /**
     * type 0 is a cached fix: it only stores the position and redraws. Types 1 and 2 are live
     * fixes: they also show the searching legend and post the coordinates, so every live update
     * sends a new "cercanos" request. The providers' minimum distance limits how often that
     * happens.
     */
    public void LocationUpdate(Location loc, int type){
        u.log(loc.getLatitude() + ", " + loc.getLongitude() + " " + loc.getProvider() + " " + type);
        if(type==0){
            u.log("setting map with last loc");
            location = loc;
            doMap();
        } else {
            u.log("actualizando");
            ((TextView) view.findViewById(R.id.maplegend)).setText("Buscando lugares cercanos ... ");
            location = loc;
            doMap();
            Map<String,String> params 	= new TreeMap<String,String>();
            params.put("command","6");
            params.put("latitud",""+location.getLatitude());
            params.put("longitud",""+location.getLongitude());
            HttpConnection comunicacion = new HttpConnection(this);
            comunicacion.exec(c.cfg_url+"webservice.php", params, "cercanos", true);
        }
    }

    /**
     * Requires both map and location to be non-null. It centres at zoom 17, clears every earlier
     * marker and draws the device position as a plain marker. It then draws one marker per entry
     * in points, using the Iconos drawable for its "ico" value scaled to 75×100 px. Each place
     * marker is tagged with its key in points so a tap can find its data.
     */
    public void MapUpdate(){
        LatLng punto = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions opMarc = new MarkerOptions();
        opMarc.position(punto);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(punto).zoom(17).build();
        if(GPSstatus>1){
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        map.clear();
        map.addMarker(opMarc);
        if(points!=null) {
            TreeMap<Integer,Integer> ico = iconos.getIconos();
            markers.clear();
            for (Map.Entry<String, Object> e : points.entrySet()){
                TreeMap<String,Object> item = u.Jmap(e.getValue());
                u.log("marker "+(String)item.get("nombre"));
                int icon = ico.get(Integer.parseInt((String)item.get("ico")));
                Bitmap largeIcon=BitmapFactory.decodeResource(getResources(),icon);
                Bitmap iconresized=Bitmap.createScaledBitmap(largeIcon, 75,100, false);
                LatLng p = new LatLng(Double.parseDouble((String)item.get("latitud")), Double.parseDouble((String)item.get("longitud")));
                MarkerOptions marker = new MarkerOptions();
                marker.position(p);
                marker.icon(BitmapDescriptorFactory.fromBitmap(iconresized));
                marker.title((String)item.get("nombre"));
                map.addMarker(marker).setTag(e.getKey());
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only the device-position marker has no tag, so tapping it does nothing. Returning true
        // consumes every marker tap, so the map's default camera move and info window do not
        // happen.
        if(marker.getTag() != null){
            selected = (String)marker.getTag();
            TreeMap<String,Object> item = u.Jmap((String)points.get(selected));
            this.navbutton.setVisibility(View.VISIBLE);
            this.infobutton.setVisibility(View.VISIBLE);
            this.nombresitio.setText((String)item.get("nombre"));
        }
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        u.log("RESUMED");
        // Status 1 means noGPSAlert sent the user to settings; on return both providers are
        // retried with a 20 s and 15 m minimum.
        if(GPSstatus == 1){
            trygps(this, LocationManager.NETWORK_PROVIDER,20,15f);
            trygps(this, LocationManager.GPS_PROVIDER, 20, 15f);
        }
        getView().setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event){
                // The back key resets the status and forgets the places. It returns false so the
                // press still reaches the normal back handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    GPSstatus = 0;
                    points=null;
                    return false;
                }
                return false;
            }
        });
    }
    @Override
    public void onPause(){
        super.onPause();
        u.log("PAUSED");
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The updates requested in onCreateView and onResume end with the view.
        if(locationmanager != null){
            locationmanager.removeUpdates(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void httpSuccess(String tag, TreeMap<String,Object> result){
        // The first reply removes the connecting overlay; the places are stored and the map is
        // redrawn with their markers.
        if(tag.equals("cercanos")){
            mapmessage = (FrameLayout) view.findViewById(R.id.conectando);
            mapmessage.setVisibility(View.GONE);
            points = u.Jmap(result.get("puntos"));
            doMap();
        }
        if(tag.equals("busquedapagina")){
            String Ftag = "resultadobusqueda";
            // template 1, 2 or 3 selects FragmentT1, T2 or T3. For any other template, or a code
            // other than "1", only the loader closes. The new fragment is added over this one with
            // a back-stack entry, so back returns to the map.
            int template = u.toint(result,"template");
            FragmentT1 fragment;
            FragmentT2 fragment2;
            FragmentT3 fragment3;
            FragmentTransaction ft;
            u.closeLoader(view);
            if(((String)(result.get("code"))).equals("1")) {
                if (template==1) {
                    fragment = new FragmentT1();
                    fragment.setData(result,Ftag,TAG,tag);
                    ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
                    ft.addToBackStack(null).commit();
                } else if(template==2){
                    fragment2 = new FragmentT2();
                    fragment2.setData(result,Ftag,TAG,tag);
                    ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.activity_main_content_fragment, fragment2, Ftag);
                    ft.addToBackStack(null).commit();
                } else if(template==3){
                    fragment3 = new FragmentT3();
                    fragment3.setData(result,Ftag,TAG,tag);
                    ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.activity_main_content_fragment, fragment3, Ftag);
                    ft.addToBackStack(null).commit();
                }
            }
        }
    }
    @Override
    public void httpError(int result){
        // A failed nearby search or page request closes the loader and the connecting overlay.
        u.closeLoader(view);
        mapmessage.setVisibility(View.GONE);
    }

}
