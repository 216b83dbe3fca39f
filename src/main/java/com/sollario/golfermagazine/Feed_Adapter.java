/*
 * Turns a list of feed XML elements into list rows, each showing a title, an optional intro, an
 * optional date and an optional image. Two item shapes are read: items with a properties child
 * take Name and Intro from it, and others take title, description, pubDate and either an image
 * element or an enclosure's url attribute. Resource booleans choose a mirrored row layout and
 * whether intro and date are used, and changeFeedData swaps the NodeList and refreshes the list.
 */
package com.sollario.golfermagazine;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.droid.englishclubgolfer.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List adapter that binds feed XML items to list rows
 */
public class Feed_Adapter extends BaseAdapter {

	/**
	 * Must be an Activity, since getView casts it to get a layout inflater.
	 */
	Context context;
	NodeList data;
	/**
	 * Read once in the constructor; true selects the mirrored row layout.
	 */
	Boolean righttoleft = false;
	
	public Feed_Adapter(Context c, NodeList d){
		context = c;
		data = d;
		righttoleft = c.getResources().getBoolean(R.bool.right_to_left);
	}

	public void changeFeedData(NodeList feedXmlData) {
		this.data = feedXmlData; 	
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// A null NodeList gives an empty list instead of failing on getLength.
		return data == null ? 0 : data.getLength();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView img;
		TextView TV;


		// check to see if convertView was passed in

		if (convertView == null){ // if its null, get a new view to populate
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			// A new row is inflated only when no recycled one is given; parent supplies layout
			// parameters while attaching is left to the list.
			convertView = inflater.inflate(!righttoleft ? R.layout.feed_item : R.layout.feed_item_reversed, parent,false);
		}

		String title = "";
		String intro = "";
		String imageURL = "";
		String pubDate = "";
		
		// get the row data we need

		Element feed_item_element = (Element) data.item(position);
		Element feed_item_properties_element = (Element) feed_item_element.getElementsByTagName("properties").item(0);
		
		// In the properties shape pubDate and imageURL stay empty, so the date and icon are hidden
		// below.
		if(feed_item_properties_element!=null){
			title =  feed_item_properties_element.getElementsByTagName("Name").item(0).getTextContent();
			intro =  feed_item_properties_element.getElementsByTagName("Intro").item(0).getTextContent();
		}else{
			// title, description and pubDate are each optional in a feed item; a missing one shows empty.
			if(feed_item_element.getElementsByTagName("title").item(0) != null)
				title = feed_item_element.getElementsByTagName("title").item(0).getTextContent();
			if(context.getResources().getBoolean(R.bool.use_intro) && feed_item_element.getElementsByTagName("description").item(0) != null)
				intro = feed_item_element.getElementsByTagName("description").item(0).getTextContent();
			if(context.getResources().getBoolean(R.bool.use_pubdate) && feed_item_element.getElementsByTagName("pubDate").item(0) != null)
				pubDate = feed_item_element.getElementsByTagName("pubDate").item(0).getTextContent();
			if(feed_item_element.getElementsByTagName("image").item(0) != null){
				imageURL = feed_item_element.getElementsByTagName("image").item(0).getTextContent();
			}else{
				// items without an image or enclosure simply show no icon
				Node enclosure = feed_item_element.getElementsByTagName("enclosure").item(0);
				// Only the first enclosure's url attribute is used; for example an enclosure with
				// url="a.jpg" yields "a.jpg".
				Node urlName = enclosure != null ? enclosure.getAttributes().getNamedItem("url") : null;
				if(urlName != null){
					imageURL = urlName.getTextContent();
				}
			}
		}

		// populate the row variables into the xml views
		TV = (TextView) convertView.findViewById(R.id.feed_title);
		// Every view's text and visibility is set on each call because a recycled row still
		// carries the previous item's state.
		TV.setText(title == null ? "" : title);

		TV = (TextView) convertView.findViewById(R.id.feed_intro);
		TV.setText(Html.fromHtml(intro == null ? "" : intro));
		// Html.fromHtml renders markup in the intro instead of showing raw tags; the view is
		// hidden entirely when use_intro is off.
		TV.setVisibility(context.getResources().getBoolean(R.bool.use_intro) ? View.VISIBLE : View.GONE );		
		
		
		TV = (TextView) convertView.findViewById(R.id.feed_pub_date);
		
		// The date shows only when enabled and non-empty; otherwise GONE frees its space in the
		// row.
		if(context.getResources().getBoolean(R.bool.use_pubdate) && pubDate != null && !pubDate.isEmpty()){
			TV.setText(Html.fromHtml(pubDate));
			TV.setVisibility(View.VISIBLE);
		}else{
			TV.setVisibility(View.GONE); 
		}

		img = ((ImageView)convertView.findViewById(R.id.feed_icon));
		
		if(imageURL != null && !imageURL.isEmpty()){
			img.setVisibility(View.VISIBLE);
			// UrlImageViewHelper loads the image from the URL in the background, with the launcher
			// icon from the captcha library's resources as the default drawable.
			UrlImageViewHelper.setUrlDrawable(img, imageURL, com.sollario.captcha.R.drawable.ic_launcher); 
		}else{
			img.setVisibility(View.GONE);
		}

		// return the view, populated with data for the list view
		return convertView;
	}
}
