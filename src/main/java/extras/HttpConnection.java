/*
 * Sends one JSON POST request on a background thread and reports the parsed answer to a
 * ConnectionListener. exec serializes the parameters, starts the task and arms a ten-second timer.
 * doInBackground builds the body, optionally AES-encrypted and Base64-encoded, and returns the
 * response text or null. onPostExecute runs on the main thread, decrypts if needed, maps the JSON
 * and calls httpSuccess when its code is 1, else httpError. Local codes: -1 unexpected failure, -2
 * JSON failure, -3 timeout, -4 network failure, -5 cancellation. The timer and onPostExecute share
 * the timedout flag, so whichever runs first decides the outcome.
 */
package extras;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import utiles.Config;
import utiles.Utiles;

public class HttpConnection extends AsyncTask<String, Integer, String> {

	public ProgressDialog dialogoProgreso;
	private ConnectionListener listener;
	private String tag ="";
	
	Utiles u=new Utiles();		
	Config cfg=new Config();
	Gson gson;	
	int device=2;
	Timer timeout;
		
	/**
	 * Raw key bytes from Config in the platform default charset; Cipher.init rejects keys that are
	 * not 16, 24 or 32 bytes long.
	 */
	private byte[] llave128;
	
	boolean cipher=false;
	boolean timedout=false;
	
	public HttpConnection(ConnectionListener _listener) {
		listener = _listener;							
		llave128 = cfg.cfg_key.getBytes();
	}

	public void Comunicacion() {
	}
	
	/**
	 * Call once per instance, because AsyncTask.execute throws on a second call. If serialization
	 * or execute fails, only a log entry results, and the timer still reports -3 unless the task
	 * has finished.
	 */
	public void exec(String url, Object params, String _tag, boolean encrypt){
			try{
				gson = new GsonBuilder().disableHtmlEscaping().create();
				String json = gson.toJson(params);
				this.execute(url, json, _tag , encrypt ? "1":"0"); //asynctask parameters (url, json, tag, encrypt flag)
			} catch(Exception e) {
				Log.e(">>Exception", ">>"+e.getMessage());
			}
			
			timeout = new Timer();
			timedout=false;		
			// Posted to the main looper so the check and the timedout write happen on the same
			// thread as onPostExecute; an answer that arrives later is then ignored there.
			timeout.schedule(new TimerTask() {
				   @Override
				   public void run() {
					   new Handler(Looper.getMainLooper()).post(new Runnable() {
						   public void run() {
							   if (getStatus() == Status.FINISHED) return; // the answer came first
							   timedout=true;
							   listener.httpError(-3);
							   u.log("Conection timed out!");
						   }
					   });
				   }
			},10000);
	}
	
