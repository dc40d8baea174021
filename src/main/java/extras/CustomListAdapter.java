/*
 * Feeds a ListView from a list of CustomRow descriptions, building each row from the row's layout
 * resource. It fills image placeholders (NetworkImageViews, or for a slider a strip of
 * ImageViews), image buttons, texts, checkboxes and an optional background color. Image-button and
 * slider clicks go to ListListener.listButtonClick with the position and a tag, and each slider
 * image that arrives is reported through listLoaded. Checkbox clicks write their state back into
 * the CustomRow, so a rebuilt row shows it again. One ImageLoader is created on the first getView
 * and shared by all rows; the view-array fields are overwritten on each call and hold only the
 * last row built.
 */
package extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Set;

import utiles.Utiles;

public class CustomListAdapter extends BaseAdapter {
	private Activity activity;
	private Context context;
	private LayoutInflater inflater;
	private List<CustomRow> customRow;
	ImageLoader imageLoader;
	Utiles u = new Utiles();
	BitmapTools bitmaptools = new BitmapTools();
	NumberFormat nf;
	private ListListener listener;
	NetworkImageView[] images;
	ImageView[] imageButtons;
	CheckBox[] checkbox;
	TextView[] texts;
	CustomRow cr;
	View gridCell;
	HorizontalScrollView hsv;
	boolean useold = false;

	public CustomListAdapter(Activity _activity, ListListener _listener, List<CustomRow> _customRow) {
		activity = _activity;
		customRow = _customRow;
		listener = _listener;
		context = activity.getBaseContext();
		// Currency format with "$" as the symbol and at most two fraction digits; 3.456 shows as
		// 3.46, placed as the default locale's pattern puts the symbol.
		nf = NumberFormat.getCurrencyInstance();
		nf.setMaximumFractionDigits(2);
		// The cast relies on getCurrencyInstance returning a DecimalFormat, as the standard
		// implementations do.
		DecimalFormatSymbols decimalFormatSymbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
        decimalFormatSymbols.setCurrencySymbol("$");
        ((DecimalFormat) nf).setDecimalFormatSymbols(decimalFormatSymbols); 
	}
	
	public List<CustomRow> getList() {
		return customRow;
	}

	public void useOlds(){
		u.log("using olds");
		useold = true;
	}

	@Override
	public int getCount() {
		return customRow.size();
	}

