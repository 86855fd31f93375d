/*
 * Shows a non-cancelable dialog from a fixed layout, with a title, a message, an OK button and an
 * optional cancel button. The constructor inflates the layout, then lets bindConfig read the
 * action lists and fill the texts from the JSON data and the page data, and then wires the
 * buttons. Each button records a result, dismisses the dialog and runs the matching action list
 * through runAction: OK runs "onTapOk" and cancel runs "onTapCancel".
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import app.state.PlaceholderResolver;
import model.ActionList;
import model.JsonObject;
import properties.PropertyReader;

/**
 *
 * Customized Android alert dialog built from a custom layout.
 */
public class MobAlertDialogV2 {
    private ActionList positiveAction = null;
    private ActionList negativeAction = null;
    private int result;
    private Dialog dialog;
    private TextView titleView, messageView;
    private Button okButton, cancelButton;
    private PageContext page;
    /**
     * Starts as "Cancel" and falls back to it when the configuration gives no cancel title.
     */
    private String cancelLabel;

    public MobAlertDialogV2(Context mContext, JsonObject data, PageContext page) {

        this.page = page;
        cancelLabel = "Cancel";
        // Built on the AppExeMain instance with the DialogStyle theme and no title bar, and its
        // window background is made transparent so only the layout's own drawing shows.
        dialog = new Dialog(AppExeMain.getInstance(), R.style.DialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.alertdialog);
        // Not cancelable, so the back key and outside taps don't close it; only the buttons do.
        dialog.setCancelable(false);
        titleView = dialog.findViewById(R.id.txt_tit);
        messageView = dialog.findViewById(R.id.txt_msg);
        // Runs after the title and message views are found, because bindConfig writes into them.
        bindConfig(data);
        okButton = dialog.findViewById(R.id.btn_yes);
        cancelButton = dialog.findViewById(R.id.btn_no);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(1);
                dialog.dismiss();
                runAction();
            }
        });

        // The cancel button shows only when the data has a "cancelTitle" key, and its text is
        // cancelLabel as resolved by bindConfig.
        if (data.containsKey("cancelTitle")) {
            cancelButton.setText(cancelLabel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(0);
                    dialog.dismiss();
                    runAction();
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    private void setResult(int result) {
        this.result = result;
    }

    /**
     * A result of 1 runs the OK actions and any other value runs the cancel actions; a missing
     * list makes the call do nothing.
     */
    private void runAction() {
        if (result == 1) {
            if (positiveAction == null) {
                return;
            }
            ActionMgr.getInstance().executeActions(positiveAction);
        } else {
            if (negativeAction == null) {
                return;
            }
            ActionMgr.getInstance().executeActions(negativeAction);
        }
    }

    private void bindConfig(JsonObject data) {
        // A NullPointerException from reading the action lists is logged, and the lists keep the
        // values they had.
        try {
            positiveAction = PropertyReader.getActionList(data, "onTapOk");
            negativeAction = PropertyReader.getActionList(data, "onTapCancel");
        } catch (NullPointerException exception) {
            LogUtil.logException(exception);
        }

        JsonObject pageData = (page != null)?page.getPageData():null;

        cancelLabel = PropertyReader.getCancelTitle(data);
        if(PageUtils.containsDatePlaceholder(cancelLabel) && pageData != null){
            cancelLabel = PageUtils.resolveValue(pageData,cancelLabel,null);
        }
        cancelLabel = (cancelLabel == null) ? "Cancel" : cancelLabel;

        // When the message holds placeholders and page data exists, it is resolved in up to three
        // passes. The first pass uses the row-click data while actions are loading. If that result
        // contains two single quotes in a row, the original message is resolved against the page
        // data instead. A last pass uses the page data again if placeholders remain.
        String localMessage = PropertyReader.getMessage(data);
        if(PageUtils.containsDatePlaceholder(localMessage) && pageData != null){
            String resolvedMessage;
            if(ActionMgr.getInstance().isLoading()){
                resolvedMessage = PageUtils.resolveValue(page.getRowClickPageData(), localMessage, null);
            } else {
                resolvedMessage = localMessage;
            }
            if(resolvedMessage.contains("''")) {
                resolvedMessage = PageUtils.resolveValue(pageData, localMessage,null);
            }
            if(PageUtils.containsDatePlaceholder(resolvedMessage)) {
                localMessage = PageUtils.resolveValue(pageData, resolvedMessage, null);
            } else {
                localMessage = resolvedMessage;
            }
        }else if(PlaceholderResolver.isSubstitutable(localMessage)) {
            // Reached when there are no such placeholders or no page data; text that
            // PlaceholderResolver accepts is then filled from the dialog's own data.
            localMessage = PlaceholderResolver.resolve(localMessage, data);
        }
        messageView.setText((localMessage == null) ? "" : localMessage);


        // The title follows the same order without the row-click pass, and a null title shows as
        // empty.
        String localTitle = PropertyReader.getTitle(data);
        if(PageUtils.containsDatePlaceholder(localTitle) && pageData != null){
            localTitle = PageUtils.resolveValue(pageData,localTitle,null);
        }else if(PlaceholderResolver.isSubstitutable(localTitle)) {
            localTitle = PlaceholderResolver.resolve(localTitle, data);
        }
        titleView.setText((localTitle != null) ? localTitle : "");
    }

    /**
     * Shows the dialog only when it is not already visible, so repeated calls open a single
     * dialog.
     */
    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
