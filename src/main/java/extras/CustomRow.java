/*
 * Holds the content of one row as plain data: a few public layout fields plus four maps keyed by
 * an integer order, for texts, images, image buttons and checkboxes. Callers add an entry for an
 * order with a set method, then read or change it by that order. Each getter, and each size, color
 * or state setter, looks the entry up and throws a NullPointerException if that order has no
 * entry. The key-set methods are for iterating; texts sit in a HashMap, so their order is
 * unsorted, while the other three iterate in ascending order.
 */
package extras;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class CustomRow {

	public int id=0;
	public int layout=0;
	public String color="#00";
	public int width=0;
	public int height=0;
	public int slider=0;
	public boolean fillcanvas=false;
	
	/**
	 * Keyed by order; a HashMap, so getTexts yields no defined sequence, unlike the TreeMap-backed
	 * sets below.
	 */
	private HashMap<Integer,TextData> texts;
	private TreeMap<Integer,ImgData> images;
	private TreeMap<Integer,ImgData> imageButtons;
	private TreeMap<Integer,CheckboxData> checkboxes;

	public CustomRow(){
		texts=new HashMap<Integer,TextData>();
		images=new TreeMap<Integer,ImgData>();
		imageButtons=new TreeMap<Integer,ImgData>();
		checkboxes=new TreeMap<Integer,CheckboxData>();
	}

	/**
	 * Returns the map's live key view, so it reflects later additions; pass each key to getText
	 * and the other text getters.
	 */
	public Set<Integer> getTexts(){
		return texts.keySet();
	}
	
	/**
	 * Replaces any existing text at the same order; color stays 0 here.
	 */
	public void setText(int order, int placeholder, String text, int size){
		TextData txt= new TextData(placeholder,text);
		txt.SetSize(size);
		texts.put(order, txt);
	}

	public void setText(int order,int placeholder,String text,int size,int color){
		TextData txt= new TextData(placeholder,text);
		txt.SetSize(size);
		txt.SetColor(color);		
		texts.put(order, txt);
	}

	public void setText(int order,int placeholder,String text){
		TextData txt= new TextData(placeholder,text);
		texts.put(order, txt);
	}
	
	/**
	 * Changes the stored object in place; putting it back stores the same instance under the same
	 * key.
	 */
	public void setTextSize(int order,int size){
		TextData txt=texts.get(order);
		txt.SetSize(size);
		texts.put(order, txt);
	}
	
	public void setTextColor(int order,int color){
		TextData txt=texts.get(order);
		txt.SetColor(color);
		texts.put(order, txt);
	}	
	
	public String getText(int order){
		TextData txt=  texts.get(order);
		return txt.text;
	}

	public int getTextColor(int order){
		TextData txt=  texts.get(order);
		return txt.color;
	}	

	public int getTextPlaceholder(int order){
		TextData txt=  texts.get(order);
		return txt.placeholder;
	}	
	
	public int getTextSize(int order){
		TextData txt=  texts.get(order);
		return txt.size;
	}	
	
	public Set<Integer> getImages(){
		return images.keySet();
	}	

	public void setImage(int order, int resourceId, int placeholder, String url){
		ImgData img=new ImgData(resourceId,placeholder,url);
		images.put(order, img);
	}
	
	public void setImage(int order,int resourceId, int placeholder, String url,String bgurl){
		ImgData img=new ImgData(resourceId,placeholder,url,bgurl);		
		images.put(order, img);
	}		

	public int getImageResId(int order){
		ImgData img =  images.get(order);
		return img.resourceId;
	}

	public int getImagePlaceholder(int order){
		ImgData img =  images.get(order);
		return img.placeholder;
	}	
	
	public String getImageUrl(int order){
		ImgData img =  images.get(order);
		return img.url;
	}	

	public String getBackgroundUrl(int order){
		ImgData img =  images.get(order);
		return img.bgurl;
	}	

	
	
	public Set<Integer> getImageButtons(){
		return imageButtons.keySet();
	}	
	
	/**
	 * Button entries use the placeholder-and-visibility constructor, so resourceId is 0 and url
	 * null; width and height stay 0 until setImageButtonSize.
	 */
	public void setButtonImage(int order, int placeholder, boolean visible){
		ImgData img=new ImgData(placeholder,visible);
		imageButtons.put(order, img);
	}
	
	/**
	 * Mutates the entry in place, so no put is needed; throws NullPointerException if
	 * setButtonImage was not called first for this order.
	 */
	public void setImageButtonSize(int order, int imgWidth, int imgHeight){
		ImgData img = imageButtons.get(order);
		img.imgwidth=imgWidth;
		img.imgheight=imgHeight;
	}	

	public int getButtonImagePlaceholder(int order){
		ImgData img =  imageButtons.get(order);
		return img.placeholder;
	}

	public boolean getButtonImageVisibility(int order){
		ImgData img =  imageButtons.get(order);
		return img.visible;
	}	

	public int getImageButtonWidth(int order){
		ImgData img =  imageButtons.get(order);
		return img.imgwidth;
		
	}	

	public int getImageButtonHeight(int order){
		ImgData img =  imageButtons.get(order);
		return img.imgheight;
	}		
	
	public Set<Integer> getCheckboxes(){
		return checkboxes.keySet();
	}		
	
	/**
	 * A new CheckboxData starts false, so the state is set right after construction, before
	 * storing.
	 */
	public void setCheckbox(int order, int placeholder,boolean _state){
		CheckboxData cb=new CheckboxData(placeholder);
		cb.state=_state;
		checkboxes.put(order, cb);
	}	
	public void setCheckboxState(int order, boolean state){
		CheckboxData cb=checkboxes.get(order);
		cb.state=state;
	}	
	public boolean getCheckboxState(int order){
		CheckboxData cb=checkboxes.get(order);
		return cb.state;
	}	
	
	public int getCheckboxPlaceholder(int order){
		CheckboxData cb=checkboxes.get(order);
		return cb.placeholder;
	}	
	
	
	/**
	 * Inner, non-static classes, so each instance is tied to a CustomRow; size and color default
	 * to 0 until set.
	 */
	public class TextData {
		public int size=0;
		public int color=0;		
		public int placeholder;
		public String text;
		
		public TextData(int _placeholder, String _text){
			this.placeholder=_placeholder;
			this.text=_text;
		}
		public void SetSize(int _size){
			this.size=_size;
		}
		public void SetColor(int _color){
			this.color=_color;
		}		
	}
	
	/**
	 * Shared by images and image buttons; each constructor fills only its own fields and leaves
	 * the rest at their defaults, so for example visible is true for images.
	 */
	public class ImgData {
		public int imgwidth=0;
		public int imgheight=0;
		public String bgurl=null;
		public boolean visible=true;
		
		public int resourceId;
		public int placeholder;
		public String url;
		
		public ImgData(int _resourceId, int _placeholder, String _url){
			this.resourceId=_resourceId;
			this.placeholder=_placeholder;
			this.url=_url;
		}		
		public ImgData(int _resourceId, int _placeholder, String _url,String _bgurl){
			this.resourceId=_resourceId;
			this.placeholder=_placeholder;
			this.url=_url;
			this.bgurl=_bgurl;
		}		
		public ImgData(int _placeholder, boolean _visible){
			this.placeholder=_placeholder;
			this.visible=_visible;
		}
	}
	
	public class CheckboxData {
		public boolean state=false;
		public int placeholder;
		
		public CheckboxData(int _placeholder){
			this.placeholder=_placeholder;
		}
	}

}
