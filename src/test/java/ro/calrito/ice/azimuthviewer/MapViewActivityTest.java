/*
 * Tests of the read-only viewer for shared maps. A map shared from the editor is opened through
 * its link, then its map type, markers, line, camera and info windows are checked, and the
 * comments dialog is checked as not editable. A bad key must end in a toast, and the user must
 * survive recreation.
 */
package ro.calrito.ice.azimuthviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MapViewActivityTest extends AppTestBase {

    /**
     * The info contents for a marker are a TextView whose text is what the bubble shows.
     */
    static String info(GoogleMap map, Marker marker) {
        return ((TextView) map.infoWindowAdapter.getInfoContents(marker)).getText().toString();
    }

    @Test
    public void sharedLinkOpensTheMapInTheViewerForFree() {
        String link = MapsActivityTest.shareMap("viewer@example.com");
        LoginActivityTest.launcher(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        String key = LoginActivity.sharedMapQuery;
        // The viewer takes the key and clears sharedMapQuery, then shows the key as the map name
        // once the web service answers.
        MapViewActivity viewer = launch(MapViewActivity.class, EMAIL).get();
        assertEquals("", LoginActivity.sharedMapQuery);
        waitFor(() -> key.equals(text(viewer, R.id.textMapName)));

        GoogleMap map = MapsActivityTest.mapOf(viewer);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        Marker a = map.markers.get(0), one = map.markers.get(1);
        assertEquals(MapsActivityTest.DEFAULT_A, a.getPosition());
        assertEquals(1, map.polylines.size());
        // The camera is fitted so that point A and the direction's end are both in view.
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(seen.contains(a.getPosition()) && seen.contains(one.getPosition()));
        // Point A's bubble gives only its coordinates, while a direction's end finishes with the
        // azimuth and length from A as computed by the editor's own helpers; a null info window
        // keeps the default frame around these contents.
        assertEquals("Latitude: " + a.getPosition().latitude + "\nLongitude: " + a.getPosition().longitude, info(map, a));
        assertTrue(info(map, one).endsWith("Azimuth: " + MapsActivity.bearingBetween(a.getPosition(), one.getPosition())
                + "\nLength (m): " + MapsActivity.distanceBetween(a.getPosition(), one.getPosition())));
        assertNull(map.infoWindowAdapter.getInfoWindow(one));

        MapsActivityTest.menu(viewer, R.id.action_comments);
        Dialog comments = dialog();
        EditText text = comments.findViewById(R.id.editTextComments);
        assertEquals("", text.getText().toString());
        // In the viewer the comments field cannot take focus, and save just closes the dialog.
        assertFalse(text.isFocusable());
        click(comments, R.id.buttonSaveComments);
        assertFalse(comments.isShowing());
    }

    @Test
    public void faultyReplyShowsAToast() {
        LoginActivity.sharedMapQuery = "missing";
        launch(MapViewActivity.class, EMAIL);
        // An unknown key comes back as an ERROR answer, which the screen shows in a toast.
        waitForToast("Faulty server response loadshared ERROR^Shared map not found");
    }

    @Test
    public void recreationKeepsTheUser() {
        ActivityController<MapViewActivity> controller = launch(MapViewActivity.class, EMAIL);
        controller.recreate();
        assertEquals(EMAIL, controller.get().email);
    }
}
