/*
 * Builds an Android ACTION_VIEW email intent from component properties and launches it on send().
 * The constructor reads the recipients, subject, body and HTML flag, resolves placeholders in them
 * against the current page's data, and puts each non-null part on the intent as an extra before
 * setting its type. send() fills a null subject or body with an empty string, sets a mailto URI
 * carrying the encoded subject, and starts the activity from the app context cast to Activity. A
 * short toast is shown if no installed app can handle the intent.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;

import java.util.ArrayList;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;

public class MobEmailView {

    private Intent intent = new Intent(Intent.ACTION_VIEW);
    /**
     * Each array stays null until addRecipients collects at least one entry of that kind.
     */
    private String[] toRecipients, ccRecipients, bccRecipients;
    private String subject, messageBody;
    private String mimeType;
    /**
     * Codes passed to addRecipients to choose which array it fills.
     */
    private final int toType = 0, ccType = 1, bccType = 2;
    private boolean isHtml = false;

    public MobEmailView(Context context, JsonObject properties) {
        super();

        // Null or empty properties skip reading, but resolveRecipients below still runs because it
        // checks each array for null.
        if (properties != null && properties.size() > 0) {
            readProperties(properties);
        }
        if (messageBody != null) {
            resolveMessageBody(properties);
        }
        if (subject != null) {
            resolveSubject(properties);
        }
        resolveRecipients(properties);

        if (toRecipients != null)
            this.intent.putExtra(android.content.Intent.EXTRA_EMAIL, toRecipients);
        if (subject != null)
            this.intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (messageBody != null)
            this.intent.putExtra(Intent.EXTRA_TEXT, messageBody);
        if (bccRecipients != null)
            this.intent.putExtra(Intent.EXTRA_BCC, bccRecipients);
        if (ccRecipients != null)
            this.intent.putExtra(Intent.EXTRA_CC, ccRecipients);

        if (mimeType != null)
            this.intent.setType(mimeType);

        // This type is set after mimeType, so it is the intent's final type.
        if (isHtml)
            this.intent.setType("html/text");
        else
            this.intent.setType("plain/text");
    }

    private void readProperties(JsonObject properties) {
        // For each recipient kind the plain key wins over its "List" key. Either value is cast to
        // ActionList and flattened to an array.
        if (properties.containsKey("toRecipients")) {
            addRecipients(toType,
                    ((ActionList) properties.get("toRecipients")).toArray());
        } else if (properties.containsKey("toRecipientsList")) {
            addRecipients(toType,
                    ((ActionList) properties.get("toRecipientsList")).toArray());
        }

        if (properties.containsKey("bccRecipients")) {
            addRecipients(bccType,
                    ((ActionList) properties.get("bccRecipients")).toArray());
        } else if (properties.containsKey("bccRecipientsList")) {
            addRecipients(bccType,
                    ((ActionList) properties.get("bccRecipientsList")).toArray());
        }

        if (properties.containsKey("ccRecipients")) {
            addRecipients(ccType,
                    ((ActionList) properties.get("ccRecipients")).toArray());
        } else if (properties.containsKey("ccRecipientsList")) {
            addRecipients(ccType,
                    ((ActionList) properties.get("ccRecipientsList")).toArray());
        }

        if (properties.containsKey("htmlBody"))
            isHtml = ((NumberValue) properties.get("htmlBody")).boolValue();
        if (properties.containsKey("messageBody"))
            messageBody = PageUtils.getFormValue(properties, "messageBody");
        if (properties.containsKey("subject"))
            subject = PageUtils.getFormValue(properties, "subject");
    }

    /**
     * Each entry is first read as a JsonObject's "EmailRecipient" field, falling back to the
     * entry's own string. For the input [{EmailRecipient:"a"}, "b"], the cast of "b" throws, so
     * the inner fallback adds "b", giving ["a","b"]. Entries of neither kind are skipped, and an
     * empty input leaves the target array null.
     */
    private void addRecipients(int type, Value[] recipients) {
        if (recipients.length > 0) {
            ArrayList<String> values = new ArrayList<>();
            for (Value recipient : recipients) {
                try {
                    values.add(PageUtils.getFormValue((JsonObject) recipient,
                            "EmailRecipient") != null ? PageUtils.getFormValue((JsonObject) recipient,
                            "EmailRecipient") : ((StringValue) recipient).toString());
                } catch (Exception e) {
                    // Not a recipient object, fall back to a plain string entry
                    try {
                        if (((StringValue) recipient).toString() != null) {
                            values.add(((StringValue) recipient).toString());
                        }
                    } catch (Exception exp) {

                    }
                }
            }
            switch (type) {
                case toType:
                    toRecipients = new String[values.size()];
                    values.toArray(toRecipients);
                    break;
                case ccType:
                    ccRecipients = new String[values.size()];
                    values.toArray(ccRecipients);
                    break;
                case bccType:
                    bccRecipients = new String[values.size()];
                    values.toArray(bccRecipients);
                    break;
                default:
                    break;
            }
        }
    }

    private void resolveMessageBody(JsonObject properties) {
        // The body is rewritten only when it contains a date placeholder and a current page
        // exists. Otherwise it is left as read.
        if (PageUtils.containsDatePlaceholder(messageBody)) {
            if (PageUtils.getCurrentPage() != null)
                messageBody = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), messageBody);
        }
    }

    private void resolveRecipients(JsonObject properties) {
        // pageData may be null when there is no current page, and it is passed on as is to
        // replacePlaceholders.
        JsonObject pageData = PageUtils.getCurrentPage() != null
                ? PageUtils.getCurrentPage().getPageData() : null;
        if (pageData != null) {
            pageData.size();
        }

        int i = 0;

        // The array is updated in place using index i, which counts the loop position. A
        // placeholder that resolves to null becomes "", so ["x", "{date}"] keeps length two even
        // if the second resolves to nothing.
        if (this.toRecipients != null && this.toRecipients.length > 0) {
            for (String toRecipient : toRecipients) {
                if (PageUtils.containsDatePlaceholder(toRecipient)) {
                    String value = PageUtils.replacePlaceholders(pageData, toRecipient);
                    if (value != null) {
                        this.toRecipients[i] = value;
                    } else {
                        this.toRecipients[i] = "";
                    }
                } else {
                    this.toRecipients[i] = toRecipient;
                }
                i++;
            }
        }

        // The counter is reset so each recipient array is indexed from zero.
        i = 0;
        if (this.bccRecipients != null && this.bccRecipients.length > 0) {
            for (String bccRecipient : bccRecipients) {
                if (PageUtils.containsDatePlaceholder(bccRecipient)) {
                    String value = PageUtils.replacePlaceholders(pageData, bccRecipient);
                    if (value != null) {
                        this.bccRecipients[i] = value;
                    } else {
                        this.bccRecipients[i] = "";
                    }
                } else {
                    this.bccRecipients[i] = bccRecipient;
                }
                i++;
            }
        }

        i = 0;
        if (this.ccRecipients != null && this.ccRecipients.length > 0) {
            for (String ccRecipient : ccRecipients) {
                if (PageUtils.containsDatePlaceholder(ccRecipient)) {
                    String value = PageUtils.replacePlaceholders(pageData, ccRecipient);
                    if (value != null) {
                        this.ccRecipients[i] = value;
                    } else {
                        this.ccRecipients[i] = "";
                    }
                } else {
                    this.ccRecipients[i] = ccRecipient;
                }
                i++;
            }
        }
    }

    private void resolveSubject(JsonObject properties) {

        if (PageUtils.containsDatePlaceholder(subject)) {
            if (PageUtils.getCurrentPage() != null)
                subject = PageUtils.replacePlaceholders(PageUtils.getCurrentPage().getPageData(), subject);
        }

    }

    public void send() {

        try {
            if (subject == null) {
                subject = "";
            }
            if (messageBody == null) {
                messageBody = "";
            }

            // The subject is percent-encoded into the URI, so a space becomes %20. The body part
            // of the URI is empty, and the body travels only in EXTRA_TEXT.
            Uri uri = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=");
            intent.setData(uri);
            ((Activity) AppMgr.getInstance().getContext()).startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException ex) {
            // Only ActivityNotFoundException is caught here. A ClassCastException, such as when
            // the app context is not an Activity, propagates to the caller.
            Toast.makeText(AppMgr.getInstance().getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
