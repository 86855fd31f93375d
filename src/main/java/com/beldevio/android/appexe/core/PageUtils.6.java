package com.beldevio.android.appexe.core;
import android.view.View;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.VolleyMultipartRequest;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import config.AppSettings;

import datamodel.ActionList;
import datamodel.JsonObject;
import datamodel.StringValue;

/**
 * Utility class related to UI pages.
 *
 */
public class PageUtils {
    public static int bufferOffset;
    public static int pendingCount;
    public static StringBuffer buffer;
    String defaultText = "";
    private View view = null;
    public static boolean isQueryDone = false;

    /**
     * Extracts a date or time component from a date expression.
     *
     * @param dataText expression holding the date in parentheses
     * @return the requested component, or null if it cannot be found
     */
    public static String parseDateFormat(String dataText) {

        String monthText = null;
        String hourText = null;
        if (dataText.contains("(") && dataText.contains(")")) {
            new StringTokenizer(dataText, "(");

            // StringTokenizer treats each character of its delimiter string as a delimiter, so
            // both backslash and "(" split here. The last token is the text after the final "(".
            // For "YEAR('2020-05-17 10:30:45')" that is "'2020-05-17 10:30:45')".
            StringTokenizer tokenTest = new StringTokenizer(dataText, "\\(");
            String datetime = "";
            while (tokenTest.hasMoreElements()) {
                datetime = tokenTest.nextToken();
            }
            // The first token before ")" is the quoted date. After the quotes are removed this
            // gives "2020-05-17 10:30:45".
            tokenTest = new StringTokenizer(datetime, "\\)");
            datetime = tokenTest.nextToken();
            datetime = datetime.replaceAll("'", "");
            String datetimeArr[] = null;
            String dateSepratorSingle = "/";
            String dateSeprator = "-";
            // "-" takes priority over "/" when both occur. "2020-05-17 10:30:45" splits into
            // ["2020", "05", "17 10:30:45"]. Without either separator datetimeArr stays null, and
            // the date keywords fall through to the outer catch and return null.
            if (datetime.contains(dateSeprator) || datetime.contains(dateSepratorSingle)) {
                try {
                    if (datetime.contains(dateSeprator))
                        datetimeArr = datetime.split(dateSeprator);
                    else
                        datetimeArr = datetime.split(dateSepratorSingle);
                } catch (Exception e) {
                    datetimeArr = null;
                }

            }
            String arrTimeByAp[] = null;
            // The day and the time share the third date part, so "17 10:30:45" becomes ["17",
            // "10:30:45"]. With no date separator the null datetimeArr throws here and arrTimeByAp
            // stays null.
            if (datetime.contains(" ")) {
                try {
                    arrTimeByAp = datetimeArr[2].split(" ");
                } catch (Exception e) {
                    arrTimeByAp = null;
                }
            }

            String arrTime[] = null;
            if (datetime.contains(":")) {
                try {
                    arrTime = arrTimeByAp[1].split(":");
                } catch (Exception e) {
                    // A time with no date part, as in "HOUR('10:30')", lands here and splits the
                    // whole text, giving ["10", "30"].
                    arrTime = datetime.split(":");
                }
            }

            // Keywords are searched in the whole expression, not only in the date text. The first
            // match wins, in the order year, month, day, hour, minute, second. An expression with
            // no keyword returns null.
            try {
                if (dataText.contains("YEAR") || dataText.contains("year")) {
                    return datetimeArr[0];
                } else if (dataText.contains("MONTH") || dataText.contains("month")) {
                    monthText = datetimeArr[1];
                    try {
                        // Month names are returned only when the part after the second separator
                        // contains "string". Otherwise the numeric text such as "05" is returned
                        // unchanged. A number outside 1 to 12 also stays numeric.
                        if (datetimeArr[2].contains("string")) {
                            if (datetimeArr[1].equalsIgnoreCase("01") || datetimeArr[1].equalsIgnoreCase("1"))
                                monthText = "jan";

                            if (datetimeArr[1].equalsIgnoreCase("02") || datetimeArr[1].equalsIgnoreCase("2"))
                                monthText = "feb";

                            if (datetimeArr[1].equalsIgnoreCase("03") || datetimeArr[1].equalsIgnoreCase("3"))
                                monthText = "march";

                            if (datetimeArr[1].equalsIgnoreCase("04") || datetimeArr[1].equalsIgnoreCase("4"))
                                monthText = "april";

                            if (datetimeArr[1].equalsIgnoreCase("05") || datetimeArr[1].equalsIgnoreCase("5"))
                                monthText = "may";

                            if (datetimeArr[1].equalsIgnoreCase("06") || datetimeArr[1].equalsIgnoreCase("6"))
                                monthText = "june";

                            if (datetimeArr[1].equalsIgnoreCase("07") || datetimeArr[1].equalsIgnoreCase("7"))
                                monthText = "july";

                            if (datetimeArr[1].equalsIgnoreCase("08") || datetimeArr[1].equalsIgnoreCase("8"))
                                monthText = "august";

                            if (datetimeArr[1].equalsIgnoreCase("09") || datetimeArr[1].equalsIgnoreCase("9"))
                                monthText = "sep";

                            if (datetimeArr[1].equalsIgnoreCase("10"))
                                monthText = "oct";

                            if (datetimeArr[1].equalsIgnoreCase("11"))
                                monthText = "nov";

                            if (datetimeArr[1].equalsIgnoreCase("12"))
                                monthText = "dec";

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return monthText;

                } else if (dataText.contains("DAY") || dataText.contains("day")) {
                    // When the value has no space, arrTimeByAp is null and the day comes from the
                    // third date part, e.g. "2020-05-17" gives "17".
                    try {

                        return arrTimeByAp[0];

                    } catch (Exception e) {
                        return datetimeArr[2];
                    }

                } else if (dataText.contains("HOUR") || dataText.contains("hour")) {
                    hourText = arrTime[0];
                    if (dataText.contains("AM") || dataText.contains("PM") || dataText.contains(" ")) {

                        // A trailing marker stays attached to the last time part when there is no
                        // date, as in "10:30 PM" giving ["10", "30 PM"]. Splitting on the space
                        // keeps only the digits.
                        hourText = arrTime[0].split(" ")[0];
                    }

                    return hourText;
                } else if (dataText.contains("MINUTE") || dataText.contains("minute")) {
                    hourText = arrTime[1];
                    if (dataText.contains("AM") || dataText.contains("PM") || dataText.contains(" ")) {

                        hourText = arrTime[1].split(" ")[0];
                    }

                    return hourText;
                } else if (dataText.contains("SECOND") || dataText.contains("second")) {
                    // "00" is returned when the time has fewer than three parts, e.g. "10:30".
                    String secondText = "00";
                    try {

                        if (arrTime[2].length() > 0) {
                            hourText = arrTime[2];
                            if (dataText.contains("AM") || dataText.contains("PM") || dataText.contains(" ")) {

                                hourText = arrTime[2].split(" ")[0];
                            }

                            secondText = hourText;
                        }

                    } catch (Exception e) {
                        // no seconds part, keep the default
                    }
                    return secondText;

                }

            } catch (Exception e) {
                // malformed expression
            }
            return null;


        } else
            return null;
    }


    /**
     * Resets the dialog state of all combo boxes on the page.
     */
    public static void resetDialogCombos(final PageLayout pageLayout) {
        // An exception, for example from a null page, is only logged, and combos after the failing
        // one keep their old flag.
        try {
            if (pageLayout.getPageDialogCombo().size() > 0) {
                for (Map.Entry<String, MobComboBox> entry : pageLayout.getPageDialogCombo().entrySet()) {
                    MobComboBox combo = entry.getValue();
                    combo.setDialogUiSettled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Method to handle references. Marked for removal
     *
     * @param pageData
     * @param formula
     * @return
     */
    @Deprecated
    public static String resolveReference(final JsonObject pageData, final String formula) {
        // When the new formula setting is on, all work goes to replacePlaceholders and the rest is
        // skipped. Null formula or page data gives null. A formula that containsDatePlaceholder
        // rejects is returned as it is.
        if (AppSettings.isNewformula)
            return replacePlaceholders(pageData, formula);
        else if (formula != null && pageData != null) {

            if (containsDatePlaceholder(formula)) {
                String cleanRef = formula.replace("[", "").replace("]", "");
                String value = getFormValue(pageData, cleanRef);

                if (value != null && value.length() > 0)
                    return value;

                // For a reference like "form1-field", the part before the first "-" ("form1")
                // names a nested object in pageData. The full reference "form1-field" is then
                // looked up inside that object.
                if (cleanRef.contains("-")) {
                    final StringBuilder builder = new StringBuilder(cleanRef);
                    builder.delete(cleanRef.indexOf("-"), cleanRef.length());
                    if (pageData.containsKey(builder.toString())) {
                        JsonObject formData = (JsonObject) pageData.get(builder.toString());

                        if (pageData.size() > 0) {
                            value = getFormValue(formData, cleanRef);

                            if (value != null && value.length() > 0)
                                return value;
                        }
                    } else
                        return null;
                }
                return null;
            } else
                return formula;

        } else
            return null;
    }

    /**
     * Parse the format expression and resolve the value. Marked for removal.
     *
     * @param pageData
     * @param formula
     * @return
     */
    @Deprecated
    public static String replacePlaceholders(final JsonObject pageData, final String formula) {
        // The new formula setting routes to resolveValue, so the bracket loop below runs only when
        // that setting is off.
        if (AppSettings.isNewformula) {
            return resolveValue(pageData, formula, null);
        } else {
            final StringBuilder builder = new StringBuilder(formula);
            String line = formula;

            /**
             * Continue while formula contained placeholder(s)
             */
            while (line.contains("[")) {
                // At the top of each pass line equals builder's text, so indices found in line are
                // valid positions in builder.
                int startIndex = line.indexOf("[");
                int endIndex = line.indexOf("]") + 1;

                int count = endIndex - startIndex;
                char[] reference = new char[count];

                line.getChars(startIndex, endIndex, reference, 0);
                builder.delete(startIndex, endIndex);

                String cleanRef = new String(reference);
                cleanRef = cleanRef.replace("[", "").replace("]", "");

                // The direct lookup is tried first, and resolveSuffixed only when it returns null.
                // With name = "Bob", "Hi [name]!" becomes "Hi Bob!".
                String value = getFormValue(pageData, cleanRef);

                if (value == null)
                    value = resolveSuffixed(pageData, cleanRef);

                /**
                 * Neither lookup found a value, so keep the placeholder text
                 * as it is in the result
                 */
                if (value == null)
                    value = "[" + cleanRef + "]";

                // The value goes back at the placeholder's start index, so text before the
                // placeholder keeps its position.
                builder.insert(startIndex, value);
                line = builder.toString();
            }
            return line;
        }
    }


    /**
     * Uploads an image as a multipart POST and then runs the "success" or "error" action list from
     * successMap's "actions" object. formData may name a view on a target page that receives the
     * returned URL.
     */
    public static void uploadImage(String filePath, String versionJsonURL, JsonObject successMap, final String imageName,
                                   final JsonObject formData) {
        /***
         * Uploads the Image to server and perform action.
         */
        VolleyMultipartRequest multipartRequestImg = new VolleyMultipartRequest(Request.Method.POST, versionJsonURL, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response1) {
                // The target view is resolved before the response is parsed. A "name" that holds a
                // placeholder is first resolved against the current page's data.
                String resultResponse = new String(response1.data);

                boolean hasname;
                View mob_view = null;
                hasname = formData.containsKey("name");

                if (hasname) {
                    String name = getFormValue(formData, "name");

                    if (containsDatePlaceholder(name)) {
                        name = resolveValue(getCurrentPage().getPageData(), name, null);
                    }

                    String target_page_name = getFormValue(formData, "targetPage");
                    PageLayout target_page_Layout = findPageView(target_page_name);
                    mob_view = findViewOnPage(name, target_page_Layout);

                }

                try {
                    JSONObject jObject = new JSONObject(resultResponse);
                    JsonObject valueMap = CommMgrUtil.toValueMap(jObject);

                    if (valueMap != null) {
                        // The URL is taken from the first field of the first top-level object in
                        // the response.
                        JsonObject jsonObject = (JsonObject) valueMap.get(valueMap.allKeys()[0]);
                        String field_name = jsonObject.allKeys()[0];
                        String my_url = getFormValue(jsonObject, field_name);
                        if (mob_view != null) {

                            // Only exact class matches are updated, so a subclass of these views
                            // is left unchanged.
                            if (mob_view.getClass().equals(MobLabelView.class)) {
                                ((MobLabelView) mob_view).applyValue(my_url, getCurrentPage());
                            } else if (mob_view.getClass().equals(MobEditText.class)) {
                                ((MobEditText) mob_view).setTextFromData(my_url, getCurrentPage());
                            } else if (mob_view.getClass().equals(MobButton.class)) {
                                ((MobButton) mob_view).setFormattedText(my_url, getCurrentPage());
                            }
                        }

                    }

                    // The raw text is searched for "ret" before the field is read. "ACK" in any
                    // case runs the success actions, and anything else runs the error actions.
                    if (resultResponse.contains("ret")) {
                        String statusVal = jObject.getString("ret");
                        ActionExecutor executor;
                        if (statusVal.equalsIgnoreCase("ACK")) {
                            ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("success");
                            executor = new ActionExecutor(actionList);
                        } else {
                            ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                            executor = new ActionExecutor(actionList);
                        }
                        executor.execute();

                        // The progress bar is set to "1" only after a response carrying "ret", and
                        // only when "showprogress" is "true".
                        if (formData !=null){
                            String showProgress = getFormValue(formData,"showprogress");
                            if (showProgress.equalsIgnoreCase("true")){

                                int id = getViewId(getFormValue(formData,"refProgressUI"));
                                MobProgressBar progressbar = (MobProgressBar) getCurrentPage().findViewById(id);
                                progressbar.setProgressValue("1",getCurrentPage());
                            }
                        }
                    } else {
                        ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                        ActionExecutor executor = new ActionExecutor(actionList);
                        executor.execute();
                    }

                } catch (Exception e) {
                    // Any exception in parsing or dispatch runs the error actions. This includes
                    // one thrown after the success actions have already run, e.g. while the
                    // progress bar is updated.
                    ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                    ActionExecutor executor = new ActionExecutor(actionList);
                    executor.execute();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without a network response, only an error whose class is exactly TimeoutError or
                // NoConnectionError gets a specific message.
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = "Unknown error";
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String(networkResponse.data);
                    try {
                        JSONObject response = new JSONObject(result);
                        // A body without "status" or "message" throws JSONException, and
                        // errorMessage stays "Unknown error". Status codes other than 404, 401,
                        // 400 and 500 also keep it.
                        String status = response.getString("status");
                        String message = response.getString("message");

                        LogUtil.debug("Error Status", status);
                        LogUtil.debug("Error Message", message);

                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = message + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = message + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = message + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        LogUtil.logException(e);
                    }
                }
                // The message is only logged. The error actions run for every failure, whatever
                // its cause.
                LogUtil.info("Volley Error", errorMessage);
                error.printStackTrace();

                ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                ActionExecutor executor = new ActionExecutor(actionList);
                executor.execute();
            }
        }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The file goes in a single part named "file". Its content type comes from
                // lastDotSuffix of the image name.
                params.put("file", new DataPart(imageName, MobCamera2.readFileBytes(filePath), lastDotSuffix(imageName)));

                return params;
            }

            /**
             * Form fields sent with the upload.
             */
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // Settings are read from the "CommSettings" preferences in private mode (0). A
                // missing key is sent as an empty string.
                params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
                params.put("os", "android");
                params.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
                // "isothers" marks this as an image upload. uploadVideo sends "isvideo" instead.
                params.put("isothers", "1");

                return params;
            }
        };

        //adding the request to volley
        multipartRequestImg.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        // The request is queued exactly once. With the zero-retry policy set just before, a
        // failure goes straight to the error listener.
        MyApplication.getInstance().enqueueRequest(multipartRequestImg);
    }

    /**
     * Parse formula and resolve to UI data.
     *
     * @param pageData  current page data
     * @param formula   expression
     * @param formulaID
     * @return resolved value
     */
    public static String resolveValue(final JsonObject pageData, final String formula, final JsonObject formulaID) {
        // formulaID may be null, as every caller in this class passes it. The last argument is
        // always false from here.
        return resolveFormula(pageData, formula, formulaID, false);
    }


    /**
     * Uploads a video and runs the same success or error actions as uploadImage. The returned URL
     * is also stored in the current page's data under MobCamera.imageKey.
     */
    public static void uploadVideo(String filePath, String versionJsonURL, JsonObject successMap, final String imageName,
                                   final JsonObject formData) {

        /***
         * Uploads the video to server and perform action.
         */
        VolleyMultipartRequest multipartRequestVideo = new VolleyMultipartRequest(Request.Method.POST, versionJsonURL, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                String resultResponse = new String(response.data);
                boolean hasname;

                View mob_view = null;
                hasname = formData.containsKey("name");

                if (hasname) {
                    String name = getFormValue(formData, "name");

                    if (containsDatePlaceholder(name)) {
                        name = resolveValue(getCurrentPage().getPageData(), name, null);
                    }

                    String target_page_name = getFormValue(formData, "targetPage");
                    PageLayout target_page_Layout = findPageView(target_page_name);
                    // Unlike uploadImage, the view is looked up by id directly in the target
                    // page's view.
                    mob_view = target_page_Layout.getPageView().findViewById(getViewId(name));

                }


                try {
                    JSONObject jObject = new JSONObject(resultResponse);
                    JsonObject valueMap = CommMgrUtil.toValueMap(jObject);

                    if (valueMap != null) {
                        // The video response is read from the second top-level key and that
                        // object's second field, not the first as in uploadImage.
                        JsonObject jsonObject = (JsonObject) valueMap.get(valueMap.allKeys()[1]);
                        String field_name = jsonObject.allKeys()[1];
                        String my_url = getFormValue(jsonObject, field_name);

                        setPageValue(getCurrentPage(), MobCamera.imageKey, new
                                StringValue(my_url));

                        // With no named view, the URL goes into MobCamera.imageData under
                        // "imageid". Every page entry whose value contains imageKey then has its
                        // image set through ViewAction.
                        if (mob_view == null) {
                            MobCamera.imageData.put("imageid", new StringValue(my_url));
                            for (String key : getCurrentPage().getPageData().allKeys()
                                    ) {
                                // Keys starting with "__" are skipped, so they never trigger an
                                // image update.
                                if (!key.startsWith("__")) {

                                    String objVal = getFormValue(getCurrentPage().getPageData(), key);
                                    if (objVal.contains(MobCamera.imageKey)) {
                                        JsonObject jAction = new JsonObject();
                                        jAction.put("image", MobCamera.imageData);
                                        ViewAction action = new ViewAction(getCurrentPage(), jAction, key);
                                        action.setImage();
                                    }
                                }

                            }
                        } else if (mob_view.getClass().equals(MobLabelView.class)) {
                            ((MobLabelView) mob_view).applyValue(my_url, getCurrentPage());
                        } else if (mob_view.getClass().equals(MobEditText.class)) {
                            ((MobEditText) mob_view).setTextFromData(my_url, getCurrentPage());
                        } else if (mob_view.getClass().equals(MobButton.class)) {
                            ((MobButton) mob_view).setFormattedText(my_url, getCurrentPage());
                        }
                    }

                    if (resultResponse.contains("ret")) {
                        String statusVal = jObject.getString("ret");
                        ActionExecutor executor;
                        if (statusVal.equalsIgnoreCase("ACK")) {
                            ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("success");
                            executor = new ActionExecutor(actionList);
                        } else {
                            ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                            executor = new ActionExecutor(actionList);
                        }
                        executor.execute();

                        if (formData !=null){
                            String showProgress = getFormValue(formData,"showprogress");
                            if (showProgress.equalsIgnoreCase("true")){

                                int id = getViewId(getFormValue(formData,"refProgressUI"));
                                MobProgressBar progressbar = (MobProgressBar) getCurrentPage().findViewById(id);
                                progressbar.setProgressValue("1",getCurrentPage());
                            }
                        }
                    } else {
                        ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                        ActionExecutor executor = new ActionExecutor(actionList);
                        executor.execute();
                    }

                } catch (Exception e) {

                    ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                    ActionExecutor executor = new ActionExecutor(actionList);
                    executor.execute();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = "Unknown error";
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String(networkResponse.data);
                    try {
                        JSONObject response = new JSONObject(result);
                        String status = response.getString("status");
                        String message = response.getString("message");

                        LogUtil.debug("Error Status", status);
                        LogUtil.debug("Error Message", message);

                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = message + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = message + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = message + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        LogUtil.logException(e);
                    }
                }
                LogUtil.info("Volley Error", errorMessage);
                error.printStackTrace();

                ActionList actionList = (ActionList) ((JsonObject) successMap.get("actions")).get("error");
                ActionExecutor executor = new ActionExecutor(actionList);
                executor.execute();
            }
        }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                // The extension is the text after the last dot, so "clip.mp4" gives "video/mp4". A
                // name without a dot uses the whole name, giving "video/clip".
                String[] fileExt = imageName.split("\\.");

                String ext = fileExt[(fileExt.length) - 1];


                params.put("file", new DataPart(imageName, MobCamera2.readFileBytes(filePath), "video/" + ext));

                return params;
            }

            /**
             * Form fields sent with the upload.
             */
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("ak", ""));
                params.put("projectid", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));
                // The "userid" field is filled from the stored "projectuserid" setting.
                params.put("userid", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectuserid", ""));
                params.put("isvideo", "1");

                return params;
            }

        };

        //adding the request to volley
        multipartRequestVideo.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        MyApplication.getInstance().enqueueRequest(multipartRequestVideo);
    }


}
