/*
 * Builds an AlertDialog on the given activity with a fixed Azimuth title, a welcome message that
 * points to marker editing and Help, and an OK button.
 */
package ro.calrito.ice.azimuthviewer;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Class <code>StartupDialog</code> greets the user when the map screen starts.
 */
public class StartupDialog {

  public interface Listener {
  }

  private final Activity activity;

  public StartupDialog(Activity activity) {
    this.activity = activity;
  }

  /**
   * The OK button gets no click handler, so tapping it only dismisses the dialog.
   */
  public void show(Listener listener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Azimuth");
    builder.setMessage("Welcome to Azimuth. Tap a marker to edit it, and see Help in the menu.");
    builder.setPositiveButton("OK", null);
    builder.show();
  }

}
