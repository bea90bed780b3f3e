/*
 * Shows a map loaded from a web service. onCreate reads login data and requests the map
 * asynchronously; onMapReady configures it and, once the INTERNET permission check passes, calls
 * loadSharedMap. That method consumes LoginActivity.sharedMapQuery and starts LoadSharedMapTask,
 * whose queued Volley GET returns a '^'-separated response that showMap parses into an origin
 * marker and numbered markers, each joined to the origin by a line. originPoint and originMarkerId
 * are shared with the info-window adapter, which computes azimuth and length through MapsActivity
 * helpers.
 */
package ro.calrito.ice.azimuthviewer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.net.URLEncoder;
import java.util.HashMap;

public class MapViewActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady; showMap and the marker methods dereference it, and loadSharedMap is
     * only called from onMapReady or the permission result, after it is set.
     */
    private GoogleMap map;

    /**
     * Set by setOriginMarker and read by each azimuth line and info window; originMarkerId lets
     * the info window recognise the origin marker and omit azimuth and length for it.
     */
    LatLng originPoint = null;
    String originMarkerId = "";

    /**
     * Keyed by the number shown on an azimuth marker; a repeated number overwrites the earlier
     * marker id.
     */
    private HashMap<Integer, String> markerIds =  new HashMap<Integer,String>();

    TextView nameView = null;

    boolean loggedIn = false;
    String email = "";
    String userName = "";
    
    /**
     * Static, so the text is shared by every instance; the assignment through this.comments in
     * showMap writes this same field.
     */
    public static String comments = "";
    
    /**
     * loadSharedMap returns early while this is non-null; onPostExecute and onCancelled set it
     * back to null.
     */
    public LoadSharedMapTask loadTask = null;

    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);

        // Get the intent data.
        try {
    	Intent intent = getIntent();
    	
        if(intent.hasExtra("user_logged_in")) {
        	loggedIn = intent.getBooleanExtra("user_logged_in", false);
        	email = intent.getStringExtra("user_email");
        	userName = intent.getStringExtra("user_name");
        } 

        // Check if we were restored
        if (savedInstanceState != null) {
          // Runs after the intent extras are read, so saved values win on recreation.
          restoreState(savedInstanceState);
        }   
        
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called once the map is available, and all drawing starts from there.
        mapFragment.getMapAsync(this);

        nameView = (TextView) findViewById(R.id.textMapName);
    }
    
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
        	loggedIn = savedInstanceState.getBoolean("user_logged_in");
        	email = savedInstanceState.getString("user_email");
        	userName = savedInstanceState.getString("user_name");
        }
      }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the comments item is acted on, yet true is returned for every item, marking each
        // one as handled.
        switch (item.getItemId()) {
            case R.id.action_comments: {
                showComments();
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 101 is the code used in onMapReady. If the permission is denied, or the request is
            // cancelled so the arrays are empty, nothing is loaded and no message is shown.
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadSharedMap();
                }
            }
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("user_logged_in", loggedIn);
        savedInstanceState.putString("user_email", email);
        savedInstanceState.putString("user_name", userName);
    }

    private void showProgress(final boolean show) {
        // The dialog is created once and reused. dismiss() removes its window, and show() adds it again.
        if(progressDialog == null ) {
            progressDialog = new ProgressDialog(this);
        }

        if(show) {
            progressDialog.setTitle("Loading map data");
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Hybrid map type
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Use a custom info window adapter to handle multiple lines of text in the
        // info window contents.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                View popup = getLayoutInflater().inflate(R.layout.map_info_window, null);

                // Get the Android view for the info window layout
                TextView tvPopup = ((TextView) popup.findViewById(R.id.map_info_txt));

                LatLng v = marker.getPosition();
                String htmlText = "";


                // The origin marker shows coordinates only; any other marker adds the bearing and
                // distance from originPoint, so originPoint must be set before an info window
                // opens.
                if(marker.getId().equals(originMarkerId))
                {
                    htmlText = "<b>Latitude:</b> "+v.latitude;
                    htmlText += "<br/><b>Longitude:</b> "+v.longitude;
                }
                else {
                    htmlText = "<b>Latitude:</b> "+v.latitude;
                    htmlText += "<br/><b>Longitude:</b> "+v.longitude;

                    htmlText += "<br/><b>Azimuth:</b> " + MapsActivity.bearingBetween(originPoint, v);

                    htmlText += "<br/><b>Length (m):</b> " + MapsActivity.distanceBetween(originPoint, v);
                }
                // fromHtml turns the <b> and <br/> tags into bold text and line breaks; plain
                // setText would show them literally.
                tvPopup.setText(Html.fromHtml(htmlText));
                
                return popup;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });

        // The permission is requested only when MapsActivity.needsRuntimePermissions() is true and
        // it is not yet granted; in every other case the map loads at once.
        if (MapsActivity.needsRuntimePermissions() &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // Request the permission; the map is loaded once it is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.INTERNET},
                    101);
        } else {
            loadSharedMap();
        }
    }

    public void addAzimuthMarker(LatLng point, int number){
        int markerBackgroundColor = Color.rgb(106, 161, 235); // blue

        // Colour from the marker number: 1 to 3 red, 4 to 6 green, anything else (0, negatives, 7
        // or more) the default blue; for example 5 gives green and 9 gives blue.
        if(number>=1 && number <=3) {
            markerBackgroundColor = Color.rgb(255, 0, 0); // red
        } else if(number>=4 && number <=6) {
            markerBackgroundColor = Color.rgb(96, 214, 98); // green
        }

        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setTextAppearance(getApplicationContext() , R.style.MapMarkerText);
        iconFactory.setColor(markerBackgroundColor);

        Bitmap  iconBitmap = iconFactory.makeIcon(Integer.toString(number));

        MarkerOptions markerOptions = new MarkerOptions()
                .position(point);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));

        Marker marker = map.addMarker(markerOptions);
        marker.setVisible(true);

        // Records the id of the marker just added under its number; setVisible above only confirms
        // the default.
        markerIds.put(number, marker.getId());

        //adding the line from the start point
        PolylineOptions polyline = new PolylineOptions()
                .add(originPoint,point)
                .geodesic(false)
                .width(5)
                .color(Color.YELLOW);
        // The straight yellow line starts at originPoint, so setOriginMarker must run before any
        // azimuth marker, which is the order showMap follows.
        map.addPolyline(polyline).setVisible(true);

    }

    public void setOriginMarker(LatLng point) {
        originPoint = point;

        int markerBackgroundColor = Color.rgb(255, 195, 71);

        // create a custom marker
        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setTextAppearance(getApplicationContext(), R.style.MapMarkerText);

        iconFactory.setColor(markerBackgroundColor);

        Bitmap  iconBitmap = iconFactory.makeIcon("A");

        MarkerOptions markerOptions = new MarkerOptions()
                .position(originPoint);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));

        Marker marker = map.addMarker(markerOptions);
        // Kept so the info-window adapter can tell this marker apart from the azimuth markers.
        originMarkerId = marker.getId();
    }

    /**
     * Read-only viewer: the text field is neither clickable nor focusable, and the button only
     * closes the dialog, so comments is never changed here.
     */
    public void showComments() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v =  inflater.inflate(R.layout.edit_comments, null);
        builder.setView(v);
        
        EditText editComments = (EditText) v.findViewById(R.id.editTextComments);
        editComments.setText(comments);
        editComments.setClickable(false);
        editComments.setFocusable(false);
        
        builder.setTitle("Map comments");

        // The button listener is attached after show() so it can capture the dialog that it
        // dismisses.
        final AlertDialog dialog = builder.show();

        Button btnSave = (Button) v.findViewById(R.id.buttonSaveComments);
        btnSave.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The guard on loadTask keeps a second call from starting another task while one is still
     * recorded.
     */
    public void loadSharedMap() {
        if(loadTask != null) {
            return;
        }

        showProgress(true);
 
        // Encodes with URLEncoder's single-argument form; for example "a b&c" becomes
        // "&s=a+b%26c". The static query is emptied at once, so a later load without a new deep
        // link sends an empty "s".
        String query = "&s="+ URLEncoder.encode(LoginActivity.sharedMapQuery);
        LoginActivity.sharedMapQuery = "";

        loadTask = new LoadSharedMapTask(query, "load_shared_map");
    	loadTask.execute((Void) null);
    }

    /**
     * mapData is "count|lat;lng|n;lat;lng|...". For example "2|45.0;25.0|1;45.1;25.0|4;45.0;25.2"
     * places the origin at (45.0, 25.0), a red marker 1 and a green marker 4, with bounds covering
     * all three. Fewer segments than count throws ArrayIndexOutOfBoundsException, which the
     * response handler catches; extra segments are ignored.
     */
    public void showMap(String id, String name, String mapData, String comments) {
        nameView.setText(name);
        this.comments = comments;

        String[] responseParts = mapData.split("\\|");

        // Only this count drives the loop, so it must not exceed the number of segments that
        // follow.
        int mapSegmentsCount = Integer.parseInt(responseParts[0]);

        String[] originCoords = responseParts[1].split(";");
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        originPoint = new LatLng(Double.parseDouble(originCoords[0]), Double.parseDouble(originCoords[1]));
        setOriginMarker(originPoint);

        boundsBuilder.include(originPoint);

        for(int i=0; i<mapSegmentsCount; i++) {
            String[] segmentCoords = responseParts[i+2].split(";");

            // Inside a segment the first field is the marker number and the next two are latitude
            // and longitude, unlike the origin entry, which has no number.
            LatLng newPoint = new LatLng(Double.parseDouble(segmentCoords[1]), Double.parseDouble(segmentCoords[2]));

            addAzimuthMarker(newPoint, Integer.parseInt(segmentCoords[0]));

            boundsBuilder.include(newPoint);
        }

        // set the initial camera
        LatLngBounds bounds = boundsBuilder.build();
        int padding = 50; // offset from edges of the map in pixels
        // The camera fits the origin and every segment point, with 50 pixels of padding at each
        // edge.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }


    /**
     * doInBackground only builds and queues a Volley request and returns true at once; Volley
     * sends the request on its own threads and calls the listeners on the main thread.
     * onPostExecute therefore clears loadTask before the response arrives.
     */
    public class LoadSharedMapTask extends AsyncTask<Void, Void, Boolean> {

        private final String action;
        private final String query;
        private String lastResponse;

        LoadSharedMapTask(String query, String action) {
            this.query = query;
            this.action = action;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new request queue is created for each load.
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

            // The query string becomes, for example, "action=load_shared_map&user=a%40b.co&s=..."
            // because this.query already begins with "&s=".
            String url ="https://www.vendor.example/azimuth/azimuth.webservice.php?action=" + action + "&user="
                    + URLEncoder.encode(email) + this.query;

            // Request a string response from the provided URL.
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        lastResponse = response;

                        // At least five '^'-separated fields are needed: field 0 is not read, and
                        // fields 1 to 4 are the id, name, map data and comments passed to showMap.
                        String[] responseParts = response.split("\\^");

                        boolean isError = false;

                        // A response with fewer than five fields draws nothing and shows a toast
                        // with the full response text.
                        if(responseParts.length < 5) {
                            isError = true;
                        }
                        else {
                            showMap(responseParts[1], responseParts[2], responseParts[3], responseParts[4]);
                        }

                        if (isError) {
                            Toast.makeText(MapViewActivity.this, "Faulty server response loadshared " + response, Toast.LENGTH_LONG).show();
                        }
                        showProgress(false);
                    } catch(Exception ex) {
                        // Parse errors thrown inside showMap, such as a bad number or a missing
                        // segment, end up here and draw the same toast; the progress dialog is
                        // hidden afterwards either way.
                        ex.printStackTrace();
                        Toast.makeText(MapViewActivity.this, "Faulty server response loadshared " + response, Toast.LENGTH_LONG).show();
                    }

                    showProgress(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures arrive here instead of onResponse; lastResponse is
                    // set to "error".
                    Toast.makeText(MapViewActivity.this, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
                    lastResponse = "error";
                    showProgress(false);
                }
            });
            // Add the request to the RequestQueue.
            queue.add(request);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadTask = null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also hides the progress dialog and clears loadTask, so a later
            // loadSharedMap call can start again.
            loadTask = null;
            showProgress(false);
        }
    }


}
