/*
 * Shared base for the Robolectric screen tests: before each test it starts the web service, grants
 * the internet and fine-location permissions and resets the static state that the screens share.
 * Its helpers launch a screen as a signed-in user, drain the main looper, poll for results that
 * arrive later and find and click views in dialogs. Subclasses open a screen with launch or
 * userIntent. They then use waitFor or waitForDialogWith wherever the screen's answer comes from
 * the web service on another thread, because idling the looper once does not wait for that work.
 */
package ro.calrito.ice.azimuthviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.Auth;

import example.webservice.AzimuthWebService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the host does for every test: the web-service stand-in, permissions granted, a fresh start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String EMAIL = "ana@example.com";

    @Before
    public void freshStart() {
        AzimuthWebService.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        // These fields belong to the classes, not to any activity, so a value set by one test
        // would carry over into the next; each is put back to its starting value here.
        LoginActivity.sharedMapQuery = "";
        HomeActivity.proVersion = false;
        HomeActivity.promoId = 0;
        HomeActivity.skipPromo = false;
        HomeActivity.upgradeOnStart = false;
        HomeActivity.licenseLabel = "Azimuth";
        MapsActivity.mapComments = "";
        // Clears purchases queued by an earlier test, so a screen only finds the purchases the
        // current test adds.
        BillingClient.placedPurchases.clear();
        Auth.GoogleSignInApi.signOut(null);
    }

    /**
     * Puts the signed-in flag, email and name under the keys the screens read, so the screen opens
     * as if Login had started it.
     */
    static Intent userIntent(Class<? extends Activity> screen, String email) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("user_logged_in", true).putExtra("user_email", email).putExtra("user_name", "Ana");
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen, String email) {
        // setup() takes the activity through create, start, resume and visible before the
        // controller is returned.
        return Robolectric.buildActivity(screen, userIntent(screen, email)).setup();
    }

    /** Runs the main looper until the condition holds: the web service answers on other threads. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 000 ms away; with a 10 ms sleep between checks that allows up to
        // about 2 000 polls.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check lets callbacks that a background answer posted to the main
            // thread run before the condition is read.
            idle();
            if (condition.getAsBoolean()) return;
            // Fails the test once the deadline has passed, so a condition that never holds cannot
            // hang the run.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        // Idling first lets a dialog that the last action posted be shown before the newest one is
        // fetched.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The newest dialog on screen that holds the view, once the app shows one. */
    static Dialog waitForDialogWith(int viewId) {
        // The one-element array lets the lambda pass the match back; the loop overwrites it for
        // every match, so the last showing dialog that holds the view wins.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(viewId) != null) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void click(Dialog dialog, int id) {
        // Throws if the dialog lacks the view; idling afterwards runs the work that the click
        // posted.
        dialog.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
