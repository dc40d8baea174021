/*
 * Callbacks for an HTTP result: the action with parsed data, or an error code.
 */
package extras;

import java.util.TreeMap;

public interface ConnectionListener {
	public void httpSuccess(String action, TreeMap<String,Object> sdata);
	public void httpError(int errorcode);
}
