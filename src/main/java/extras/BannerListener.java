/*
 * Callbacks for banners finishing loading and for banner clicks.
 */
package extras;

public interface BannerListener {
	public void BannerLoad(int sizeofimagelist);
	public void BannerClick(int index, String returntag);
}
