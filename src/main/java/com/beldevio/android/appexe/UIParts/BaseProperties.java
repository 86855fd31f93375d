/*
 * Holds the layout state a UI part needs: its frame, rotation settings, title, name, label and
 * hidden flag. Page-level flags are copied from a PageContext when the object is built. loadFrame
 * reads the "frame" object from page JSON, stamps it with those page flags and the current
 * orientation name, then scales it through ScreenAdapter; updateFrame can rescale it vertically
 * later. Values that need page context come from a mainValueListener supplied from outside, and
 * applyHiddenState hides a view based on JSON flags.
 */
package com.beldevio.android.appexe.UIParts;

import android.view.View;

import model.JsonObject;
import com.beldevio.android.appexe.UIParts.UIAttributes.Frame;
import com.beldevio.android.appexe.UIParts.UIAttributes.RotateSettings;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.pages.PageContext;

import pages.ScreenAdapter;
import properties.PropertyReader;

public class BaseProperties {

    private Frame frame = new Frame();
    private RotateSettings rotateSettings = new RotateSettings();
    private String title;
    private String name;
    mainValueListener valueListener;
    private boolean hidden = false;
    private static int displayOrder;
    private boolean reverseOrder;
    private boolean flipped;
    private String pageOrientation;
    private boolean useFrameMove;
    private Frame pageFrame;
    private String label;

    /**
     * The flags and the orientation string are read once here, so loadFrame and updateFrame use
     * the values the page had when this object was built.
     */
    public BaseProperties(PageContext pageLayoutInstance) {
        this.reverseOrder = pageLayoutInstance.tabBarVisibility;
        this.flipped = pageLayoutInstance.navBarVisibility;
        this.pageOrientation = pageLayoutInstance.getPageOrientation();
        this.useFrameMove = pageLayoutInstance.getDirtyLayout();
        this.pageFrame = pageLayoutInstance.getFrame();

    }

    public Frame getFrame() {
        return frame;
    }

    public RotateSettings getRotateSettings() {
        return rotateSettings;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFrame(Frame frame) {
        // A null frame is ignored and the current frame kept, so this setter never leaves frame
        // null.
        if (frame != null) {
            this.frame = frame;
        }
    }

    /**
     * Scales vertically relative to the page frame when the page reported a dirty layout,
     * otherwise against the screen alone; the scaled result replaces frame.
     */
    public void updateFrame() {
        this.frame = (useFrameMove) ? ScreenAdapter.getInstance().scaleFrameVerticalRelative(frame, pageFrame) : ScreenAdapter.getInstance().scaleFrameVertical(frame);
    }

    public void loadFrame(JsonObject pageData) {
        // Order matters: fields are read from JSON first, then the flags overwrite them, then
        // scaling works on the finished frame. autoWidth takes the page's navBarVisibility and
        // autoHeight its tabBarVisibility, both captured in the constructor.
        JsonObject frameData = (JsonObject) pageData.get("frame");
        frame.readFrom(frameData);
        this.frame.autoWidth = this.flipped;
        this.frame.autoHeight = this.reverseOrder;
        this.frame.name = ScreenAdapter.getInstance().getOrientationName();

        this.frame = (this.useFrameMove) ? ScreenAdapter.getInstance().scaleFrameRelative(frame, pageFrame) : ScreenAdapter.getInstance().scaleFrame(frame);
    }

    /**
     * Requires setValueListener to have been called first; with no listener set this call throws
     * NullPointerException.
     */
    public int resolveValue(PageContext pageLayout, Object y) {
        return valueListener.resolve(pageLayout, y);
    }

    public void setValueListener(mainValueListener listener) {
        this.valueListener = listener;
    }

    public void loadDisplayOrder(JsonObject pageData) {
        // -1 marks page JSON that has no displayOrderOnScreen key.
        displayOrder = (pageData.containsKey("displayOrderOnScreen")) ? PropertyReader.getDisplayOrder(pageData) : -1;
    }

    public void setLabel(String label) {
        this.label = label;

    }
    public void setName(String name){
        this.name = name;
    }

    /**
     * Supplied by the owner to turn a value into an int for a given page; resolveValue only
     * delegates to it.
     */
    public interface mainValueListener {
        int resolve(PageContext pageLayout, Object y);
    }

    private void applyVisibility(View view, int visibility) {
        if (null == view) return;
        view.setVisibility(visibility);
        this.hidden = !(visibility == View.INVISIBLE || visibility == View.INVISIBLE);
    }

    public void applyHiddenState(View view, JsonObject properties) {
        // Nothing happens in builder mode 0. A "hidden" key takes precedence over "visibility",
        // and with neither key the view is left as it is. This method can only hide the view,
        // never make it visible.
        if (AppMgr.getInstance().getBuilderMode() == 0) return;
        if (properties.containsKey("hidden")) {
            this.hidden = PropertyReader.isHidden(properties);
        } else if (properties.containsKey("visibility")) {
            this.hidden = (PropertyReader.getBoolean(properties, "visibility"));
        } else {
            return;
        }
        if (this.hidden) {
            applyVisibility(view, View.INVISIBLE);
        }
    }
}
