/*
 * Gson-mapped handwriting sample: a list of InkStroke objects under the JSON key "strokes".
 */
package com.beldevio.android.appexe.UIParts.keyboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InkData {
    @Expose
    @SerializedName("strokes")
    public ArrayList<InkStroke> strokes;

}
