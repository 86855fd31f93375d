/*
 * Starts a media picker flow from an activity: forActivity wraps the activity, and chooseTypes or
 * chooseTypesOf hand off to a SelectionSpecBuilder, which reads the host back through the
 * package-private getters to launch the picker. getSelectionPaths reads the chosen paths from a
 * result intent.
 */
package mediapicker;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import com.zhihu.matisse.MimeType;

public final class ImagePickerBuilder {
    /**
     * Weak references let a finished activity be collected; getActivity then returns null.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<Fragment> fragmentRef;

    private ImagePickerBuilder(Activity activity) {
        this(activity, null);
    }

    private ImagePickerBuilder(Activity activity, Fragment fragment) {
        this.activityRef = new WeakReference<>(activity);
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public static ImagePickerBuilder forActivity(Activity activity) {
        return new ImagePickerBuilder(activity);
    }

    /**
     * Returns the string list stored under "extra_result_selection_path", or null when the intent
     * lacks it; data itself must not be null.
     */
    public static List<String> getSelectionPaths(Intent data) {
        return data.getStringArrayListExtra("extra_result_selection_path");
    }

    public SelectionSpecBuilder chooseTypes(Set<MimeType> mimeTypes) {
        return chooseTypesOf(mimeTypes, true);
    }

    public SelectionSpecBuilder chooseTypesOf(Set<MimeType> mimeTypes, boolean isMultiMode) {
        return new SelectionSpecBuilder(this, mimeTypes, isMultiMode);
    }

    Activity getActivity() {
        return this.activityRef.get();
    }

    Fragment getFragment() {
        WeakReference<Fragment> weakReference = this.fragmentRef;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }
}
