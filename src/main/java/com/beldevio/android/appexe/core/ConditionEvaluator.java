/*
 * Evaluates two kinds of input for page logic. The text constructor computes an arithmetic
 * expression with mXparser after screening the text, and stores the rounded value in a static
 * field that getResult reads back, so every instance sees the most recent evaluation.
 * checkCondition walks a JSON condition tree. Groups under condition.groupcases are ORed, and the
 * cases in each group's "cases" list are ANDed. A case is either a nested ORGroupCase list or a
 * target/operator/value triple whose operands are resolved from page data or placeholders and then
 * compared by compareValues, numerically or by string order.
 */
package com.beldevio.android.appexe.core;

import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.math.BigDecimal;

import org.mariuszgromada.math.mxparser.Expression;

import app.state.PlaceholderResolver;

import model.ActionList;
import model.JsonObject;
import model.Value;

public class ConditionEvaluator {
    /**
     * Static, so it is shared by all instances; each run of the text constructor resets it to 0
     * before evaluating.
     */
    private static double result;
    /**
     * Set by the text constructor; stays false for the no-argument constructor, for rejected text
     * and for NaN results.
     */
    public boolean valid = false;

    public ConditionEvaluator() {
    }

    public ConditionEvaluator(String text) {
        try {
            result = 0;
            // Texts of zero or one character are rejected before any parsing.
            if (text.length() < 2) {
                valid = false;
                return;
            }
            // Any of these characters, or the two-character "||", marks the text as not a plain
            // arithmetic expression; a single "|" still passes this check.
            if (text.contains("#") || text.contains("$") || text.contains("%") || text.contains("&") || text.contains("@") || text.contains("}") || text.contains("{") || text.contains("?") || text.contains(">") || text.contains("<") || text.contains(";") || text.contains(":") || text.contains("||") || text.contains("~")) {
                valid = false;
                return;
            }
            if (PageUtils.containsCjk(text)) {
                valid = false;
                return;
            }

            // Spaces are removed first so that "3 + -2" becomes "3+-2" and then "3-2" on the next
            // step.
            text = text.replace(" ", "");
            if (text.contains("+-")) {
                text = text.replace("+-", "-");
            }

            result = evaluateExpression(text);
            // mXparser reports a syntax or evaluation error as NaN, which is turned into result 0
            // with valid false.
            if (Double.isNaN(result)) {
                result = 0;
                valid = false;
                return;
            }
            try {
                // Rounds to five decimals through Formatter's HALF_UP rounding of the BigDecimal,
                // so 2/3, evaluated as 0.6666666…, becomes 0.66667; if the formatted text does not
                // parse back, the unrounded value is kept.
                String intermediateResult = String.format("%.5f", new BigDecimal(result));
                result = Double.valueOf(Double.parseDouble(intermediateResult));
            } catch (Exception e) {
                e.printStackTrace();
            }
            valid = true;
        } catch (Exception e) {
            LogUtil.logException(e);
            valid = true;
        }
    }

