/*
 * Builds LoginActivity under Robolectric from a launcher Intent or an ACTION_VIEW Intent, then
 * runs the main looper's queued tasks. It then prints the activity name and title, followed by a
 * depth-first walk of the visible views.
 */
package ro.calrito.ice.azimuthviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import example.webservice.AzimuthWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: the web-service stand-in, INTERNET granted at install, and
 * LoginActivity launched from the launcher, or from a shared-map link given as -Dlink=URL.
 * Prints what the screen shows. Not a test: run it with mvn -B test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AzimuthWebService.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Without -Dlink the default is empty, which picks the launcher Intent; any other value is
        // parsed as the data URI of a VIEW Intent.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() drives the activity through create, start, resume and becoming visible, so its
        // window and decor view exist when printed.
        Activity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Runs tasks posted to the main looper, such as Handler callbacks, so their effect on the
        // views shows in the printout.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        if (!link.isEmpty()) System.out.println("shared map key: " + LoginActivity.sharedMapQuery);
        print(screen.getWindow().getDecorView());
    }

    /**
     * A view that is not VISIBLE is skipped along with its whole subtree. Button is tested first
     * because it extends TextView and should print as a button. An ImageButton prints its content
     * description, and a TextView with empty text prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println("[button] " + ((Button) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println("[button] " + view.getContentDescription());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
