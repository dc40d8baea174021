/*
 * Handles Firebase Cloud Messaging: each incoming data message becomes a system notification whose
 * tap opens MainActivity, with the whole data map passed as JSON in the "notification" extra.
 * TokenRefresh saves each new token together with the first stored original token and posts both,
 * encrypted, to the web service through HttpConnection. forceRefresh deletes the instance ID and
 * asks for a new token on its worker thread.
 */
package extras;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.pritenia.samboapp.MainActivity;
import com.pritenia.samboapp.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import utiles.Config;
import utiles.Utiles;

public class Notifications extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Only the title and message keys are read for display; a missing key leaves that text
		// null.
		Map<String, String> data = remoteMessage.getData();

		Intent resultIntent = new Intent(this, MainActivity.class); 	
		
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		resultIntent.putExtra("notification", new GsonBuilder().disableHtmlEscaping().create().toJson(data));
		
		 
		// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
		// whose extras the latest message overwrites, and FLAG_ONE_SHOT lets it be used once.
		NotificationCompat.Builder mNotificationBuilder =
		        new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(data.get("title"))
		        .setContentText(data.get("message"))
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		        .setContentIntent(
		        		PendingIntent.getActivity(
		        				this, 0,
		        				resultIntent,
		        				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT)
		        		);
		// Posting under id 0 each time replaces the previous notification instead of stacking a
		// new one.
		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(0, mNotificationBuilder.build());		

	}
	
	public static class TokenRefresh extends FirebaseInstanceIdService implements ConnectionListener  {

		Utiles u=new Utiles();
		Config c =new Config();
		
		
		@Override
		public void onTokenRefresh() {
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();
			u.log("GOT NEW TOKEN "+refreshedToken);
			
			// Keeps the first token: on the first refresh, token A is saved as both values; a
			// later refresh to B saves token B with originaltoken A.
			String originalToken=refreshedToken;
			TreeMap<String, Object> s=u.Load(this);
			if (s!=null) {
				if (s.containsKey("originaltoken"))
					originalToken=(String) s.get("originaltoken");
			}
			TreeMap<String, Object> save =new TreeMap<String, Object>();
			save.put("token", refreshedToken);
			save.put("originaltoken", originalToken);
			u.Save(this, save);			
			
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("command", "12");
			params.put("token", refreshedToken);
			params.put("originaltoken", originalToken);	
			params.put("device", "1");
			
			// This local c shadows the Config field, hence this.c for the URL; the answer goes to
			// the empty callbacks below and is ignored.
			HttpConnection c = new HttpConnection(this);
			c.exec(this.c.cfg_url+"webservice.php", params, "token",true);
		}


		@Override
		public void httpSuccess(String tag, TreeMap<String, Object> result) {
			
		}


		@Override
		public void httpError(int result) {
		}

	}
	


	public static class forceRefresh extends IntentService {
	    public forceRefresh() {
	        super("notification");
	    }

	    @Override
	    protected void onHandleIntent(Intent intent) {
	    	try {
				// Runs on the IntentService worker thread, since these calls block.
				FirebaseInstanceId.getInstance().deleteInstanceId();
				FirebaseInstanceId.getInstance().getToken();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}

	    }
	}
}