    /**
     * Applies an operator code, matched ignoring case: L, G, E, NE, LE or GE. When both operands
     * parse as doubles the comparison is numeric; otherwise it uses String.compareTo, so "10" G
     * "9" is true but "b10" G "b9" is false. Any other operator code yields false. All three
     * arguments are dereferenced, so none may be null.
     */
    private boolean compareValues(String firstVal, String secVal, String oper) {

        // Boolean-like words map to "1" or "0" ignoring case, so "Yes" E "true" and "on" E "1"
        // both compare equal.
        if (firstVal.equalsIgnoreCase("on") || firstVal.equalsIgnoreCase("yes") || firstVal.equalsIgnoreCase("true") || firstVal.equalsIgnoreCase("1")) {
            firstVal = "1";
        } else if (firstVal.equalsIgnoreCase("off") || firstVal.equalsIgnoreCase("no") || firstVal.equalsIgnoreCase("false") || firstVal.equalsIgnoreCase("0")) {
            firstVal = "0";
        }

        if (secVal.equalsIgnoreCase("on") || secVal.equalsIgnoreCase("yes") || secVal.equalsIgnoreCase("true") || secVal.equalsIgnoreCase("1")) {
            secVal = "1";
        } else if (secVal.equalsIgnoreCase("off") || secVal.equalsIgnoreCase("no") || secVal.equalsIgnoreCase("false") || secVal.equalsIgnoreCase("0")) {
            secVal = "0";
        }


        if (oper.equalsIgnoreCase("L")) {
            // less than
            if (isNumeric(firstVal) && isNumeric(secVal)) {

                return (Double.parseDouble(firstVal) < Double.parseDouble(secVal));
            } else {
                return (firstVal.compareTo(secVal) < 0);
            }
        } else if (oper.equalsIgnoreCase("G")) {
            // greater than
            if (isNumeric(firstVal) && isNumeric(secVal)) {
                return (Double.parseDouble(firstVal) > Double.parseDouble(secVal));
            } else {
                return (firstVal.compareTo(secVal) > 0);
            }

        } else if (oper.equalsIgnoreCase("E")) {

            // equal
            if (isNumeric(firstVal) && isNumeric(secVal)) {
                // Numeric equality means "1.0" E "1" is true although the strings differ.
                return (Double.parseDouble(firstVal) == Double.parseDouble(secVal));
            }
            return (firstVal.compareTo(secVal) == 0);

        } else if (oper.equalsIgnoreCase("NE")) {

            // not equal
            if (isNumeric(firstVal) && isNumeric(secVal)) {
                return (Double.parseDouble(firstVal) != Double.parseDouble(secVal));
            } else {
                return (firstVal.compareTo(secVal) != 0);
            }

        } else if (oper.equalsIgnoreCase("LE")) {
            // less than or equal

            if (isNumeric(firstVal) && isNumeric(secVal)) {
                return (Double.parseDouble(firstVal) <= Double.parseDouble(secVal));
            } else {
                return (firstVal.compareTo(secVal) < 0 || firstVal.compareTo(secVal) == 0);
            }
        } else if (oper.equalsIgnoreCase("GE")) {
            if (isNumeric(firstVal) && isNumeric(secVal)) {
                return (Double.parseDouble(firstVal) >= Double.parseDouble(secVal));
            } else {
                if (firstVal.compareTo(secVal) > 0 || firstVal.compareTo(secVal) == 0) {
                    return true;
                }
            }
        }
        // Reached for an unknown operator code and for the GE string case when the first operand
        // sorts before the second.
        return false;
    }

    private static double evaluateExpression(String expression) {
        return new Expression(expression).calculate();
    }

    public double getResult() {
        return result;
    }

