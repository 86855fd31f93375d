/*
 * Picks one designed screen size from the app config and turns designed coordinates into device
 * pixels by the ratio display size / designed size. The display size is read from the system
 * metrics at construction and on updateScreenSize, while loadScreens records every configured size
 * and chooses the tightest fit; all later scaling reads these two pieces of state. Widths and x
 * use the width ratio and heights and y the height ratio, except the vertical variants, which use
 * the height ratio on both axes to keep proportions. With nothing chosen, a 320 x 480 portrait
 * design is assumed.
 */
package pages;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.beldevio.android.appexe.UIParts.UIAttributes.Frame;

import java.util.ArrayList;
import java.util.List;

import model.ActionList;
import model.JsonObject;
import model.Value;

/**
 * Maps the designed sizes of the app definition onto this device's screen. The definition's
 * "availableScreens" lists the screen sizes it was designed for; the one that fits the display
 * most tightly is chosen, and designed values are scaled by display size / designed size.
 */
public class ScreenAdapter {
    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 480;
    private static ScreenAdapter instance;

    /** Index of the chosen entry of availableScreens; -1 while none is chosen. */
    public static int selectedIndex = -1;

    /** Designed {width, height} of each entry of availableScreens. */
    private final List<int[]> screens = new ArrayList<>();
    /**
     * Display pixels as last read from the system; every designed value is scaled onto these.
     */
    private int screenWidth;
    private int screenHeight;

    private ScreenAdapter() {
        updateScreenSize();
    }

    public static synchronized ScreenAdapter getInstance() {
        if (instance == null) {
            instance = new ScreenAdapter();
        }
        return instance;
    }

