/*
 * Registers the given activity with the Permiso singleton for permission requests.
 */
package extras;

import android.app.Activity;

import com.greysonparrelli.permiso.Permiso;

public class PermissionManager {
	
	public PermissionManager(Activity activity) {
		//using Permiso
		Permiso.getInstance().setActivity(activity);
	}	
	
}