    /**
     * Anything Double.parseDouble accepts counts, including surrounding whitespace, exponent forms
     * such as "1e3", and "NaN" or "Infinity"; a null text throws NullPointerException rather than
     * returning false.
     */
    public static boolean isNumeric(String text) {
        try {
            double value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Evaluates one case object. When get returns null for ORGroupCase the case passes outright,
     * and a non-empty ORGroupCase delegates to checkCaseList so cases can nest; only when that
     * list exists but is empty are target, value and operator read. The left operand comes from
     * targetPage data when found there (flage true), otherwise from currentPage (flage false), and
     * flage then selects which page resolves the right operand. A triple with any null part, or
     * with all three parts empty, passes.
     */
    private boolean checkCase(JsonObject jprops, PageContext currentPage, PageContext targetPage) {

        String FormComponetValue = null;
        ActionList ORcaseArray = (ActionList) jprops.get("ORGroupCase");
        if (ORcaseArray == null) {
            return true;
        }
        if (ORcaseArray.size() > 0) {
            return checkCaseList(ORcaseArray, currentPage, targetPage);
        }

        String targetName = PageUtils.getFormValue(jprops, "target");
        String itmValue = PageUtils.getFormValue(jprops, "value");
        String operator = PageUtils.getFormValue(jprops, "operator");


        boolean flage = true;
        LogUtil.trace("checkcondition","checkcondition raw target : " + targetName + " operator : " + operator + " value : " + itmValue);
        if (targetName != null && itmValue != null && operator != null && (targetName.length() > 0 || itmValue.length() > 0 || operator.length() > 0)) {

            String getItemValue = targetName;
            String operatorType = operator;
            String tobeCompareWith = itmValue;
            // Date-placeholder targets are resolved as written against the target page's data; an
            // answer of a single space is trimmed to an empty string.
            if (PageUtils.containsDatePlaceholder(targetName)) {
                if (targetPage != null) {
                    if (targetPage.getPageData() != null && targetPage.getPageData().size() > 0) {
                        FormComponetValue = PageUtils.resolveValue(targetPage.getPageData(), targetName, null);
                        if (FormComponetValue.equalsIgnoreCase(" ")) {
                            FormComponetValue = FormComponetValue.trim();
                        }
                        if (FormComponetValue != null) {
                            flage = true;
                            getItemValue = FormComponetValue;
                        } else {
                            if (currentPage != null && currentPage.getPageData() != null || currentPage.getPageData().size() > 0) {

                                FormComponetValue = PageUtils.resolveValue(currentPage.getPageData(), targetName, null);
                                if (FormComponetValue.equalsIgnoreCase(" ")) {
                                    FormComponetValue = FormComponetValue.trim();
                                }
                                getItemValue = FormComponetValue;
                            }

                            // Records that the left operand was not taken from the target page, so
                            // the right operand is resolved against currentPage below.
                            flage = false;
                        }
                    }
                }
            } else if (PlaceholderResolver.isSubstitutable(targetName)) {
                // Placeholders known to PlaceholderResolver are substituted without consulting any
                // page, and flage stays true.
                getItemValue = PlaceholderResolver.resolve(targetName, null);
            } else if (targetPage != null) {
                if (targetPage.getPageData() != null && targetPage.getPageData().size() > 0) {
                    boolean isThisFromSecondList = false;
                    // While ActionMgr reports loading, a key present in the row-click data wins
                    // over the page data, and its value is used with no further lookup.
                    if (ActionMgr.getInstance().isLoading()){
                        isThisFromSecondList = targetPage.getRowClickPageData().containsKey(targetName);
                        FormComponetValue = PageUtils.resolveValue(targetPage.getRowClickPageData(), "[" + targetName + "]", null);
                    }

                    if (!isThisFromSecondList) {
                        // The name is wrapped in brackets for resolveValue; the page value is used
                        // when the key exists or resolves to non-blank text, otherwise currentPage
                        // is tried.
                        boolean isContainTargetinCurrentpage = targetPage.getPageData().containsKey(targetName);
                        FormComponetValue = PageUtils.resolveValue(targetPage.getPageData(), "[" + targetName + "]", null);
                        if (isContainTargetinCurrentpage || isThisFromSecondList || !FormComponetValue.trim().isEmpty()) {
                            flage = true;
                            getItemValue = FormComponetValue;
                        } else {
                            if (currentPage != null && currentPage.getPageData() != null && currentPage.getPageData().size() > 0) {

                                FormComponetValue = PageUtils.resolveValue(currentPage.getPageData(), "[" + targetName + "]", null);
                                if (FormComponetValue.trim().isEmpty()) {

                                }
                            }

                            flage = false;
                            // Whatever the last lookup produced becomes the left operand, blank or
                            // not.
                            getItemValue = FormComponetValue;
                        }

                    } else {
                        flage = true;
                        getItemValue = FormComponetValue;
                    }
                }
            }
            // A right operand that is neither a date placeholder nor substitutable stays the
            // literal text from the case.
            if (flage) {
                if (PageUtils.containsDatePlaceholder(itmValue) && targetPage != null) {
                    if (targetPage.getPageData() != null && targetPage.getPageData().size() > 0) {

                        JsonObject pageData = targetPage.getPageData();
                        tobeCompareWith = PageUtils.resolveValue(pageData, itmValue, null);
                    }
                } else if (PlaceholderResolver.isSubstitutable(itmValue)) {
                    tobeCompareWith = PlaceholderResolver.resolve(itmValue, null);
                } else if (targetPage != null) {
                    if (targetPage.getPageData() != null && targetPage.getPageData().size() > 0) {
                        if (PageUtils.containsDatePlaceholder(itmValue)) {
                            String formvalue = PageUtils.getFormValue(targetPage.getPageData(), itmValue);
                            if (formvalue != null) {
                                tobeCompareWith = formvalue;
                            }
                        }
                    }
                }
            } else {
                if (PageUtils.containsDatePlaceholder(tobeCompareWith) && currentPage != null) {
                    if (currentPage.getPageData() != null && currentPage.getPageData().size() > 0) {
                        tobeCompareWith = PageUtils.resolveValue(currentPage.getPageData(), tobeCompareWith, null);
                    }
                } else if (PlaceholderResolver.isSubstitutable(tobeCompareWith)) {
                    tobeCompareWith = PlaceholderResolver.resolve(tobeCompareWith, null);
                } else if (currentPage != null) {
                    if (currentPage.getPageData() != null && currentPage.getPageData().size() > 0) {
                        if (PageUtils.containsDatePlaceholder(tobeCompareWith)) {
                            String formvalue = PageUtils.getFormValue(currentPage.getPageData(), tobeCompareWith);
                            if (formvalue != null) {
                                tobeCompareWith = formvalue;
                            }
                        }
                    }
                }


            }
            LogUtil.info("checkcondition","processed target : " + getItemValue + " operator : " + operator + " value : " + tobeCompareWith);
            // Example: target "qty" whose page value is "5", operator "GE" and value "10" compare
            // numerically and the case fails.
            return compareValues(getItemValue, tobeCompareWith, operatorType);
        }
        return true;
    }

    /**
     * ANDs the cases of one group. obj must be a JsonObject holding a "cases" list; the first
     * failing case stops the loop with false, and an empty list passes.
     */
    private boolean checkCaseAll(Value obj, PageContext currentPage, PageContext targetPage) {

        boolean flage = true;
        ActionList caseArray = (ActionList) ((JsonObject) obj).get("cases");
        if (caseArray.size() > 0) {
            Value[] caseArrayObj = caseArray.toArray();

            for (Value templval : caseArrayObj) {
                JsonObject xml = (JsonObject) templval;
                if (!checkCase(xml, currentPage, targetPage)) {
                    flage = false;
                }
                if (!flage) {
                    return flage;
                }
            }
        } else {
            return flage;
        }

        return flage;
    }

    /**
     * ORs the groups: the first group whose cases all pass returns true, while an empty list
     * returns false, unlike checkCondition, which treats an empty groupcases as passing.
     */
    private boolean checkCaseList(ActionList CasValueArray, PageContext currentPage, PageContext targetPage) {
        Value[] getRegexValueArray = CasValueArray.toArray();
        for (Value templval : getRegexValueArray) {

            if (checkCaseAll(templval, currentPage, targetPage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point for a condition definition. The page named by targetPage is looked up among
     * gadget pages when the name contains "gadget" and among page views otherwise; without that
     * key it stays null. A "condition" object is required, and a missing or empty groupcases list
     * passes.
     */
    public boolean checkCondition(JsonObject jprops) {
        LogUtil.verbose("checkcondition","start --------------------------------");
        String targetPageName = null;
        PageContext currentPage = PageUtils.getCurrentPage();
        PageContext targetPage = null;

        if (jprops.containsKey("targetPage")) {
            targetPageName = PageUtils.getFormValue(jprops, "targetPage");
            if (targetPageName.contains("gadget")) {

                targetPage = (PageContext) MobGadget.getPages().get(targetPageName);
            } else {

                targetPage = PageUtils.findPageView(targetPageName);
            }
        }
        JsonObject conditionObj = (JsonObject) jprops.get("condition");
        if (conditionObj.containsKey("groupcases")) {
            ActionList ORcaseArray = (ActionList) conditionObj.get("groupcases");
            if (ORcaseArray.size() > 0) {
                Value[] ANDCaseAarray = ORcaseArray.toArray();
                for (Value templval : ANDCaseAarray) {

                    // The looked-up target page is passed in the currentPage slot and the current
                    // page in the targetPage slot, so inside checkCase the lookups written against
                    // targetPage read the current page first and fall back to the named page.
                    if (checkCaseAll(templval, targetPage, currentPage)) {
                        LogUtil.verbose("checkcondition","end --------------------------------");
                        return true;
                    }
                }
            } else {
                LogUtil.verbose("checkcondition","end --------------------------------");
                return true;
            }
        } else {
            LogUtil.verbose("checkcondition","end --------------------------------");
            return true;
        }
        LogUtil.verbose("checkcondition","end --------------------------------");
        // Reached only when groupcases was non-empty and no group passed.
        return false;
    }
}
