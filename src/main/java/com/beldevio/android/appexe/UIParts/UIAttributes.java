package com.beldevio.android.appexe.UIParts;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import z1.f_2;
import z1.g_2;

/**
 * Plain holders for parsed UI attributes.
 */
public class UIAttributes {
    public static class Point {
        public boolean selected;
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

        public int getAngle() {
            return angle;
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
         * Returns this same instance, not a copy.
         */
        public Frame asFrame() {
            return this;
        }

        /**
         * A missing width or height becomes WRAP_CONTENT, and a missing x, y or z becomes 0.
         * Values that are present are cast to int.
         */
        public void readFrom(f_2 values) {
            width = values.e("width") ? (int) ((g_2)values.i("width")).g() : WRAP_CONTENT;
            height = values.e("height") ? (int)((g_2) values.i("height")).g() : WRAP_CONTENT;

            posX = values.e("x") ? (int) ((g_2) values.i("x")).g() : 0;
            posY = values.e("y") ? (int) ((g_2) values.i("y")).g() : 0;
            posZ = values.e("z") ? (int) ((g_2) values.i("z")).g() : 0;

        }
    }
}
