/*
 * Gson-mapped single ink stroke whose StrokePoint list uses the JSON key "eachPoints".
 */
package com.beldevio.android.appexe.UIParts.keyboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InkStroke {
    @Expose
    @SerializedName("eachPoints")
   public ArrayList<StrokePoint> points;


}
