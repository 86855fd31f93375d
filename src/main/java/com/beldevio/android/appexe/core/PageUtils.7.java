package com.beldevio.android.appexe.core;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.microsoft.intune.mam.client.app.k0_2;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import config.AppSettings;
import datetime.DateHelper;
import datetimeinit.DateSetup;
import app.state.PlaceholderResolver;
import util.RandomGenerator;
import util.StringUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import data.JsonObject;
import data.StringValue;

public class PageUtils {
    public static StringBuffer sharedBuffer;
    public static int sharedCounter;
    public static int sharedIndex;
    String defaultText = "";
    private View view = null;

    public static String resolveFormula(JsonObject jsonObject, String formula, JsonObject metadata, boolean firstTransferredDbData) {
        if (AppSettings.useBracketResolution) {
            return resolveBracketValues(jsonObject, formula, metadata);
        }
        if (formula == null)
            return null;
        formula = wrapNowToken(formula);
        try {
            if ((AppMgr.getInstance().getAppName().contains("asdo")
                    || AppMgr.getInstance().getAppName().contains("ASDO"))
                    && (PageUtils.getCurrentPage().getPageID().equalsIgnoreCase("page_28521") || PageUtils
                    .getCurrentPage().getPageID().equalsIgnoreCase("page_29243"))
                    && formula.equalsIgnoreCase("[setamount]+1")) {
                formula = "[setamount]";
            }
        } catch (Exception e) {

        }
        PageUtils pageUtils = new PageUtils();
        StringBuffer calculatedValue = new StringBuffer();
        String[] field;
        String returnValue = "";
        StringBuilder b1 = new StringBuilder(formula);
        String dummyFormula = new String(formula);

        // Substitute each [variable] in the formula with its resolved value
        while (formula.contains("[") && formula.contains("]")) {
            if (formula.contains("[\"")) {
                return formula;
            } else if (formula.contains("@@REGEXP_LIKE")) {
                return formula;
            }
            int startIndexVar = formula.indexOf("[");
            int endIndexVar = formula.indexOf("]") + 1;
            char[] destination1 = new char[endIndexVar - startIndexVar];
            formula.getChars(startIndexVar, endIndexVar, destination1, 0);
            b1.delete(startIndexVar, endIndexVar);
            String valueTofill = new String(destination1);
            String returnedVariable = new String(destination1).replace("[", "").replace("]", "");
            String value1;
            value1 = getFormValue(jsonObject, returnedVariable);
            if (value1 == null) {
                if (value1 == null && firstTransferredDbData != true) {
                    value1 = getFormValue(jsonObject, returnedVariable);
                    if (value1 != null) {
                        PageLayout pageLayout = getCurrentPage();
                        if (pageLayout != null) {
                            try {
                                View vv = pageLayout.getPageView().findViewById(getViewId(returnedVariable));
                                if (vv == null) {
                                    value1 = null;
                                }
                            } catch (Exception ex) {
                                value1 = null;
                            }
                        }
                    }
                }
                if (value1 == null || value1.equalsIgnoreCase("")) {
                    if (firstTransferredDbData != true) {
                        if (PageUtils.getCurrentPage() != null && PageUtils.getCurrentPage().getDataChanged()) {
                            value1 = getFormValue((JsonObject) PageUtils.getCurrentPage().getPageData().i("__System__Database__"), returnedVariable);
                        } else {
                            value1 = getFormValue(jsonObject, returnedVariable);
                            if (value1 == null) {
                                value1 = getFormValue((JsonObject) jsonObject.i("__Transferred__DBData__"), returnedVariable);
                            }
                            if (value1 == null) {
                                value1 = getFormValue((JsonObject) jsonObject.i("__System__Database__"), returnedVariable);
                            }
                            if (PageUtils.getCurrentPage() != null && value1 == null) {
                                value1 = getFormValue(PageUtils.getCurrentPage().getDBPageData(), returnedVariable);
                            }
                        }
                    } else {
                        if (returnedVariable.equalsIgnoreCase("name") && AppMgr.getInstance().getAppName().contains("IDC")) {
                            returnedVariable = "ename";
                        }
                        if (value1 == null) {
                            value1 = getFormValue((JsonObject) jsonObject.i("__Transferred__DBData__"), returnedVariable);
                        }
                        if (value1 == null) {
                            value1 = getFormValue(jsonObject, returnedVariable);
                        }

                        if (value1 == null) {
                            value1 = getFormValue((JsonObject) jsonObject.i("__System__Database__"), returnedVariable);
                        }
                    }
                }

                if (value1 != null && valueTofill.equals(value1)) {
                    value1 = getFormValue(jsonObject, returnedVariable);
                }
                if (value1 == null) {
                    value1 = getFormValue(jsonObject, returnedVariable);
                }
                if (value1 == null) {
                    value1 = resolveSuffixed(jsonObject, returnedVariable);
                }
                if (value1 == null) {
                    value1 = resolveSuffixed(
                        (JsonObject) jsonObject.i("__System__Database__"),
                        returnedVariable);
                }
                if (value1 == null && PlaceholderResolver.isSubstitutable(returnedVariable)) {
                    value1 = PlaceholderResolver.resolve(returnedVariable, metadata);
                }
                if (value1 == null) {
                    value1 = getFormValue((JsonObject) jsonObject.i("__Transferred__DBData__"), returnedVariable);
                }
                if (value1 == null)
                    value1 = "";
                if (valueTofill.equals(value1))
                    value1 = "value for " + returnedVariable + " not found";
            }
            b1.insert(startIndexVar,
                    value1);
            formula = b1.toString();
            if (dummyFormula.contentEquals(formula)) {
                formula = "";
            }
        }
        if (formula.contains(" and ") && formula.contains("@@") && !formula.contains("@@LEFT")
                && !AppMgr.getInstance().getAppName().toLowerCase()
                .contains("nabard")) {
            field = formula.split(" and ");
            for (int i = 0; i < field.length; i++)
                calculatedValue.append(resolveValue(PageUtils.getCurrentPage()
                        .getPageData(), field[i], null) + " and ");
            return StringUtils.removeTrailing(calculatedValue.toString(), " and ");
        } else {
            if (formula.contains("=") && formula.contains("@@")
                    && !formula.contains("@@STRINGLENGTH")
                    && !formula.contains("@@LEFT"))
                field = formula.split("\\=");
            else
                field = null;

            if (field == null)
                field = new String[]{formula};

            boolean parseWithDateFormat = false;
            // Evaluate the @@ functions in each operand
            for (int i = 0; i < field.length; i++) {
                if (field[i].contains("@@REPLACE")) {
                    field[i] = pageUtils.evalReplace(field[i]);
                }
                if (field[i].contains("@@YEAR") || field[i].contains("@@year")
                        || field[i].contains("@@MONTH") || field[i].contains("@@month")
                        || field[i].contains("@@DAY") || field[i].contains("@@day")
                        || field[i].contains("@@HOUR") || field[i].contains("@@hour")
                        || field[i].contains("@@MINUTE") || field[i].contains("@@minute")
                        || field[i].contains("@@SECOND") || field[i].contains("@@second")) {
                    parseWithDateFormat = true;
                    field[i] = pageUtils.evalDateParts(field[i]).toString();
                }
                if (field[i].contains("@@LOWER")) {
                    field[i] = pageUtils.lowerCase(field[i]);
                }
                if (field[i].contains("@@UPPER")) {
                    field[i] = pageUtils.upperCase(field[i]);
                }
                if (field[i].contains("@@CHR")) {
                    field[i] = pageUtils.evalChr(field[i]);
                }
                if (field[i].contains("@@ASCII")) {
                    field[i] = pageUtils.evalAscii(field[i]);
                }
                if (field[i].contains("@@CONCAT")) {
                    field[i] = pageUtils.evalConcat(field[i]);
                }
                if (field[i].contains("@@RTRIM")) {
                    field[i] = evalTrimFunction(field[i], "@@RTRIM");
                }
                if (field[i].contains("@@LTRIM")) {
                    field[i] = evalTrimFunction(field[i], "@@LTRIM");
                }
                if (field[i].contains("@@TRIM")) {
                    field[i] = evalTrimFunction(field[i], "@@TRIM");
                }
                if (field[i].contains("@@LEFT")) {
                    field[i] = evalTrimFunction(field[i], "@@LEFT");
                }
                if (field[i].contains("@@RIGHT")) {
                    field[i] = evalTrimFunction(field[i], "@@RIGHT");
                }
                if (field[i].contains("@@SUBSTR")) {
                    field[i] = pageUtils.substring2(field[i]);
                }
                try {
                    if (field[i].contains("@@CHARINDEX")) {
                        field[i] = pageUtils.charIndex(field[i]) + "";
                    }
                    if (field[i].contains("@@STRINGLENGTH")) {
                        field[i] = pageUtils.length2(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@WEEK")) {
                        field[i] = pageUtils.weekOfDate(field[i]) + "";
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@DOW")) {
                        field[i] = pageUtils.getDayOfWeekIndex(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@WOM")) {
                        field[i] = pageUtils.getWeekOfYear(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@DOM")) {
                        field[i] = pageUtils.getDayOfWeekName(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@RANDOM")) {
                        field[i] = pageUtils.randomString(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@HASH")) {
                        field[i] = pageUtils.computeHash(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@ENDOFMONTH")) {
                        field[i] = pageUtils.endOfMonth(field[i]);
                    }
                } catch (Exception ex) {
                }
                try {
                    if (field[i].contains("@@DATEADD")) {
                        field[i] = pageUtils.dateAdd(field[i]);
                    }
                } catch (Exception ex) {
                }

                if (field[i] != null) {
                    if (field.length == 1)
                        returnValue = field[i];
                    else {
                        if (i == 0) {
                            returnValue += field[i] + "=";
                        } else {
                            if (i == (field.length - 1)) {
                                returnValue += field[i];
                            } else {
                                returnValue += field[i] + "=";
                            }
                        }
                    }
                }
            }
            if (field.length == 2) {
                if (!parseWithDateFormat)
                    return field[0] + "='" + formula + "'";
                else return returnValue;
            } else
                return returnValue;
        }
    }

    public static String resolveBracketValues(JsonObject jsonObject, String formula, JsonObject metadata) {
        if (formula == null)
            return null;
        formula = wrapNowToken(formula);
        StringBuilder b1 = new StringBuilder(formula);
        while (formula.contains("[")) {
            int startIndexVar = formula.indexOf("[");
            int endIndexVar = formula.indexOf("]") + 1;
            char[] destination1 = new char[endIndexVar - startIndexVar];
            formula.getChars(startIndexVar, endIndexVar, destination1, 0);
            b1.delete(startIndexVar, endIndexVar);
            String valueTofill = new String(destination1);
            String returnedVariable = new String(destination1).replace("[", "").replace("]", "");
            LogUtil.verbose("issues", "returned variable : " + returnedVariable);
            String value1 = getFormValue((JsonObject) jsonObject.i("__Updated__Data__"), returnedVariable);
            if (value1 == null) {
                value1 = getFormValue(jsonObject, returnedVariable);
            }
            if (value1 == null && PageUtils.getCurrentPage() != null && PageUtils.getCurrentPage().getDataChanged()) {
                value1 = getFormValue((JsonObject) jsonObject.i("__System__Database__"), returnedVariable);
            }
            if (value1 == null || value1.equalsIgnoreCase(valueTofill)) {
                value1 = getFormValue((JsonObject) jsonObject.i("__Transferred__PageData__"), returnedVariable);
            }
            if (value1 == null || value1.equalsIgnoreCase(valueTofill)) {
                value1 = getFormValue((JsonObject) jsonObject.i("__Transferred__DBData__"), returnedVariable);
            }
            if (value1 == null) {
                value1 = resolveSuffixed(jsonObject, returnedVariable);
            }
            if (value1 == null) {
                value1 = resolveSuffixed(
                    (JsonObject) jsonObject.i("__System__Database__"),
                    returnedVariable);
            }
            if (value1 == null && PlaceholderResolver.isSubstitutable(returnedVariable)) {
                value1 = PlaceholderResolver.resolve(formula, metadata);
            }
            if (value1 == null)
                value1 = "0";
            if (valueTofill.equals(value1))
                value1 = "value for " + returnedVariable + " not found";
            LogUtil.verbose("issues", "result value : " + value1);
            b1.insert(startIndexVar,
                    value1);
            formula = b1.toString();
        }
        LogUtil.verbose("issues", "returned variable : " + formula);
        return formula;
    }

    public static int parseGravity2(String grav) {
        if (grav.equalsIgnoreCase("left"))
            return android.view.Gravity.LEFT;
        else if (grav.equalsIgnoreCase("right"))
            return android.view.Gravity.RIGHT;
        else if (grav.equalsIgnoreCase("top"))
            return android.view.Gravity.TOP;
        else if (grav.equalsIgnoreCase("middle"))
            return android.view.Gravity.CENTER;
        else if (grav.equalsIgnoreCase("center"))
            return android.view.Gravity.CENTER;
        else if (grav.equalsIgnoreCase("bottom"))
            return android.view.Gravity.BOTTOM;
        else
            return android.view.Gravity.CENTER;
    }

    public static String buildWhereClause(JsonObject data) {
        String whereClause = null;
        JsonObject whereJsonObject;
        if (data.g() == 1) {
            String[] arrayKey = data.d();
            JsonObject tempJson = (JsonObject) data.i(arrayKey[0]);
            whereJsonObject = new JsonObject(tempJson);
        } else {
            whereJsonObject = new JsonObject(data);
        }
        if (whereJsonObject.g() > 0) {
            StringBuilder expWhereClause = new StringBuilder();
            String[] expWhereClauseKey = whereJsonObject.d();
            for (String whereKey : expWhereClauseKey) {
                expWhereClause.append(whereKey + " = ");
                expWhereClause.append(whereJsonObject.i(whereKey)
                        .getClass().equals(StringValue.class) ? "\"" + whereJsonObject.i(whereKey).toString().replace("\"", "\"\"") + "\" AND " : whereJsonObject.i(whereKey).toString() + " AND ");
            }
            String jsonStr = expWhereClause.toString();
            whereClause = jsonStr.substring(0, jsonStr.length() - 5);
        }
        return whereClause;
    }

    public static int parseGravityFlags(String vertical, String horizontal) {
        return parseGravity2(vertical) | parseGravity(horizontal);
    }

    public int downloadImage(String url, View v) {
        LogUtil.debug("URL", url);
        view = v;
        File xfileimg = new File(
                Environment.getExternalStorageDirectory() + "");
        if (!xfileimg.exists()) {
            xfileimg.mkdirs();
        }

        defaultText = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        DownloadManager downloadManager = (DownloadManager) AppExeMain.getInstance().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setMimeType("image/jpg");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, defaultText);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(defaultText);

        k0_2.a(downloadManager, request);
        AppExeMain.getInstance().registerReceiver(updateReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        AppExeMain.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return 1;
    }

    public String weekOfDate(String formula) {

        StringTokenizer stringTokenizer = new StringTokenizer(formula, "\\(");
        String textStr = null;
        while (stringTokenizer.hasMoreElements()) {
            textStr = stringTokenizer.nextToken();
        }

        StringTokenizer stringTokenizer1 = new StringTokenizer(textStr, "\\)");
        String textStrValue = stringTokenizer1.nextToken();
        SimpleDateFormat formatter;

        int expression = 0;
        try {
            if (formula.contains("-") && formula.contains(" ") && formula.contains(":"))
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            else
                formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Date date = formatter.parse(textStrValue.replaceAll("'", ""));
            DateSetup.init(AppExeMain.getInstance());
            Calendar calendar = new DateHelper(date).toCalendar(Locale.getDefault());
            DateHelper dateHelper = new DateHelper(calendar);
            expression = dateHelper.getWeekNumber();
        } catch (Exception ex) {

        }


        return expression + "";
    }

    public String endOfMonth(String formula) {

        StringTokenizer stringTokenizer = new StringTokenizer(formula, "\\(");
        String textStr = null;
        while (stringTokenizer.hasMoreElements()) {
            textStr = stringTokenizer.nextToken();
        }

        StringTokenizer stringTokenizer1 = new StringTokenizer(textStr, "\\)");
        String textStrValue = stringTokenizer1.nextToken();
        SimpleDateFormat formatter;

        stringTokenizer1 = new StringTokenizer(textStrValue, ",");
        String dateTimeStr = stringTokenizer1.nextToken();
        String month = stringTokenizer1.nextToken();

        String dateTime = dateTimeStr;
        if (dateTime != null && PlaceholderResolver.isSubstitutable(dateTime)) {
            dateTime = PlaceholderResolver.resolve(dateTime, null);
        }
        String dateBySetUnSetValue;
        if (dateTime != null && PageUtils.containsDatePlaceholder(dateTime))
            dateBySetUnSetValue = resolveValue(PageUtils
                .getCurrentPage().getPageData(), dateTime, null);
        else
            dateBySetUnSetValue = dateTime;

        String expression = "";
        if (dateBySetUnSetValue == null && dateBySetUnSetValue.equalsIgnoreCase("")) {
            return "";
        }

        try {
            if (dateBySetUnSetValue.contains("-") && dateBySetUnSetValue.contains(" ") && dateBySetUnSetValue.contains(":"))
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            else
                formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Date date = formatter.parse(dateBySetUnSetValue.replaceAll("'", ""));
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.MONTH, Integer.parseInt(month.replaceAll("'", "")));
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

            expression = new SimpleDateFormat("yyyy-MM-dd",
                Locale.ENGLISH).format(c.getTime());
        } catch (Exception ex) {
            LogUtil.debug("endOfMonth", "error " + ex.getMessage());
        }

        return expression;
    }

    public String computeHash(String formula) {
        try {
            String[] textStr = formula.split("','");
            String[] textStr1 = textStr[0].split("\\(");
            String[] textStr2 = textStr[2].split("\\)");

            String text1 = textStr1[1].replaceAll("\\'", "");
            String text2 = textStr2[0].replaceAll("\\'", "");
            String text3 = textStr[1];

            if (text2.equalsIgnoreCase("BASE64")) {
                MessageDigest digest = MessageDigest.getInstance(text3);
                digest.update(text1.getBytes(StandardCharsets.UTF_8));
                return toHex(digest.digest());
            } else if (text2.equalsIgnoreCase("HEX")) {
                MessageDigest digest = MessageDigest.getInstance(text3);
                digest.update(text1.getBytes(StandardCharsets.UTF_8));
                return toHex(digest.digest());
            } else {
                return "";
            }

        } catch (Exception e) {
            return "";
        }
    }

    public int charIndex(String formula) {
        String[] textStr = formula.split("','");
        String[] textStr1 = textStr[0].split("\\(");
        String[] textStr2 = textStr[1].split("\\)");

        String text = textStr1[1].replaceAll("\\'", "");
        return text.indexOf(textStr2[0].replaceAll("\\'", ""));
    }

    public String lowerCase(String formula) {
        String[] textStr = formula.split("\\(")[1].split("\\)");

        if (containsDatePlaceholder(textStr[0]))
            return resolveValue(PageUtils
                .getCurrentPage().getPageData(), textStr[0], null);
        else
            return textStr[0].toLowerCase().trim().replaceAll("'", "");
    }

    public String randomString(String formula) {

        try {
            String[] textStr = formula.split("','");
            String[] textStr1 = textStr[0].split("\\(");
            String[] textStr2 = textStr[1].split("\\)");

            String text1 = textStr1[1].replaceAll("\\'", "");
            String random = RandomGenerator.generate(
                Integer.parseInt(textStr2[0].replaceAll("\\'", "")), text1.equalsIgnoreCase("alphanum"), true);
            System.out.println(random);
            return random;
        } catch (Exception ex) {
            return "";
        }

    }

    public boolean regexLike(String formula) {
        String[] textStr = formula.split("','");
        String[] textStr1 = textStr[0].split("\\(");

        // The pattern sits between the 6th character and the closing quote of the second argument
        String textStr2 = textStr[1].substring(6, textStr[1].lastIndexOf("'") - 1);

        String formFieldName = textStr1[1].replaceAll("'", "");

        if (containsDatePlaceholder(formFieldName)) {
            formFieldName = resolveValue(PageUtils
                .getCurrentPage().getPageData(), formFieldName, null);
        }

        String formFieldValue;
        if (PlaceholderResolver.isSubstitutable(formFieldName)) {
            formFieldValue = PlaceholderResolver.resolve(formFieldName, null);
        } else {
            formFieldValue = formFieldName;
        }

        boolean matched = false;
        try {
            Pattern p = Pattern.compile(textStr2.toString());
            Matcher m = p.matcher(formFieldValue.toString());
            if (m.matches()) {
                matched = true;
            }
        } catch (Exception ex) {
            matched = false;
        }
        return matched;
    }

}