	@Override
	public Object getItem(int index) {
		return customRow.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		if (inflater == null) inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created on first use because it needs a context from the parent.
		if (imageLoader == null){
			ImageCache imageCache = new LruBitmapCache();
			imageLoader = new ImageLoader(Volley.newRequestQueue(parent.getContext()), imageCache);
		}
		if (convertView == null) {
			gridCell = new View(context);
		} else gridCell = convertView;
		cr = customRow.get(position);
		// Each call inflates cr.layout anew, so the row view never comes from convertView.
		gridCell = inflater.inflate(cr.layout, null);
		// A height of 0 keeps the layout's own params.
		if(cr.height != 0) gridCell.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cr.height));
		
		Set<Integer> imlist = cr.getImages();
		images = new NetworkImageView[imlist.size()];
		if(imlist.size() != 0){
		
			// slider 0 means the images go into NetworkImageView placeholders; otherwise slider is
			// the id of the LinearLayout that receives a strip of new ImageViews.
			if(cr.slider == 0){
				int i = 0;
				for (int k : imlist) {
					// A placeholder of 0 is skipped but i still advances, so that slot of images
					// stays null.
					if(cr.getImagePlaceholder(k) != 0){
						images[i] = (NetworkImageView)gridCell.findViewById(cr.getImagePlaceholder(k));
						// With no resource id the URL is loaded; otherwise the resource is the
						// default image and a null URL makes NetworkImageView show it.
						if(cr.getImageResId(k) == 0) images[i].setImageUrl(cr.getImageUrl(k), imageLoader);
						else{
							images[i].setDefaultImageResId(cr.getImageResId(k));
							images[i].setImageUrl(null, imageLoader);
						}
					}
					i++;
				}
			} else {
				// INSERT CHILDREN TO A LAYOUT (for sliders)
				LinearLayout ll = (LinearLayout)gridCell.findViewById(cr.slider);
				int i = 0;
				// A copy of the first slide is added after the last, as in BannerSlider, and its
				// tag 0 makes clicks on it report order 0.
				final ImageView firstniv = new ImageView(gridCell.getContext());
				firstniv.setTag(0);
				for (int k : imlist) {
					final ImageView niv = new ImageView(gridCell.getContext());
					// The tag is the slide's order in the strip, and both listLoaded and clicks
					// report it.
					niv.setTag(i);
					if(cr.getImageResId(k) == 0){
						final boolean usebackground = cr.fillcanvas;
						imageLoader.get(cr.getImageUrl(k), new ImageListener(){
							@Override
							public void onErrorResponse(VolleyError arg0) {}
							@SuppressLint({ "NewApi", "NewApi", "NewApi" })
							@SuppressWarnings("deprecation")
							@Override
							public void onResponse(ImageContainer response, boolean isImmediate) {
								// A null bitmap is the loader's early in-flight answer and is
								// skipped.
								if(response.getBitmap() != null){
									niv.setImageBitmap(response.getBitmap());
									if((Integer) niv.getTag() == 0) firstniv.setImageBitmap(response.getBitmap());
									if(usebackground){
										// Blurred with radius 15 and used as the background behind
										// the image.
										BitmapDrawable ob = new BitmapDrawable(gridCell.getResources(), bitmaptools.fastblur(response.getBitmap(), 15));
										niv.setBackground(ob);
										if((Integer) niv.getTag() == 0) firstniv.setBackground(ob);
									}
									listener.listLoaded(position, (Integer) niv.getTag());
								}
							}
						});
					} else {
						niv.setImageResource(cr.getImageResId(k));
						if(i == 0) firstniv.setImageResource(cr.getImageResId(k));
					}
					// Every slide has the row's fixed size.
					niv.setLayoutParams(new AbsListView.LayoutParams(cr.width, cr.height));
					niv.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							buttonclick(position, (Integer) v.getTag()); 
						}});
					ll.addView(niv);
					i++;
				}
				firstniv.setLayoutParams(new AbsListView.LayoutParams(cr.width, cr.height));
				firstniv.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						buttonclick(position, (Integer) v.getTag()); 
					}});
				ll.addView(firstniv);
			}
		}
		
		Set<Integer> iblist = cr.getImageButtons();
		imageButtons = new ImageView[iblist.size()];
		if(iblist.size() != 0){
			int i = 0;
			for (int k : iblist) {
				// Each button is looked up by the placeholder id stored for its key.
				imageButtons[i] = (ImageView) gridCell.findViewById(cr.getButtonImagePlaceholder(k));
				u.log("button "+i+" "+cr.getImageButtonWidth(k)+","+cr.getImageButtonHeight(k));
				// A width or height of 0 keeps the size given in the layout.
				if(cr.getImageButtonWidth(k) != 0) imageButtons[i].getLayoutParams().width = cr.getImageButtonWidth(k);
				if(cr.getImageButtonHeight(k) != 0) imageButtons[i].getLayoutParams().height = cr.getImageButtonHeight(k);
				if(cr.getButtonImageVisibility(k)){
					imageButtons[i].setVisibility(View.VISIBLE);
					// The tag is the key k, not the loop index, so button clicks report the key,
					// while slider clicks report the order.
					imageButtons[i].setTag(k);
					imageButtons[i].setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							buttonclick(position, (Integer) v.getTag()); 
						}});
				}
				else imageButtons[i].setVisibility(View.GONE);
				i++;
			}
		}
		
		Set<Integer> tlist = cr.getTexts();
		texts = new TextView[tlist.size()];
		if(tlist.size() != 0){
			int i = 0;
			for (int k : tlist) {
				texts[i] = (TextView) gridCell.findViewById(cr.getTextPlaceholder(k));
				texts[i].setText(cr.getText(k));
				// A color or size of 0 keeps the layout's value; setTextSize here is in sp.
				if(cr.getTextColor(k) != 0) texts[i].setTextColor(cr.getTextColor(k));
				if(cr.getTextSize(k) != 0) texts[i].setTextSize(cr.getTextSize(k));
				i++;
			}
		}
		
		Set<Integer> cblist = cr.getCheckboxes();
		checkbox = new CheckBox[cblist.size()];
		if(cblist.size() != 0){
			int i = 0;
			for (int k : cblist) {
				checkbox[i] = (CheckBox)gridCell.findViewById(cr.getCheckboxPlaceholder(k));
				checkbox[i].setChecked(cr.getCheckboxState(k));
				checkbox[i].setTag(k);
				checkbox[i].setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						CheckBox cb = (CheckBox)view;
						int tag = (Integer)cb.getTag();
						// The row is looked up by position at click time, and its stored state is
						// what getView restores when the row is rebuilt.
						CustomRow customrow = customRow.get(position);
						customrow.setCheckboxState(tag, cb.isChecked());
					}
				});
				i++;
			}
		}

		// "#00" leaves the background alone; any other value goes to Color.parseColor, which
		// accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException otherwise.
		if(!cr.color.equals("#00")){
			gridCell.setBackgroundColor(Color.parseColor(cr.color));
		}

		return gridCell;
	}
	private void buttonclick(int position, int order){
		listener.listButtonClick(position, order);
	}
}
