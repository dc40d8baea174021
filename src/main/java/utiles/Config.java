package utiles;

public class Config {

    // The webservice; the stand-in answers on this machine (the setting samboapp.url moves it)
    public String cfg_url = System.getProperty("samboapp.url", "http://localhost:8080/sambows/");

    // AES-128 key of the webservice (16 characters)
    public String cfg_key = "S4mb0Pr1t3n1aK3y";

    // YouTube developer key
    public String cfg_googlekey = "YOUTUBE-DEVELOPER-KEY-PLACEHOLDER";

    // The channel's video, played by VideoActivity
    public String cfg_videoid = "sambocanal1";
}
