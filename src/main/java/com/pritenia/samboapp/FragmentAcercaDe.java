/*
 * Shows an about screen with fixed contact text and the installed version name. It also sends a
 * contact message as this fragment's HttpConnection listener: contacto reads the email and message
 * fields and posts them as command "7", and httpSuccess or httpError reports the outcome in a
 * toast.
 */
package com.pritenia.samboapp;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import extras.ConnectionListener;
import extras.HttpConnection;

import java.util.HashMap;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentAcercaDe extends Fragment implements ConnectionListener {
    Utiles u = new Utiles();
    Config c = new Config();
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_acercade, null);

        // The contact text is fixed here rather than fetched.
        String info = "Somos " + "Producciones Ejemplo" + ".\n";
        info += "Calle Ejemplo 123, Ciudad Ejemplo.\n\n";
        info += "Tlf: +000 0 000-0000\n";
        info += "info@empresa.example\n\n";
        info += "Todos los derechos reservados.";

        TextView inf = (TextView) view.findViewById(R.id.info);
        inf.setText(info);

        TextView tv = (TextView) view.findViewById(R.id.version);

        try {
            // Reads the version name from the package manager; if the lookup fails, the version
            // label keeps its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            tv.setText("Versión " + pInfo.versionName);
        } catch (Exception e) {

        }

        return view;
    }

    private void contacto() {
        String email = ((EditText) view.findViewById(R.id.email)).getText().toString();
        String msg = ((EditText) view.findViewById(R.id.contmsg)).getText().toString();

        HashMap<String, Object> params = new HashMap<>();
        params.put("command", "7");
        params.put("email", email);
        params.put("mensaje", msg);

        HttpConnection comunicacion = new HttpConnection(FragmentAcercaDe.this);
        // Posts the parameters to the config base URL's webservice.php under the tag "mensaje".
        comunicacion.exec(c.cfg_url + "webservice.php", params, "mensaje", true);
    }

    /**
     * Only a "code" of the string "1" counts as sent; any other code shows the retry message.
     */
    public void httpSuccess(String tag, TreeMap<String, Object> result) {
        // code 1 = enviado
        if (result.get("code").equals("1")) {
            Toast.makeText(view.getContext(), "Gracias, su mensaje fue enviado.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(view.getContext(), "Hubo un problema al enviar su mensaje, por favor reintente.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any error status shows the same retry message as a failed send.
     */
    public void httpError(int result) {
        Toast.makeText(view.getContext(), "Hubo un problema al enviar su mensaje, por favor reintente.", Toast.LENGTH_LONG).show();
    }


}
