/*
 * Shows a map page whose locations come from an XML file named by the launching intent's "page"
 * extra, and offers turn-by-turn directions to one of them. onCreate parses the page's locations
 * into Location objects, builds pin overlays in the same order, frames the map around them and
 * builds the button layout in code. The selected destination lives in selectedLatitude and
 * selectedLongitude: it defaults to the nearest location (or the first one when there is no fix)
 * until a pin tap sets it and raises mHasOverridenDefault. onResume and onPause switch the compass
 * and location tracking on and off as a pair.
 */
package com.alvatec.pocketpush;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocationMap extends MapActivity {
	
	/**
	 * Parsed in document order; pin indexes in myOverlays match these indexes, and onTap relies on
	 * that.
	 */
	ArrayList<Location> mAllLocations;
	private MapView mMap;
	private LocationOverlay mLocation;
	/**
	 * Once true, the direction button keeps the tapped pin's coordinates instead of recomputing
	 * the nearest location.
	 */
	private boolean mHasOverridenDefault;
	/**
	 * Destination for the navigation intent; 0.0 in both means no destination.
	 */
	double selectedLatitude, selectedLongitude;
	private final String Release_API_Key = "YOUR_RELEASE_MAPS_API_KEY";
	private final String Debug_API_Key   = "YOUR_DEBUG_MAPS_API_KEY";
	/**
	 * Background colors for the Classic/Satellite toggle: the active mode gets Selected_Color, the
	 * other Idle_Color.
	 */
	int Idle_Color = Color.rgb(65, 65, 65);
	int Selected_Color = Color.rgb(128, 128, 128);
	
	private PocketPushApp mApp;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mApp = (PocketPushApp)getApplicationContext();

		String pageName = getIntent().getStringExtra("page");
		
		// A missing or unknown page closes the activity at once, before any view is built.
		if (pageName == null) {
			mApp.logDebug("LocationMap.onCreate", "no page specified");
			finish();
			return;
		}
		
		Node pageNode = mApp.mPayload.getPageNode(pageName);

		if (pageNode == null) {
			mApp.logDebug("LocationMap.onCreate", "unknown page specified '" + pageName + "'");
			finish();
			return;
		}

		int bgColor = mApp.mPayload.parseColor(pageNode, "bgColor", Color.BLACK);
		String bgImage = mApp.mPayload.parseFilename(pageNode, "bgImage", "pages/");

		String filePath = mApp.mPayload.parseFilename(pageNode, "filePath", "pages/");
		
		// Must run before setupMap and set_lat_and_long, which both read mAllLocations.
		mAllLocations = getAllLocations(pageName, filePath);
		mMap =new MapView(this,
				 (mApp.isReleaseBuild() ? Release_API_Key : Debug_API_Key));
		mMap.setBuiltInZoomControls(true);
		mMap.setClickable(true);
		mMap.setEnabled(true);
		List<Overlay> mapOverlays=  mMap.getOverlays();
		mHasOverridenDefault = false;
		mLocation = new LocationOverlay(this,mMap);
		mLocation.enableCompass();
        mLocation.enableMyLocation();
        setupMap();
        // Picks an initial destination; it may fall back to the first location, because a location
        // fix is often not ready yet.
        set_lat_and_long();
        final Drawable marker = getResources().getDrawable(R.drawable.locationpin);
        ImageButton Direction = new ImageButton(this);
        Drawable image = getResources().getDrawable(R.drawable.navigation);
        Direction.setBackgroundDrawable(image);
        final Context map = this;
        Direction.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Without a pin tap, the nearest location is recomputed on each press, so a fix
				// that arrived later is used.
				if(!mHasOverridenDefault)
					set_lat_and_long();
				// Both coordinates must be nonzero, so the 0.0 value that set_lat_and_long gives
				// an empty list falls through to the toast below.
				if(selectedLatitude != 0 && selectedLongitude != 0)
				{
					try{
				    	  map.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + selectedLatitude + "," + selectedLongitude)));
				    	  
				      }
				      catch(Exception e){
				    	  new AlertDialog.Builder(LocationMap.this)
		    	             .setMessage("You currently don't have Google Maps installed, but it's required in order to get turn-by-turn directions. Would you like to download it now?")
		    	             .setCancelable(false)
		    	             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    	                         public void onClick(DialogInterface dialog, int id) {
		    	                     	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));   	 
		    	                     	
		    	                     	try {
		    	                     	  LocationMap.this.startActivity(intent);
		    	                     	} catch (ActivityNotFoundException e) {
		    	                     	  Toast.makeText(LocationMap.this, "The Android Market is required to automatically download Google Maps. Please install it manually.", Toast.LENGTH_LONG).show();
		    	                     	}
		    	                         	dialog.cancel();
		    	                         }
		    	                     })    	     
		    	             .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	                         public void onClick(DialogInterface dialog, int id) {
		    	                              dialog.cancel();
		    	                         }
		    	                     })    	     
		    	             .show();
				      }
				}
				else	   
					Toast.makeText(LocationMap.this, "There are no locations available to get directions to.", Toast.LENGTH_LONG).show();  
			}
        	
        });
        LinearLayout directionLayout = new LinearLayout(this);
        directionLayout.setOrientation(LinearLayout.HORIZONTAL);
        directionLayout.setGravity(Gravity.RIGHT);
        directionLayout.addView(Direction);
        	
		
		// Pins are added only when there are locations; the user-location overlay is added either
		// way, after the pins, so it draws above them.
		if(mAllLocations.size() != 0)
		{
			myOverlays itemizedoverlay = new myOverlays(marker,this);
			for (int i =0; i< mAllLocations.size(); i++)
			{
				String Address ="";
				for (int j=0; j< mAllLocations.get(i).Address.size(); j++)
				{
					// Address lines are joined with single spaces, leaving a trailing space, and
					// become the pin's snippet shown in the tap dialog.
					Address +=  mAllLocations.get(i).Address.get(j) + " ";
				}
				// GeoPoint takes integer microdegrees: a latitude of 37.4219 becomes 37421900.
				GeoPoint point = new GeoPoint((int)(mAllLocations.get(i).Latitude*1e6),(int)(mAllLocations.get(i).Longitude*1e6));
				OverlayItem overlayitem = new OverlayItem(point, mAllLocations.get(i).locationTitle, Address);
				itemizedoverlay.addOverlay(overlayitem);		
			}	
			
			mapOverlays.add(itemizedoverlay);
		}
		mapOverlays.add(mLocation);
		
		LinearLayout ButtonLayout = new LinearLayout(this);
		ButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		ButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		final Button Classic= new Button(this);
		final Button Satellite = new Button(this);
		Classic.setText("Classic");
		Classic.setTextColor(Color.WHITE);
		Classic.setBackgroundColor(Selected_Color);
		Classic.setOnTouchListener(new View.OnTouchListener(){
			 // Fires for every touch event and consumes it; repeated calls just set the same mode
			 // and colors again.
			 public boolean onTouch(View v, MotionEvent event) {
				 mMap.setSatellite(false);
				 Classic.setBackgroundColor(Selected_Color);
				 Satellite.setBackgroundColor(Idle_Color);
				 return true;
			 }
		 });
		Satellite.setText("Satellite");
		Satellite.setTextColor(Color.WHITE);
		Satellite.setBackgroundColor(Idle_Color);
		Satellite.setOnTouchListener(new View.OnTouchListener(){
			 public boolean onTouch(View v, MotionEvent event) {
				 mMap.setSatellite(true);
				 Satellite.setBackgroundColor(Selected_Color);
				 Classic.setBackgroundColor(Idle_Color);
				 return true;
			 }
		 });
		// The map starts in classic mode, matching the Classic button's initial highlight.
		mMap.setSatellite(false);
		Classic.setBackgroundColor(Selected_Color);
		ButtonLayout.addView(Classic);
		ButtonLayout.addView(Satellite);
		RelativeLayout map_layout = new RelativeLayout(this);
        RelativeLayout buttons = new RelativeLayout(this); 
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The id lets the map's BELOW rule refer to this container, so the map sits under the
        // toggle buttons.
        buttons.setId(1001);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttons.addView(ButtonLayout);
        buttons.setLayoutParams(params);
        RelativeLayout directionHolder = new RelativeLayout(this);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        directionHolder.addView(directionLayout);
        directionHolder.setLayoutParams(params1);
        mMap.setId(1004);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The map fills the width and bottom of the screen under the toggle bar; the direction
        // button sits at the top right.
        params2.addRule(RelativeLayout.BELOW, 1001);
        mMap.setLayoutParams(params2);
		map_layout.addView(mMap);
        map_layout.addView(buttons);
        map_layout.addView(directionHolder);
        this.setContentView(map_layout);
	}
	/**
	 * With no locations the destination is 0,0; with no fix it is the first location; otherwise it
	 * is the nearest one.
	 */
	void set_lat_and_long(){
		GeoPoint _my_location = mLocation.getMyLocation();
		if(mAllLocations.size() == 0){
			selectedLatitude = 0.0;
			selectedLongitude = 0.0;
		}
	
		else
		{
			if(_my_location == null){
				selectedLatitude = mAllLocations.get(0).Latitude;
				selectedLongitude = mAllLocations.get(0).Longitude;
			}
			else{
				Location _closestLocation = get_closest_location();
				selectedLatitude = _closestLocation.Latitude;
				selectedLongitude = _closestLocation.Longitude;
			
			}
		}
		
	}
	/**
	 * Compares plain Euclidean distance in degrees, which is enough to rank nearby points.
	 * Example: a location at (40.0, -74.0) and a fix at (40.3, -74.4) give sqrt(0.09 + 0.16) =
	 * 0.5. The -1.0 sentinel makes the first location the initial best. Callers must ensure a fix
	 * exists; an empty list returns null.
	 */
	Location get_closest_location()
	{
		GeoPoint _my_location = mLocation.getMyLocation();
		double distance = -1.0;
		Location _closest_location = null;
		for(int i=0;i<mAllLocations.size();i++)
		{
			double curr_lat = Math.abs(mAllLocations.get(i).Latitude - (_my_location.getLatitudeE6()/1E6));
				   curr_lat = curr_lat*curr_lat;
			double curr_long = Math.abs(mAllLocations.get(i).Longitude - (_my_location.getLongitudeE6()/1E6));
				   curr_long = curr_long * curr_long;
			if(Math.sqrt(curr_lat + curr_long) < distance || distance == -1.0)
			{
				distance = Math.sqrt(curr_lat + curr_long);
				_closest_location =mAllLocations.get(i);
			}
		}
		return _closest_location;
	}
	/**
	 * Frames every location: zero locations leave the map as it is, one centers at zoom level 17,
	 * and more center on the bounding box.
	 */
	void setupMap()
	{
		if(mAllLocations.size() > 1)
		{
			double max_lat = mAllLocations.get(0).Latitude, max_long = mAllLocations.get(0).Longitude, min_lat = mAllLocations.get(0).Latitude, min_long = mAllLocations.get(0).Longitude;
			for(int i=0;i<mAllLocations.size();i++)
			{
				double curr_lat = mAllLocations.get(i).Latitude;
				double curr_long = mAllLocations.get(i).Longitude;
				if(curr_lat > max_lat)
					max_lat = curr_lat;
				if(curr_lat < min_lat)
					min_lat = curr_lat;
				if(curr_long > max_long)
					max_long = curr_long;
				if(curr_long < min_long)
					min_long = curr_long;

			}
			// Example: latitudes 40.0 to 40.2 and longitudes -74.4 to -74.0 give a center of
			// (40.1, -74.2).
			GeoPoint center = new GeoPoint((int)(((max_lat+min_lat)/2)*1E6), (int)(((max_long + min_long)/2) * 1E6));
			mMap.getController().animateTo(center);
			double delta_lat = max_lat - min_lat;
			double delta_long = max_long - min_long;
			// The span is doubled to leave a margin: the example above requests 400000 by 800000
			// microdegrees.
			mMap.getController().zoomToSpan(((int)(delta_lat*1E6))*2,((int)(delta_long*1E6))*2);
		}
		else if(mAllLocations.size() == 1)
		{
			GeoPoint center = new GeoPoint((int)(mAllLocations.get(0).Latitude*1E6), (int)(mAllLocations.get(0).Longitude*1E6));
			mMap.getController().animateTo(center);
			mMap.getController().setZoom(17);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    mLocation.enableCompass();
        mLocation.enableMyLocation();
        // Framing again on resume restores the view to cover all locations after the user has
        // panned away.
        setupMap();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Turns off the updates that onResume (or onCreate) enabled, so sensors do not run while
	    // the activity is in the background.
	    mLocation.disableCompass();
        mLocation.disableMyLocation();
	}
	
	
	/**
	 * Required by MapActivity; this map never shows a route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	
	/**
	 * Gathers the "Location" children of every "Locations" element in document order; a null
	 * document gives an empty list.
	 */
	ArrayList<Node> getLocationNode(String page,Document mLocationDocument)
	{
		ArrayList<Node> all_nodes = new ArrayList<Node>();
		
		if(mLocationDocument != null)	
		{
			NodeList nodes = mLocationDocument.getElementsByTagName("Locations");
			if (nodes != null)
			{
				int len = nodes.getLength();
				for (int i = 0; i < len; i++)
				{
					for(Node node : ParseXML.getChildren(nodes.item(i),"Location"))
						all_nodes.add(node);
					
				}
			}
		}
		return all_nodes;
	}
	ArrayList<Node> getAddressLineNodes(Node current)
	{
		ArrayList<Node> all_nodes = new ArrayList<Node>();
		for(Node node : ParseXML.getChildren(current,"AddressLine"))
			all_nodes.add(node);
		return all_nodes;
	}
	/**
	 * Builds one Location per XML node. Missing coordinates default to 0.0, and the address lines
	 * keep their XML order.
	 */
	ArrayList<Location> getAllLocations(String page,String filepath)
	{
		ArrayList<Location> to_return = new ArrayList<Location>();
		
		// A null document here just leads to an empty result through getLocationNode.
		Document mLocationDocument = mApp.mPayload.readDocument(filepath);
		ArrayList<Node> locationNode = getLocationNode(page,mLocationDocument);
		for(int i=0;i< locationNode.size();i++)
		{
			double longitude = mApp.mPayload.parseDouble(locationNode.get(i), "longitude", 0.0F);
			double latitude = mApp.mPayload.parseDouble(locationNode.get(i), "latitude", 0.0F);
			String  name = mApp.mPayload.parseString(locationNode.get(i), "locationName");
			String title = mApp.mPayload.parseString(locationNode.get(i), "title");
			ArrayList<String> address_lines = new ArrayList<String>();
			ArrayList<Node> AddressList = getAddressLineNodes(locationNode.get(i));
			for(int j=0;j<AddressList.size();j++)
			{
				address_lines.add(ParseXML.getData(AddressList.get(j)));
			}
			to_return.add(new Location(name, title,latitude,longitude, address_lines));
		}
		return to_return;
	}
	/**
	 * Holds the location pins. Items are read back by index through createItem and size.
	 */
	class myOverlays extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
        private Context mContext;

        public myOverlays(Drawable defaultMarker, Context context) {
                // boundCenterBottom puts the marker's bottom center, the pin tip, on the
                // coordinate.
                super(boundCenterBottom(defaultMarker));
                mContext = context;
        }

        public void addOverlay(OverlayItem overlay) {
                mOverlays.add(overlay);
                // populate must run after each add so ItemizedOverlay picks up the new item
                // through size and createItem.
                populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
                return mOverlays.get(i);
        }

        public int size() {
                return mOverlays.size();
        }
        @Override
        protected boolean onTap(int index) {
        	// Marks a manual choice so the direction button stops replacing it with the nearest
        	// location.
        	mHasOverridenDefault = true;
          OverlayItem item = mOverlays.get(index);
          // Reading mAllLocations with the overlay index works because onCreate adds pins in the
          // same order as the list.
          selectedLatitude = mAllLocations.get(index).Latitude;
          selectedLongitude = mAllLocations.get(index).Longitude;
          AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
          dialog.setCancelable(true);
          dialog.setTitle(item.getTitle());
          dialog.setMessage(item.getSnippet());
          dialog.show();
          return true;
        }

}
	
}
