package ro.calrito.ice.azimuthviewer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Class <code>PathUtil</code> turns a picked file's Uri into a file path.
 */
public class PathUtil {

  /**
   * A file: Uri gives its path; a content: Uri gives the path that its provider reports in the
   * DATA column, or null when there is none.
   */
  public static String getPath(Context context, Uri uri) {
    if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }
    Cursor cursor = context.getContentResolver().query(uri,
            new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
      return (column >= 0 && cursor.moveToFirst()) ? cursor.getString(column) : null;
    } finally {
      cursor.close();
    }
  }

}