	@Override
	protected String doInBackground(String... uri) {

		String url = uri[0];
		this.tag=uri[2];
		StringBuilder params;			

		if (uri[1] != null)
			params = new StringBuilder(uri[1]);
		else
			params = new StringBuilder("");
		if ( uri[3] != "0") cipher =true;	

		// Creating HTTP client
		HttpClient httpclient = new DefaultHttpClient();
		String responseString = "";

		params = new StringBuilder(params.toString().trim());
		params = new StringBuilder(params.toString().replace("$0A", ""));

		Log.i("OUTPUT-->", url+"?"+params);		
		
		try {
			StringEntity se;
			if (cipher) {
				String p=encryptar(params.toString());
				Log.i("OUTPUT(c)-->",encryptar(p));
				// The device number is prepended to the payload, so with device 2 the body {"a":1}
				// goes out as 2{"a":1}; when encrypting, the digit precedes the Base64 text.
				se = new StringEntity(device+p, "UTF-8");
			} else {
				se = new StringEntity(device+params.toString(), "UTF-8");
			}

			se.setContentType("application/json; charset=UTF-8");
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(se);
			
			// Making HTTP Request
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			// Checking HTTP Status response
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);

				// Runs exactly once: it waits one second, then checks for cancellation. A
				// cancelled task returns null, and AsyncTask then calls onCancelled instead of
				// onPostExecute.
				for (int i = 1; i <= 1; i++) {
					try {
						Thread.sleep(1*1000);
					} catch (InterruptedException e) {
					}
					if (isCancelled()) {
						timeout.cancel();
						publishProgress(3);
						listener.httpError(-5);
						return null;
					}
				}
				out.close();
				responseString = out.toString();
			} else {
				// Closing connection
				response.getEntity().getContent().close();
			}
		} catch (Exception e) {
			u.log("network error");
			publishProgress(2);
			u.log(e.toString());
			responseString = null; // onPostExecute reports it on the UI thread
		}
		return responseString;
	}

	@Override
	protected void onProgressUpdate(Integer... avance) {

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String respuesta) {
		timeout.cancel(); 
		
		// Once the timer has reported a timeout, the answer is dropped without any callback.
		if (!timedout) {
			if (respuesta == null) { listener.httpError(-4); return; }
			// An empty string, as returned for a non-200 status, only adds this log line and still
			// goes on to parsing.
			if (respuesta.isEmpty()) Log.i("IMPUT-->","Dont forget to check Manifest permissions. URL needs http://");

			try {
				if (cipher) {
					Log.i("IMPUT(c)-->",respuesta);
					respuesta=decryptar(respuesta);					
				}
				Log.i("IMPUT-->",respuesta);


				// The map must carry a code entry; only 1 counts as success, and any other value
				// is passed to httpError unchanged, so code 7 gives httpError(7).
				TreeMap<String, Object> result = u.Jmap(respuesta);

				int code =u.toint(result, "code");
				if (code==1) {
					listener.httpSuccess(tag,result);
				} else {
					listener.httpError(code);
				}
			} catch (JSONException e) {
				timeout.cancel();
				listener.httpError(-2);
			} catch (Exception e) {
				timeout.cancel();
				listener.httpError(-1);
			}

		}
	}

	@Override
	protected void onCancelled() {
	}	
	
	/**
	 * Uses the provider's default transformation for "AES" and returns Base64 with Android's
	 * DEFAULT flags, which insert line breaks into longer output.
	 */
	public String encryptar(String texto) throws Exception
	{    
		SecretKeySpec skeySpec = new SecretKeySpec(llave128, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] clear = texto.getBytes("UTF-8");
		byte[] encrypted = cipher.doFinal(clear);
		String s = Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);			
	return s;
	}    


	/**
	 * Undoes the Base64, then decrypts with PKCS7 padding and builds the string in the platform
	 * default charset. A failed decryption returns fallback text instead of throwing, so the
	 * caller's parse-and-dispatch path still runs.
	 */
	public String decryptar(String texto) throws Exception
	{    
		SecretKeySpec skeySpec = new SecretKeySpec(llave128, "AES");		
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		
	    byte[] encrypted = Base64.decode(texto.getBytes("UTF-8"),android.util.Base64.DEFAULT);
	    String s="";
	    try {
			byte[] decrypted = cipher.doFinal(encrypted);
	    	s = new String(decrypted);
		} catch (Exception ex){
			Log.e("ERROR decryptar", ex.getMessage());
			s="{code:-5}";	//must contain code for parsing
			
		}
		return s;
	}  
	
    /**
     * Returns null after logging when the text cannot be parsed; if the DOCTYPE feature is
     * unsupported, parsing still goes ahead without it.
     */
    public Document getDomElement(String xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so no external entities get resolved
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.e("Error Parser: ", e.getMessage());
        }
 
        try {
 
            DocumentBuilder db = dbf.newDocumentBuilder();
 
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is); 
 
        } catch (ParserConfigurationException e) {
            Log.e("Error Parser: ", e.getMessage());
             
        } catch (SAXException e) {
            Log.e("Error Sax: ", e.getMessage());
            
        } catch (IOException e) {
            Log.e("Error IO: ", e.getMessage());
        }
        return doc;
    }	
    
    /**
     * Getting the value of the first child element with the given tag name
     * @param item parent element
     * @param str tag name
     */
 
    public byte[] getValue(Element item, String str) {
        // Only the first matching element counts; with no match, getElementValue receives null and
        // the result is an empty array. Bytes use the platform default charset.
        NodeList n = item.getElementsByTagName(str);
        return this.getElementValue(n.item(0)).getBytes();
    }
   
    /**
     * Returns the first child's node value, which for a text child is its text; a null node or a
     * node without children yields an empty string.
     */
    public final String getElementValue(Node elem) {
     Node child;
     if( elem != null){
         if (elem.hasChildNodes()){
             child = elem.getFirstChild();
             if( child != null ){
                 return elem.getFirstChild().getNodeValue().toString();
             }
         }
     }
     return "";
    }  
   
    
    /**
     * Parses the text as XML and, for each a element, takes the value of its first c element; each
     * pass overwrites the result, so the last a element wins. Returns null for unparsable text or
     * when no a element exists.
     */
    public byte[] obtenerRespuesta(String xml){
        byte[] respuesta = null;        
        Document doc = this.getDomElement(xml); // getting DOM element
        if (doc == null) return respuesta; // not XML
        
        NodeList nl = doc.getElementsByTagName("a");
        // looping through all item nodes
        for (int i = 0; i < nl.getLength(); i++) {
        	 Element e = (Element) nl.item(i);
             byte[] valor=getValue(e,"c");
             respuesta = valor;       		
        	
		}        
        
        return respuesta;
    }      
}
