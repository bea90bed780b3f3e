/*
 * Tests of the login screen. They cover how a shared-map link's key is read into
 * LoginActivity.sharedMapQuery, the Google sign-in round trip to Home and the signed-in state on
 * later starts, and refusals for a cancelled sign-in or a missing email. They also check the
 * privacy policy dialog, the version label and keeping the user across recreation. launcher builds
 * the screen from any intent, and link builds a view intent whose s query parameter carries the
 * key.
 */
package ro.calrito.ice.azimuthviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    static ActivityController<LoginActivity> launcher(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    static Intent link(String key) {
        // The key is placed in the s parameter as given, so callers pass it already
        // percent-encoded.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acme.example/azimuth/?s=" + key));
    }

    @Test
    public void sharedMapLinkKeepsItsKey() {
        // The key is percent-decoded exactly once: K%201 becomes K 1, and later K%2B3%25 becomes
        // K+3%, with the plus kept as a plus.
        ActivityController<LoginActivity> login = launcher(link("K%201"));
        assertEquals("K 1", LoginActivity.sharedMapQuery);
        login.newIntent(link("K2"));
        assertEquals("K2", LoginActivity.sharedMapQuery);
        // A link without the s parameter leaves the previous key in place.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acme.example/azimuth/")));
        assertEquals("K2", LoginActivity.sharedMapQuery);
        login.newIntent(link("K%2B3%25"));
        assertEquals("K+3%", LoginActivity.sharedMapQuery);
        // A fresh launch reads the key the same way a new intent to a running screen does.
        launcher(link("K%2B4"));
        assertEquals("K+4", LoginActivity.sharedMapQuery);
    }

    @Test
    public void signInOpensHomeThenSignedInOnNextStartAndSignOut() {
        LoginActivity login = launcher(new Intent()).get();
        assertTrue(shown(login, R.id.sign_in_button));
        assertFalse(shown(login, R.id.btn_continue));
        assertFalse(shown(login, R.id.button_sign_out));

        login.findViewById(R.id.sign_in_button).performClick();
        // The sign-in request is the activity started for a result; answering it with an email and
        // display name plays the account picker's reply.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, EMAIL)
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ana");
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, answer);

        // The email label gets a GOOGLE: prefix, and Home receives the email, name and signed-in
        // flag as extras.
        assertEquals("GOOGLE: " + EMAIL, text(login, R.id.textviewEmail));
        Intent home = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(EMAIL, home.getStringExtra("user_email"));
        assertEquals("Ana", home.getStringExtra("user_name"));
        assertTrue(home.getBooleanExtra("user_logged_in", false));

        // A later start remembers the account: the label is filled, continue is shown and Home
        // opens at once, and again when continue is pressed.
        LoginActivity again = launcher(new Intent()).get();
        assertEquals("GOOGLE: " + EMAIL, text(again, R.id.textviewEmail));
        assertTrue(shown(again, R.id.btn_continue));
        assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        again.findViewById(R.id.btn_continue).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(again).getComponent().getClassName());

        // Signing out brings back the sign-in button, and a new launch no longer shows continue.
        again.findViewById(R.id.button_sign_out).performClick();
        idle();
        assertTrue(shown(again, R.id.sign_in_button));
        assertFalse(shown(again, R.id.btn_continue));
        assertFalse(shown(launcher(new Intent()).get(), R.id.btn_continue));
    }

    @Test
    public void cancelledSignInAndContinueWithoutValidEmailAreRefused() {
        LoginActivity login = launcher(new Intent()).get();
        // Request code 201 with a cancelled result and no data leaves the sign-in button shown;
        // with no email, openHome starts nothing and the toast shows the empty address in
        // brackets.
        login.onActivityResult(201, Activity.RESULT_CANCELED, null);
        assertTrue(shown(login, R.id.sign_in_button));
        login.openHome();
        assertNull(nextStarted(login));
        assertEquals("The logged user [] does not appear to be a valid email.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyDialogAndVersionLabel() {
        LoginActivity login = launcher(new Intent()).get();
        // The policy page sits in a WebView inside the alert's view tree, so it is found by
        // searching from the decor view; the negative button closes the dialog.
        assertEquals("V1.26", text(login, R.id.tvAppVersion));
        login.findViewById(R.id.tvPrivacyPolicyLink).performClick();
        AlertDialog policy = (AlertDialog) dialog();
        assertTrue(policy.isShowing());
        WebView page = findWebView(policy.getWindow().getDecorView());
        assertEquals("https://www.vendor.example/azimuth/privacy_policy.php", shadowOf(page).getLastLoadedUrl());
        policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(policy.isShowing());
    }

    /**
     * Depth-first search that returns the first WebView under the given view, or null if there is
     * none.
     */
    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void recreationKeepsTheUser() {
        // Launching with the user extras and then recreating checks that openHome still passes the
        // email on.
        ActivityController<LoginActivity> login = launcher(userIntent(LoginActivity.class, EMAIL));
        login.recreate();
        login.get().openHome();
        assertEquals(EMAIL, nextStarted(login.get()).getStringExtra("user_email"));
    }
}
