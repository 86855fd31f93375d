/*
 * Collects picker settings into a SelectionSpec and launches the picker screen for a result. The
 * constructor resets the spec and records the media types and the exclusivity flag. The chained
 * setters each write one field and return this, and startForResult then opens MatisseActivity from
 * the host.
 */
package mediapicker;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.SelectionSpec;

/**
 * Settings are written straight into the object from SelectionSpec.getCleanInstance(). The intent built in
 * startForResult carries no extras.
 */
public final class SelectionSpecBuilder {
    private final ImagePickerBuilder builder;
    private final SelectionSpec specs;

    /**
     * chooseTypes passes true for mediaTypeExclusive, while chooseTypesOf passes its isMultiMode
     * flag.
     */
    SelectionSpecBuilder(ImagePickerBuilder builder, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        this.builder = builder;
        SelectionSpec create = SelectionSpec.getCleanInstance();
        this.specs = create;
        create.mimeTypeSet = mimeTypes;
        create.mediaTypeExclusive = mediaTypeExclusive;
        // orientation stays -1 unless setOrientation is called.
        create.orientation = -1;
    }

    public SelectionSpecBuilder setCountable(boolean countable) {
        this.specs.countable = countable;
        return this;
    }

    /**
     * Does nothing once the activity reference is cleared. When a fragment is present it launches
     * the picker, so the result comes back to its onActivityResult; otherwise the activity does,
     * and requestCode identifies the result there.
     */
    public void startForResult(int requestCode) {
        Activity activity = this.builder.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MatisseActivity.class);
        Fragment fragment = this.builder.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public SelectionSpecBuilder setImageEngine(ImageEngine val) {
        this.specs.imageEngine = val;
        return this;
    }

    /**
     * Rejects values below 1. It also rejects any call once maxImageSelectable or maxVideoSelectable is positive, so it must run
     * before those are set.
     */
    public SelectionSpecBuilder setMaxSelectable(int val) {
        // Both checks run before any write, so a rejected call leaves maxSelectable unchanged.
        if (val < 1) {
            throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
        }
        SelectionSpec selectionConfig = this.specs;
        if (selectionConfig.maxImageSelectable > 0 || selectionConfig.maxVideoSelectable > 0) {
            throw new IllegalStateException("already set maxImageSelectable and maxVideoSelectable");
        }
        selectionConfig.maxSelectable = val;
        return this;
    }

    /**
     * Stores val as given, replacing the -1 set in the constructor.
     */
    public SelectionSpecBuilder setOrientation(int val) {
        this.specs.orientation = val;
        return this;
    }

    public SelectionSpecBuilder setCapture(boolean val) {
        this.specs.capture = val;
        return this;
    }
}
