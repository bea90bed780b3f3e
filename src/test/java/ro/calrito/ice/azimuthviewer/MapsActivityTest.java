/*
 * Tests of the map editor screen. They cover point A and the map types, adding and editing
 * directions in three coordinate formats, dragging, deleting and Street View, and saving, loading,
 * renaming and deleting maps on the web service. They also cover free-versus-PRO limits and the
 * upgrade path, sharing, rescaling and centring, permission callbacks, a picked file's path and
 * KML export to external storage. The helpers fetch the map after its async callback has run and
 * click menu items and dialog widgets, idling the looper after each. shareMap produces a link that
 * the viewer and editor tests open through the login screen.
 */
package ro.calrito.ice.azimuthviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class MapsActivityTest extends AppTestBase {
    /**
     * Point A placed when no location is known; the camera also starts centred on it.
     */
    static final LatLng DEFAULT_A = new LatLng(50.846733, 4.352496);

    static GoogleMap mapOf(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    static void menu(Activity screen, int item) {
        // Routes the click through the screen's options-item handling; idling runs the work it
        // posted, such as showing a dialog.
        shadowOf(screen).clickMenuItem(item);
        idle();
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    static String field(Dialog dialog, int field) {
        return ((EditText) dialog.findViewById(field)).getText().toString();
    }

    static void pick(Dialog dialog, int list, int position) {
        ListView view = dialog.findViewById(list);
        // Passes the adapter's own view for that position so the list's item click listener runs
        // as it would on a tap.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        idle();
    }

    static MapsActivity pro(String email) {
        // Set before launch because the screen reads it while starting.
        HomeActivity.proVersion = true;
        return launch(MapsActivity.class, email).get();
    }

    /** A PRO user shares a map with one direction; the link that comes back is offered to other apps. */
    static String shareMap(String email) {
        // Adds one direction, then shares; the chooser only appears after the web service answers
        // on another thread, hence the wait. proVersion is reset so the caller continues as a free
        // user.
        MapsActivity editor = pro(email);
        menu(editor, R.id.action_addpoint);
        menu(editor, R.id.action_share);
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent chooser = nextStarted(editor);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        HomeActivity.proVersion = false;
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The button named button_photo_activity cycles hybrid, satellite, terrain, normal and back to
     * hybrid. A second screen, launched after a GPS fix is simulated, puts A at that fix and turns
     * on the my-location layer.
     */
    @Test
    public void opensWithPointAAndCyclesTheMapType() {
        MapsActivity editor = launch(MapsActivity.class, EMAIL).get();
        GoogleMap map = mapOf(editor);
        assertEquals(1, map.markers.size());
        assertEquals(DEFAULT_A, map.markers.get(0).getPosition());
        assertEquals(DEFAULT_A, map.getCameraPosition().target);
        int[] cycle = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID};
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        for (int type : cycle) {
            editor.findViewById(R.id.button_photo_activity).performClick();
            assertEquals(type, map.getMapType());
        }

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.4);
        here.setLongitude(26.1);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        GoogleMap located = mapOf(launch(MapsActivity.class, EMAIL).get());
        assertEquals(new LatLng(44.4, 26.1), located.markers.get(0).getPosition());
        assertTrue(located.myLocationEnabled);
    }

    /**
     * The new direction's end B lies halfway between A and the visible north-east corner: with
     * that corner at 51.0, 4.5, B would be at 50.9233665, 4.426248. A free user gets only one
     * direction, and a second try shows the upgrade dialog instead. PRO allows a second direction
     * with its own line.
     */
    @Test
    public void addDirectionDrawsANumberedMarkerAndLineAndFreeUsersGetOne() {
        MapsActivity editor = launch(MapsActivity.class, EMAIL).get();
        GoogleMap map = mapOf(editor);
        menu(editor, R.id.action_addpoint);
        assertEquals(2, map.markers.size());
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng b = new LatLng((seen.northeast.latitude + DEFAULT_A.latitude) / 2, (seen.northeast.longitude + DEFAULT_A.longitude) / 2);
        assertEquals(b, map.markers.get(1).getPosition());
        assertEquals(Arrays.asList(DEFAULT_A, b), map.polylines.get(0).getPoints());

        menu(editor, R.id.action_addpoint);
        assertNotNull(dialog().findViewById(R.id.upgrade_pro_version_btn));
        assertEquals(2, map.markers.size());

        HomeActivity.proVersion = true;
        menu(editor, R.id.action_addpoint);
        assertEquals(3, map.markers.size());
        assertEquals(2, map.polylines.size());
    }

    @Test
    public void pointEditorConvertsKeepsDirectionInStepSavesAndNavigates() {
        MapsActivity editor = pro(EMAIL);
        GoogleMap map = mapOf(editor);
        menu(editor, R.id.action_addpoint);
        Marker b = map.markers.get(1);
        // A marker click is consumed, returning true, and opens the point editor; its length field
        // is the distance from A rounded to 2 decimals.
        assertTrue(map.onMarkerClickListener.onMarkerClick(b));
        Dialog edit = dialog();
        assertEquals(MapsActivity.formatDouble(MapsActivity.distanceBetween(DEFAULT_A, b.getPosition()), 2), field(edit, R.id.editLength));

        // Focusing the azimuth field records which field drives recalculation; typing 90 keeps the
        // length and moves the end point due east of A.
        edit.findViewById(R.id.editAzimuth).requestFocus();
        assertEquals("azimuth", editor.focusedField);
        type(edit, R.id.editAzimuth, "90");
        LatLng east = MapsActivity.destinationPoint(DEFAULT_A, 90, MapsActivity.distanceBetween(DEFAULT_A, b.getPosition()));
        assertEquals(Double.toString(east.latitude), field(edit, R.id.editLat));
        assertEquals(Double.toString(east.longitude), field(edit, R.id.editLon));

        // Spinner position 0 is decimal, 1 shows the DMS fields and 2 the DMM fields; the degrees
        // part is 50 for the latitude and 4 for the longitude.
        Spinner format = edit.findViewById(R.id.spinnerType);
        format.setSelection(1);
        idle();
        assertEquals("DMS", editor.coordinateFormat);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.latDMS).getVisibility());
        assertEquals("50", field(edit, R.id.editLatD));
        format.setSelection(2);
        idle();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lonDMM).getVisibility());
        assertEquals("4", field(edit, R.id.editLonDD));
        format.setSelection(0);
        idle();
        // Converting back to decimal restores the latitude within 1e-6, since the formats round
        // their fractional parts.
        assertEquals(east.latitude, Double.parseDouble(field(edit, R.id.editLat)), 1e-6);

        // Navigate opens one view intent for a maps route whose destination is the shown latitude,
        // and nothing else is started.
        click(edit, R.id.edit_navigate);
        Intent maps = nextStarted(editor);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString().startsWith("https://maps.google.com/maps?daddr=" + field(edit, R.id.editLat)));
        assertNull(nextStarted(editor));

        // Save closes the editor and moves both the marker and the end of its line.
        click(edit, R.id.edit_save);
        assertFalse(edit.isShowing());
        assertEquals(east.latitude, b.getPosition().latitude, 1e-6);
        assertEquals(b.getPosition(), map.polylines.get(0).getPoints().get(1));

        map.onMarkerClickListener.onMarkerClick(map.markers.get(0));
        Dialog editA = dialog();
        // Point A has no azimuth, so that field is hidden; a value that does not parse is refused
        // with a toast and leaves the dialog open.
        assertEquals(View.INVISIBLE, editA.findViewById(R.id.editAzimuth).getVisibility());
        type(editA, R.id.editLat, "not a number");
        click(editA, R.id.edit_save);
        assertEquals("Required fields must be valid numbers and cannot be empty.", ShadowToast.getTextOfLatestToast());
        type(editA, R.id.editLat, "51");
        click(editA, R.id.edit_save);
        // A valid latitude moves A and the start of every line drawn from it.
        assertEquals(new LatLng(51, DEFAULT_A.longitude), map.markers.get(0).getPosition());
        assertEquals(new LatLng(51, DEFAULT_A.longitude), map.polylines.get(0).getPoints().get(0));

        map.onMarkerClickListener.onMarkerClick(map.markers.get(0));
        Dialog south = dialog();
        // Negative coordinates keep their sign on the degrees part: -33.5 in DMM shows -33, and
        // -70.25 in DMS shows -70; after switching formats the saved point is still -33.5, -70.25.
        type(south, R.id.editLat, "-33.5");
        type(south, R.id.editLon, "-70.25");
        Spinner southFormat = south.findViewById(R.id.spinnerType);
        southFormat.setSelection(2);
        idle();
        assertEquals("-33", field(south, R.id.editLatDD));
        southFormat.setSelection(0);
        idle();
        southFormat.setSelection(1);
        idle();
        assertEquals("-70", field(south, R.id.editLonD));
        click(south, R.id.edit_save);
        assertEquals(-33.5, map.markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-70.25, map.markers.get(0).getPosition().longitude, 1e-6);
    }

    @Test
    public void dragTapLineAndStreetView() {
        MapsActivity editor = launch(MapsActivity.class, EMAIL).get();
        GoogleMap map = mapOf(editor);
        menu(editor, R.id.action_addpoint);
        Marker a = map.markers.get(0), b = map.markers.get(1);
        Polyline line = map.polylines.get(0);
        LatLng newB = new LatLng(50.9, 4.4), newA = new LatLng(50.8, 4.3);
        b.setPosition(newB);
        // A finished drag and a drag in progress both update the line's end points.
        map.onMarkerDragListener.onMarkerDragEnd(b);
        assertEquals(Arrays.asList(DEFAULT_A, newB), line.getPoints());
        a.setPosition(newA);
        map.onMarkerDragListener.onMarkerDrag(a);
        assertEquals(Arrays.asList(newA, newB), line.getPoints());

        // Confirming the polyline prompt removes the direction's marker and line, leaving only A,
        // and the toast names the direction's key 1.
        map.onPolylineClickListener.onPolylineClick(line);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(a), map.markers);
        assertTrue(map.polylines.isEmpty());
        assertEquals("Deleted polyline for key: 1", ShadowToast.getTextOfLatestToast());

        StreetViewPanoramaView street = editor.findViewById(R.id.street_view_panorama);
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        street.getStreetViewPanoramaAsync(p -> panorama[0] = p);
        idle();
        // Street View starts hidden; a long press on the map shows it at the pressed point, and a
        // long press on the panorama hides it again.
        assertEquals(View.INVISIBLE, street.getVisibility());
        map.onMapLongClickListener.onMapLongClick(newB);
        assertEquals(View.VISIBLE, street.getVisibility());
        assertEquals(newB, panorama[0].position);
        panorama[0].onLongClickListener.onStreetViewPanoramaLongClick(new StreetViewPanoramaOrientation(0, 0));
        assertEquals(View.INVISIBLE, street.getVisibility());
    }

    /**
     * The comments save into the static mapComments. Each bad name, whether blank or containing ^,
     * | or :, leaves the save dialog open, and the toast lists the forbidden characters. The first
     * save gives setupId a positive value. A later save of the same map keeps that id and answers
     * OK, now with a second direction.
     */
    @Test
    public void proUserSavesLoadsRenamesAndDeletesMapsWithComments() {
        String user = "maps@example.com";
        MapsActivity editor = pro(user);
        GoogleMap map = mapOf(editor);
        menu(editor, R.id.action_addpoint);
        menu(editor, R.id.action_comments);
        Dialog comments = dialog();
        type(comments, R.id.editTextComments, "north sector");
        click(comments, R.id.buttonSaveComments);
        assertEquals("north sector", MapsActivity.mapComments);

        menu(editor, R.id.action_savesetup);
        Dialog saveAs = waitForDialogWith(R.id.setup_save_btn);
        for (String bad : new String[]{" ", "a^b", "a|b", "a:b"}) {
            type(saveAs, R.id.editSaveNewName, bad);
            click(saveAs, R.id.setup_save_btn);
            assertTrue(saveAs.isShowing());
        }
        assertEquals("The map name cannot contain the following characters: ^,|,:", ShadowToast.getTextOfLatestToast());
        type(saveAs, R.id.editSaveNewName, "North");
        click(saveAs, R.id.setup_save_btn);
        waitFor(() -> "North".equals(text(editor, R.id.textMapName)));
        int id = editor.setupId;
        assertTrue(id > 0);
        menu(editor, R.id.action_addpoint);
        ShadowToast.reset();
        menu(editor, R.id.action_savesetup);
        waitForToast("OK");
        assertEquals(id, editor.setupId);

        // Clearing the map leaves only A and empties the map name and comments.
        menu(editor, R.id.action_clearmap);
        assertEquals(1, map.markers.size());
        assertEquals("", text(editor, R.id.textMapName));
        assertEquals("", MapsActivity.mapComments);

        // Loading the first saved map brings back A, both directions and the comments.
        menu(editor, R.id.action_loadsetup);
        Dialog load = waitForDialogWith(R.id.setup_load_btn);
        pick(load, R.id.setup_list_load, 0);
        click(load, R.id.setup_load_btn);
        waitFor(() -> "North".equals(text(editor, R.id.textMapName)));
        assertEquals(3, map.markers.size());
        assertEquals(2, map.polylines.size());
        assertEquals("north sector", MapsActivity.mapComments);

        // Save as stores a second map, South, while the first one keeps its content.
        menu(editor, R.id.action_savesetupas);
        Dialog second = waitForDialogWith(R.id.setup_save_btn);
        type(second, R.id.editSaveNewName, "South");
        click(second, R.id.setup_save_btn);
        waitFor(() -> "South".equals(text(editor, R.id.textMapName)));

        menu(editor, R.id.action_managemaps);
        // Manage lists each map as id:name. Renaming the first map to an existing name is refused,
        // and renaming it to East refreshes the list. Selecting both maps and deleting them resets
        // setupId to 0, because the open map was among them, and leaves the list empty.
        Dialog manage = waitForDialogWith(R.id.manage_list);
        pick(manage, R.id.manage_list, 0);
        click(manage, R.id.manage_rename_btn);
        assertEquals("North", field(manage, R.id.etNewMapName));
        type(manage, R.id.etNewMapName, "South");
        click(manage, R.id.manage_rename_do_btn);
        assertEquals("This map name already exists.", ShadowToast.getTextOfLatestToast());
        type(manage, R.id.etNewMapName, "East");
        click(manage, R.id.manage_rename_do_btn);
        waitForToast("Map renamed");
        Dialog renamed = waitForDialogWith(R.id.manage_list);
        ListView list = renamed.findViewById(R.id.manage_list);
        assertEquals(id + ":East", list.getAdapter().getItem(0));

        pick(renamed, R.id.manage_list, 0);
        pick(renamed, R.id.manage_list, 1);
        click(renamed, R.id.manage_delete_btn);
        waitForToast("Maps deleted");
        assertEquals(0, editor.setupId);
        waitFor(() -> ((ListView) waitForDialogWith(R.id.manage_list).findViewById(R.id.manage_list)).getCount() == 0);
    }

    /**
     * For a free user every server-backed menu item shows the upgrade dialog, and the upgrade menu
     * item is visible only while proVersion is false. Its upgrade button sets upgradeOnStart and
     * opens Home with the email, and Home then shows the purchase options on start.
     */
    @Test
    public void freeUsersGetTheUpgradeDialogForServerItemsAndTheTitleAndMenuSayWhich() {
        HomeActivity.licenseLabel = "Azimuth FREE";
        MapsActivity editor = launch(MapsActivity.class, EMAIL).get();
        assertEquals("Azimuth FREE", editor.getTitle().toString());
        for (int item : new int[]{R.id.action_savesetup, R.id.action_savesetupas, R.id.action_loadsetup,
                R.id.action_managemaps, R.id.action_share}) {
            menu(editor, item);
            assertNotNull(dialog().findViewById(R.id.upgrade_pro_version_btn));
        }
        RoboMenu menu = new RoboMenu(editor);
        editor.getMenuInflater().inflate(R.menu.menu, menu);
        editor.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_upgradeproversion).isVisible());
        HomeActivity.proVersion = true;
        editor.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_upgradeproversion).isVisible());

        menu(editor, R.id.action_upgradeproversion);
        click(dialog(), R.id.upgrade_pro_version_btn);
        Intent home = nextStarted(editor);
        assertTrue(HomeActivity.upgradeOnStart);
        assertEquals(EMAIL, home.getStringExtra("user_email"));
        launch(HomeActivity.class, EMAIL);
        assertNotNull(waitForDialogWith(R.id.buy_5years_btn));
    }

    @Test
    public void shareLinkOpensTheMapInTheEditorForPro() {
        String link = shareMap("share@example.com");
        assertTrue(link.startsWith("https://www.acme.example/azimuth/?s="));
        LoginActivityTest.launcher(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)));
        String key = LoginActivity.sharedMapQuery;
        MapsActivity editor = pro(EMAIL);
        assertEquals("", LoginActivity.sharedMapQuery);
        waitFor(() -> key.equals(text(editor, R.id.textMapName)));
        assertEquals(2, mapOf(editor).markers.size());
    }

    /**
     * Rescaling keeps B on the same line from A, with an equal slope, and places it one fifteenth
     * of the visible height below the top edge: for visible latitudes 50.80 to 50.95 that is 50.95
     * - 0.01 = 50.94.
     */
    @Test
    public void rescaleCentreShowAllAndHelp() {
        MapsActivity editor = launch(MapsActivity.class, EMAIL).get();
        GoogleMap map = mapOf(editor);
        menu(editor, R.id.action_addpoint);
        Marker b = map.markers.get(1);
        LatLng before = b.getPosition();
        menu(editor, R.id.action_rescaleLines);
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng after = b.getPosition();
        double slope = (before.latitude - DEFAULT_A.latitude) / (before.longitude - DEFAULT_A.longitude);
        assertEquals(slope, (after.latitude - DEFAULT_A.latitude) / (after.longitude - DEFAULT_A.longitude), 1e-9);
        assertTrue(seen.contains(after));
        assertEquals(seen.northeast.latitude - (seen.northeast.latitude - seen.southwest.latitude) / 15, after.latitude, 1e-9);
        assertEquals(after, map.polylines.get(0).getPoints().get(1));

        // With A out of view, rescaling is refused and B stays put; setting A to the map centre
        // moves A and the line start to 10, 10, and show A fits both points.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 14));
        menu(editor, R.id.action_rescaleLines);
        assertEquals("Point A must be in the visible region of the map.", ShadowToast.getTextOfLatestToast());
        assertEquals(after, b.getPosition());

        menu(editor, R.id.action_setAcurrentmapcenter);
        assertEquals(new LatLng(10, 10), map.markers.get(0).getPosition());
        assertEquals(new LatLng(10, 10), map.polylines.get(0).getPoints().get(0));

        menu(editor, R.id.action_showApoint);
        LatLngBounds all = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(all.contains(new LatLng(10, 10)) && all.contains(after));

        menu(editor, R.id.action_help);
        assertTrue(((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Acme - Azimuth is a tool"));
    }

    /**
     * skipPromo suppresses the promo on start even with a promo id set; without it the promo
     * appears, and its neutral button opens the upgrade dialog on this screen.
     */
    @Test
    public void promoAlertOnTheMapScreenBuyOpensTheUpgradeDialog() {
        HomeActivity.promoId = 9;
        HomeActivity.skipPromo = true;
        launch(MapsActivity.class, EMAIL);
        assertNull(dialog());
        HomeActivity.skipPromo = false;
        launch(MapsActivity.class, EMAIL);
        Dialog promo = dialog();
        assertNotNull(promo.findViewById(R.id.chkPromoNeverShowAgain));
        press(promo, AlertDialog.BUTTON_NEUTRAL);
        assertNotNull(dialog().findViewById(R.id.upgrade_pro_version_btn));
    }

    /**
     * Each request code, with its permission granted, resumes its own action. 100 shows the
     * startup dialog, 104 turns on my location, 103 opens save as, 102 saves the open map, 101
     * opens load, 105 opens manage and 106 loads the shared key. A map is saved through 103 first
     * so that 102 has an existing map and answers OK.
     */
    @Test
    public void hostCallbacksStartupDialogAndGrantedPermissions() {
        MapsActivity editor = pro("grants@example.com");
        GoogleMap map = mapOf(editor);
        int granted = PackageManager.PERMISSION_GRANTED;
        editor.onRequestPermissionsResult(100, new String[2], new int[]{granted, granted});
        assertTrue(((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Welcome to Azimuth"));

        editor.onRequestPermissionsResult(104, new String[1], new int[]{granted});
        assertTrue(map.myLocationEnabled);
        editor.onRequestPermissionsResult(103, new String[1], new int[]{granted});
        Dialog saveAs = waitForDialogWith(R.id.setup_save_btn);
        type(saveAs, R.id.editSaveNewName, "Granted");
        click(saveAs, R.id.setup_save_btn);
        waitFor(() -> editor.setupId > 0);
        ShadowToast.reset();
        editor.onRequestPermissionsResult(102, new String[1], new int[]{granted});
        waitForToast("OK");
        editor.onRequestPermissionsResult(101, new String[1], new int[]{granted});
        waitForDialogWith(R.id.setup_load_btn);
        editor.onRequestPermissionsResult(105, new String[1], new int[]{granted});
        waitForDialogWith(R.id.manage_list);
        LoginActivity.sharedMapQuery = "no-such-key";
        editor.onRequestPermissionsResult(106, new String[1], new int[]{granted});
        waitForToast("Faulty server response 4 ERROR^Shared map not found");
    }

    /** A file provider as the host's file picker would hand one in: it reports the file's path. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one DATA row built from the Uri's path, so /site becomes
         * /storage/maps/site.kml; the other operations change nothing.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/storage/maps" + uri.getPath() + ".kml"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void pickedFileShowsItsPath() {
        // Registers the provider under the authority used in the picked Uri so the content
        // resolver reaches it.
        Robolectric.buildContentProvider(PickedFiles.class).create("ro.calrito.picked");
        MapsActivity editor = launch(MapsActivity.class, EMAIL).get();
        // Request code 1 with a content Uri makes the screen resolve the file's path and show it
        // in a toast.
        editor.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://ro.calrito.picked/site")));
        assertEquals("/storage/maps/site.kml", ShadowToast.getTextOfLatestToast());
    }

    static void pickNamed(Dialog dialog, String name) {
        ListView list = dialog.findViewById(R.id.file_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Picking a folder replaces the list's contents, and the loop then goes on over the
            // new list.
            if (name.equals(list.getItemAtPosition(i))) pick(dialog, R.id.file_list, i);
        }
    }

    /**
     * The browser lists .. first, then folders and .kml files, so notes.txt is left out and the
     * count is 3. Picking a file fills the file name, and picking a folder changes the folder
     * field. The KML writes coordinates as longitude, latitude, 0, names the direction Direction
     * 1, and puts the line's coordinates one per line. Exporting again to the existing old.kml
     * overwrites it with the same text.
     */
    @Test
    public void exportKmlBrowsesFoldersAndWritesNewAndExistingFiles() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "maps").mkdirs();
        Files.write(new File(root, "old.kml").toPath(), new byte[0]);
        Files.write(new File(root, "notes.txt").toPath(), new byte[0]);
        MapsActivity editor = launch(MapsActivity.class, EMAIL).get();
        GoogleMap map = mapOf(editor);
        menu(editor, R.id.action_addpoint);
        LatLng b = map.markers.get(1).getPosition();

        menu(editor, R.id.action_exportkml);
        Dialog save = dialog();
        ListView list = save.findViewById(R.id.file_list);
        assertEquals(root.getPath(), field(save, R.id.editFolder));
        assertEquals(Arrays.asList("..", "maps", "old.kml"), Arrays.asList(list.getItemAtPosition(0),
                list.getItemAtPosition(1), list.getItemAtPosition(2)));
        assertEquals(3, list.getCount());
        pickNamed(save, "old.kml");
        assertEquals("old.kml", field(save, R.id.editFile));
        pickNamed(save, "maps");
        assertEquals(new File(root, "maps").getPath(), field(save, R.id.editFolder));
        type(save, R.id.editFile, "site.kml");
        click(save, R.id.edit_save_file);
        assertFalse(save.isShowing());
        String kml = new String(Files.readAllBytes(new File(root, "maps/site.kml").toPath()));
        assertTrue(kml.contains("<coordinates>" + DEFAULT_A.longitude + "," + DEFAULT_A.latitude + ",0</coordinates>"));
        assertTrue(kml.contains("<coordinates>" + b.longitude + "," + b.latitude + ",0</coordinates>"));
        assertTrue(kml.contains("<name>Direction 1</name>"));
        assertTrue(kml.contains(DEFAULT_A.longitude + "," + DEFAULT_A.latitude + ",0\n            "
                + b.longitude + "," + b.latitude + ",0 </coordinates>"));
        assertTrue(kml.indexOf("<Document>") < kml.indexOf("<Placemark>"));
        assertTrue(kml.endsWith("</Placemark></Document>\n</kml>"));

        menu(editor, R.id.action_exportkml);
        Dialog again = dialog();
        pickNamed(again, "old.kml");
        click(again, R.id.edit_save_file);
        assertEquals(kml, new String(Files.readAllBytes(new File(root, "old.kml").toPath())));
    }

    @Test
    public void exportKmlToAFolderThatCannotBeWrittenIsRefused() {
        MapsActivity editor = launch(MapsActivity.class, EMAIL).get();
        menu(editor, R.id.action_exportkml);
        Dialog save = dialog();
        // A file name inside a folder that does not exist is refused as not writable.
        type(save, R.id.editFile, "no-such-folder/site.kml");
        click(save, R.id.edit_save_file);
        assertEquals("Selected file is not writable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheUser() {
        // After recreation the upgrade button still passes the email to Home; an empty email sends
        // the user back to Login.
        ActivityController<MapsActivity> controller = launch(MapsActivity.class, EMAIL);
        controller.recreate();
        controller.get().showUpgradeDialog();
        click(dialog(), R.id.upgrade_pro_version_btn);
        assertEquals(EMAIL, nextStarted(controller.get()).getStringExtra("user_email"));

        MapsActivity nobody = launch(MapsActivity.class, "").get();
        assertEquals(LoginActivity.class.getName(), nextStarted(nobody).getComponent().getClassName());
    }
}
