/*
 * Lists places from the "items" map, one row per place with logo, name, description, opening hours
 * and up to six action buttons, and runs the action of the tapped button. setData supplies the
 * map, and onCreateView builds the rows through fillList and wires the video area. The list
 * adapter calls back into listButtonClick with the row position and a button tag from 0 to 5. A
 * video opened with tag 5 plays in a container that hideplayer closes, from either the close icon
 * or the back key handler set in onResume. Both of those share the ytFragment field with
 * listButtonClick.
 */
package com.pritenia.samboapp;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.greysonparrelli.permiso.Permiso;

import extras.CustomListAdapter;
import extras.CustomRow;
import extras.ListListener;
import extras.PlayerYouTubeFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentT1  extends Fragment implements ListListener{

    private String pagina;
    private String categoria;
    public String TAG;

    Utiles u = new Utiles();
    Config c = new Config();
    private List<CustomRow> customRow = new ArrayList<CustomRow>();
    /**
     * The player added by tag 5, which hideplayer pauses and removes. It stays null until the
     * first video is opened.
     */
    PlayerYouTubeFrag ytFragment = null;

    TreeMap<String, Object> datadic;
    View view;

    public FragmentT1(){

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
        view= inflater.inflate(R.layout.fragment_t1, null);
        // With no data the list stays empty, but the video controls below are still wired.
        if(datadic != null)fillList();


        LinearLayout videocontainer = (LinearLayout) view.findViewById(R.id.videocontainer);
        // The video area starts hidden, and only the tag 5 action shows it.
        videocontainer.setVisibility(View.GONE);

        videocontainer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A back key released while the container itself has focus is consumed and only
                // logged, so it does not leave the screen from there.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    u.log("BACK");
                    return true;
                }
                return false;
            }
        });

        ImageView closevideo = (ImageView) view.findViewById(R.id.closevideo);
        closevideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideplayer();
            }
        });

        return view;
    }


    private void fillList() {
        List<CustomRow> customRowList = new ArrayList<CustomRow>();

        String[] dias = {"","Lunes", "Martes","Miércoles","Jueves","Viernes","Sábado","Domingo"};
        // fillList must run after inflation, because it reads screen and text sizes through the
        // view's context.
        TreeMap<String, Object> items = u.Jmap(datadic.get("items"));

        int[] wh = u.screenSize(view.getContext());

        int titlesize = u.textScale(view.getContext(),20);
        int descsize = u.textScale(view.getContext(),15);

        for (Object r : items.values()) {
            TreeMap<String, Object> row = u.Jmap(r);
            CustomRow cr = new CustomRow();
            cr.layout = R.layout.row_type3;
            cr.setImage(0,0, R.id.image, c.cfg_url+"admin/uploads/t1logo/"+(String)row.get("id")+".jpg");

            // Each button's flag is true only when its field is non-empty. A missing field is
            // null, and equals on it throws NullPointerException. The first argument here is the
            // same number that reaches listButtonClick as the tag.
            cr.setButtonImage(0, R.id.call, !((String)row.get("telefono")).equals(""));
            cr.setButtonImage(1, R.id.fb, !((String)row.get("facebook")).equals(""));
            cr.setButtonImage(2, R.id.web, !((String)row.get("web")).equals(""));
            cr.setButtonImage(3, R.id.map, !((String)row.get("latitud")).equals(""));
            cr.setButtonImage(4, R.id.tw, !((String)row.get("twitter")).equals(""));
            cr.setButtonImage(5, R.id.vid, !((String)row.get("youtube")).equals(""));

            // Button 5 gets a square side of one eighth of wh[0]; for example, 1080 gives 135.
            cr.setImageButtonSize(5, wh[0]/8,wh[0]/8);

            cr.setText(0, R.id.titulo, (String)row.get("nombre"),titlesize);
            cr.setText(1, R.id.descripcion, (String)row.get("descripcion"),descsize);
            // dias[0] is empty, so dia 0 shows "()" and 1 to 7 give Lunes to Domingo. For example,
            // 09:00, 18:00 and dia 3 give "Horarios: 09:00 - 18:00 (Miércoles)". A dia outside 0
            // to 7 throws ArrayIndexOutOfBoundsException.
            cr.setText(2, R.id.horario, "Horarios: "+(String)row.get("hora_desde")+" - "+(String)row.get("hora_hasta")+" ("+dias[u.toint(row,"dia")]+")",descsize);
            customRowList.add(cr);
        }

        CustomListAdapter adapter = new CustomListAdapter(getActivity(), this, customRowList);
        ListView listView = (ListView) view.findViewById(R.id.lista);
        listView.setAdapter(adapter);

    }

    @Override
    public void listButtonClick(int position, int tag) {
        u.log(position+" "+tag);


        TreeMap<String, Object> items = u.Jmap(datadic.get("items"));
        // The row is taken in items.values() order, the order fillList built the rows in.
        final TreeMap<String, Object> row = u.Jmap(items.values().toArray()[position]);

        // Tag 0 asks for CALL_PHONE first. The call starts only inside the result callback and
        // only when the permission is granted, so a denial does nothing.
        if(tag == 0){
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {
                    if (resultSet.areAllPermissionsGranted()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:"+row.get("telefono")));
                        startActivity(callIntent);
                    }
                }

                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    Permiso.getInstance().showRationaleInDialog("Title", "Message", null, callback);
                }
            }, Manifest.permission.CALL_PHONE);
        }

        if(tag == 1){
            // The facebook field is appended to a fixed facebook.com address as its query string.
            Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://www.facebook.com/n/?"+(String)row.get("facebook") ) );
            startActivity( browse );
        }

        if(tag == 2){
            String url = (String)row.get("web");
            if(!url.startsWith("http"))
                url = "http://" + url;
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
            launchBrowser.setData(Uri.parse(url));
            startActivity(launchBrowser);
        }

        if(tag == 3){
            String Ftag = "mapaunitem";
            FragmentMapa fragment = new FragmentMapa();
            // The map fragment gets this row and the "mapaunitem" tag. It is added over the main
            // content with a back-stack entry, so back removes it, and MainActivity is told it is
            // now the current fragment. The host activity must be MainActivity, or the cast throws
            // ClassCastException.
            fragment.setData(row, Ftag, false);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.activity_main_content_fragment, fragment, Ftag);
            ft.addToBackStack(null).commit();
            ((MainActivity) getActivity()).setCurrentFragment(fragment);
        }

        if(tag == 4){
            // The twitter: scheme needs an app that handles it. If startActivity throws, for
            // example ActivityNotFoundException, the same screen name opens as a web address
            // instead.
            try {
                Uri uri = Uri.parse("twitter://user?screen_name="+(String)row.get("twitter"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }catch (Exception e){
                Uri uri = Uri.parse("https://twitter.com/#!/"+(String)row.get("twitter"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        if(tag == 5){
            // The container is shown before the player is added into it. The player goes through
            // the activity's support fragment manager.
            LinearLayout videocontainer = (LinearLayout) view.findViewById(R.id.videocontainer);
            videocontainer.setVisibility(View.VISIBLE);
            ytFragment = PlayerYouTubeFrag.newInstance((String)row.get("youtube"));
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.youtubeplayerfragment,ytFragment).commit();
        }
    }

    @Override
    public void listLoaded(int position, int tag) {

    }

    public void hideplayer(){
        // If no video has been opened, only the container is hidden.
        if(ytFragment != null) {
            ytFragment.pause();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().remove(ytFragment).commit();
        }
        LinearLayout videocontainer = (LinearLayout) view.findViewById(R.id.videocontainer);
        videocontainer.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view takes focus so that its key listener receives the back key. The listener
        // is set again on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.videocontainer);
                    // Back is consumed only while a video is visible, and it closes that video.
                    // Otherwise false lets normal back handling go on.
                    if(ll.getVisibility() == View.VISIBLE){
                        hideplayer();
                        return true;
                    }
                }
                return false;
            }
        } );
    }

}
