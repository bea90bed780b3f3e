package ro.calrito.ice.azimuthviewer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Class <code>FileSaveDialog</code> defines a simple file save dialog
 * box for KML files.
 */
public class FileSaveDialog {

  public interface Listener {
  }

  /**
   * File names are lower-cased before the comparison, so ".KML" files also match. The filter must
   * therefore stay lower case. A null filter lists every readable file.
   */
  private String extensionFilter = ".kml";

  private File currentDir;
  private final Activity activity;
  private ListView fileList;

  final AlertDialog dialog;
  public EditText folderText;
  public EditText fileNameText;

  public FileSaveDialog(Activity activity) {
    this.activity = activity;

    AlertDialog.Builder  builder = new AlertDialog.Builder(activity);

    // Get the layout inflater
    LayoutInflater inflater = activity.getLayoutInflater();
    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    View v =  inflater.inflate(R.layout.file_save, null);

    fileList = (ListView) v.findViewById(R.id.file_list);

    folderText = (EditText) v.findViewById(R.id.editFolder);
    fileNameText = (EditText) v.findViewById(R.id.editFile);

    // The folder can be changed only by navigating the list.
    folderText.setEnabled(false);

    fileList.setBackgroundColor(Color.rgb(220,220,220));
    // React to user clicks on item
    fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, final View view,
                              int which, long id) {
        // Navigate into the sub-directory or pick the file name
        String selectedFileString = (String) fileList.getItemAtPosition(which);
        // ".." resolves to the parent directory. Any other entry is a child of currentDir.
        File file = resolveFile(selectedFileString);


        if (file.isDirectory()) {
          listDirectory(file);
        } else {
          String filePath = file.getPath();
          // Keeps the part after the last '/'. For example, "/sdcard/maps/a.kml" becomes "a.kml".
          fileNameText.setText(filePath.substring(filePath.lastIndexOf("/")+1, filePath.length()));
        }

      }

    });

    Button btnSave = (Button) v.findViewById(R.id.edit_save_file);
    btnSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        ((MapsActivity) FileSaveDialog.this.activity).exportKml(folderText.getText() + "/" + fileNameText.getText());
        FileSaveDialog.this.dialog.dismiss();
      }
    });

    // Browsing starts at the external storage root.
    listDirectory(Environment.getExternalStorageDirectory());

    builder.setView(v);

    dialog = builder.show();
  }

  private File resolveFile(String filename) {
    if(filename.equals("..")) {
      return currentDir.getParentFile();
    }
    else
      return new File(currentDir, filename);
  }

  /**
   * currentDir changes only once dir is listed. When dir does not exist, or listFiles returns null
   * for an unreadable directory (the exception is caught), currentDir and the list stay as they were.
   */
  private void listDirectory(File dir) {
    try {
      if (dir.exists()) {

        // Create a FileFilter to select directories only
        FileFilter directoryFilter = new FileFilter() {
          public boolean accept(File file) {
            return (file.isDirectory() && file.canRead());
          }
        };

        // Create a FileFilter to select extensions (optional)
        FileFilter extensionFileFilter = new FileFilter() {
          public boolean accept(File file) {
            if (file.isDirectory()) {
              return false;
            }

            if (!file.canRead()) {
              return false;
            }

            if (extensionFilter == null) {
              return true;
            }

            String filepath = file.getName().toLowerCase();

            return filepath.endsWith(extensionFilter);
          }
        };

        // Get the list of all files from the current directory
        File[] dirs = dir.listFiles(directoryFilter);
        File[] files = dir.listFiles(extensionFileFilter);

        // Add all directories and files to a list
        String[] fileList;

        File parentDir = dir.getParentFile();
        int parentOffset;

        // Only a directory with a parent gets a leading "..". For example, 2 directories and 3
        // files below the root give 6 entries, with ".." at index 0.
        if (parentDir == null) {
          fileList = new String[dirs.length + files.length];
          parentOffset = 0;
        } else {
          fileList = new String[dirs.length + files.length + 1];
          fileList[0] = "..";
          parentOffset = 1;
        }

        // Directories and files are sorted separately, so all directories come before all files.
        Arrays.sort(dirs);
        Arrays.sort(files);

        int i = parentOffset;
        for (File dirFile : dirs) {
          fileList[i++] = dirFile.getName();
        }
        for (File fileFile : files) {
          fileList[i++] = fileFile.getName();
        }

        // Current directory
        currentDir = dir;
        folderText.setText(currentDir.getPath());
        // It would be nicer if the path wasn't all the
        // way up to the root!
        // It should start from just below the sdcard root.

        FileSaveDialog.this.fileList.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, fileList) {
          @Override
          public View getView(int position, View convertView,
                              ViewGroup parent) {
            // Highlight directories with a different background
            View iview = super.getView(position, convertView,
                    parent);
            TextView textView = (TextView) iview;
            textView.setSingleLine(true);

            // The full path is rebuilt from the displayed name to colour directories. ".." exists
            // as a directory, so it is coloured like one.
            String path = FileSaveDialog.this.currentDir + "/"
                    + textView.getText();
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
              iview.setBackgroundColor(Color.rgb(245,211,112));
            }
            else
            {
              iview.setBackgroundColor(Color.rgb(230,230,230));
            }

            return iview;
          }
        });
      }
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public FileSaveDialog setCallback(Listener l) {
    // Returns the dialog for call chaining.
    return this;
  }

}
