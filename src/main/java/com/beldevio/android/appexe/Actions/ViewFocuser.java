/*
 * Gives input focus to a named control on the current page and can clear focus from an edit field.
 * The constructor stores the context and task and calls focusObject straight away. Both methods
 * turn "objectname" into a view through PageUtils.findViewOnPage and keep that view and its simple
 * class name in fields, so a later call on a task without "objectname" acts on the last view
 * found. focusObject returns 1 when one of its listed control types took focus, 0 when nothing was
 * found or the type is not listed, and -1 when the resolved name is null.
 */
package com.beldevio.android.appexe.Actions;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPicker;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;

import model.JsonObject;

public class ViewFocuser {
    Context context;
    JsonObject dictionary;
    /**
     * Compared against literal simple class names, so a subclass with a different name matches no
     * branch.
     */
    String viewClassName;
    View view;

    public ViewFocuser(Context mainContext, JsonObject jsonObject) {
        context = mainContext;
        dictionary = jsonObject;
        // Focusing happens during construction, and its return value is discarded.
        focusObject();
    }

    public int focusObject() {

        if (dictionary.containsKey("objectname")) {

            String strObjectname = PageUtils.getFormValue(dictionary, "objectname");
            // Names with date placeholders are filled in from the current page's data here,
            // through replacePlaceholders rather than the resolveValue used in validateEditText.
            if (PageUtils.containsDatePlaceholder(strObjectname) && PageUtils.getCurrentPage() != null) {
                strObjectname = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), strObjectname);
            }

            if (strObjectname == null) {
                return -1;
            }
            view = PageUtils.findViewOnPage(strObjectname, null);

            // When no view is found the class name becomes null and focusObject returns 0.
            viewClassName = view != null ? view.getClass().getSimpleName() : null;
        }

        // view and viewClassName are fields, so they keep the values from the last lookup.
        if (viewClassName != null) {
            // For a label, the inner textView receives the highlight color and the focus rather
            // than the label view itself.
            if (viewClassName.equals("MobLabelView")) {
                ((MobLabelView) view).textView.setHighlightColor(Color.BLUE);
                ((MobLabelView) view).textView.requestFocusFromTouch();
                return 1;

            } else if (viewClassName.equals("MobEditText")) {

                ((MobEditText) view).requestFocusFromTouch();
                ((MobEditText) view).requestFocus();
                ((InputMethodManager) AppMgr.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                        InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                // Edit fields also toggle the soft keyboard through the app context's
                // InputMethodManager before returning.
                return 1;
            } else if (viewClassName.equals("MobButton")) {
                ((MobButton) view).setHighlightColor(Color.BLUE);
                ((MobButton) view).requestFocusFromTouch();
                // Progress bars, check boxes, pickers and seek bars are first made focusable, then
                // asked for focus from touch.
                return 1;
            } else if (viewClassName.equals("MobProgressBar")) {
                ((MobProgressBar) view).setFocusable(true);
                ((MobProgressBar) view).requestFocusFromTouch();
                return 1;

            } else if (viewClassName.equals("MobCheckboxButton")) {
                ((MobCheckboxButton) view).setFocusable(true);
                ((MobCheckboxButton) view).requestFocusFromTouch();

                return 1;
            } else if (viewClassName.equals("MobPicker")) {
                ((MobPicker) view).setFocusable(true);
                ((MobPicker) view).requestFocusFromTouch();

                return 1;
            } else if (viewClassName.equals("MobSeekBar")) {
                ((MobSeekBar) view).setFocusable(true);
                ((MobSeekBar) view).requestFocusFromTouch();
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns the result of clearFocusOf for an edit field found by "objectname", and -1 for any
     * other view, for no view or for a null name.
     */
    public int validateEditText() {

        if (dictionary.containsKey("objectname")) {

            String strObjectname = PageUtils.getFormValue(dictionary, "objectname");
            if (PageUtils.containsDatePlaceholder(strObjectname) && PageUtils.getCurrentPage() != null) {
                strObjectname = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), strObjectname, null);
            }

            if (strObjectname == null) {
                return -1;
            }
            view = PageUtils.findViewOnPage(strObjectname, null);

            viewClassName = view != null ? view.getClass().getSimpleName() : null;
        }

        if (viewClassName != null && viewClassName.equals("MobEditText")) {
            return ((MobEditText) view).clearFocusOf(((MobEditText) view));
        }
        return -1;
    }

}
