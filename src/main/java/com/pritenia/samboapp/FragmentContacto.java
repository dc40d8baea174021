/*
 * Sends the e-mail address and message typed into the contact form to the webservice as command 7
 * and reports the outcome in a toast. Tapping the send button builds the request. httpSuccess
 * thanks the user only when the reply's code is 1; any other code, or a transport error, shows the
 * same retry message.
 */
package com.pritenia.samboapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import extras.ConnectionListener;
import extras.HttpConnection;

import java.util.HashMap;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class FragmentContacto extends Fragment implements ConnectionListener {
    public FragmentContacto() {
    }
    View view;
    Utiles u=new Utiles();
    Config c=new Config();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contacto, null);
        Button contenviar=(Button)view.findViewById(R.id.contenviar);
        contenviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contacto();
            }
        });
        return view;
    }
    private void contacto(){
        String email=((EditText)view.findViewById(R.id.email)).getText().toString();
        String msg=((EditText)view.findViewById(R.id.contmsg)).getText().toString();
        // Fields are sent as typed, empty ones included. httpSuccess does not check the mensaje
        // tag, because this is the only request the fragment sends.
        HashMap<String,Object> params=new HashMap<String,Object>();
        params.put("command","7");
        params.put("email",email);
        params.put("mensaje",msg);
        HttpConnection comunicacion = new HttpConnection(this);
        comunicacion.exec(c.cfg_url+"webservice.php",params,"mensaje",true);
    }
	@Override
	public void httpSuccess(String tag, TreeMap<String, Object> result) {
		if(result.get("code").equals("1")){
            Toast.makeText(view.getContext(), "Gracias, su mensaje fue enviado.",Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(view.getContext(), "Hubo un problema al enviar su mensaje, por favor reintente.",Toast.LENGTH_LONG).show();

        }
	}
	@Override
	public void httpError(int result) {
		Toast.makeText(view.getContext(), "Hubo un problema al enviar su mensaje, por favor reintente.",Toast.LENGTH_LONG).show();
	}
}
