/*
 * Callback that receives a list of URIs and a list of path strings.
 */
package app.callback;

import android.net.Uri;

import java.util.List;

public interface UriListCallback {
  void onResult(List<Uri> value, List<String> fullPaths);
}
