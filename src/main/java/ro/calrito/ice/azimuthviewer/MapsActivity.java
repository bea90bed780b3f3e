/*
 * Shows a Google map with a draggable origin marker (point A) and numbered direction markers, each
 * joined to A by a straight polyline, so a user can read or set the azimuth and distance from A to
 * each point. Five HashMaps keyed by the same direction number hold each direction's point,
 * marker, polyline and the marker and polyline ids, and every add, drag, edit and delete path
 * keeps them in step. onCreate requests the map asynchronously, and onMapReady places A, wires the
 * drag listener and may load a pending shared map, so the map-touching methods only work after
 * onMapReady has run. Server work (save, load, list, rename, delete, share) goes through
 * SetupRequestTask, which builds a GET query and dispatches the reply on its action string to the
 * list dialogs or to loadSetupData. The point editor converts coordinates between Decimal, DMS and
 * DM.m and, for directions, keeps coordinates, azimuth and length in sync through one TextWatcher.
 */
package ro.calrito.ice.azimuthviewer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.google.maps.android.ui.IconGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The activity registers itself as the handler for map long-clicks, marker clicks, polyline
 * clicks, Street View long-clicks and map readiness; onMapReady and setupMap attach these
 * callbacks once the map and panorama exist.
 */
public class MapsActivity extends AppCompatActivity implements GoogleMap.OnMapLongClickListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnPolylineClickListener,
		StreetViewPanorama.OnStreetViewPanoramaLongClickListener, OnMapReadyCallback {

    /**
     * Static, so it outlives this activity instance; loadSetupData fills it, editComments changes
     * it, saveSetup sends it and clearMap empties it.
     */
    public static String mapComments = "";

	// *********************************************
	// ATTRIBUTES

	// Location and direction
	private GoogleMap map;
	/**
	 * The Street View container; it starts hidden in setupMap and becomes visible through
	 * moveStreetView on a map long-press.
	 */
	StreetViewPanoramaView streetView = null;
	/**
	 * Stays null until the asynchronous panorama callback in setupMap fires, which is why
	 * moveStreetView returns early while it is null.
	 */
	StreetViewPanorama streetViewPanorama = null;
	/**
	 * The origin of every direction; polylines, bearings, distances and rescaling all measure from
	 * it, so it must be set before any direction is drawn or edited.
	 */
	LatLng pointA = null;
	/**
	 * Created by setPointA; clearMap and setPointA replace it with a new marker instead of reusing
	 * the old one.
	 */
	Marker pointAMarker = null;
	/**
	 * Marker id of point A, compared in the click and drag handlers to tell point A apart from
	 * direction markers.
	 */
	String pointAMarkerId = "";

	// Keep track of polyline and marker
	private HashMap<Integer,LatLng> directionPoints = new HashMap<Integer,LatLng>();
	/**
	 * All five maps share one key, the direction number shown on the marker; addDirection fills
	 * every map and the polyline delete dialog removes every entry, while markerIds keys drive
	 * iteration in redrawDirections, rescaleLines, zoomToFitAll and nextDirectionKey.
	 */
	private HashMap<Integer,Marker> directionMarkers = new HashMap<Integer,Marker>();
	private HashMap<Integer,Polyline> directionPolylines = new
			HashMap<Integer,Polyline>();
	/**
	 * Marker ids per direction, used by findDirectionKey to map a clicked or dragged marker back
	 * to its direction number.
	 */
	private HashMap<Integer, String> markerIds = new HashMap<Integer, String>();
	private HashMap<Integer, String> polylineIds = new HashMap<Integer, String>();

    // Edit pop-up
	String focusedField = "coords";
	/**
	 * One of "Decimal", "DMS" or "DM.m"; it tells the point editor which group of fields is
	 * visible and holds the live coordinates, and showPointEditor resets it to "Decimal" each time
	 * the dialog opens.
	 */
	String coordinateFormat = "Decimal";

    // Current setup, name, id
	String mapName            = "";
	/**
	 * Server id of the loaded or saved map; 0 means no server copy is known, which makes the Save
	 * menu item fall through to Save As.
	 */
	int    setupId            = 0;
	TextView mapNameView      = null;

	// User parameters
	boolean userLoggedIn         = false;
	/**
	 * Sent as the user parameter of every server request; onCreate sends the user to login when
	 * this does not pass LoginActivity.isValidEmail.
	 */
	String userEmail             = "";
	String userName              = "";

	// Setup list
	public ArrayAdapter setupListAdapter = null;
	public ListView     setupListView    = null;
	public String       selectedItem     = "";
	/**
	 * Index of the highlighted row in the load or save list; -1 means nothing is selected, and the
	 * row adapters compare it in getView to pick the highlight colour.
	 */
	public int          selectedPosition = -1;
	/**
	 * Colon-separated list of checked row positions in the manage dialog, for example "0:2" when
	 * the first and third rows are ticked; empty when none is ticked.
	 */
	String selectedMapIndices = "";
	/**
	 * Server id of the map chosen for renaming, kept between the Rename button and the confirm
	 * button of the manage dialog.
	 */
	int    renameSetupId      = 0;

	// Setup save
	public SetupRequestTask currentTask = null;
	/**
	 * Name of the last started server action; each SetupRequestTask copies its own action, so the
	 * reply dispatch does not depend on this field.
	 */
	public String action                = "";
	/**
	 * Created lazily by setProgressVisible and reused for every request.
	 */
	ProgressDialog progressDialog       = null;

	// *********************************************
	// FUNCTIONS

	private void restoreState (Bundle instantState) {
		// Keys match those written in onSaveInstanceState; onCreate calls this after reading the
		// intent extras, so saved state wins over the intent.
		if (instantState != null) {
			userLoggedIn = instantState.getBoolean("user_logged_in");
			userEmail    = instantState.getString("user_email");
			userName     = instantState.getString("user_name");
		}
	}

	/**
	 * Shown only after both permissions of request code 100 are granted in
	 * onRequestPermissionsResult.
	 */
	private void showStartupDialog () {

		new StartupDialog(this).show(new StartupDialog.Listener() {});

	}

	/**
	 * One dialog instance is kept and shown or dismissed on demand; it is cancelable, so the user
	 * can close it while the request carries on.
	 */
	private void setProgressVisible(boolean isVisible) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}

		if (isVisible) {
			progressDialog.setTitle("Contacting server");
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(true);
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}

	private void moveStreetView(LatLng streetViewCurrent) {

		if (streetViewPanorama == null) return; // It may be null if not ready

		// Copies the current camera and flattens tilt, zoom and bearing to 0 with a 0 ms
		// animation, so each new spot opens with a level, unzoomed view.
		StreetViewPanoramaCamera.Builder builder =
				new StreetViewPanoramaCamera.Builder(
						streetViewPanorama.getPanoramaCamera());
		builder.tilt(0);
		builder.zoom(0);
		builder.bearing(0);
		streetViewPanorama.animateTo(builder.build(), 0);

		// Asks for the panorama nearest to the point within a 300 metre radius.
		streetViewPanorama.setPosition(streetViewCurrent, 300);
		streetViewPanorama.setStreetNamesEnabled(true);
		streetView.setVisibility(View.VISIBLE);

	}

	/**
	 * Takes radians, not degrees: it converts to degrees and shifts into the range 0 to 360; for
	 * example atan2 giving -PI/2 becomes -90, then (-90 + 360) % 360 = 270.
	 */
	public static double normalizeBearing(double initialBearing) {
		return (radiansToDegrees(initialBearing) + 360) % 360;
	}

	public static double radiansToDegrees(double radians) {
		return (radians * 180 / Math.PI);
	}

	public static double degreesToRadians(double degrees) {
		return (degrees * Math.PI / 180);
	}

	/**
	 * Rounds to the given number of decimal places rather than significant digits: 123.4567 with 2
	 * gives scale 100, round(12345.67) = 12346, result "123.46"; Double.toString can still switch
	 * to exponent form for very small or very large values.
	 */
	public static String formatDouble(double num, int significantDigits) {
		double scale = Math.pow(10, significantDigits);

		double shortMe = Math.round(num * scale);
		double shortedNum = shortMe / scale;

		return Double.toString(shortedNum);
	}

	/**
	 * Initial great-circle bearing from start to end in degrees clockwise from north, range 0 to
	 * 360; for example from (0,0) to (0,1) longDiff is positive and x is 0, so atan2 gives PI/2
	 * and the result is 90 (east).
	 */
	public static double bearingBetween(LatLng startPoint, LatLng endPoint) {
		double latitude1 = degreesToRadians(startPoint.latitude);
		double latitude2 = degreesToRadians(endPoint.latitude);
		double longDiff = degreesToRadians(endPoint.longitude - startPoint.longitude);
		double y = Math.sin(longDiff) * Math.cos(latitude2);
		double x = (Math.cos(latitude1) * Math.sin(latitude2) - (Math.sin(latitude1)
				* Math.cos(latitude2) * Math.cos(longDiff)));

		return normalizeBearing(Math.atan2(y, x));
	}

	// Most recent last known location over all providers
	public static Location getLastKnownBestLocation(Context mContext) {
		// Asks every provider, enabled or not, for its cached fix and keeps the newest; returns
		// null when no provider has one.
		LocationManager mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		Location bestLocation = null;
		List<String> providers = mLocationManager.getAllProviders();
		for (String provider : providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);

			// While bestLocation is still null it takes l even when l is null, so a later provider
			// can still supply a fix; after that only a non-null, strictly newer fix replaces it.
			if (bestLocation == null
					|| (l != null && l.getTime() > bestLocation.getTime())) {
				bestLocation = l;
			}
		}
		return bestLocation;
	}

	public static LatLng destinationPoint(LatLng startPoint, double direction,
			double distance) {
		/*
		 * Circle = 2 * pi * R ; pi = 3.141592 ; R = 6371000;
		 */

		direction = degreesToRadians(direction);
		// Spherical destination formula on a sphere of radius 6371000 m: direction is in degrees,
		// distance in metres, and distance / 6371000 is the angular distance in radians. Example:
		// from (0,0), direction 0, distance 111195 m gives about 0.01745 rad, which is 1 degree,
		// so the result is about (1, 0).
		double latitude = degreesToRadians(startPoint.latitude);
		double longitude = degreesToRadians(startPoint.longitude);
		double latitude2, longitude2;
		latitude2 = Math.asin(Math.sin(latitude)
				* Math.cos(distance / (6371000.0))
				+ Math.cos(latitude) * Math.sin(distance / (6371000.0))
				* Math.cos(direction));
		// The longitude result is not wrapped, so a line crossing the 180 degree meridian can
		// produce a value beyond +/-180.
		longitude2 = longitude
				+ Math.atan2(
						Math.sin(direction) * Math.sin(distance / (6371000.0))
								* Math.cos(latitude),
						Math.cos(distance / (6371000.0)) - Math.sin(latitude)
								* Math.sin(latitude2));
		latitude2 = radiansToDegrees(latitude2);
		longitude2 = radiansToDegrees(longitude2);
		LatLng point2 = new LatLng(latitude2, longitude2);
		return point2;
	}

	/**
	 * Haversine distance in metres on the same 6371000 m sphere; from (0,0) to (0,1) it gives
	 * about 111195 m, which also makes it the inverse check for destinationPoint.
	 */
	public static double distanceBetween(LatLng from, LatLng to) {
		double dLat = degreesToRadians(to.latitude - from.latitude);
		double dLon = degreesToRadians(to.longitude - from.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(degreesToRadians(from.latitude))
				* Math.cos(degreesToRadians(to.latitude)) * Math.sin(dLon / 2)
				* Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = 6371000.0 * c;
		return d;
	}

	private void setupMap() {
		// Only the polyline listener is set here; the marker-click and long-click listeners are
		// attached in onMapReady before this is called.
		map.setOnPolylineClickListener(this);
		// The panorama arrives later on its own callback; until then streetViewPanorama stays null
		// and long-presses on the map do nothing to Street View.
		this.streetView.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {

			@Override
			public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
				streetViewPanorama = panorama;
				streetViewPanorama.setOnStreetViewPanoramaLongClickListener(
						MapsActivity.this
				);
			}
		});

		// Street View stays hidden until the first map long-press shows it through moveStreetView.
		streetView.setVisibility(View.INVISIBLE);
	}

	public static boolean needsRuntimePermissions() {
		// Runtime permission checks apply from API level 23, so this is true above 22.
		return android.os.Build.VERSION.SDK_INT > 22;
	}

	public void openLoginActivity() {
		// Passes the same three extras that onCreate reads, so the login screen sees the current
		// user state.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("user_logged_in", userLoggedIn);
		intent.putExtra("user_email", userEmail);
		intent.putExtra("user_name", userName);

		this.startActivity(intent);
	}

	public void openInGoogleMaps(LatLng point) {
		// Builds a directions URL with the destination as "latitude,longitude" and sends it
		// straight to the Google Maps app by class name rather than through a chooser.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
			Uri.parse("https://maps.google.com/maps?daddr="+
			    	point.latitude + "," + point.longitude));

		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(intent);
	}

	public void redrawDirections() {

		// Walks markerIds keys, so only directions registered through addDirection are redrawn;
		// used whenever point A moves, since every line starts at A.
		for (Integer crtPos : markerIds.keySet()) {

			redrawDirection(crtPos);

		} // end for

	} // end function redrawDirections

	/**
	 * Rebuilds the two-point line [pointA, stored point]; it reads the point from directionPoints,
	 * so callers must store the new position there first, as the drag handlers do.
	 */
	public void redrawDirection(Integer key) {

		LatLng point = directionPoints.get(key);
		Polyline polyline = directionPolylines.get(key);
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(pointA); points.add(point);
		polyline.setPoints(points);

	} // end redrawDirection

	public void loadSetupData(String setupIdStr, String setupName, String setupStr, String pointsComments) { 

		// clearMap resets setupId, mapName and mapComments, so it has to run before they are
		// assigned below; it also recreates the A marker at the old pointA, which is then moved.
		clearMap();

		setupId = Integer.parseInt(setupIdStr);
		mapName = setupName;
		mapNameView.setText(setupName);
		mapComments = pointsComments;

		// We arrive here with a pointList of the format
		// count|pointA.latitude;pointA.longitude|directionPos;directionB.latitude;directionB.longitude
		String[] pointList = setupStr.split("\\|");

		// Example setupStr "2|45.1;25.2|1;45.2;25.3|4;45.0;25.1": count 2, pointA (45.1, 25.2),
		// then direction 1 at (45.2, 25.3) and direction 4 at (45.0, 25.1); the count decides how
		// many entries from index 2 on are read.
		int count = Integer.parseInt(pointList[0]);

		String[] pointAData = pointList[1].split(";");

		// Any parse or index error stops the loading part way, leaving whatever directions were
		// already added on the map, and is only printed.
		try {
			pointA = new LatLng(Double.parseDouble(pointAData[0]), Double.parseDouble(pointAData[1]));
			pointAMarker.setPosition(pointA);

			for (int i = 0; i < count; i++) {
				String pointStr = pointList[i + 2];
				String[] pointData = pointStr.split(";");
				addDirection(new LatLng(Double.parseDouble(pointData[1]), Double.parseDouble(pointData[2])),
						Integer.parseInt(pointData[0]));
			}

			// Runs after all directions exist so the camera frames A and every marker.
			zoomToFitAll();
		} catch (Exception e) {
			e.printStackTrace();
		}

	} //end loadSetupData

	public void exportKml (String dirStr) {

		File[] externalFilesDirsArr = this.getExternalFilesDirs(null);

		Uri uri = Uri.fromFile(new File(dirStr));
		PathUtil.getPath(getApplicationContext(), uri);

		// KML lists coordinates as longitude, latitude, altitude, so each point is written lon
		// first; altitude is 0 and clamped to the ground.
		String exportText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
				"<kml xmlns=\"https://www.opengis.net/kml/2.2\">\n<Document>\n"+
				"  <Placemark>\n"+
				"    <name>Point A</name>\n" +
				"    <description>Point A</description>\n" +
				"    <Point>\n"+
				"      <altitudeMode>clampToGround</altitudeMode>"+
				"      <coordinates>"+pointA.longitude+","+pointA.latitude+",0</coordinates>\n"+
				"    </Point>\n"+
				"  </Placemark>\n";

		LatLng point;
		// Each direction adds two Placemarks: its end point and a two-vertex LineString from A to
		// that point, both labelled with the direction number.
		for (Integer crtPos : directionPoints.keySet() ) {

			point = directionPoints.get(crtPos);

			exportText = exportText +
					"  <Placemark>\n" +
					"    <name>Point "+crtPos+"</name>\n"+
					"    <description>Point "+crtPos+"</description>\n"+
					"    <Point>\n"+
					"      <altitudeMode>clampToGround</altitudeMode>"+
					"      <coordinates>"+point.longitude+","+point.latitude+",0</coordinates>\n"+
					"    </Point>\n"+
					"  </Placemark>\n"+
					"       <Placemark>\n"+
					"        <name>Direction "+crtPos+"</name>\n"+
					"        <visibility>1</visibility>\n"+
					"        <description>Direction "+crtPos+"</description>\n"+
					"        <LineString>\n"+
					"          <tessellate>1</tessellate>\n"+
					"          <altitudeMode>clampToGround</altitudeMode>\n"+
					"          <coordinates>"+
					             pointA.longitude+","+pointA.latitude+",0\n"+
					       "            "+point.longitude+","+point.latitude+",0"+
					" </coordinates>\n"+
					"        </LineString>\n"+
					"      </Placemark>";

		} // end for

		exportText = exportText + "</Document>\n</kml>";
		File file;
		try {
			file = new File(dirStr);
			// The file is written only when its parent directory is writable; an existing file is
			// deleted and recreated, and a path with no parent makes getParentFile return null,
			// whose exception is caught below and shown as a toast.
			if (file.getParentFile().canWrite()) {

				if (file.exists()) { file.delete(); }
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);

				osw.write(exportText);
				osw.flush();
				osw.close();

			} else { Toast.makeText(this, "Selected file is not writable.",
					Toast.LENGTH_SHORT).show(); } } catch (Exception e) {
			Toast.makeText(this, "File write failed: " + e.toString(),
					Toast.LENGTH_SHORT).show(); }

	} // end function exportKml

	public void shareSetup () {

		// Returns without feedback when another request is still registered in currentTask.
		if ( currentTask != null ) return;
		setProgressVisible(true);

		action = "sharesetup";

		// We send a pointList of the format
		// count|pointA.latitude;pointA.longitude|directionPos;directionB.latitude;directionB.longitude
		String pointList = directionPoints.size()+"|";
		pointList = pointList + pointA.latitude+";"+pointA.longitude;

		LatLng point;
		for (Integer crtPos : directionPoints.keySet()) {
			point = directionPoints.get(crtPos);
			pointList = pointList + "|" + crtPos + ";" + point.latitude + ";" + point.longitude;
	 	} // end for

		// URL-encoded so the '|' and ';' separators survive in the query; the "sharesetup" reply
		// hands the returned text to shareText.
		String query = "&setup="+URLEncoder.encode(pointList);

		currentTask = new SetupRequestTask(query, action);
		currentTask.execute((Void) null);

	} // end shareSetup

	/**
	 * Save passes the current setupId and Save As passes 0; on reply the "savesetup" case stores
	 * the returned id and name into setupId and mapName.
	 */
	public void saveSetup(int setupIdSave, String saveName) {

		if ( currentTask != null) return;
		setProgressVisible(true);

		action = "savesetup";

		// We send a pointList of the format
		// count|pointA.latitude;pointA.longitude|directionPos;directionB.latitude;directionB.longitude
		String pointList = directionPoints.size()+"|";
		pointList = pointList + pointA.latitude+";"+pointA.longitude;

		LatLng point;
		for (Integer crtPos : directionPoints.keySet() ) {

			point = directionPoints.get(crtPos);

			pointList =
					pointList+"|"+crtPos+";"+point.latitude+";"+point.longitude;

		} // end for

		// Also sends the map name and the shared mapComments text, each URL-encoded.
		String query = "&setupcrt="+setupIdSave+"&map_name="+
				(URLEncoder.encode(saveName))+
				"&setup="+URLEncoder.encode(pointList)+
				"&comments="+URLEncoder.encode(mapComments);

		currentTask = new SetupRequestTask(query, action);
		currentTask.execute((Void) null);

	} // end function saveSetup

	/**
	 * Fetches the user's map list; the "loadlistsave" reply opens showSaveList with it.
	 */
	public void requestSaveList() {

		if ( currentTask != null ) return;
		setProgressVisible(true);

		action = "loadlistsave";
		currentTask = new SetupRequestTask("", action);
		currentTask.execute((Void) null);

	} // requestSaveList

	public void showHelp() {
		// A plain dialog with one OK button that only dismisses it.
		AlertDialog helpDialog = new AlertDialog.Builder(this).create();
		helpDialog.setTitle("Help");

		String helpMessageStr = "Acme - Azimuth is a tool primarily designed to allow"+
                " Telecom technicians to audit and align GSM antennas on specific"+
                " geographic azimuths.\n\n\n"+

                "To measure the azimuth of an installed antenna place point A at the position of your"+
                " sector, then \"Add direction\" in the Menu, long-press on the point B, then drag and drop in the direction where your antenna is shooting"+
                " towards.\n\nFurther on, click once on Point B and it will display the coordinates, distance"+
                " from point A, as well as the A-to-B azimuth.\n\n\n"+

                "To point your antenna towards a given azimuth, let's say 50\u00B0, chose \"Add direction\" in the Menu, then click on point B and input the desired azimuth (50\u00B0)."+

                "\n\nThe line is now drawn at 50\u00B0 so you"+
                " have to find a reference point on Google Maps, that you can identify on the"+
                " terrain as well, then point your antenna towards that reference point.\n\n"+
                "\nTip: Long press anywhere on Google Maps opens Street View in the lower part of the screen. Long press on Street View hides the Street View section."+
                "\n\nTip: Click on a line to delete that direction."+
                "\n\nIf you purchased an Azimuth Pro licence, you can also use our online tool at"+
                " www.acme.example/azimuth, to manage, prepare, export your maps on"+
                " your laptop, in your office environment.\n\n\nContact: info@acme.example ";
		helpDialog.setMessage(helpMessageStr);

		helpDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		helpDialog.show();

	} // end function showHelp

	/**
	 * Builds the manage dialog from a reply "status^count^id:name^...", for example
	 * "OK^2^12:Tower^15:Roof" gives rows "12:Tower" and "15:Roof"; rows are multi-choice, Load and
	 * Rename need exactly one ticked row, Delete takes several, and the rename and delete replies
	 * reopen this dialog through requestManageList.
	 */
	public void showManageList(String loadListStr) {

		final AlertDialog.Builder manageListBuilder =
				new AlertDialog.Builder(this);

		final View setupListLayout = getLayoutInflater().inflate(R.layout.setup_list_manage, null);

		final TextView newNameLabel = (TextView) setupListLayout
				.findViewById(R.id.tvNewMapName);
		// The rename field, its label and its confirm button stay hidden until Rename swaps the
		// dialog into rename mode.
		newNameLabel.setVisibility(View.GONE);
		final EditText newNameText = (EditText) setupListLayout
				.findViewById(R.id.etNewMapName);
		newNameText.setVisibility(View.GONE);
		final TextView manageLabel = (TextView) setupListLayout
				.findViewById(R.id.tvManageMaps);
		final Button buttonLoad    = (Button) setupListLayout
				.findViewById(R.id.manage_load_btn);
		final Button buttonDelete = (Button) setupListLayout
				.findViewById(R.id.manage_delete_btn);
		final Button buttonRename = (Button) setupListLayout
				.findViewById(R.id.manage_rename_btn);
		final Button buttonRenameDo = (Button) setupListLayout
				.findViewById(R.id.manage_rename_do_btn);
		buttonRenameDo.setVisibility(View.GONE);

		// We have to analyse the loadListStr and extract the map names
		// internally, error messages, errorCode^count^SetupId:SetupName^...
		String[] backChunks = loadListStr.split("\\^");
		// The count in chunk 1 decides how many chunks are read, starting at index 2; a count
		// larger than the chunks present throws ArrayIndexOutOfBoundsException.
		int setupCount = Integer.parseInt(backChunks[1]);
		String[] manageListStr = new String[setupCount];
		for (int i = 0; i < setupCount; i++) {
			manageListStr[i] = backChunks[i + 2];
		}

		// Cleared on each opening so ticks from an earlier dialog are not reused.
		selectedMapIndices = "";

		final ListView listSetups = (ListView) setupListLayout
				.findViewById(R.id.manage_list);
		listSetups.setBackgroundColor(Color.rgb(230, 230, 230));
		listSetups.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		final ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_list_item_multiple_choice, manageListStr) {
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				View v = super.getView(pos, convertView, parent);
				TextView tv = (TextView) v;
				tv.setSingleLine(true);
				if (pos == selectedPosition) {
					v.setBackgroundColor(Color.rgb(245, 211, 112));
				} else {
					v.setBackgroundColor(Color.rgb(230, 230, 230));
				}
				return v;
			}
		};


		listSetups.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The index list is rebuilt from the full checked state on every click, so
				// unticking a row removes it; with rows 0 and 2 ticked the result is "0:2".
				int len = listSetups.getCount();

				SparseBooleanArray checked = listSetups
						.getCheckedItemPositions();

				selectedMapIndices = "";
				// Build a ':' separated list of the checked positions
				for (int i = 0; i < len; i++)
					if (checked.get(i)) {
						if (selectedMapIndices.length() > 0) {
							selectedMapIndices = selectedMapIndices + ":";
						}
						selectedMapIndices = selectedMapIndices + i;
					}
			}
		});

		// Bind the adapter to the list
		listSetups.setAdapter(adapter);

		// Attach the view to the builder
		manageListBuilder.setView(setupListLayout);
		final AlertDialog manageListDialog = manageListBuilder.show();

		buttonLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "".split(":") yields one empty element, so the empty test below must catch the
				// no-selection case before the count test runs.
				String[] nums = selectedMapIndices.split(":");
				if (selectedMapIndices.length() <= 0) {
					Toast.makeText(MapsActivity.this, "No map selected. Please select one map to load.",
							Toast.LENGTH_LONG).show();
					return;
				}

				if (nums.length > 1) {
					Toast.makeText(MapsActivity.this, "Multiple maps selected. Please select only one map to load.",
							Toast.LENGTH_LONG).show();
					return;
				}

				int selectedMapIndicesInt = Integer.parseInt(selectedMapIndices);
				String selectedItem = manageListStr[selectedMapIndicesInt];
				// Row "12:Tower" gives setup id 12 from the part before the colon.
				String[] setupData = selectedItem.split(":");
				int setupNumber = Integer.parseInt(setupData[0]);

				loadSetup(setupNumber);
				manageListDialog.dismiss();

			}
		});

		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedMapIndices.length() <= 0) {
					Toast.makeText(MapsActivity.this, "No map selected. Please select the maps to delete.",
							Toast.LENGTH_LONG).show();
					return;
				}

				// Builds a comma list of server ids, for example "12,15", sent as one setupcrt
				// value by deleteSetup.
				String numIds = "";

				String[] selectedMapIndicesArr = selectedMapIndices.split(":");
				for (int i =0; i < selectedMapIndicesArr.length; i++) {
					int pos = Integer.parseInt(selectedMapIndicesArr[i]);
					String selectedItem = manageListStr[pos];
					String[] setupData = selectedItem.split(":");

					if (numIds.length() > 0) { numIds = numIds + ","; }
					numIds = numIds+setupData[0];
				} // end for

				// The dialog closes before the request; the "deletesetup" reply reopens the list.
				manageListDialog.dismiss();
				deleteSetup(numIds);

			}
		});

		buttonRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String[] nums = selectedMapIndices.split(":");

				if (selectedMapIndices.length() <= 0) {
					Toast.makeText(MapsActivity.this, "No map selected. Please select one map to rename.",
							Toast.LENGTH_LONG).show();
					return;
				}

				if (nums.length > 1) {
					Toast.makeText(MapsActivity.this, "Multiple maps selected. Please select only one map to rename.",
							Toast.LENGTH_LONG).show();
					return;
				}

				int selectedMapIndicesInt = Integer.parseInt(selectedMapIndices);
				String selectedItem = manageListStr[selectedMapIndicesInt];
				String[] setupData = selectedItem.split(":");
				// Stored in a field because the confirm button's listener, not this one, sends the
				// rename.
				renameSetupId = Integer.parseInt(setupData[0]);
				newNameText.setText(setupData[1]);

				newNameLabel.setVisibility(View.VISIBLE);
				newNameText.setVisibility(View.VISIBLE);
				buttonRenameDo.setVisibility(View.VISIBLE);

				// Hides the list and its buttons and shows the name field, so the same dialog
				// becomes the rename form.
				manageLabel.setVisibility(View.GONE);
				listSetups.setVisibility(View.GONE);
				buttonLoad.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.GONE);
				buttonRename.setVisibility(View.GONE);

			} // end onClick
		}); // end buttonRename listener

		buttonRenameDo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String newName = newNameText.getText().toString();

				// Check if the name is empty
				if ( newName.trim().length() <= 0 ) {
					Toast.makeText(MapsActivity.this, "The map name cannot"+
							" be empty.", Toast.LENGTH_LONG).show();
					return;
				}

				// Does it contain ^, | or :
				if ((Pattern.compile("[:|^]").matcher(newName).find())) {
					Toast.makeText(MapsActivity.this, "The map name cannot"+
							" contain the following characters: ^,|,:",
							Toast.LENGTH_LONG).show();
					return;
				}

				// Exact, case-sensitive match against every listed name, including the map being
				// renamed, so keeping the same name is also refused.
				for ( int i = 0; i < manageListStr.length; i++ ) {
					String matchName = manageListStr[i].split(":")[1];
					if ( newName.equals(matchName) ) {
						Toast.makeText(MapsActivity.this,
								"This map name already exists.",
								Toast.LENGTH_LONG).show();
						return;
					}
				} // end for

				// With a request still registered the click does nothing and the dialog stays
				// open.
				if ( currentTask != null) return;
				String newMapNameStr = newNameText.getText().toString();
				manageListDialog.dismiss();

				setProgressVisible(true);
				action = "renamesetup";

				String query = "&setupcrt=" + renameSetupId + "&map_name="+
						(URLEncoder.encode(newMapNameStr));

				currentTask = new SetupRequestTask(query, action);
				currentTask.execute((Void) null);

			} // end onClick
		}); // end buttonRenameDo listener

	} // end showManageList

	/**
	 * Same "status^count^id:name^..." parsing as showManageList, but with single selection by
	 * tapping a row and one Load button.
	 */
	public void showLoadList(String loadListStr) {

		final AlertDialog.Builder loadSetupBuilder =
                new AlertDialog.Builder(this);

		final View setupListLayout = getLayoutInflater().inflate(
                R.layout.setup_list_load, null);

		// We have to analyse the loadListStr and extract the map names
		// internally, error messages, errorCode^count^SetupId:SetupName^...
		String[] backChunks = loadListStr.split("\\^");
		int setupCount = Integer.parseInt(backChunks[1]);
		String[] manageListStr = new String[setupCount];
		for ( int i = 0; i < setupCount; i++ ) {
			manageListStr[i] = backChunks[i+2];
		}

		selectedItem = "";
		selectedPosition = -1;

		final ListView listSetups = (ListView) setupListLayout.findViewById(R.id.setup_list_load);
		listSetups.setBackgroundColor(Color.rgb(230, 230, 230));

		// Use an ArrayAdapter for showing the list:
		final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
				manageListStr) {
			@Override
			//Override getView of ArrayAdapter to change properties of row
			// (convertView) based on position (pos)
			public View getView(int pos, View convertView, ViewGroup parent) {

				// Get view for row item
				View v = super.getView(pos, convertView, parent);
				TextView tv = (TextView) v;
				tv.setSingleLine(true);
				if (pos == selectedPosition) {
					// Set the row color of selected item to yellowish
					v.setBackgroundColor(Color.rgb(245, 211, 112));
				} else {
					// Set the rest of the rows to color
					v.setBackgroundColor(Color.rgb(230, 230, 230));
				}
				return v;
			}
		};

		// Assign adapter to ListView
		listSetups.setAdapter(adapter);

		listSetups.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Keeps the row text, for example "12:Tower", and its position;
				// notifyDataSetChanged makes getView repaint the highlight.
				selectedItem =
						(String) (listSetups.getItemAtPosition(position));
				selectedPosition = position; adapter.notifyDataSetChanged();
			}
		});

		// Attach the view to the builder
		loadSetupBuilder.setView(setupListLayout);
		final AlertDialog loadSetupDialog =
                loadSetupBuilder.show();

		// Set the load button action
		Button button = (Button) setupListLayout.findViewById(
                R.id.setup_load_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With no row selected the click does nothing and the dialog stays open; a
				// non-positive id closes the dialog without loading.
				if ( selectedItem.length() > 0 ) {
					String[] setupPieces = selectedItem.split(":");
					int setupNumber = Integer.parseInt(setupPieces[0]);
					loadSetupDialog.dismiss();
					if ( setupNumber > 0) {
						loadSetup(setupNumber);
					}
				} // end if selectedItem stuff
				return;
			} // end button onClick
		});

		return;

	} // end showLoadList

    // Called when the user clicks on a point or direction
	public void showPointEditor(final Integer pos, boolean isPointA) {

		// pos is the direction key, or -1 when point A was clicked; the dialog pre-fills all three
		// coordinate formats from one point, the spinner switches which one is visible, and Save
		// reads only the visible format.
		final AlertDialog.Builder pointEditorBuilder = new AlertDialog.Builder(
				this);
		View pointEditLayout = getLayoutInflater().inflate(
				R.layout.point_edit, null);

		pointEditorBuilder.setView(pointEditLayout);
		// Both fields are instance-wide and shared with the listeners below; "Decimal" matches the
		// layout's starting state, where only the decimal fields are visible.
		focusedField = "";
		coordinateFormat = "Decimal";
		double latitude = 0, longitude = 0, length = 0, direction = 0;

		final EditText latEdit = (EditText) pointEditLayout.findViewById(R.id.editLat);
		final EditText lonEdit = (EditText) pointEditLayout.findViewById(R.id.editLon);
		final EditText directionEdit = (EditText) pointEditLayout
				.findViewById(R.id.editAzimuth);
		final TextView directionTextEdit = (TextView) pointEditLayout
				.findViewById(R.id.textEditAzimuth);
		final TextView lengthTextEdit = (TextView) pointEditLayout
				.findViewById(R.id.textViewLength);
		final EditText lengthEdit = (EditText) pointEditLayout.findViewById(R.id.editLength);

		final EditText latDEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLatD);
		final EditText latMEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLatM);
		final EditText latSEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLatS);
		final EditText lonDEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLonD);
		final EditText lonMEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLonM);
		final EditText lonSEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLonS);
		final View  latDMSLayout  = pointEditLayout.findViewById(R.id.latDMS);
		latDMSLayout.setVisibility(View.GONE);
		final View  lonDMSLayout  = pointEditLayout.findViewById(R.id.lonDMS);
		lonDMSLayout.setVisibility(View.GONE);

		final EditText latDDEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLatDD);
		final EditText latMmEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLatMm);
		final EditText lonDDEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLonDD);
		final EditText lonMmEdit = (EditText) pointEditLayout
				.findViewById(R.id.editLonMm);
		final View  latDMLayout  = pointEditLayout.findViewById(R.id.latDMM);
		latDMLayout.setVisibility(View.GONE);
		final View  lonDMLayout  = pointEditLayout.findViewById(R.id.lonDMM);
		lonDMLayout.setVisibility(View.GONE);

		Spinner      spinnerType  = (Spinner) pointEditLayout.findViewById(R.id.spinnerType);

		// Switches between the three formats by comparing the selected entry with
		// coordinateFormat, converting the values from the visible fields into the ones about to
		// be shown; choosing the current format matches no branch and changes nothing.
		AdapterView.OnItemSelectedListener spinOnItemSelectedListener =
				new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				try {
					// Selected format
					String selectedType = adapterView.getItemAtPosition(i).toString();
					double d, m;
					Double latD, latM, latS, lonD, lonM, lonS;


					if ( selectedType.equals("DMS") ) {

						if (coordinateFormat.equals("Decimal")) {

							coordinateFormat = "DMS";

							latDMSLayout.setVisibility(View.VISIBLE);
							lonDMSLayout.setVisibility(View.VISIBLE);
							latEdit     .setVisibility(View.GONE);
							lonEdit     .setVisibility(View.GONE);

                            // We convert between Decimal and DMS
							double[] latArr = toDegreesMinutesSeconds(Double
									.parseDouble(latEdit.getText().toString()));
							double[] lonArr = toDegreesMinutesSeconds(Double
									.parseDouble(lonEdit.getText().toString()));
							latDEdit.setText ((Integer.valueOf ((int) latArr[0])).toString());
							latMEdit.setText ((Integer.valueOf ((int) latArr[1])).toString());
							latSEdit.setText (formatDouble(latArr[2], 6));
							lonDEdit.setText ((Integer.valueOf ((int) lonArr[0])).toString());
							lonMEdit.setText ((Integer.valueOf ((int) lonArr[1])).toString());
							lonSEdit.setText (formatDouble(lonArr[2], 6));

                            // Do not change Az and direction
                        } else if ( coordinateFormat.equals("DM.m")) {

                            coordinateFormat = "DMS";

							latDMSLayout.setVisibility(View.VISIBLE);
							lonDMSLayout.setVisibility(View.VISIBLE);
							latDMLayout .setVisibility(View.GONE);
							lonDMLayout .setVisibility(View.GONE);

                            // Decimal Minutes (sexagesimal minutes) -> DMS
                            double[] latArr = dmToDms(Double
									.parseDouble(latDDEdit.getText().toString()),
									Double.parseDouble(latMmEdit.getText().toString()));
							double[] lonArr = dmToDms(Double
									.parseDouble(lonDDEdit.getText().toString()),
									Double.parseDouble(lonMmEdit.getText().toString()));
							latDEdit.setText((Integer.valueOf((int) latArr[0])).toString());
							latMEdit.setText((Integer.valueOf((int) latArr[1])).toString());
							latSEdit.setText(formatDouble(latArr[2], 6));
							lonDEdit.setText((Integer.valueOf((int) lonArr[0])).toString());
							lonMEdit.setText((Integer.valueOf((int) lonArr[1])).toString());
							lonSEdit.setText(formatDouble(lonArr[2], 6));

							// Do not change Az and direction
                        } // end if coordinateFormat.equals("DM.m")

					} else if ( selectedType.equals ("Decimal") ) { // hence not DMS

						if (coordinateFormat.equals("DMS")) {

							// DMS -> Decimal
							coordinateFormat = "Decimal";

							latDMSLayout.setVisibility(View.GONE);
							lonDMSLayout.setVisibility(View.GONE);
							latEdit     .setVisibility(View.VISIBLE);
							lonEdit     .setVisibility(View.VISIBLE);

							// We convert between DMS and Decimal
							latD = Double.parseDouble(latDEdit.getText().toString());
							latM = Double.parseDouble(latMEdit.getText().toString());
							latS = Double.parseDouble(latSEdit.getText().toString());
							lonD = Double.parseDouble(lonDEdit.getText().toString());
							lonM = Double.parseDouble(lonMEdit.getText().toString());
							lonS = Double.parseDouble(lonSEdit.getText().toString());
							Double latDecimal = dmsToDecimal(latD, latM, latS);
							Double lonDecimal = dmsToDecimal(lonD, lonM, lonS);
							latEdit.setText(latDecimal.toString());
							lonEdit.setText(lonDecimal.toString());

						} // end //if 'DMS' -> 'Decimal'

						else if ( coordinateFormat.equals("DM.m") ) { // DM.m -> Decimal

                            coordinateFormat = "Decimal";

							latDMLayout .setVisibility(View.GONE);
							lonDMLayout .setVisibility(View.GONE);
							latEdit     .setVisibility(View.VISIBLE);
							lonEdit     .setVisibility(View.VISIBLE);

							// We convert between Decimal Minutes (sexagesimal minutes) and Decimal
							d = Double.parseDouble(latDDEdit.getText().toString());
							m = Double.parseDouble(latMmEdit.getText().toString());
                        	Double latDecimal = dmToDecimal(d, m );
                        	d = Double.parseDouble(lonDDEdit.getText().toString());
							m = Double.parseDouble(lonMmEdit.getText().toString());

                        	Double lonDecimal = dmToDecimal(d, m);
                        	latEdit.setText(latDecimal.toString());
							lonEdit.setText(lonDecimal.toString());

							// No Az or EditText changes required

						} // end if coordinateFormat.equals("DM.m")

					} else if ( selectedType.equals("DM.m") ) { // ends here if Decimal

						if (coordinateFormat.equals("DMS")) {

							// DMS -> Decimal Minutes (sexagesimal minutes)
                            coordinateFormat = "DM.m";

							latDMSLayout.setVisibility(View.GONE);
							lonDMSLayout.setVisibility(View.GONE);
							latDMLayout .setVisibility(View.VISIBLE);
							lonDMLayout .setVisibility(View.VISIBLE);

							// We convert between DMS and Decimal Minutes (sexagesimal minutes)
							latD = Double.parseDouble(latDEdit.getText().toString());
							latM = Double.parseDouble(latMEdit.getText().toString());
							latS = Double.parseDouble(latSEdit.getText().toString());
							lonD = Double.parseDouble(lonDEdit.getText().toString());
							lonM = Double.parseDouble(lonMEdit.getText().toString());
							lonS = Double.parseDouble(lonSEdit.getText().toString());

							// DMS to DM.m: 45, 30, 30 becomes 45 degrees and 30.5 minutes.
							double[] latArr = dmsToDm(latD, latM, latS);
							double[] lonArr = dmsToDm(lonD, lonM, lonS);


							latDDEdit.setText((Integer.valueOf((int) latArr[0])).toString());
							latMmEdit.setText(formatDouble(latArr[1], 6));
							lonDDEdit.setText((Integer.valueOf((int) lonArr[0])).toString());
							lonMmEdit.setText(formatDouble(lonArr[1], 6));

							// We do not alter length and direction

						} // end if 'DMS' -> 'DM.m'

						else if (coordinateFormat.equals("Decimal")) {

                            // Decimal -> Decimal Minutes (sexagesimal minutes)
                            coordinateFormat = "DM.m";

							latEdit     .setVisibility(View.GONE);
							lonEdit     .setVisibility(View.GONE);
							latDMLayout .setVisibility(View.VISIBLE);
							lonDMLayout .setVisibility(View.VISIBLE);

							// We convert between Decimal and Decimal Minutes
							// (sexagesimal minutes)
                            double[] latArr = toDegreesMinutes(Double
									.parseDouble(latEdit.getText().toString()));
							double[] lonArr = toDegreesMinutes(Double
									.parseDouble(lonEdit.getText().toString()));

							latDDEdit.setText((Integer.valueOf((int) latArr[0])).toString());
							latMmEdit.setText(formatDouble(latArr[1], 6));
							lonDDEdit.setText((Integer.valueOf((int) lonArr[0])).toString());
							lonMmEdit.setText(formatDouble(lonArr[1], 6));

							// We do not alter length and direction

						} // end if 'Decimal' -> 'DM.m'

					} // end for a change into DM.m

				} catch ( Exception e ) {
					e.printStackTrace();
				} // end try
			} // end onItemSelected function implementation

			@Override
			public void onNothingSelected(AdapterView adapterView) {
				return;
			}
		}; // end onItemSelectedListener implementation

		// assign to the spinner
		spinnerType.setOnItemSelectedListener(spinOnItemSelectedListener);
		// When HomeActivity.proVersion is false the spinner cannot be used, so editing stays in
		// decimal.
		if (!HomeActivity.proVersion) {
			spinnerType.setEnabled(false);
		}

		// Point A has no azimuth or length of its own, so those fields are hidden; no focus
		// listeners or text watcher are attached in this case and focusedField stays empty.
		if (isPointA) {
			pointEditorBuilder.setTitle("Edit point A coordinates");
			directionTextEdit.setVisibility(View.INVISIBLE); directionEdit.setVisibility(View.INVISIBLE);
			lengthTextEdit.setVisibility(View.INVISIBLE); lengthEdit.setVisibility(View.INVISIBLE);
			latitude  = pointA.latitude; longitude = pointA.longitude;
			length = 0; direction = 0;

		} else {

			pointEditorBuilder.setTitle("Edit direction "+pos);
			LatLng pointClicked = directionPoints.get(pos);
			latitude = pointClicked.latitude; longitude = pointClicked.longitude;
			// Azimuth and length shown for a direction are measured from the current pointA.
			direction = bearingBetween(pointA, pointClicked);
			length = distanceBetween(pointA, pointClicked);

            // Each focus listener records which group the user is editing in focusedField, which
            // the text watcher reads to decide which values to derive; the focused group turns
            // white and the derived ones grey.
            View.OnFocusChangeListener coordsFocusChange =
					new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            // Coordinates
                            if (hasFocus) {
                                focusedField = "coords";
                                directionEdit.setBackgroundColor(
										Color.rgb(200, 200, 200));
                                lengthEdit.setBackgroundColor(
										Color.rgb(200, 200, 200));
                                latEdit.setBackgroundColor(
										Color.rgb(255, 255, 255));
                                lonEdit.setBackgroundColor(
										Color.rgb(255, 255, 255));
                                latDMSLayout.setBackgroundColor(
										Color.rgb(255, 255, 255));
								lonDMSLayout.setBackgroundColor(
										Color.rgb(255, 255, 255));
								latDMLayout.setBackgroundColor(
										Color.rgb(255, 255, 255));
								lonDMLayout.setBackgroundColor(
										Color.rgb(255, 255, 255));
							}

						}
					};

            View.OnFocusChangeListener azimuthChangeFocus =
					new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {

							// Azimuth
							if (hasFocus) {
								focusedField = "azimuth";
                                directionEdit.setBackgroundColor(
										Color.rgb(255, 255, 255));
								lengthEdit.setBackgroundColor(
										Color.rgb(200, 200, 200));
								latEdit.setBackgroundColor(
										Color.rgb(200, 200, 200));
								lonEdit.setBackgroundColor(
										Color.rgb(200, 200, 200));
								latDMSLayout.setBackgroundColor(
										Color.rgb(200, 200, 200));
								lonDMSLayout.setBackgroundColor(
										Color.rgb(200, 200, 200));
								latDMLayout.setBackgroundColor(
										Color.rgb(200, 200, 200));
								lonDMLayout.setBackgroundColor(
										Color.rgb(200, 200, 200));

							}
						}
					};

			View.OnFocusChangeListener lengthChangeFocus =
					new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {

							// Length
							if (hasFocus) {
								focusedField = "length";
								lengthEdit.setBackgroundColor(
										Color.rgb(255, 255, 255));
								directionEdit.setBackgroundColor(
										Color.rgb(200, 200, 200));
								latEdit.setBackgroundColor(
										Color.rgb(200, 200, 200));
								lonEdit.setBackgroundColor(
										Color.rgb(200, 200, 200));
								latDMSLayout.setBackgroundColor(
										Color.rgb(200, 200, 200));
								lonDMSLayout.setBackgroundColor(
										Color.rgb(200, 200, 200));
								latDMLayout.setBackgroundColor(
										Color.rgb(200, 200, 200));
								lonDMLayout.setBackgroundColor(
										Color.rgb(200, 200, 200));
							}
						}
					};

            directionEdit.setOnFocusChangeListener(
					azimuthChangeFocus);
            lengthEdit.setOnFocusChangeListener(
					lengthChangeFocus);

            latEdit.setOnFocusChangeListener(
					coordsFocusChange);
            lonEdit.setOnFocusChangeListener(
					coordsFocusChange);

            latDEdit.setOnFocusChangeListener(
					coordsFocusChange);
            latMEdit.setOnFocusChangeListener(
					coordsFocusChange);
            latSEdit.setOnFocusChangeListener(
					coordsFocusChange);
            lonDEdit.setOnFocusChangeListener(
					coordsFocusChange);
            lonMEdit.setOnFocusChangeListener(
					coordsFocusChange);
            lonSEdit.setOnFocusChangeListener(
					coordsFocusChange);

            latDDEdit.setOnFocusChangeListener(
					coordsFocusChange);
            latMmEdit.setOnFocusChangeListener(
					coordsFocusChange);
            lonDDEdit.setOnFocusChangeListener(
					coordsFocusChange);
            lonMmEdit.setOnFocusChangeListener(
					coordsFocusChange);

		} // end else - from if(isPointA)

		// All three formats are filled from the same point so that any later spinner switch starts
		// from consistent values; length keeps two decimals.
		latEdit.setText(Double.toString(latitude));
		lonEdit.setText(Double.toString(longitude));
		directionEdit.setText(Double.toString(direction));
		lengthEdit.setText(formatDouble(length, 2));

		// DMS
		double[] latArr = toDegreesMinutesSeconds(latitude);
		double[] lonArr = toDegreesMinutesSeconds(longitude);
		latDEdit.setText((Integer.valueOf((int) latArr[0])).toString());
		latMEdit.setText((Integer.valueOf((int) latArr[1])).toString());
		latSEdit.setText(formatDouble(latArr[2], 6));
		lonDEdit.setText((Integer.valueOf((int) lonArr[0])).toString());
		lonMEdit.setText((Integer.valueOf((int) lonArr[1])).toString());
		lonSEdit.setText(formatDouble(lonArr[2], 6));

		// DM
		latArr = toDegreesMinutes(latitude);
		lonArr = toDegreesMinutes(longitude);
		latDDEdit.setText((Integer.valueOf((int) latArr[0])).toString());
		latMmEdit.setText(formatDouble(latArr[1], 6));
		lonDDEdit.setText((Integer.valueOf((int) lonArr[0])).toString());
		lonMmEdit.setText(formatDouble(lonArr[1], 6));

        // The dialog is shown and the fields filled before the watcher is attached, so the setText
        // calls above do not trigger any recalculation.
        final AlertDialog pointEditDialog =
				pointEditorBuilder.show();         // Create dialog

        // Keeps coordinates, azimuth and length in sync while editing a direction
        TextWatcher updateWatcher = new TextWatcher() {

            // Reads the point from whichever format is active; with coordinates focused it derives
            // azimuth and length from A, otherwise it rebuilds the coordinates from A, the azimuth
            // and a length, so typed and derived fields never overwrite each other.
            @Override
            public void afterTextChanged(Editable s) {

                try {

                    Double resLatitude = 0.0, resLongitude = 0.0; LatLng changedPoint;

                    if (coordinateFormat.equals("DMS")) { // DMS

						resLatitude = dmsToDecimal(
								Double.parseDouble(latDEdit.getText().toString()),
								Double.parseDouble(latMEdit.getText().toString()),
								Double.parseDouble(latSEdit.getText().toString()));
						resLongitude = dmsToDecimal(
								Double.parseDouble(lonDEdit.getText().toString()),
								Double.parseDouble(lonMEdit.getText().toString()),
								Double.parseDouble(lonSEdit.getText().toString()));

                        // Decimal Minutes (sexagesimal minutes)
                    } else if ( coordinateFormat.equals("DM.m")) {

						resLatitude = dmToDecimal(
								Double.parseDouble(latDDEdit.getText().toString()),
								Double.parseDouble(latMmEdit.getText().toString()));
						resLongitude = dmToDecimal(
								Double.parseDouble(lonDDEdit.getText().toString()),
								Double.parseDouble(lonMmEdit.getText().toString()));

                        // Decimal
					} else {

                        resLatitude =
                                Double.parseDouble(latEdit.getText().toString());
                        resLongitude =
                                Double.parseDouble(lonEdit.getText().toString());

                    } // end if

                    changedPoint = new LatLng(resLatitude, resLongitude);

					// The watcher is taken off each field before setText and put back after,
					// because setText would otherwise call afterTextChanged again and loop.
					if ( focusedField.equals("coords") ){

						directionEdit.removeTextChangedListener(this);
						directionEdit.setText(Double.toString(
								bearingBetween(pointA, changedPoint)));
						directionEdit.addTextChangedListener(this);

						lengthEdit.removeTextChangedListener(this);
						lengthEdit.setText(formatDouble(
								distanceBetween(pointA, changedPoint), 2));
						lengthEdit.addTextChangedListener(this);

					} else {

						// Covers "azimuth", "length" and the empty value before any field has had
						// focus.
						double len = 0;
				        if ( focusedField.equals("length") ){

							len = Double.parseDouble(lengthEdit.getText()
									.toString());

						} else {
							// When the azimuth is being edited the current distance is kept; with
							// A at (0,0) and the point 1000 m east, typing azimuth 0 gives len
							// 1000 and a new point near (0.008993, 0).
							len = distanceBetween(pointA, changedPoint);
						} // end if focused field = length

						// An empty azimuth field counts as 0 degrees, so clearing it while typing
						// does not throw.
						double dir = (directionEdit.getText().toString().length() > 0 ?
								Double.parseDouble(directionEdit.getText().toString()) : 0);
						LatLng newLatLng = destinationPoint(pointA, dir, len);

                        // All twelve coordinate fields lose the watcher, hidden ones included,
                        // because only the active format is rewritten below and none of those
                        // writes may feed back into this method.
                        latDDEdit.removeTextChangedListener(this);
						latMmEdit.removeTextChangedListener(this);
						lonDDEdit.removeTextChangedListener(this);
						lonMmEdit.removeTextChangedListener(this);
						latDEdit .removeTextChangedListener(this);
						latMEdit .removeTextChangedListener(this);
						latSEdit .removeTextChangedListener(this);
						lonDEdit .removeTextChangedListener(this);
						lonMEdit .removeTextChangedListener(this);
						lonSEdit .removeTextChangedListener(this);
						latEdit  .removeTextChangedListener(this);
						lonEdit  .removeTextChangedListener(this);

						// We make the mutual conversions
						if ( coordinateFormat.equals("DMS") ) {

							// DMS
							double[] latArr = toDegreesMinutesSeconds(newLatLng.latitude);
							double[] lonArr = toDegreesMinutesSeconds(newLatLng.longitude);
							latDEdit.setText ((Integer.valueOf ((int) latArr[0])).toString());
							latMEdit.setText ((Integer.valueOf ((int) latArr[1])).toString());
							latSEdit.setText (formatDouble(latArr[2], 6));
							lonDEdit.setText ((Integer.valueOf ((int) lonArr[0])).toString());
							lonMEdit.setText ((Integer.valueOf ((int) lonArr[1])).toString());
							lonSEdit.setText (formatDouble(lonArr[2], 6));

						} else if ( coordinateFormat.equals("DM.m") ) {

							double[] latArr = toDegreesMinutes(newLatLng.latitude);
							double[] lonArr = toDegreesMinutes(newLatLng.longitude);
							latDDEdit.setText((Integer.valueOf((int)latArr[0])).toString());
							latMmEdit.setText(formatDouble(latArr[1], 6));
							lonDDEdit.setText((Integer.valueOf((int)lonArr[0])).toString());
							lonMmEdit.setText(formatDouble(lonArr[1], 6));

						} else {
							// default
							latEdit.setText(Double.toString(newLatLng.latitude));
							lonEdit.setText(Double.toString(newLatLng.longitude));
						}

						// The same twelve fields get the watcher back; azimuth and length were
						// never detached in this branch.
						latDEdit.addTextChangedListener(this);
						latMEdit.addTextChangedListener(this);
						latSEdit.addTextChangedListener(this);
						lonDEdit.addTextChangedListener(this);
						lonMEdit.addTextChangedListener(this);
						lonSEdit.addTextChangedListener(this);
						latEdit .addTextChangedListener(this);
						lonEdit.addTextChangedListener(this);
						latDDEdit.addTextChangedListener(this);
						latMmEdit.addTextChangedListener(this);
						lonDDEdit.addTextChangedListener(this);
						lonMmEdit.addTextChangedListener(this);

					} // end if focused point, length or azimuth

				} catch (Exception e) {
					e.printStackTrace();
				}

			} // end afterTextChanged

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		}

				;

		// Only directions get the watcher; edits to point A are applied only when Save is pressed.
		if ( !isPointA ) { // It's a direction
			directionEdit.addTextChangedListener(updateWatcher);
			lengthEdit.addTextChangedListener(updateWatcher);
			latEdit.addTextChangedListener(updateWatcher);
			lonEdit.addTextChangedListener(updateWatcher);

			latDEdit .addTextChangedListener(updateWatcher);
			latMEdit .addTextChangedListener(updateWatcher);
			latSEdit .addTextChangedListener(updateWatcher);

			lonDEdit .addTextChangedListener(updateWatcher);
			lonMEdit .addTextChangedListener(updateWatcher);
			lonSEdit .addTextChangedListener(updateWatcher);

			latDDEdit.addTextChangedListener(updateWatcher);
			latMmEdit.addTextChangedListener(updateWatcher);
			lonDDEdit.addTextChangedListener(updateWatcher);
			lonMmEdit.addTextChangedListener(updateWatcher);
		}

		// Parses the active format and hands the point to openInGoogleMaps; an unparsable field
		// leaves newLatLng null, so nothing is opened and no message is shown.
		Button button = (Button) pointEditLayout.findViewById(R.id.edit_navigate);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String latStr  = latEdit.getText().toString();
				String lonStr  = lonEdit.getText().toString();
				String latDStr = latDEdit.getText().toString();
				String latMStr = latMEdit.getText().toString();
				String latSStr = latSEdit.getText().toString();
				String lonDStr = lonDEdit.getText().toString();
				String lonMStr = lonMEdit.getText().toString();
				String lonSStr = lonSEdit.getText().toString();
				String latDDStr = latDDEdit.getText().toString();
				String latMmStr = latMmEdit.getText().toString();
				String lonDDStr = lonDDEdit.getText().toString();
				String lonMmStr = lonMmEdit.getText().toString();

				LatLng newLatLng = null;

				try {

					if (coordinateFormat.equals("Decimal") ) {
						newLatLng = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lonStr));
					} else if ( coordinateFormat.equals("DM.m") ) {
                        Double resLatitude = dmToDecimal(
                                Double.parseDouble(latDDStr),
                                Double.parseDouble(latMmStr));
                        Double resLongitude = dmToDecimal(
                                Double.parseDouble(lonDDStr),
                                Double.parseDouble(lonMmStr));
                        newLatLng = new LatLng(resLatitude, resLongitude);
                    } else { // DMS
						Double resLatitude = dmsToDecimal(
								Double.parseDouble(latDStr),
								Double.parseDouble(latMStr),
								Double.parseDouble(latSStr));
						Double resLongitude = dmsToDecimal(
								Double.parseDouble(lonDStr),
								Double.parseDouble(lonMStr),
								Double.parseDouble(lonSStr));
						newLatLng = new LatLng(resLatitude, resLongitude);
					} // end if -> else stuff
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (newLatLng != null) {
					openInGoogleMaps(newLatLng);
				}
			} // end onClick
		});  // end button definition

		// Parses the active format, applies it, and closes the dialog; a parse failure shows a
		// toast and leaves the dialog open for correction.
		button = (Button) pointEditLayout.findViewById(R.id.edit_save);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String latStr  = latEdit.getText().toString();
				String lonStr  = lonEdit.getText().toString();
				String latDStr = latDEdit.getText().toString();
				String latMStr = latMEdit.getText().toString();
				String latSStr = latSEdit.getText().toString();
				String lonDStr = lonDEdit.getText().toString();
				String lonMStr = lonMEdit.getText().toString();
				String lonSStr = lonSEdit.getText().toString();
				String latDDStr = latDDEdit.getText().toString();
				String latMmStr = latMmEdit.getText().toString();
				String lonDDStr = lonDDEdit.getText().toString();
				String lonMmStr = lonMmEdit.getText().toString();

				try {

					LatLng newLatLng;

					if (coordinateFormat.equals("Decimal") ) {
						newLatLng = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lonStr));
					} else if ( coordinateFormat.equals("DM.m") ) {
                        Double resLatitude = dmToDecimal(
                                Double.parseDouble(latDDStr),
                                Double.parseDouble(latMmStr));
                        Double resLongitude = dmToDecimal(
                                Double.parseDouble(lonDDStr),
                                Double.parseDouble(lonMmStr));
                        newLatLng = new LatLng(resLatitude, resLongitude);
                    } else { // DMS
						Double resLatitude = dmsToDecimal(
								Double.parseDouble(latDStr),
								Double.parseDouble(latMStr),
								Double.parseDouble(latSStr));
						Double resLongitude = dmsToDecimal(
								Double.parseDouble(lonDStr),
								Double.parseDouble(lonMStr),
								Double.parseDouble(lonSStr));
						newLatLng = new LatLng(resLatitude, resLongitude);
					} // end if -> else stuff

					if (isPointA) {

						// pointA is assigned before redrawDirections because that method reads the
						// field for the start of every line.
						pointA = newLatLng;
						redrawDirections();
						pointAMarker.setPosition(pointA);

					} else {

						// The point map, marker and polyline of this key are updated together so
						// they stay in step.
						directionPoints.put(pos, newLatLng);
						Marker marker = directionMarkers.get(pos);
						marker.setPosition(newLatLng);

						Polyline polyline = directionPolylines.get(pos);
						List<LatLng> points = new ArrayList<LatLng>();
						points.add(pointA); points.add(newLatLng);
						polyline.setPoints(points);

					} // end isPointA

					pointEditDialog.dismiss();

				} catch (Exception e) {

					e.printStackTrace();
					Toast.makeText(MapsActivity.this, "Required fields must be "+
							"valid numbers and cannot be empty.", Toast.LENGTH_LONG).show();

				}

			} //end onClick implementation

		});  // End save button

	} // End function showPointEditor

    /**
     * Same list parsing as showLoadList; the name field starts with the current mapName, tapping a
     * row copies that map's name into it, and Save always calls saveSetup with id 0.
     */
    public void showSaveList(String loadListStr) {

		final AlertDialog.Builder saveSetupBuilder =
				new AlertDialog.Builder(this);

		final View setupListLayout = getLayoutInflater().inflate(R.layout.setup_list_save, null);

		// We have to analyse the loadListStr and extract the map names
		// internally, error messages, errorCode^count^SetupId:SetupName^...
		String[] backChunks = loadListStr.split("\\^");
		int setupCount = Integer.parseInt(backChunks[1]);
		String[] manageListStr = new String[setupCount];
		for ( int i = 0; i < setupCount; i++ ) {
			manageListStr[i] = backChunks[i+2];
		}

		selectedItem = ""; selectedPosition = -1;

		final EditText nameField = (EditText) setupListLayout.findViewById(R.id.editSaveNewName);
		nameField.setText(mapName);

		setupListView = (ListView) setupListLayout.findViewById(R.id.setup_list_save);
		setupListView.setBackgroundColor(Color.rgb(230, 230, 230));

		// Use an ArrayAdapter for showing the list:
		setupListAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
				manageListStr) {
			@Override
			//Override getView of ArrayAdapter to copy the selected map name
			// into the name field
			public View getView(int pos, View convertView, ViewGroup parent) {

				// Get view for row item
				View v = super.getView(pos, convertView, parent);
				TextView tv = (TextView) v;
				tv.setSingleLine(true);
				if (pos == selectedPosition) {
					String tvStr = tv.getText().toString();
					// Takes everything after the first colon, so row "12:Tower" puts "Tower" in
					// the name field; this runs whenever the selected row is drawn.
					String name = tvStr.substring(tvStr.indexOf(":") + 1);
					nameField.setText(name);
				}
				return v;
			}
		};

		// Assign adapter to ListView
		setupListView.setAdapter(setupListAdapter);

		// Selecting a row only updates the selection and repaints the list; the name copy happens
		// in getView above.
		setupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				selectedItem     = (String) (setupListView.getItemAtPosition
						(position));
				selectedPosition = position;
				setupListAdapter.notifyDataSetChanged();
			}
		});

		// Attach the view to the builder
		saveSetupBuilder.setView(setupListLayout);
		final AlertDialog saveSetupDialog = saveSetupBuilder.show();

		// Set the save button action
		Button button = (Button) setupListLayout.findViewById(R.id.setup_save_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String newName = nameField.getText().toString();

				// Check if the name is empty
				if ( newName.trim().length() <= 0 ) {
					Toast.makeText(MapsActivity.this, "The map name cannot"+
							" be empty.", Toast.LENGTH_LONG).show();
					return;
				}

				// Does it contain ^, | or :
				if ( (Pattern.compile("[:|^]").matcher(newName)).find() ) {
					Toast.makeText(MapsActivity.this, "The map name cannot"+
									" contain the following characters: ^,|,:",
							Toast.LENGTH_LONG).show();
					return;
				}

				// The adapter reference is dropped before the dialog closes and the save request
				// starts.
				setupListAdapter = null;

				saveSetupDialog.dismiss();
				saveSetup(0, nameField.getText().toString());
			}
			// end saveButton listener's onClick
		});

		return;

	} // end showSaveList

	public void shareText(String shareTxt) {

		// A plain-text send intent wrapped in a chooser, with the server's share text as the body.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared Azimuth map");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);

		startActivity(Intent.createChooser(sendIntent, "Share map!"));

		return;

	} // shareText

	/**
	 * Draws a labelled, draggable marker and a clickable straight 5 px yellow line from the
	 * current pointA, then records both under key in all five maps; a key already present has its
	 * map entries replaced.
	 */
	public void addDirection(LatLng newPoint, int key) {

        // We add the direction marker and its polyline from point A,
        // keeping track of them by key
		IconGenerator icg = new IconGenerator(this);

		icg.setTextAppearance(getApplicationContext(), R.style.MapMarkerText);
		// Colour by key range: 1 to 3 red, 4 to 6 green, anything else blue.
		if ( key >= 1 && key <= 3 ) {
			icg.setColor(Color.rgb(255, 0, 0));
		} else if (key >= 4 && key <= 6) {
			icg.setColor(Color.rgb(96, 214, 98));
		} else {
			icg.setColor(Color.rgb(106, 161, 235));
		}

		Bitmap bitmap = icg.makeIcon(Integer.toString(key));

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(newPoint);
		markerOptions.draggable(true);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

		Marker marker = map.addMarker(markerOptions);
		marker.setVisible(true);
		markerIds.put(key, marker.getId() );

		directionPoints.put(key, newPoint);
		directionMarkers.put(key, marker);

        // Store a Polyline from pointA to marker point, lineWidth in px
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.add(pointA, newPoint);
		// Non-geodesic, so the line is drawn straight on the map projection rather than along the
		// great circle.
		polylineOptions.geodesic(false);
		polylineOptions.width(5);
		polylineOptions.color(Color.YELLOW);
		Polyline directionPolyline = map.addPolyline(polylineOptions);

		directionPolyline.setClickable(true);
		directionPolyline.setVisible(true);
		directionPolylines.put(key, directionPolyline);
		polylineIds.put(key, directionPolyline.getId() );
	}

	/**
	 * Always adds a new A marker and records its id; clearMap calls map.clear first, which removes
	 * the old one, and the camera jumps to zoom 14 on the new point.
	 */
	public void setPointA(LatLng apoint) {

        // We create the pointA marker and store it in pointAMarker.
		// The location will be pointA
		pointA = apoint;

		IconGenerator icg = new IconGenerator(this);
		icg.setTextAppearance(getApplicationContext(), R.style.MapMarkerText);

		icg.setColor(Color.rgb(255, 195, 71));
		Bitmap bitmap = icg.makeIcon ( "A" );

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(apoint);
		markerOptions.draggable(true);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

		pointAMarker   = map.addMarker(markerOptions);
		pointAMarkerId = pointAMarker.getId();

		map.moveCamera (CameraUpdateFactory.newLatLngZoom(apoint, 14.0f));

	} // end function setPointA

	public void clearMap () {

        // We remove directions and the last pointA from map, update arrays
		map.clear();
		// map.clear already removed every marker and line from the map; these clears drop the now
		// stale references in the five maps.
		directionPoints   .clear();
		directionPolylines.clear();
		directionMarkers.clear();
		markerIds  .clear();
		polylineIds.clear();

		// Redraws point A at its current position, so pointA must already be set, which onMapReady
		// guarantees before any menu action runs.
		setPointA(pointA);

		setupId = 0; mapName = "";  mapComments = "";
		mapNameView.setText("");

	} // end clearMap

	public double[] toDegreesMinutes(double value) {

		// Degrees truncate toward zero and minutes stay positive: -45.5 gives -45 and |-45.5 + 45|
		// * 60 = 30.
		double degrees = value < 0 ? Math.ceil(value) : Math.floor(value);
		double minutes = Math.abs(value - degrees) * 60;
		double[] DM = new double[2];
		DM[0] = degrees;
		DM[1] = minutes;
		return DM;

	} // end toDegreesMinutes

	public double[] toDegreesMinutesSeconds(double value) {

		// Example 12.3456: degrees 12, minutes 0.3456 * 60 = 20.736, seconds 0.736 * 60 = 44.16,
		// minutes floored to 20.
		double degrees = value < 0 ? Math.ceil(value) : Math.floor(value);
		double minutes = Math.abs(value - degrees) * 60;
		double seconds = (minutes - Math.floor(minutes)) * 60;
		minutes = Math.floor(minutes);
		double[] DMS = new double[3];
		DMS[0] = degrees;
		DMS[1] = minutes;
		DMS[2] = seconds;
		return DMS;

	} // end function toDegreesMinutesSeconds

	public void deleteSetup (String deleteSetupId)
	{

		// deleteSetupId is a comma list of server ids built by the manage dialog; the
		// "deletesetup" reply updates setupId and reopens the list.
		if ( currentTask != null ) return;
		setProgressVisible(true);
		action = "deletesetup";

		String query = "&setupcrt="+deleteSetupId;
		currentTask = new SetupRequestTask(query, action);
		currentTask.execute((Void) null);

	} // end deleteSetup

	public void showUpgradeDialog () {

		final AlertDialog.Builder upgradeProBuilder =
				new AlertDialog.Builder(this);
		View upgradeProLayout = getLayoutInflater().inflate(
				R.layout.pro_version_upgrade, null);
		upgradeProBuilder.setView(upgradeProLayout);

		TextView proVersionTextLabel =
				(TextView) upgradeProLayout.findViewById(
						R.id.textProVersion);
		upgradeProBuilder.setTitle("Upgrade to Azimuth PRO");

		// Html.fromHtml turns the <br/> tags into line breaks for the label.
		String infoProStr = "Advantages of Azimuth PRO:<br/><br/>"+

				"\t\u2022 no ads<br/>"+
				"\t\u2022 unlimited number of directions<br/>"+
				"\t\u2022 save maps to server<br/>"+
				"\t\u2022 load maps from server<br/><br/>"+

				"\t\u2022 get access to the web version of Azimuth<br/>"+
				"\t\u2022 share your maps between Android and web "+
				"versions"+
				"\t\u2022 coordinates conversion degrees/DMS";
		proVersionTextLabel.setText(
				Html.fromHtml(infoProStr));
		proVersionTextLabel.setTextAppearance(
				getApplicationContext(),
				R.style.ProVersionTxtStyle);

		final AlertDialog upgradeDialog =
				upgradeProBuilder.show();

		Button upgradeButton = (Button) upgradeProLayout.findViewById(
				R.id.upgrade_pro_version_btn);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				upgradeDialog.dismiss();

				// A user whose email fails validation gets a toast instead of the upgrade flow;
				// otherwise HomeActivity is started with upgradeOnStart set and the user extras.
				if ( !LoginActivity.isValidEmail(userEmail)) {
					Toast.makeText(getApplicationContext(),"The logged" +
							" user ["+userEmail+"] does not appear to be a " +
							"valid email.", Toast.LENGTH_LONG).show();
				} else {
					HomeActivity.upgradeOnStart = true;
					Intent intent = new Intent(MapsActivity.this, HomeActivity.class);
					intent.putExtra("user_logged_in", userLoggedIn);
					intent.putExtra("user_email", userEmail);
					intent.putExtra("user_name", userName);

					startActivity(intent);
				} // end if

			} // end onClick
		});

	} // end showUpgradeDialog

	@Override
	public boolean onMarkerClick(Marker clickedMarker) {

		String clickedMarkerId = clickedMarker.getId();
		boolean isPointA = false; int foundPos = -1;

		// Point A is recognised by its stored marker id; any other marker is mapped to its
		// direction key, -1 if it is not found.
		if ( !clickedMarkerId.equals(pointAMarkerId) ) {
			foundPos = findDirectionKey(clickedMarkerId);
		} else {
			isPointA = true;
		} // end if

		showPointEditor(foundPos, isPointA);

		// Returning true consumes the click, so the map's default marker behaviour (info window
		// and camera move) does not run.
		return true;

	} // end direction Marker on click event

	public void showPromo() {
		// A promoId of 0 or less means no promo is on offer.
		if ( HomeActivity.promoId <= 0 ) return;

		try {
			final Context appContext = getApplicationContext();

			SharedPreferences      prefs = appContext
					.getSharedPreferences(
							"ro.calrito.ice.azimuthviewer.SETTINGS_FILE",
							Context.MODE_MULTI_PROCESS);

			String promoIdComparison =
					prefs.getString("ro.calrito.ice.azimuthviewer.NEVER_SHOW_AGAIN_PROMO_IDS","");

			// Promos already dismissed for good are stored as a comma separated list
			List<String> promoList = Arrays.asList(promoIdComparison.split(","));
			if ( promoList.contains(Integer.toString(HomeActivity.promoId)) )
				return;

			// Prepared now but written only if the checkbox is ticked: "3,7" plus promo 9 gives
			// "3,7,9", and with no earlier ids it is just "9".
			final String neverShowAgainIds =  (promoIdComparison.length() > 0 ?
					promoIdComparison+"," : promoIdComparison)+ Integer.toString(HomeActivity.promoId);

			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(
					LAYOUT_INFLATER_SERVICE);
			View promoAlertLayout =
					layoutInflater.inflate(R.layout.promo_alert, null);

			final CheckBox neverShowAgain =
					(CheckBox)promoAlertLayout.findViewById(R.id.chkPromoNeverShowAgain);

			WebView webPromo = (WebView) promoAlertLayout.findViewById(R.id.wvPromoText);
			webPromo.setBackgroundColor(Color.rgb(240, 240, 240));
			final WebViewClient webViewClient = new WebViewClient() {
				// Returning true after loadUrl keeps tapped links inside this WebView instead of
				// opening another app.
				@Override
				public boolean shouldOverrideUrlLoading(WebView viewOrigin,
						String url) {
					// to open the links in the same session.
					viewOrigin.loadUrl(url);
					return true;
				}
			};

			webPromo.setWebViewClient(webViewClient);

			String promoUrl = "https://www.acme.example/azimuth/azimuth_promo.webservice.php?id="+
							HomeActivity.promoId;

			webPromo.loadUrl(promoUrl);

			// Show promo material
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("PROMO");

			adb.setView(promoAlertLayout);

			adb.setPositiveButton("Close",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (neverShowAgain.isChecked()) {

								SharedPreferences      prefs = appContext
										.getSharedPreferences(
												"ro.calrito.ice.azimuthviewer.SETTINGS_FILE",
												Context.MODE_MULTI_PROCESS);
								SharedPreferences.Editor     prefsEdt = prefs
										.edit();

								prefsEdt
										.putString("ro.calrito.ice.azimuthviewer.NEVER_SHOW_AGAIN_PROMO_IDS",
												neverShowAgainIds);
								/* Commit the edits! */
								prefsEdt.commit();

							} // end if never show again

							dialog.dismiss();

						}
					});

			// Same never-show-again handling as Close, then opens the upgrade dialog.
			adb.setNeutralButton("Buy Azimuth PRO",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (neverShowAgain.isChecked()) {

								SharedPreferences      prefs = appContext
										.getSharedPreferences(
												"ro.calrito.ice.azimuthviewer.SETTINGS_FILE",
												Context.MODE_MULTI_PROCESS);
								SharedPreferences.Editor     prefsEdt = prefs
										.edit();

								prefsEdt
										.putString("ro.calrito.ice.azimuthviewer.NEVER_SHOW_AGAIN_PROMO_IDS",
												neverShowAgainIds);
								/* Commit the edits! */
								prefsEdt.commit();

							} // end if never show again

							dialog.dismiss();
							showUpgradeDialog();

						}
					});

			AlertDialog alert = adb.create();
			alert.show();

		} // end try catch stuff
		catch(Exception e){
			e.printStackTrace();
		}

	} // end showPromo

	/**
	 * Degrees are floored and the minutes are added away from zero according to the sign of d:
	 * (45, 30) gives 45.5 and (-45, 30) gives -45.5.
	 */
	public double dmToDecimal(double d, double mPos) {
		double degrees = Math.floor(d);
		double m = mPos / 60, result = 0;

		if (d < 0) { result = degrees - m; }
		else { result = degrees + m; }

		return result;

	} // end dmToDecimal

	/**
	 * Splits fractional minutes into seconds: (45, 30.5) gives 45, 30 and 0.5 * 60 = 30.
	 */
	public double[] dmToDms(double d, double m) {

		double[] dms = new double[3];
		double s = 0;

		d = Math.floor(d);

		s = (m-Math.floor(m));
		s = s * 60;

		m = Math.floor(m);

		dms[0] = d;
		dms[1] = m;
		dms[2] = s;

		return dms;

	} // end dmToDms

	public double dmsToDecimal(double d, double m, double sPos) {
		// The sign is taken from degrees only: (45, 30, 30) gives 45 + 1830 / 3600 = 45.508333,
		// and (-45, 30, 30) gives -45.508333.
		double fraction = (m * 60 + sPos) / 3600;
		double result = 0;
		if (d < 0) { result = d - fraction; } else { result = d + fraction; }
		return result;
	} // end dmsToDecimal

	/**
	 * Folds seconds into minutes: (45, 30, 30) gives 45 and 30 + 30 / 60 = 30.5; incoming degrees
	 * and minutes are floored first.
	 */
	public double[] dmsToDm(double d, double m, double s) {
		double[] dm = new double[2];

		d = Math.floor(d);
		m = Math.floor(m);

		dm[0] = d;
		dm[1] = m + s/60;

		return dm;

	} // end dmsToDm

	@Override public void onPolylineClick(Polyline polyline) {

		// Identify the direction from polyline id
		int pos = -1;
		// The key is looked up only for the confirmation text; -1 means the polyline was not
		// found.
		for (Integer crtPos : directionPolylines.keySet()) {

			Polyline candPolyLine  = directionPolylines.get(crtPos);

			if ( candPolyLine.getId().equals(polyline.getId()) ) {
				pos = crtPos; break;
			}

		}

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Delete direction");

		String messageBoxText = "Are you sure you want to delete direction "+pos+" ?";
		adb.setMessage(messageBoxText);

		adb.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

                        // Remove the polyline, its marker and all stored data for that key
						for (Integer crtPos : directionPolylines.keySet() ) {
							Polyline candPolyLine = directionPolylines.get(crtPos);
							if (candPolyLine.getId().equals(polyline.getId())) {

								polyline.remove();
								Marker marker = directionMarkers.get(crtPos);
								marker.remove();
								directionMarkers.remove(crtPos);
								directionPolylines.remove(crtPos);
								directionPoints.remove(crtPos);
								markerIds.remove(crtPos);
								polylineIds.remove(crtPos);

								Toast.makeText(MapsActivity.this, "Deleted polyline for "+
										"key: "+crtPos, Toast.LENGTH_SHORT).show();

								// Leaving the loop right after removing entries is required;
								// continuing to iterate a HashMap key set after removing from the
								// map throws ConcurrentModificationException.
								break;
							} // end if
						} // end for
					}
				});

		adb.setNegativeButton("No", null);
		adb.show();

	} // end removeDirection

	public void editComments(){

		final AlertDialog.Builder editCommentsBuilder =
				new AlertDialog.Builder(this);
		View editCommentsLayout = getLayoutInflater()
				.inflate(R.layout.edit_comments, null);
		editCommentsBuilder.setView(editCommentsLayout);

		final EditText commentsField=((EditText)editCommentsLayout
				.findViewById(R.id.editTextComments));
		// Only the Save button writes mapComments; closing the dialog any other way leaves it
		// unchanged.
		commentsField.setText(mapComments);
		editCommentsBuilder.setTitle("Edit map comments");
		final AlertDialog editCommentsDialog =
				editCommentsBuilder.show();                       // Create dialog

		Button button = (Button) editCommentsLayout.findViewById(
				R.id.buttonSaveComments);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapComments = commentsField.getText().toString();
				editCommentsDialog.dismiss();
			} // end onClick implementation
		});  // End comments save button

	} // end editComments()

	// Hides the Street View section
	@Override
	public void onStreetViewPanoramaLongClick(StreetViewPanoramaOrientation target) {

		streetView.setVisibility(View.INVISIBLE);

	}

	/**
	 * Linear search over markerIds; returns -1 when no direction owns the id, which is the case
	 * for point A's marker.
	 */
	public int findDirectionKey(String clickedMarkerId) {

		for (Integer crtPos : markerIds.keySet()) {

			if ( markerIds.get(crtPos).equals(clickedMarkerId) ) {
				return crtPos;
			}

		}  // end for all directions

		return -1;

	} // end function search directions

	// implementations onActivityResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			// Handles request code 1 only: the returned content Uri is resolved to a file path
			// with PathUtil and shown in a toast; any failure is shown as a toast too.
			if (resultCode == RESULT_OK && data != null) {

				if (requestCode == 1) {

					if (data.getData() != null) {

						Uri contentUri = data.getData();
						String filePath = PathUtil.getPath(getApplicationContext(), contentUri);

						Uri uri = Uri.fromFile(new File(filePath));

						Toast.makeText(MapsActivity.this, filePath, Toast.LENGTH_SHORT).show();

					} // end if uri was included

				} // end if requestCode == 1

			} // end if resultCode = RESULT_OK

		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}

	} // end onActivityResult

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_maps);

		// Parse user info
		try {
			// Intent extras are read first and saved instance state is applied after, so a
			// restored bundle takes precedence.
			Intent callingIntent = this.getIntent();
			if (callingIntent.hasExtra("user_logged_in")) {
				userLoggedIn =
						callingIntent.getBooleanExtra("user_logged_in", false);
				userEmail    =
						callingIntent.getStringExtra("user_email");
				userName     =
						callingIntent.getStringExtra("user_name");
			}

			if (savedInstanceState != null) {
				restoreState(savedInstanceState);
			}
		} catch ( Exception except ) {
			except.printStackTrace();
		}

		/* UI settings */

		streetView = (StreetViewPanoramaView) findViewById(R.id.street_view_panorama);
		// The StreetViewPanoramaView needs the lifecycle call forwarded before it can deliver a
		// panorama.
		streetView.onCreate(savedInstanceState);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady runs later on this callback; until then map is null.
		mapFragment.getMapAsync(this);

		// With no valid email the login screen opens and the title, map name view and map type
		// button are left unset.
		if ( !LoginActivity.isValidEmail(userEmail) ) {
			openLoginActivity();
		} else { // we do the rest of the OnCreate with main GUI

			setTitle(HomeActivity.licenseLabel);

			mapNameView = (TextView) findViewById(R.id.textMapName);

			ImageButton mapTypeButton = (ImageButton) findViewById(R.id.button_photo_activity);
			// Cycles normal, hybrid, satellite, terrain and back to normal; any other map type is
			// left as it is; needs map set by onMapReady.
			mapTypeButton.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {

					int currentMapType = map.getMapType ();

					switch (currentMapType) {
						case GoogleMap.MAP_TYPE_NORMAL:
							map.setMapType (GoogleMap.MAP_TYPE_HYBRID);
							break;
						case GoogleMap.MAP_TYPE_HYBRID:
							map.setMapType (GoogleMap.MAP_TYPE_SATELLITE);
							break;
						case GoogleMap.MAP_TYPE_SATELLITE:
							map.setMapType (GoogleMap.MAP_TYPE_TERRAIN);
							break;
						case GoogleMap.MAP_TYPE_TERRAIN:
							map.setMapType (GoogleMap.MAP_TYPE_NORMAL);
							break;
					} // end switch for map type

				} // end onClick

			}); // end mapTypeButton
		}

	} // end onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);

	} // end onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each action that needs the server checks the Pro flag first, then the permission; a
		// permission request uses a code that onRequestPermissionsResult maps back to the same
		// action.
		super.onOptionsItemSelected(item);

		int id = item.getItemId();

		switch(id) {

			case R.id.action_upgradeproversion:
				showUpgradeDialog();
				break;

			case R.id.action_addpoint:

				// Without Pro only one direction is allowed, so a second one opens the upgrade
				// dialog instead.
				if ( markerIds.size() >= 1  && !HomeActivity.proVersion ) {

					showUpgradeDialog(); return true;

				} // end check upgrade

				LatLngBounds curScreen = map.getProjection().getVisibleRegion().latLngBounds;
				LatLng screenCorner1 = curScreen.northeast;
				LatLng screenCorner2 = curScreen.getCenter();

				// Averages the north-east corner with the centre, giving a spot three quarters of
				// the way toward that corner; with latitudes 0 to 4 the centre is 2 and the new
				// point sits at 3.
				LatLng screenCenter = new LatLng(
						(screenCorner1.latitude+screenCorner2.latitude)/2,
						(screenCorner1.longitude+screenCorner2.longitude)/2 );

				// Reuses the lowest free key, so deleted numbers are filled before new ones are
				// added.
				Integer nextKey = nextDirectionKey();

				addDirection(screenCenter, nextKey);

				break;

			case R.id.action_savesetup:

				if ( !HomeActivity.proVersion ) {

					showUpgradeDialog();
					return true;

				} // end check upgrade

				// A known server id means Save overwrites that map under the current name.
				if ( setupId > 0 ) {

					// Ensure the internet permission with the request or auto-grant dialog
					if (needsRuntimePermissions()) {
						int internetPermission = ContextCompat.checkSelfPermission(this,
										Manifest.permission.INTERNET);
						if (internetPermission != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.INTERNET}, 102);
							break;
						}
					}

					saveSetup ( setupId, mapName );
					break;

				} // end if we already have a setupId

				// No break here: without a setupId, Save As takes over

			case R.id.action_savesetupas:

				if ( !HomeActivity.proVersion ) {
					showUpgradeDialog(); return true;
				} // end check upgrade
				
				// Ensure the internet permission with the request or auto-grant dialog
				if (needsRuntimePermissions()) {
					int internetPermission = ContextCompat.checkSelfPermission(this,
									Manifest.permission.INTERNET);
					if (internetPermission != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.INTERNET}, 103);
						break;
					}
				}

				requestSaveList ();

				break;

            case R.id.action_clearmap:

                clearMap();

                break;

            case R.id.action_comments:

                editComments();

                break;

			case R.id.action_rescaleLines:

				rescaleLines();

				break;

			case R.id.action_share:

				if ( !HomeActivity.proVersion ) {
					showUpgradeDialog(); return true;
				} // end check upgrade

				shareSetup();

				break;

			case R.id.action_managemaps:

				if ( !HomeActivity.proVersion ) {
					showUpgradeDialog(); return true;
				} // end functionality available only in PRO

				// Ensure the internet permission with the request or auto-grant dialog
				if (needsRuntimePermissions()) {
					int internetPermission =
							ContextCompat.checkSelfPermission(this,
									Manifest.permission.INTERNET);

					if (internetPermission != PackageManager.
							PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this,
								new String[]{android.Manifest.permission.INTERNET}, 105);
						break;
					}
				}

				requestManageList ();
				break;

			case R.id.action_loadsetup:

				if ( !HomeActivity.proVersion ) {
					showUpgradeDialog(); return true;
				} // end check upgrade

				// Ensure the internet permission with the request or auto-grant dialog
				if (needsRuntimePermissions()) {
					int internetPermission =
							ContextCompat.checkSelfPermission(this,
									Manifest.permission.INTERNET);

					if (internetPermission != PackageManager.
							PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this,
								new String[]{android.Manifest.
										permission.INTERNET}, 101);
						break;
					}
				}

				requestLoadList();
				break;

            case R.id.action_setAcurrentmapcenter:

                // Moves A to the camera target and redraws every line from there; direction end
                // points stay where they were.
                LatLng currentCameraCenter = map.getCameraPosition().target;
                pointA = new LatLng(currentCameraCenter.latitude, currentCameraCenter.longitude);
                pointAMarker.setPosition(currentCameraCenter);
				redrawDirections();

                break;

            case R.id.action_showApoint:

				zoomToFitAll();

				break;

            case R.id.action_help:

                showHelp();

                break;

			case R.id.action_exportkml:

				new FileSaveDialog(this);

				break;

			default:
				break;
		} // end switch case

		// Always reports the item as handled.
		return true;

	} // end onOptionsItemSelected

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Pro users do not see the upgrade item.
		if ( HomeActivity.proVersion ) { // Hide the upgrade item for PRO

			MenuItem upgradeProItem =
					menu.findItem(R.id.action_upgradeproversion);
			if ( upgradeProItem != null ) {
				upgradeProItem.setVisible(false);
			} // end if upgradeProItem != null

		} // end if PRO

		return true; // must return true for the menu to be displayed;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
                                           int[] grantResults) {

		boolean grantPermissions;

		switch (requestCode) {

			// Startup dialog permissions
			case 100: {

				// Request 100 expects two permissions and shows the startup dialog only when both
				// are granted.
				grantPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
						grantResults[1] == PackageManager.PERMISSION_GRANTED;

				if ( grantPermissions )
					showStartupDialog();
			}

			break;

			// loadSetup permission
			case 101: {

				// Codes 101, 102, 103, 105 and 106 re-run the server action that asked for the
				// permission; 104 only enables the my-location layer, so point A keeps the
				// position chosen in onMapReady.
				grantPermissions =
						grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if ( grantPermissions ) {
					requestLoadList();
				}

			}

			break;

			// saveSetup permission
			case 102:
			{

				grantPermissions =
						grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if ( grantPermissions ) {
					saveSetup(setupId, mapName);
				}

			}

			break;

			// saveSetupAs permission
			case 103:
			{

				grantPermissions =
						grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if ( grantPermissions ) {
					requestSaveList();
				}

			}

			break;

			// Location to set point A
			case 104: {

				grantPermissions =
						grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if ( grantPermissions ) {
					map.setMyLocationEnabled(true);
				}

			}

			break;

			// Manage maps
            case 105: {

                grantPermissions =
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if ( grantPermissions ) {
                    requestManageList ();
                }

            } // end case

			break;

			// Load shared map
			case 106: {

				grantPermissions =
						grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if ( grantPermissions ) {
					loadSharedMap();
				}

			} // end case

			break;

			default:
			break;
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys match those read by restoreState.
		outState.putBoolean("user_logged_in", userLoggedIn);
		outState.putString("user_email", userEmail);
		outState.putString("user_name", userName);

	} // end onSaveInstanceState

	@Override
	public void onMapLongClick(LatLng latLng) {
		// Open Street View at this point
		moveStreetView(latLng);
	}

	@Override public void onMapReady(GoogleMap googleMap) {

		// The map reference is stored first because every later step here, and every map method of
		// the activity, depends on it.
		map = googleMap;

		map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		map.setOnMapLongClickListener(this);
		map.setOnMarkerClickListener(this);

		setupMap();

		if ( !HomeActivity.skipPromo ) showPromo();

		// Position to be set on map if no location is known
		pointA = new LatLng(50.846733, 4.352496);
		Location lastLocation = null;

		// Without the permission on API 23+ it is requested with code 104 and point A stays at the
		// fallback; otherwise the newest cached fix, if any, replaces it.
		if ( needsRuntimePermissions() ) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 104);
			} else {
				map.setMyLocationEnabled(true);
				lastLocation = getLastKnownBestLocation(
						getApplicationContext());
			}
		} else {
			map.setMyLocationEnabled(true);
			lastLocation = getLastKnownBestLocation(
					getApplicationContext());
		}
		if (lastLocation != null) {
			pointA = new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude());
		}

		// Point A must exist before the drag listener and any shared map load, since both read
		// pointA.
		setPointA(pointA);

		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			// During the drag the stored position follows the marker so the line is redrawn live;
			// for point A every line is redrawn.
			@Override
			public void onMarkerDrag(Marker marker) {

				String markerIdStr = marker.getId();
				// foundKey is -1 for point A, but that branch does not use it.
				int foundKey = findDirectionKey(markerIdStr);

				if ( !markerIdStr.equals(pointAMarkerId) ) {

					LatLng directionPoint = marker.getPosition();
					directionPoints.put(foundKey, directionPoint);

					redrawDirection(foundKey);

				} else {
					pointA = marker.getPosition();
					redrawDirections();
				}

			}

			@Override
			public void onMarkerDragEnd(Marker marker) {

				// The final drag position is stored the same way as during the drag, so the maps
				// match the marker after release.
				String markerIdStr = marker.getId();
				int foundKey = findDirectionKey(markerIdStr);

				if ( !markerIdStr.equals(pointAMarkerId) ) {

					LatLng directionPoint = marker.getPosition();
					directionPoints.put(foundKey, directionPoint);

                    redrawDirection(foundKey);

                } else {

                    pointA = marker.getPosition();
					redrawDirections();

				} // end if drag of PointA vs else
			}

			@Override
			public void onMarkerDragStart(Marker marker) {
			}
		});

		// A shared-map query left by LoginActivity is loaded once; loadSharedMap clears it so the
		// next onMapReady does not load it again.
		if ( LoginActivity.sharedMapQuery.length() > 0 ) {

			// Ensure the internet permission with the request or auto-grant dialog
			if (needsRuntimePermissions()) {
				int internetPermission =
						ContextCompat.checkSelfPermission(this,
								Manifest.permission.INTERNET);

				if (internetPermission != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this,
							new String[]{android.Manifest.permission.INTERNET}, 106);
				} else {
					loadSharedMap();
				}
			} else {
				loadSharedMap();
			}

		}

	} // end onMapReady

	/**
	 * Largest direction key in use, or 0 when there are no directions.
	 */
	public int maxDirectionKey(){
		int maxKey = 0;
		for (Integer thisKey : markerIds.keySet()) {
			if (thisKey > maxKey) {
				maxKey = thisKey;
			}
		}

		return maxKey;
	}

	/**
	 * Lowest unused key from 1 up: keys {1, 3} give 2, keys {1, 2} give 3, and no keys give max 0
	 * and so 1.
	 */
	public int nextDirectionKey() {

		int maxKey = maxDirectionKey();

		for (int i = 1; i <= maxKey; i++) {
			if (markerIds.containsKey(i)){
				continue;

			} else {
				// It's free
				return i;
			}
		} // end for i

		return maxKey+1;

	} // end nextDirectionKey

	/**
	 * doInBackground only builds and enqueues a Volley GET and returns at once, so onPostExecute
	 * clears currentTask soon after enqueueing rather than when the reply arrives; the listeners,
	 * run by Volley on the main thread, do the UI work.
	 */
	public class SetupRequestTask extends
			AsyncTask<Void, Void, Boolean> {

		private String response;
		private final String query;
		private final String action;

		SetupRequestTask(String query, String action) {
			this.query = query;
			this.action = action;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {

			// A new queue is created for every request and stopped by whichever listener handles
			// the reply.
			RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

			// Every caller's query starts with '&', so it appends directly after the user
			// parameter.
			String url = "https://www.acme.example/azimuth/azimuth.webservice.php?action="
					+ action + "&user=" +
					URLEncoder.encode( userEmail )+query;

			Response.Listener<String> successListener =
					new Response.Listener<String>() {

				@Override
				public void onResponse(final String sresponse) {

					try {

						response = sresponse;

						// status ^ message or map id ^ map name ^ setup ^ comments
						String[] bk = sresponse.split("\\^");

						// Dispatches on this task's own action, so a later change to the
						// activity's action field does not redirect the reply.
						switch (action) {

							case "loadlistmanage":
								if ( bk[0].equals("OK")) {
									showManageList(sresponse);
								} else {
									Toast.makeText(MapsActivity.this, sresponse,
											Toast.LENGTH_LONG).show();
								}
								break;

							case "loadlistload":
								if (bk[0].equals("OK")) {
									showLoadList(sresponse);
								} else {
									Toast.makeText(MapsActivity.this, "Faulty" +
											" server response 1", Toast.LENGTH_LONG).show();
								}
								break;

							case "loadlistsave":
								if (bk[0].equals("OK")) {
									showSaveList(sresponse);
								} else {
									Toast.makeText(MapsActivity.this, "Faulty" +
											" server response 2", Toast.LENGTH_LONG).show();
								}
								break;

							case "loadsetup":
								// A setup reply needs at least five chunks: status, id, name,
								// setup string and comments.
								if (bk.length >= 5) {
									loadSetupData(bk[1], bk[2], bk[3], bk[4]);
								} else {
									Toast.makeText(MapsActivity.this, "Faulty" +
											" server response 3 " + sresponse, Toast.LENGTH_LONG).show();
								}
								break;

							case "load_shared_map":
								if (bk.length >= 5) {
									// A shared map is loaded with id "0", so it is not linked to
									// any of the user's server maps and Save goes through Save As.
									loadSetupData("0", bk[2], bk[3], bk[4]);
								} else {
									Toast.makeText(MapsActivity.this, "Faulty" +
											" server response 4 " + sresponse, Toast.LENGTH_LONG).show();
								}
								break;

							case "savesetup":

								// Stores the id and name the server returned, so the next Save
								// overwrites this map; the status text is always shown.
								if ( bk.length >= 3 ) {
									setupId = Integer.parseInt(bk[1]);
									mapName = bk[2];
									mapNameView.setText(mapName);
								}

								Toast.makeText(MapsActivity.this,
										bk[0], Toast.LENGTH_SHORT).show();

								break;

							case "deletesetup":

								if ( bk[0].equals("OK")) {

									// bk[2] is a comma list of deleted ids; if the current map is
									// among them, setupId drops to 0 so the next Save takes the
									// Save As path.
									String[] deletedSetups = bk[2].split(",");
									for (int i = 0; i < deletedSetups.length; i++) {
										if (Integer.parseInt(deletedSetups[i]) == setupId) {
											setupId = 0;
											break;
										} // end if we are dealing with the current map
									} // end for i loop through deleted setups

									Toast.makeText(MapsActivity.this,
											bk[1],
											Toast.LENGTH_SHORT).show();

									requestManageList();

								} else {

									Toast.makeText(MapsActivity.this, sresponse,
											Toast.LENGTH_LONG).show();

								}

								break;

							case "renamesetup":

								if ( bk[0].equals("OK")) {
									// Only renaming the currently loaded map changes the shown
									// name.
									if ( (Integer.parseInt(bk[2])) == setupId ) {
										mapName = bk[3];
										mapNameView.setText(mapName);
									}

									Toast.makeText(MapsActivity.this,
											bk[1], Toast.LENGTH_SHORT).show();

									requestManageList();

								} else {
									Toast.makeText(MapsActivity.this, sresponse,
											Toast.LENGTH_LONG).show();
								}

								break;

							case "sharesetup":

								if (bk[0].equals("OK")) {
									shareText(bk[1]);
								} else {
									Toast.makeText(MapsActivity.this, sresponse,
											Toast.LENGTH_LONG).show();
								}
								
								break;

							default:
								break;
						} // end switch

						// An "ERROR" status gets an extra toast after whatever the case above
						// already did.
						if (bk[0].equals("ERROR")) {
							Toast.makeText(MapsActivity.this,
									bk[0], Toast.LENGTH_LONG).show();
						}

						setProgressVisible(false);

					} catch (Exception e) {
						// The progress dialog is hidden and the queue stopped even when handling
						// the reply threw.
						e.printStackTrace(); } setProgressVisible(false); queue.stop(); } };

			// Network or HTTP failures show the Volley error text, hide the progress dialog and
			// stop the queue.
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override public void onErrorResponse(VolleyError error) {

					Toast.makeText(MapsActivity.this, "Error: "+
							error.toString(), Toast.LENGTH_LONG).show();
					response = "error";
					setProgressVisible(false);
					queue.stop();

				}
			};

			// Prepare the request
			StringRequest myReq = new StringRequest(Request.Method.
					GET, url, successListener, errorListener);

			// Add request to queue
			queue.add(myReq);

			return true;

		} // end function doInBackground

		@Override
		protected void onPostExecute(final Boolean success) {
			// Runs right after the request is enqueued and frees currentTask for the next request.
			currentTask = null;
		}

		@Override
		protected void onCancelled() {
			currentTask = null;
			setProgressVisible(false);
		}
	} // end class SetupRequestTask

	/**
	 * Moves every direction end along its own line from A, using the lat/lon slope in degrees, so
	 * it ends near the edge of the visible region; A must be on screen.
	 */
	public void rescaleLines () {

		LatLngBounds curScreen = map.getProjection().getVisibleRegion().latLngBounds;
		if ( !curScreen.contains(pointA) ){
			Toast.makeText(this, "Point A must be " +
					"in the visible region of the map.", Toast.LENGTH_LONG).show();
			return;
		}

		// The margin is one fifteenth of the visible span on each axis, so lines stop just short
		// of the edge.
		double latVariance = (curScreen.northeast.latitude - curScreen.southwest.latitude)/15;
		double lonVariance = (curScreen.northeast.longitude - curScreen.southwest.longitude)/15;

		for (Integer crtPos : markerIds.keySet()) {

			Marker marker = directionMarkers.get(crtPos);
			LatLng pointB = marker.getPosition();

			double latBDiff = (pointB.latitude - pointA.latitude);
			double lonBDiff = (pointB.longitude - pointA.longitude);

			// An end point that sits exactly on A has no direction, so it is left alone.
			if ( latBDiff == 0 && lonBDiff == 0 ) { continue; }

			double directionM = latBDiff / lonBDiff;
			// line equation is given by lat = latA+M*(lon-lonA)
			// line equation is given by lon = lonA+(lat-latA)/M
			double newLat = 0, newLon = 0;

			// Purely horizontal or vertical lines are placed exactly on the screen edge, without
			// the margin.
			if ( latBDiff == 0 ) {
				newLat = pointB.latitude;
				if ( lonBDiff > 0 ) {
					newLon = curScreen.northeast.longitude;
				} else {
					newLon = curScreen.southwest.longitude;
				}
			} else if ( lonBDiff == 0 ) {
				newLon = pointB.longitude;
				if ( latBDiff > 0 ) {
					newLat = curScreen.northeast.latitude;
				} else {
					newLat = curScreen.southwest.latitude;
				}
			} else if ( latBDiff > 0 && lonBDiff > 0 ) {
				// Towards the north-east corner
				double tanQ1Q4 = (curScreen.northeast.latitude-pointA.latitude)/(curScreen
						.northeast.longitude-pointA.longitude);
				if ( directionM > tanQ1Q4 ) {
					newLat = curScreen.northeast.latitude - latVariance;
					newLon = pointA.longitude + (newLat - pointA.latitude)/directionM;
				} else {
					newLon = curScreen.northeast.longitude - lonVariance;
					newLat = pointA.latitude+directionM*(newLon-pointA.longitude);
				}

			} else if ( latBDiff > 0 && lonBDiff < 0 ) {
				// Towards the north-west corner
				double tanQ1Q4 = (curScreen.northeast.latitude-pointA.latitude)/(curScreen
						.southwest.longitude-pointA.longitude);
				if ( tanQ1Q4 > directionM ) {
					newLat = curScreen.northeast.latitude - latVariance;
					newLon = pointA.longitude + (newLat - pointA.latitude)/directionM;
				} else {
					newLon = curScreen.southwest.longitude + lonVariance;
					newLat = pointA.latitude+directionM*(newLon-pointA.longitude);
				}
			} else if ( latBDiff < 0 && lonBDiff < 0 ) {
				// Towards the south-west corner
				double tanQ1Q4 = (curScreen.southwest.latitude-pointA.latitude)/(curScreen
						.southwest.longitude-pointA.longitude);
				if ( directionM > tanQ1Q4 ) {
					newLat = curScreen.southwest.latitude + latVariance;
					newLon = pointA.longitude + (newLat - pointA.latitude)/directionM;
				} else {
					newLon = curScreen.southwest.longitude + lonVariance;
					newLat = pointA.latitude+directionM*(newLon-pointA.longitude);
				}
			} else if ( latBDiff < 0 && lonBDiff > 0 ) {
				// Towards the south-east corner
				double tanQ1Q4 = (curScreen.southwest.latitude-pointA.latitude)/(curScreen
						.northeast.longitude-pointA.longitude);

				if ( tanQ1Q4 > directionM ) {
					newLat = curScreen.southwest.latitude + latVariance;
					newLon = pointA.longitude + (newLat - pointA.latitude)/directionM;
				} else {
					newLon = curScreen.northeast.longitude - lonVariance;
					newLat = pointA.latitude+directionM*(newLon-pointA.longitude);
				}

			}  // end choose quadrant

			LatLng newLatLng = new LatLng(newLat, newLon);
			directionPoints.put(crtPos, newLatLng);
			marker.setPosition(newLatLng);

		} // end for all direction lines

		// Marker and stored points change in the loop, and the lines follow here in one pass.
		redrawDirections();

	} // end rescaleLines
	public void zoomToFitAll(){

		// Frames A and every direction marker with 50 px padding.
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		boundsBuilder.include(pointA);
		for (Integer crtPos : markerIds.keySet()) {
			boundsBuilder.include(directionMarkers.get(crtPos).getPosition());
		}

		map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));

	} // end function zoomToFitAll

	public void requestManageList() {

		// The "loadlistmanage" reply opens showManageList with the list.
		if ( currentTask != null) return;
		setProgressVisible(true);
		action = "loadlistmanage";
		currentTask = new SetupRequestTask("", action);
		currentTask.execute((Void) null);

	} // end requestManageList implementation

	public void loadSetup(int setupId) {

		if ( currentTask != null) return;
		setProgressVisible(true);

		action = "loadsetup";
		// The "loadsetup" reply passes the map to loadSetupData.
		String query = "&setupcrt="+setupId;
		currentTask = new SetupRequestTask(query, action);
		currentTask.execute((Void) null);

	} // end function loadSetup

	public void requestLoadList() {

		if ( currentTask != null) return;
		setProgressVisible(true);
		// The "loadlistload" reply opens showLoadList.
		action = "loadlistload";
		currentTask = new SetupRequestTask("", action);
		currentTask.execute((Void) null);

	} // end requestLoadList

	public void loadSharedMap() {

		if ( currentTask != null ) return;
		action = "load_shared_map";
		setProgressVisible(true);

		// The query is cleared as soon as it has been used in the request, so a pending shared map
		// is loaded only once.
		String query = "&s="+(URLEncoder.encode(LoginActivity.sharedMapQuery));
		LoginActivity.sharedMapQuery = "";

		currentTask = new SetupRequestTask(query, action);
		currentTask.execute((Void) null);

	} // end loadSharedMap


} // end class MapsActivity
