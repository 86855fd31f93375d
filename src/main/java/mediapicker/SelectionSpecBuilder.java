package mediapicker;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

/**
 * Settings are written straight into the object from ea.d_2.a(). The intent built in
 * startForResult carries no extras.
 */
public final class SelectionSpecBuilder {
    private final ImagePickerBuilder builder;
    private final ea.d_2 specs;

    SelectionSpecBuilder(ImagePickerBuilder builder, Set<aa.b_2> mimeTypes, boolean mediaTypeExclusive) {
        this.builder = builder;
        ea.d_2 create = ea.d_2.a();
        this.specs = create;
        create.a = mimeTypes;
        create.b = mediaTypeExclusive;
        // e stays -1 unless setOrientation is called.
        create.e = -1;
    }

    public SelectionSpecBuilder setCountable(boolean countable) {
        this.specs.f = countable;
        return this;
    }

    /**
     * Nothing starts if the activity has been collected. When a fragment is present, it gets the
     * result.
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

    public SelectionSpecBuilder setImageEngine(ba.a_2 val) {
        this.specs.o = val;
        return this;
    }

    /**
     * Rejects values below 1. It also rejects any call once h or i is positive, so it must run
     * before those are set.
     */
    public SelectionSpecBuilder setMaxSelectable(int val) {
        if (val < 1) {
            throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
        }
        ea.d_2 selectionConfig = this.specs;
        if (selectionConfig.h > 0 || selectionConfig.i > 0) {
            throw new IllegalStateException("already set maxImageSelectable and maxVideoSelectable");
        }
        selectionConfig.g = val;
        return this;
    }

    public SelectionSpecBuilder setOrientation(int val) {
        this.specs.e = val;
        return this;
    }

    public SelectionSpecBuilder setCapture(boolean val) {
        this.specs.c = val;
        return this;
    }
}
