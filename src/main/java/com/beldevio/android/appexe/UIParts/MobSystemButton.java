/*
 * Builds a system-styled button from a component's JSON attributes. The constructor gives the
 * button an id from its name and reads its click actions and style through setProperties. It then
 * stores an empty string under the name on the page and attaches clickListener. A click runs the
 * clicked actions and then each MobGadget event list registered under the button's name.
 * setButtonStyle maps style names to built-in drawables, and for "Back" it calls applyTextOrImage.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;

import model.ActionList;
import model.JsonObject;
import model.StringValue;
import properties.PropertyReader;
import app.sound.ImageLoader;

public class MobSystemButton extends Button {
    private ActionList clickActions;
    private BaseProperties baseProperties;
    private String buttonName;
    private PageContext page;
    /**
     * Kept for applyTextOrImage, which setButtonStyle can call after construction.
     */
    private JsonObject attributes;

    public MobSystemButton(Context context, JsonObject attributes, PageContext page) {
        super(context);
        this.attributes = attributes;
        baseProperties = new BaseProperties(page);
        buttonName = PropertyReader.getName(attributes);
        this.page = page;
        final int idButton = PageUtils.getViewId(buttonName);
        this.setId(idButton);

        this.clickActions = null;

        MobUIProperty.loadBaseProperties(baseProperties, attributes, 1);
        MobUIProperty.applyViewProperties(this, attributes, page);
        setProperties(attributes);
        PageUtils.setPageValue(page, PageUtils.getFormValue(attributes, "name"), new StringValue(
                ""));
        // clickListener is a field initializer, so it is already assigned when the constructor
        // body reaches this line.
        this.setOnClickListener(clickListener);
        baseProperties.applyHiddenState(this, attributes);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickActions != null) {
                ActionMgr.getInstance().runAction(clickActions, 2);
            }

            // Keys have the form "<name>$<event>"
            if (MobGadget.gadgetEvents != null) {
                // Only the name part of each "<name>$<event>" key is compared, so on a click every
                // list under a matching name runs, whatever its event part.
                for (String key : MobGadget.gadgetEvents.keySet()) {
                    String[] tempArray = key.split("\\$");
                    if (buttonName.equalsIgnoreCase(tempArray[0])) {
                        for (ActionList actionList : MobGadget.gadgetEvents.get(key)) {
                            ActionMgr.getInstance().runAction(actionList, 2);
                        }
                    }
                }
            }
        }
    };

    /**
     * The clicked actions come from the nested actions object. buttonType wins over Style when
     * both are present. MobGadget entries that match the name are applied afterwards, so they
     * override either.
     */
    private void setProperties(JsonObject formOptions) {

        if (formOptions.containsKey("actions")) {
            JsonObject actions = (JsonObject) formOptions.get("actions");
            clickActions = (ActionList) actions.get("clicked");
        }

        if (formOptions.containsKey("buttonType")) {
            String s = PropertyReader.readButtonType(formOptions);
            setButtonStyle(s);
        } else if (formOptions.containsKey("Style")) {
            String s = PropertyReader.getStyle(formOptions);
            setButtonStyle(s);
        }
        if (MobGadget.objectNames != null) {
            for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                String val = MobGadget.objectNames.get(i);
                if (PageUtils.containsDatePlaceholder(val)) {
                    val = PageUtils.resolveValue(page.getPageData(), val, null);
                }
                if (this.buttonName.equalsIgnoreCase(val)) {
                    if ("buttonType".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        setButtonStyle(MobGadget.objectValues.get(i));
                    }
                    if ("Style".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                        setButtonStyle(MobGadget.objectValues.get(i));
                    }
                }
            }
        }
    }

    /**
     * Text takes priority, and the image becomes the background only when there is no text. A cast
     * failure is printed and leaves the values not yet read as null; if reading text fails, image
     * is never read.
     */
    public void applyTextOrImage() {
        StringValue text = null;
        JsonObject image = null;
        try {
            text = (StringValue) attributes.get("text");
            image = (JsonObject) attributes.get("image");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean textPresent = false;
        if (text != null) {
            setText(text.toString());
            textPresent = true;
        }
        if (image != null && !textPresent) {
            setBackground(ImageLoader.getInstance().getImage(image));
        }
    }

    /**
     * "info Dark" and "infoDark" map to the same drawable, as do the two Light spellings. Returns
     * 1 when a drawable was set and -1 otherwise, including for "Back", which applies text or
     * image instead.
     */
    public int setButtonStyle(String val) {
        int imageToSetFromColorPanel = -1;
        if (val.equalsIgnoreCase("detail")) {
            imageToSetFromColorPanel = R.drawable.detail_disclosure00;
        } else if (val.equalsIgnoreCase("add")) {
            imageToSetFromColorPanel = R.drawable.contact_add_00;
        } else if (val.equalsIgnoreCase("info Dark")) {
            imageToSetFromColorPanel = R.drawable.info_dark00;
        } else if (val.equalsIgnoreCase("info Light")) {
            imageToSetFromColorPanel = R.drawable.info_light00;
        } else if (val.equalsIgnoreCase("infoDark")) {
            imageToSetFromColorPanel = R.drawable.info_dark00;
        } else if (val.equalsIgnoreCase("infoLight")) {
            imageToSetFromColorPanel = R.drawable.info_light00;
        } else if (val.equalsIgnoreCase("Back")) {
            applyTextOrImage();
        }
        if (imageToSetFromColorPanel != -1) {
            this.setBackgroundResource(imageToSetFromColorPanel);
            return 1;
        } else {
            return -1;
        }
    }

    public ActionList getActions() {
        return this.clickActions;
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public OnClickListener getOnClickListener() {
        return clickListener;
    }
}
