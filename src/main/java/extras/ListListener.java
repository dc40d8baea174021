/*
 * Callbacks for a finished load with result count and for button clicks.
 */
package extras;

public interface ListListener {

	public void listLoaded(int id, int resultsFound);
	public void listButtonClick(int id, int button);
}
