/*
 * Opens the location map as the app does and checks its pins, the directions it starts, the map
 * mode buttons, a location's round trip through text, and the case with no locations. Each test
 * reaches LocationMap only through DispatchActivity, so page dispatch is tested along the way.
 */
package com.alvatec.pocketpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.maps.MapView;

public class LocationMapTest extends AppTest {

	/** Opens location_map as the launcher's list does: the dispatcher hands it to LocationMap. */
	private LocationMap open() {
		Intent intent = new Intent(app(), DispatchActivity.class).putExtra("page", "location_map");
		Activity dispatch = Robolectric.buildActivity(DispatchActivity.class, intent).setup().get();
		// The dispatcher must forward to LocationMap. Its intent, extras included, is then what
		// builds the map activity.
		Intent started = Shadows.shadowOf(dispatch).getNextStartedActivity();
		assertEquals(LocationMap.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(LocationMap.class, started).setup().get();
	}

	private static void pressDirections(LocationMap map) {
		// The directions button is taken to be the first child of the first child of the layout's
		// child 2. Reordering that layout breaks every test that uses this helper.
		ViewGroup layout = (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) ((ViewGroup) layout.getChildAt(2)).getChildAt(0)).getChildAt(0).performClick();
	}

	private static String nextNavigation(LocationMap map) {
		Intent intent = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The target is the intent's data, a google.navigation:q=latitude,longitude string.
		return intent.getDataString();
	}

	@Test
	public void pinsAndDirectionsToNearestThenTappedPin() {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The fix lies 0.15 degrees of latitude from South Store at 38.75, but 1.6 from North
		// Store at 40.5.
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.9);
		fix.setLongitude(-3.4);
		fix.setTime(1000);
		Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		LocationMap map = open();
		MapView view = (MapView) map.findViewById(1004);
		// Index 0 holds the pins; the second overlay is not examined here.
		assertEquals(2, view.getOverlays().size());
		LocationMap.myOverlays pins = (LocationMap.myOverlays) view.getOverlays().get(0);
		assertEquals(2, pins.size());
		assertEquals("North Store", pins.createItem(0).getTitle());
		// Each address line is followed by one space, so the snippet ends in a space.
		assertEquals("1 North Street Northtown ", pins.createItem(0).getSnippet());
		assertEquals("South Store", pins.createItem(1).getTitle());
		assertEquals("2 South Road Southtown ", pins.createItem(1).getSnippet());

		// the fix lies near the second location, not the first one taken without a fix
		pressDirections(map);
		assertEquals("google.navigation:q=38.75,-3.5", nextNavigation(map));

		// Tapping pin 0 opens its dialog and also makes North Store the directions target in place
		// of the nearest location.
		pins.onTap(0);
		ShadowAlertDialog dialog = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("North Store", dialog.getTitle().toString());
		assertEquals("1 North Street Northtown ", dialog.getMessage().toString());
		pressDirections(map);
		assertEquals("google.navigation:q=40.5,-3.25", nextNavigation(map));
	}

	/**
	 * Returns the first Button under the view whose text matches exactly, or null.
	 */
	private static Button button(View view, String text) {
		for (Button button : ContentPagesTest.find(view, Button.class, new ArrayList<Button>()))
			if (button.getText().toString().equals(text))
				return button;
		return null;
	}

	@Test
	public void classicAndSatelliteButtonsSwitchTheMapMode() throws Exception {
		LocationMap map = open();
		View content = map.findViewById(android.R.id.content);
		// The map mode is read from MapView's private mSatellite field by reflection.
		Field satellite = MapView.class.getDeclaredField("mSatellite");
		satellite.setAccessible(true);
		// Satellite comes first and then Classic, so the mode is switched on and back off. Each
		// button is checked both as the pressed one and as the other one.
		for (String mode : new String[] { "Satellite", "Classic" }) {
			// a tap where the button shows on screen, through the window: nothing covers it
			Button pressed = button(content, mode);
			int[] at = new int[2];
			pressed.getLocationInWindow(at);
			// The tap is sent through the decor view at the button's window position, as a finger
			// would send it, so any view laid over the button would catch it instead.
			ContentPagesTest.tap(map.getWindow().getDecorView(), at[0] + pressed.getWidth() / 2, at[1] + pressed.getHeight() / 2);
			assertNull(Shadows.shadowOf(map).getNextStartedActivity());
			assertEquals(mode.equals("Satellite"), satellite.get(map.findViewById(1004)));
			assertEquals(map.Selected_Color, ((ColorDrawable) pressed.getBackground()).getColor());
			Button other = button(content, mode.equals("Satellite") ? "Classic" : "Satellite");
			assertEquals(map.Idle_Color, ((ColorDrawable) other.getBackground()).getColor());
		}
	}

	@Test
	public void aLocationReadsBackFromItsText() {
		Location back = Location.String_to_Location(Location.Location_to_String(
				new Location("north", "North Store", 40.5, -3.25, Arrays.asList("1 North Street", "Northtown"))));
		assertEquals("north", back.locationName);
		assertEquals("North Store", back.locationTitle);
		// A tolerance of 0 works because 40.5 is exact in binary.
		assertEquals(40.5, back.Latitude, 0);
		assertEquals(Arrays.asList("1 North Street", "Northtown"), back.Address);
	}

	@Test
	public void noLocationsTellsNoneAvailable() throws Exception {
		// a locations file under the files folder takes the bundled one's place
		File file = new File(app().getFilesDir(), "payload/pages/locations/locations.xml");
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write("<Locations/>");
		writer.close();

		LocationMap map = open();
		// With an empty Locations element the map has one overlay rather than two.
		assertEquals(1, ((MapView) map.findViewById(1004)).getOverlays().size());
		pressDirections(map);
		assertNull(Shadows.shadowOf(map).getNextStartedActivity());
		assertEquals("There are no locations available to get directions to.", ShadowToast.getTextOfLatestToast());
	}
}
