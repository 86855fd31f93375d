/*
 * Plain data holders for view attributes: selection state, font settings, rotation settings, and a
 * frame whose size and position can be read from a JSON object.
 */
package com.beldevio.android.appexe.UIParts;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import model.JsonObject;
import model.NumberValue;

public class UIAttributes {
    public static class Point {
        public boolean selected;
        /**
         * selected starts as false.
         */
        public Point() {
            this.selected =  false;
        }
    }
    public static class Font {
        public int alignment;
        public String fontFamily;
        public String fontName;
        public int fontStyle;
        public float fontSize;
        public String textColor;
        public int lineSpacing;
    }
    public static class RotateSettings {
        public int angle;
        public float pivotX;
        public float pivotY;
        public float pivotZ;
        public float rotation;
        public int rotationCount;

        public int getAngle() {
            return angle;
        }

        public float getRotation() {
            return rotation;
        }


    }

    public static class Frame {
        public String name;
        public int posX;
        public int posY;
        public int posZ;
        public int width;
        public int height;
        public boolean autoWidth;
        public boolean autoHeight;

        /**
         * Returns the same instance, not a copy.
         */
        public Frame asFrame() {
            return this;
        }

        /**
         * Missing width or height defaults to WRAP_CONTENT and missing x, y or z to 0; present
         * values must be NumberValue or the cast throws. name, autoWidth and autoHeight are left
         * unchanged.
         */
        public void readFrom(JsonObject values) {
            width = values.containsKey("width") ? ((NumberValue)values.get("width")).intValue() : WRAP_CONTENT;
            height = values.containsKey("height") ? ((NumberValue) values.get("height")).intValue() : WRAP_CONTENT;

            posX = values.containsKey("x") ? ((NumberValue) values.get("x")).intValue() : 0;
            posY = values.containsKey("y") ? ((NumberValue) values.get("y")).intValue() : 0;
            posZ = values.containsKey("z") ? ((NumberValue) values.get("z")).intValue() : 0;

        }
    }
}