    /** Reads the display size again, e.g. after a rotation. */
    public void updateScreenSize() {
        // Uses the system resources, so no Context is needed; the values are whole-display pixels.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Reads the app config's "availableScreens" ({width, height} each) and chooses the largest
     * one that fits the display in portrait: the one leaving the least width plus height over.
     */
    public void loadScreens(JsonObject config) {
        // Earlier results are dropped first, so a config without the list leaves nothing chosen
        // and the 320 x 480 default in force.
        screens.clear();
        selectedIndex = -1;
        Value list = config == null ? null : config.get("availableScreens");
        if (!(list instanceof ActionList)) {
            return;
        }
        // The display and each entry are compared short side to short side, so an entry written as
        // width > height still fits a portrait display.
        int displayShort = Math.min(screenWidth, screenHeight);
        int displayLong = Math.max(screenWidth, screenHeight);
        int bestLeftover = Integer.MAX_VALUE;
        for (Value entry : ((ActionList) list).toArray()) {
            // An entry that is not a dictionary, or has no readable numbers, is still stored as 0
            // x 0 so indexes keep matching the config list, but its short side of 0 keeps it from
            // being chosen.
            int width = 0;
            int height = 0;
            if (entry instanceof JsonObject) {
                width = readInt((JsonObject) entry, "width");
                height = readInt((JsonObject) entry, "height");
            }
            screens.add(new int[] {width, height});
            int shortSide = Math.min(width, height);
            int longSide = Math.max(width, height);
            if (shortSide > 0 && shortSide <= displayShort && longSide <= displayLong) {
                // Example: a 1080 x 1920 display with entries 320 x 480, 375 x 667 and 1242 x 2208
                // gives leftovers 760 + 1440 = 2200 and 705 + 1253 = 1958, and the last entry does
                // not fit, so index 1 wins. On a tie the earlier entry stays, since only a smaller
                // leftover replaces it.
                int leftover = (displayShort - shortSide) + (displayLong - longSide);
                if (leftover < bestLeftover) {
                    bestLeftover = leftover;
                    selectedIndex = screens.size() - 1;
                }
            }
        }
    }

    private static int readInt(JsonObject entry, String key) {
        Value value = entry.get(key);
        try {
            // Parsing through double accepts text such as "375.0"; the cast then drops the
            // fraction, so 375.9 reads as 375.
            return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a number reads as 0, which keeps the entry out of the choice.
            return 0;
        }
    }

    public int getCurrentIndex() {
        return selectedIndex;
    }

    public int getScreenCount() {
        return screens.size();
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /** "Landscape" when the display is wider than high, else "Portrait". */
    public String getOrientationName() {
        // A square display counts as portrait.
        return screenWidth > screenHeight ? "Landscape" : "Portrait";
    }

    /** The activity orientation the chosen screen was designed in; unspecified without one. */
    public int getOrientation() {
        if (selectedIndex < 0) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        int[] screen = screens.get(selectedIndex);
        // Follows the designed entry, not the current display; a square entry gives portrait.
        return screen[0] > screen[1] ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /** The designed size of the chosen screen held upright (320 x 480 without one). */
    public Frame getPortraitSize() {
        Frame size = new Frame();
        if (selectedIndex < 0) {
            size.width = DEFAULT_WIDTH;
            size.height = DEFAULT_HEIGHT;
        } else {
            int[] screen = screens.get(selectedIndex);
            // Sorting the two sides makes the result upright whatever order the config wrote them
            // in.
            size.width = Math.min(screen[0], screen[1]);
            size.height = Math.max(screen[0], screen[1]);
        }
        size.name = "Portrait";
        return size;
    }

    /** The designed size of the chosen screen turned on its side. */
    public Frame getLandscapeSize() {
        Frame portrait = getPortraitSize();
        Frame size = new Frame();
        size.width = portrait.height;
        size.height = portrait.width;
        size.name = "Landscape";
        return size;
    }

    private Frame designSize(String orientation) {
        // Any orientation text other than landscape in any letter case, null included, gives the
        // portrait size.
        return "Landscape".equalsIgnoreCase(orientation) ? getLandscapeSize() : getPortraitSize();
    }

    /** value * to / from, rounded; negative values (MATCH_PARENT, WRAP_CONTENT) stay as they are. */
    private static int scale(int value, int to, int from) {
        // A zero or negative designed size returns the value unscaled instead of dividing by zero.
        if (value < 0 || from <= 0) {
            return value;
        }
        // Example: 100 on a 320-wide design for a 1080-wide display gives 100 * 1080 / 320 =
        // 337.5, rounded to 338.
        return Math.round(value * (float) to / from);
    }

    /** A designed width on a page designed at the frame's size. */
    public int scaleWidthToFrame(int value, Frame pageFrame) {
        return scale(value, screenWidth, pageFrame.width);
    }

    /** A designed height (or any length that follows the height) on a page of the frame's size. */
    public int scaleHeightByFrame(int value, Frame pageFrame) {
        return scale(value, screenHeight, pageFrame.height);
    }

    /** A designed width on the chosen screen in the given orientation. */
    public int scaleWidth(int value, String orientation) {
        return scale(value, screenWidth, designSize(orientation).width);
    }

    /**
     * A designed height on the chosen screen in the given orientation. The app draws its nav and
     * tab bars scaled with the page, so whether they show leaves the ratio as it is.
     */
    public int scaleHeight(int value, String orientation, boolean navBarVisible, boolean tabBarVisible) {
        return scale(value, screenHeight, designSize(orientation).height);
    }

    /** A designed height on a page designed pageHeight high (bars as in the other scaleHeight). */
    public int scaleHeight(int value, int pageHeight, boolean navBarVisible, boolean tabBarVisible) {
        return scale(value, screenHeight, pageHeight);
    }

    /** A UI part's frame: x and width follow the display width, y and height its height. */
    public Frame scaleFrame(Frame frame) {
        Frame design = designSize(frame.name);
        return scaled(frame, screenWidth, design.width, screenHeight, design.height);
    }

    /** As scaleFrame, against the page's designed frame. */
    public Frame scaleFrameRelative(Frame frame, Frame pageFrame) {
        return scaled(frame, screenWidth, pageFrame.width, screenHeight, pageFrame.height);
    }

    /** All four values follow the display height, so the part keeps its proportions. */
    public Frame scaleFrameVertical(Frame frame) {
        Frame design = designSize(frame.name);
        // Example: a 480-high design on a 1920-high display multiplies x, y, width and height all
        // by 4, whatever the width ratio would have been.
        return scaled(frame, screenHeight, design.height, screenHeight, design.height);
    }

    /** As scaleFrameVertical, against the page's designed frame. */
    public Frame scaleFrameVerticalRelative(Frame frame, Frame pageFrame) {
        return scaled(frame, screenHeight, pageFrame.height, screenHeight, pageFrame.height);
    }

    private static Frame scaled(Frame frame, int toX, int fromX, int toY, int fromY) {
        Frame result = new Frame();
        // Only the geometry is scaled; the name, the auto-size flags and the z order are copied as
        // they are.
        result.name = frame.name;
        result.autoWidth = frame.autoWidth;
        result.autoHeight = frame.autoHeight;
        result.posZ = frame.posZ;
        // Positions use the same ratio as sizes, but unlike sizes a negative position is scaled
        // too rather than passed through.
        result.posX = fromX <= 0 ? frame.posX : Math.round(frame.posX * (float) toX / fromX);
        result.width = scale(frame.width, toX, fromX);
        result.posY = fromY <= 0 ? frame.posY : Math.round(frame.posY * (float) toY / fromY);
        result.height = scale(frame.height, toY, fromY);
        return result;
    }
}
