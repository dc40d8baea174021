/*
 * A YouTube support fragment that plays the video named by the string stored under "url" in its
 * arguments. newInstance stores that string, then init starts the player with the Config key. On
 * success the player is kept and set to minimal style without a fullscreen button, and unless it
 * was restored it loads the video from the start. pause and play forward to that player.
 */
package extras;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import utiles.Config;
import utiles.Utiles;

public class PlayerYouTubeFrag extends YouTubePlayerSupportFragment{ 

	Config c =new Config();
	Utiles u=new Utiles();
	private YouTubePlayer activePlayer;
	
	private String currentVideoID = "video_id";
		


	public static PlayerYouTubeFrag newInstance(String url) {        
		PlayerYouTubeFrag f = new PlayerYouTubeFrag();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		// Must follow setArguments, because the success callback reads the stored string from
		// getArguments.
		f.init();
		return f;
	}
		
    public PlayerYouTubeFrag() {
    	super();
    }

    private void init() {
            initialize(c.cfg_googlekey, new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult err) {
                    	u.log("2 fail");                            
                    }

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                    	u.log("3 success");
                    	activePlayer = player;
                    	activePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                    	activePlayer.setShowFullscreenButton(false);
                    	
                       // A restored player keeps its own state, so the video is loaded only on a
                       // fresh start, at 0 ms.
                       if (!wasRestored) {	                            
                            u.log("4 restores");
                            activePlayer.loadVideo(getArguments().getString("url"),0);                              
                        }
                    }
            });
    }
    
    /** Pauses the video; logs if the player is no longer available. */
    public void pause() {
    	try {
    		activePlayer.pause();
    	} catch (Exception e) {
    		u.log("youtube is gone");
    	}
    }
    
    /**
     * Before initialization succeeds, activePlayer is null; the resulting exception is caught and
     * only logged, as in pause.
     */
    public void play() {
    	try {
    		activePlayer.play();
    	} catch (Exception e) {
    		u.log("youtube is gone");
    	}    	
	}       	

}
