package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.microsoft.intune.mam.client.widget.MAMEditText;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.keyboard.InkCanvasKeyboard;
import com.beldevio.android.appexe.UIParts.keyboard.KeyboardDialog;
import com.beldevio.android.appexe.UIParts.keyboard.NumericKeyboard;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import format.DateFormatter;
import format.NumberFormatter;
import app.sound.ImageLoader;
import listeners.ValueChangeHandler;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import properties.PropertyReader;
import pages.ScreenAdapter;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MobEditText extends MAMRelativeLayout {

	/**
	 * Row record for list use; when partOfList is set, beforeTextChanged copies each of its keys
	 * into the page data and the system database before an edit.
	 */
	private JsonObject listRecord;
	private DateFormatter dateFormatter;
	/**
	 * Rows of the enclosing list; onTextChanged writes the new text into the row at
	 * positionInList, under the key named by the model's "text" value.
	 */
	private List<JsonObject> dataList;
	private int positionInList;
	/**
	 * While true, all three watcher callbacks skip their work; setTextEnabled clears it, but only
	 * when the watcher is attached.
	 */
	private boolean skipSetText;
	public EditText editText;
	/**
	 * Set by setTextChangedListener when data transfer is enabled. The next afterTextChanged
	 * clears it and does nothing else, and until then beforeTextChanged and onTextChanged also
	 * skip.
	 */
	private boolean internalUpdate;
	public TextView textView;
	private PlaceholderResolver variable;
	int gravity;
	/**
	 * Reset at the start of each setTextFromData call and set when that call rebuilt the text
	 * against inputFormat.
	 */
	private boolean formatApplied;
	/**
	 * Records that detachWatcher ran, so that reattachWatcher adds the watcher back once instead
	 * of registering it a second time.
	 */
	private boolean watcherDetached;
	/**
	 * The one watcher built by createTextWatcher; every detach and reattach call here passes this
	 * same instance.
	 */
	TextWatcher textWatcher;
	private String textAlignment;
	/**
	 * Caret position computed by formatDateInput; the watcher applies it after writing a date-mask
	 * result.
	 */
	private int selectionIndex;
	private float rotation;
	private boolean voiceRecognizable;
	private boolean numeric;
	/**
	 * True while text comes from data binding (value listener or variable callback); the touch
	 * listener resets it. While true, the watcher skips the mask rebuild and the DidChange
	 * actions, and setTextFromData applies the input mask instead.
	 */
	private boolean userInput;
	/**
	 * When set at focus loss, the DidEndEditingError actions run once and the flag is cleared.
	 */
	private boolean endEditingError;
	private boolean refFileHidden;
	/**
	 * Tab position from the model's "taborder"; the editor action listener picks the next field
	 * from it.
	 */
	private NumberValue tabOrder;
	private boolean secure;
	private String recognizedText;
	private int borderAlpha;
	private int borderWeight;
	private int borderColor;
	private String placeholder;
	/**
	 * Keypad and handwriting views are looked up from keyboardDialog after it is shown;
	 * inputConnection links both of them to editText.
	 */
	private NumericKeyboard numericKeyboard;
	private KeyboardDialog keyboardDialog;
	private UIAttributes.Font font;
	private InputConnection inputConnection;
	private double backgroundAlpha;
	private InkCanvasKeyboard inkKeyboard;
	private int backgroundColor;
	private NumberFormatter numberFormatter;
	private boolean partOfList;
	private boolean editable = true;
	/**
	 * Event name to action list, filled by setActionProperties with six known event names.
	 */
	private HashMap<String, ActionList> actions = new HashMap<String, ActionList>();
	/**
	 * Maps editText to the model's "actions" object; the focus listener reads DidEndEditing and
	 * DidEndEditingError from it.
	 */
	private HashMap<View, JsonObject> viewModels = new HashMap<View, JsonObject>();
	/**
	 * FormatNotSet is the value each formatter receives when neither the model nor an override
	 * gives a format.
	 */
	private String numberFormat = "FormatNotSet";
	private String numberDataType = "FormatNotSet";
	private String numDisplayFormat = "FormatNotSet";
	private String dateFormatOption1 = "FormatNotSet";
	private String displayFormat = "FormatNotSet";
	private String customDateFormat = null;
	private String dateDisplay = null;
	/**
	 * Content fetched from a RefFileURL override; initTextSource shows it instead of the model
	 * URL's content when refFileHidden is set.
	 */
	private String refFileUrl = null;
	private AudioRecord audioRecord = null;
	/**
	 * bufferSize sizes both the byte and the sample buffers, recording is polled by the recorder
	 * thread's loop, and lastTouchTime throttles restarts.
	 */
	private int bufferSize = 0;
	private Thread recordThread = null;
	private boolean recording = false;
	private long lastTouchTime = 0;
	/**
	 * Level of the last read and the number of samples it returned; processAudioLevel reads both.
	 */
	private double audioLevel = 0.0;
	private int audioReadLength = 0;
	int quietCount = 0; // consecutive quiet audio reads
	private String fontWeight = "false";
	private String fontStyle = "false";
	boolean touched = false;
	boolean shownFlag = false;
	boolean secondaryFlag = false;
	/**
	 * Characters rejected by the numeric filter in applyFilters; an inserted chunk is dropped when
	 * it occurs inside this string. The date variant is checked first when the display format is
	 * DateNumber.
	 */
	String filterChars = ")Pause;+#*(,/N";
	String filterCharsDate = ")Pause;+#*(,N";
	private String keyboardType = "Default";
	/**
	 * Mask forced onto inputFormat when keyboardType is Time.
	 */
	private String defaultTimeFormat = "hh:mm";
	/**
	 * -1 means no length filter; the constructor resets it to -1 when inputFormat contains a 9, so
	 * the digit mask filter can apply instead.
	 */
	private int charLimit = -1;
	private int cornerRadius = 0;
	private boolean programmaticEdit = false;

	/**
	 * Focus changes drive editing: losing focus normalises and stores the text and runs the end
	 * actions, gaining focus opens the custom keypad or prepares the system keyboard.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// In list rows a static adapterReset flag marks focus changes caused by rebinding; a
			// focus loss is then ignored entirely and a focus gain proceeds, both clearing the
			// flag.
			if (partOfList) {
				boolean skip = MObDBRecyclerView.adapterReset;
				if (skip && !hasFocus) {
					MObDBRecyclerView.adapterReset = false;
					return;
				}
				if (skip && hasFocus) {
					MObDBRecyclerView.adapterReset = false;
				}
			}
			if (!hasFocus) {
				hideKeyboardDialogSafely();

				try {
					// Trimming happens only when the model's "trim" is "true". hh:mm masks are
					// padded, e.g. "9:5" becomes "9:05"; incomplete digit or letter masks are
					// cleared, e.g. "12" under "9999"; other text is stored trimmed. Failures in
					// this block are ignored.
					if (model.containsKey("trim") && PageUtils.getFormValue(model, "trim").equalsIgnoreCase("true")) {
						String text = editText.getText().toString().trim();
						if (inputFormat != null && (inputFormat.contentEquals("hh:mm") || inputFormat.contentEquals("HH:mm"))) {
							// Detached first, so the rewrite is not run back through the mask
							// logic.
							detachWatcher(textWatcher);
							String newText = padToMask(text, inputFormat);
							programmaticEdit = true;
							setTextEnabled(newText);
							editText.setSelection(editText.getText().length());
						} else if (inputFormat != null && isInputIncomplete(text, inputFormat)) {
							programmaticEdit = true;
							detachWatcher(textWatcher);
							setTextEnabled(null);
						} else {
							programmaticEdit = true;
							detachWatcher(textWatcher);
							setTextEnabled(text);
							editText.setSelection(editText.getText().length());
						}
						// Reattached after whichever branch ran; the final text then goes to both
						// the updated data and the page data.
						reattachWatcher(textWatcher);
						pageContext.putUpdatedData(uiName, new StringValue(editText.getText().toString()));
						pageContext.putPageData(uiName, new StringValue(editText.getText().toString()));
					}
				} catch (Exception e) {
				}

				editText.setCursorVisible(false);
				// Numeric fields are checked against minRange and maxRange, which may clear the
				// text. The result is stored, and also set as the page value when the control has
				// a name.
				if (numeric) {
					try {
						String s = ((EditText) v).getText().toString();
						applyRangeInput(s);
						pageContext.putUpdatedData(uiName, new StringValue(editText.getText().toString()));
						if (uiName != null && uiName.length() > 0) {
							PageUtils.setPageValue(pageContext, uiName, new StringValue(editText.getText().toString()));
						}
					} catch (Exception e) {
						LogUtil.logException(e);
					}
				}
				// Only editText is keyed in viewModels, so a record is found when v is editText
				// and the model had actions.
				JsonObject record = findRecordForView(v);
				// touched is set only by the touch listener in this code, so a field that has not
				// yet been touched skips DidEndEditing.
				if (touched && record != null && record.containsKey("DidEndEditing")) {
					ActionMgr.getInstance().runActions((ActionList) record.get("DidEndEditing"), 1);
				}

				if (endEditingError && record != null && record.containsKey("DidEndEditingError")) {
					ActionMgr.getInstance().runActions((ActionList) record.get("DidEndEditingError"), 1);
					endEditingError = false;
				}
			} else if (!keyboardType.equalsIgnoreCase("Default")) {
				showKeyboardDialogFor(true);
			} else {
				hideKeyboardDialogSafely();
				editText.setCursorVisible(true);

				// voice recording restarts at most once every 6 seconds
				if (voiceRecognizable && !(SystemClock.elapsedRealtime() - lastTouchTime < 6000)) {
					lastTouchTime = SystemClock.elapsedRealtime();
					startRecording();
				}

				// The cursor goes to the end now and again from a posted runnable. The posted call
				// runs after the messages already queued on the UI thread, such as those from this
				// focus change.
				EditText editText1 = (EditText) v;
				editText1.setSelection(editText1.getText().toString().length());

				editText.post(new Runnable() {
					@Override
					public void run() {
						editText.setSelection(editText.getText().length());
					}
				});
				// The placeholder becomes the hint each time the field gains focus.
				editText.setHint(placeholder);

				// Begin actions run only on the system-keyboard path here; the custom path runs
				// them in showKeyboardDialogFor.
				if (actions != null && actions.containsKey("DidBeginEditing")) {
					ActionMgr.getInstance().runActions(actions.get("DidBeginEditing"), 1);
				}
			}
		}
	};

	/**
	 * A touch marks the field as touched and may start voice recording; for custom keyboards it
	 * also opens the dialog. Within 6 seconds of the last recording start, a voice field returns
	 * at once and skips the cursor and scroll handling below.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			touched = true;
			if (voiceRecognizable) {
				if (SystemClock.elapsedRealtime() - lastTouchTime < 6000) {
					return false;
				}
				lastTouchTime = SystemClock.elapsedRealtime();
				startRecording();
			}

			if (v instanceof EditText) {
				editText.setSelection(editText.getText().toString().length());
				// Returning true consumes the touch, so the EditText does not handle it itself.
				if (!keyboardType.equalsIgnoreCase("Default")) {
					showKeyboardDialogFor(false);
					return true;
				}
				// For multi-line text, the ancestor three levels up is told not to intercept while
				// the finger is down and is released on lift, so the text scrolls inside the field
				// instead of moving the page.
				if (((EditText) v).getLineCount() > 1) {
					editText.requestLayout();
					AppExeMain.getInstance().getWindow()
							.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
			} else if (((TextView) v).getLineCount() > 1) {
				editText.requestLayout();
				AppExeMain.getInstance().getWindow()
						.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			editText.setCursorVisible(true);
			// Clearing userInput makes the next keystrokes count as user edits, which turns on the
			// watcher's mask rebuild and DidChange actions.
			userInput = false;
			return false;
		}
	};

	private JsonObject model;
	int slotIndex, slotCount;
	private PageContext pageContext;
	public Context context;
	private String uiName;
	private BaseProperties baseProperties;
	private String dateFormat;
	private String dateDataType;
	private String minRange;
	private String maxRange;
	private String inputFormat;
	private String fontName;
	/**
	 * 16-bit samples of the most recent read, used only for the level measurement.
	 */
	short[] audioBuffer;
	private String scrollable;

	/**
	 * Builds the control from its JSON model. The order matters. createTextViews must run before
	 * setProperties, which keys editText into viewModels and viewPositions. setProperties must run
	 * before the formatters and filters, because MobGadget overrides change formats, ranges and
	 * editable. The model must hold "font" and "taborder", since both are dereferenced below
	 * without a check.
	 */
	public MobEditText(Context context, JsonObject model, PageContext pageLayout, int slotIndex, int slotCount) {
		super(context);
		this.model = model;
		this.slotIndex = slotIndex;
		this.slotCount = slotCount;
		pageContext = pageLayout;
		this.context = getContext();
		// The name read from the model also sets the view id.
		this.uiName = PropertyReader.getName(model);
		setId(PageUtils.getViewId(uiName));
		baseProperties = new BaseProperties(pageLayout);
		MobUIProperty.loadBaseProperties(baseProperties, model, 1);
		// The listener resolves placeholders and routes values into setTextFromData.
		registerValueListener();

		dateFormat = PageUtils.getFormValue(model, "dateFormat");
		dateDataType = PageUtils.getFormValue(model, "dateDataType");
		if (model.containsKey("charLimit")) {
			charLimit = ((NumberValue) model.get("charLimit")).intValue();
		}
		try {
			minRange = PageUtils.getFormValue(model, "minRange");
			maxRange = PageUtils.getFormValue(model, "maxRange");

			if (model.containsKey("keyboardType")) {
				keyboardType = model.get("keyboardType").toString();
			}

			// Handwriting falls back to the system keyboard when counter (set by the kbd_default label) is 1.
			if (keyboardType != null && keyboardType.equalsIgnoreCase("HW")) {
				if (AppExeMain.getInstance().counter == 1) {
					keyboardType = "Default";
				}
			}

			inputFormat = PageUtils.getFormValue(model, "inputFormat");
			// A digit mask wins over the length limit, e.g. "9999" gets a four-digit filter
			// instead of charLimit.
			if (inputFormat != null && !inputFormat.equalsIgnoreCase("")) {
				if (inputFormat.contains("9")) {
					charLimit = -1;
				}
			}

			// The Time keyboard replaces any model mask with hh:mm, so focus loss pads the
			// minutes.
			if (keyboardType != null && keyboardType.equalsIgnoreCase("Time")) {
				inputFormat = defaultTimeFormat;
			}
		} catch (Exception e) {
		}
		// createTextViews must precede setProperties, which keys editText into shared maps, and
		// the formatters below read values that setProperties may override.
		createTextViews(pageLayout);
		setProperties(model);
		MobUIProperty.applyViewProperties(this, model, pageLayout);
		createNumberFormatter();
		createDateFormatter();
		fontName = "system";
		// The model's "font" object must exist; its name, weight and style override these
		// defaults.
		if (((JsonObject) model.get("font")).containsKey("fontName")) {
			fontName = PageUtils.getFormValue(((JsonObject) model.get("font")), "fontName");
		}
		if (((JsonObject) model.get("font")).containsKey("fontWeight")) {
			fontWeight = PageUtils.getFormValue(((JsonObject) model.get("font")), "fontWeight");
		}
		if (((JsonObject) model.get("font")).containsKey("fontStyle")) {
			fontStyle = PageUtils.getFormValue(((JsonObject) model.get("font")), "fontStyle");
		}

		// Weight and style pick one of four typefaces; values other than "true" or "false" leave
		// the typeface unchanged.
		if (fontWeight.equalsIgnoreCase("true")
				&& fontStyle.equalsIgnoreCase("false"))
			setTypeFace(Typeface.BOLD);
		else if (fontWeight.equalsIgnoreCase("false")
				&& fontStyle.equalsIgnoreCase("true"))
			setTypeFace(Typeface.ITALIC);
		else if (fontWeight.equalsIgnoreCase("true")
				&& fontStyle.equalsIgnoreCase("true"))
			setTypeFace(Typeface.BOLD_ITALIC);
		else if (fontWeight.equalsIgnoreCase("false")
				&& fontStyle.equalsIgnoreCase("false"))
			setTypeFace(Typeface.NORMAL);

		// Input settings read editable and font before the border, hint and capitalisation are
		// applied; numeric fields get their filters from applyAutocapitalization.
		applyInputSettings();
		applyBorderAndBackground();
		applyHint();

		applyAutocapitalization();
		bindVariable(model, pageLayout);
		// Only one of the two views is added; setTextFromData writes both, so getText can read the
		// visible one.
		addView(editable ? editText : textView);
		// A non-negative limit gives a length filter. Otherwise, a non-numeric field with an all-9
		// mask such as "999" accepts at most three digits. Numeric fields get their filters from
		// applyFilters.
		if (charLimit > -1) {
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charLimit)});
		} else {
			if (!numeric) {
				if (inputFormat != null && (countDigitPlaceholders(inputFormat) > 0)) {
					int count = countDigitPlaceholders(inputFormat);
					editText.setFilters(new InputFilter[]{new InputFrmatInputFilter(count)});
				}
			}
		}

		// The byte buffer is three times the minimum for 44100 Hz stereo 16-bit input, and the
		// sample array gets the same element count.
		if (voiceRecognizable) {
			bufferSize = AudioRecord.getMinBufferSize(44100,
					AudioFormat.CHANNEL_IN_STEREO,
					AudioFormat.ENCODING_PCM_16BIT) * 3;
			audioBuffer = new short[bufferSize];
		}

		applyGravity();
		// In data transfer mode no initial value is loaded, and the long-text scroll setup below
		// is skipped.
		if (!PageNavigator.dataTransferEnabled) {
			initTextSource(model, pageLayout);
		}
		// The watcher is attached after the initial value, so loading that value runs no DidChange
		// actions.
		setTextChangedListener(pageLayout);

		baseProperties.applyHiddenState(this, model);
		setpadding(model);
		editText.setSelection(editText.getText().toString().length());
		setRotation(rotation);
		// With false, a non-secure field keeps the input type set above, while a secure one
		// switches to password mode.
		setSecurityOption(false);

		if (!PageNavigator.dataTransferEnabled) {
			// Text longer than 60 characters makes the TextView scroll within itself while its
			// parent stops intercepting.
			if (editText.getText().length() > 60 || textView.getText().length() > 60) {
				textView.setScrollContainer(true);
				textView.setMovementMethod(new ScrollingMovementMethod());
				textView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						textView.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
			}
		}

		// scrollable "true" makes both views scroll their own content.
		if (model.containsKey("scrollable")) {
			scrollable = PageUtils.getFormValue(model, "scrollable");
			if (scrollable.equalsIgnoreCase("true")) {

				textView.setScrollContainer(true);
				textView.setMovementMethod(new ScrollingMovementMethod());

				editText.setScrollContainer(true);
				editText.setMovementMethod(new ScrollingMovementMethod());
				editText.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						editText.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
			}
		}

		// On two named pages, the control TextView_0 gets the same self-scrolling treatment.
		if (pageLayout.getPageName().equalsIgnoreCase("page_42990") || pageLayout.getPageName().equalsIgnoreCase("page_43018")) {
			if (uiName.equalsIgnoreCase("TextView_0")) {
				textView.setScrollContainer(true);
				textView.setMovementMethod(new ScrollingMovementMethod());

				textView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						textView.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
			}
		}

		if (tabOrder.intValue() == 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 100);
		}

		// NEXT and GO move focus along the tab order. DONE hides the keyboard and, like any other
		// action, returns false so the default handling still runs.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = true;
				if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_GO) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						InputMethodManager imm = (InputMethodManager) AppExeMain.getInstance()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(MobEditText.this.getWindowToken(), 0);
					}
					handled = false;
				} else {
					// move focus to the next visible field in tab order on the same form
					boolean isNextFocusable = false;
					try {
						// The search starts at this field's tab order plus one: from 3 it takes
						// the first sorted view with order 4 or more that shares this field's
						// grandparent and whose parent is visible. A failure on one candidate
						// skips it.
						final int nextTabOrder = tabOrder.intValue() + 1;
						HashMap<View, Integer> tabItemsMap = AppExeMain.getInstance().viewsByName.get(pageContext.getPageID());
						HashMap<View, Integer> tabViews = sortByTabOrder(tabItemsMap);

						for (Map.Entry<View, Integer> nextView : tabViews.entrySet()) {
							try {
								if (editText.getParent().getParent().equals(nextView.getKey().getParent().getParent())
										&& nextView.getValue() >= nextTabOrder
										&& ((View) nextView.getKey().getParent()).getVisibility() == View.VISIBLE) {
									nextView.getKey().requestFocus();
									isNextFocusable = true;
									break;
								}
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// When no next field qualifies, the keyboard is hidden.
					if (!isNextFocusable) {
						InputMethodManager imm = (InputMethodManager) AppExeMain.getInstance()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(MobEditText.this.getWindowToken(), 0);
					}
				}
				return handled;
			}
		});
	}

	/**
	 * Pads the minutes of a colon mask. Empty text, and text whose minutes already match the
	 * mask's minute length, return unchanged. With no minutes typed, "9" or "9:" under "hh:mm"
	 * becomes "9:00"; with one digit typed, "9:5" becomes "9:05". In that second case each loop
	 * pass rebuilds the same result from scratch.
	 */
	private String padToMask(String text, String inputFormat) {
		if (text.length() == 0) return text;
		String[] maskParts = inputFormat.split(":");
		String maskMins = "";

		if (maskParts.length > 1) {
			maskMins = maskParts[1];
		}

		String[] textParts = text.split(":");
		String textHrs = textParts[0];
		String textMins = "";

		if (textParts.length > 1) {
			textMins = textParts[1];
		}

		if (textMins.length() == maskMins.length()) {
			return text;
		}

		String newTextStr = "";

		for (int i = 0; i < maskMins.length(); i++) {
			if (textMins.length() == 0) {
				if (i == 0) {
					newTextStr = textHrs + ":0";
				} else {
					newTextStr = newTextStr + "0";
				}
			} else {
				newTextStr = textHrs + ":0" + textMins;
			}
		}

		return newTextStr;
	}

	/**
	 * font.lineSpacing holds the vertical gravity set in setProperties, combined here with the
	 * horizontal gravity.
	 */
	private void applyGravity() {
		editText.setGravity(font.lineSpacing | gravity);
		textView.setGravity(font.lineSpacing | gravity);
	}

	/**
	 * Loads the model's initial value. TextView controls become multi-line up to 500 lines. They
	 * take their text from the model's refFileURL unless refFileHidden is set, and from the
	 * fetched override content when it is. Other controls become single-line only when a value
	 * exists; a null or empty value leaves the text unset.
	 */
	private void initTextSource(JsonObject model, PageContext pageLayout) {
		String value = PropertyReader.readValue(model);
		if (baseProperties.getName().equalsIgnoreCase("TextView")) {
			editText.setSingleLine(false);
			textView.setSingleLine(false);
			editText.setMaxLines(500);
			textView.setMaxLines(500);
			try {
				if (model.containsKey("refFileURL") && !refFileHidden) {
					value = PageUtils.fetchUrlContent(PageUtils.getFormValue(model, "refFileURL"));
				}
			} catch (Exception e) {
			}
			if (refFileUrl != null && refFileHidden) {
				value = refFileUrl;
			}

			if (value != null && value.length() > 0) {
				setTextFromData(value, pageLayout);
			}
			return;
		}
		if (value != null && value.length() > 0) {
			editText.setSingleLine(true);
			textView.setSingleLine(true);
			setTextFromData(value, pageLayout);
		}
	}

	/**
	 * Returns -1 for null, non-String or unresolvable values. Otherwise it marks the text as
	 * data-bound and returns setTextFromData's result.
	 */
	private void registerValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {
			@Override
			public int resolve(PageContext pageLayout, Object vv) {
				if (vv == null) {
					return -1;
				}
				String text;
				try {
					text = (String) vv;
				} catch (Exception e) {
					return -1;
				}

				if (PlaceholderResolver.isSubstitutable(text)) {
					text = PlaceholderResolver.resolve(text, model);
				}

				if (text == null) {
					return -1;
				}
				userInput = true;
				return setTextFromData(text, pageLayout);
			}
		});
	}

	/**
	 * Shows the custom keypad dialog.
	 */
	private void showKeyboardDialog() {
		// Nothing happens when the dialog was never configured or is already showing.
		if (keyboardDialog != null && !keyboardDialog.isShowing()) {
			keyboardDialog.setCanceledOnTouchOutside(true);
			keyboardDialog.show();
			// Dismissing resets the page offset, and showing moves the page up when the field sits
			// low.
			keyboardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					adjustKeyboardPosition(false);
				}
			});

			keyboardDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					adjustKeyboardPosition(true);
				}
			});
			// Looked up after show(), once the dialog's content has been created.
			numericKeyboard = (NumericKeyboard) keyboardDialog.findViewById(R.id.numericKeyboard);
			inkKeyboard = (InkCanvasKeyboard) keyboardDialog.findViewById(R.id.inkCanvasKeyboard);

			// HW uses the handwriting canvas, multi-line for TextView and NumericField; every
			// other type uses the numeric keypad.
			if (keyboardType != null && !keyboardType.equalsIgnoreCase("Default") && keyboardType.equalsIgnoreCase("HW")) {
				if (baseProperties.getName().equalsIgnoreCase("TextView") || baseProperties.getName().equalsIgnoreCase("NumericField")) {
					editText.setSingleLine(false);
				} else {
					editText.setSingleLine(true);
				}
				numericKeyboard.setVisibility(View.GONE);
				inkKeyboard.setVisibility(View.VISIBLE);
			} else {
				numericKeyboard.setVisibility(View.VISIBLE);
				inkKeyboard.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sorts entries by tab order, ascending, into a LinkedHashMap, which keeps that order for
	 * iteration. Entries with equal orders keep the unspecified order of the source HashMap.
	 */
	private HashMap<View, Integer> sortByTabOrder(HashMap<View, Integer> unsortMap) {
		List<Map.Entry<View, Integer>> list = new LinkedList<Map.Entry<View, Integer>>(unsortMap.entrySet());

		Collections.sort(list, new Comparator<Map.Entry<View, Integer>>() {
			@Override
			public int compare(Map.Entry<View, Integer> o1, Map.Entry<View, Integer> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});

		HashMap<View, Integer> sortedMap = new LinkedHashMap<View, Integer>();
		for (Map.Entry<View, Integer> entry : list) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}

	/**
	 * Releases any previous recorder and opens a new AudioRecord on every call. Nothing is started
	 * when the recorder fails to initialise.
	 */
	private void startRecording() {
		if (audioRecord != null) {
			audioRecord.release();
		}
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.startRecording();
		} else {
			audioRecord.release();
			audioRecord = null;
			return;
		}

		// recording is set before the thread starts, because its read loop exits as soon as the
		// flag is false.
		recording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				recordAudioToFile();
			}
		}, "AudioRecorder Thread");
		recordThread.start();
	}

	/**
	 * Stops and releases the recorder, converts the raw capture to a timestamped WAV file, uploads
	 * it and deletes the raw file. When called from processAudioLevel it runs on the recorder
	 * thread, so the upload blocks that thread. The conversion and upload run even when no
	 * recorder was open.
	 */
	private void stopRecording() {
		if (audioRecord != null) {
			recording = false;

			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}

			audioRecord.release();
			audioRecord = null;
			recordThread = null;
		}

		String filePath = getFilename();
		writeWavFile(getTempFilename(), filePath);
		uploadAudioForRecognition(filePath);
		deleteTempFile();
	}

	/**
	 * Recorder thread loop. Each read is copied as little-endian 16-bit samples into audioBuffer
	 * for the level check, and appended to the raw temp file unless it reported
	 * ERROR_INVALID_OPERATION. If the temp file cannot be opened, nothing is read and the thread
	 * ends.
	 */
	private void recordAudioToFile() {
		byte[] buffer = new byte[bufferSize];
		String tempFileName = getTempFilename();
		FileOutputStream os;

		try {
			os = new FileOutputStream(tempFileName);
		} catch (FileNotFoundException e) {
			LogUtil.logFileError(e);
			os = null;
		}

		if (os != null) {
			while (recording) {
				int len = audioRecord.read(buffer, 0, bufferSize);
				if (len > 0) {
					ByteBuffer.wrap(buffer, 0, len).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioBuffer, 0, len / 2);
				}
				// Negative error codes pass through, so processAudioLevel finds no samples to
				// average.
				audioReadLength = (len > 0) ? len / 2 : len;

				processAudioLevel();

				if (AudioRecord.ERROR_INVALID_OPERATION != len) {
					try {
						os.write(buffer);
					} catch (IOException e) {
						LogUtil.logException(e);
					}
				}
			}

			try {
				os.close();
			} catch (IOException e) {
				LogUtil.logException(e);
			}
		}
	}

	/**
	 * Writes the standard 44-byte RIFF/WAVE header with all multi-byte fields little-endian. Block
	 * align 4 and 16 bits per sample are fixed to suit 2 channels of 16-bit PCM; only the channel
	 * field follows the parameter. For 88200 audio bytes the RIFF size is 88236, written at bytes
	 * 4 to 7 as 0xAC, 0x58, 0x01, 0x00.
	 */
	private void writeWavHeader(FileOutputStream os, long totalAudioLength, long totalDataLength, long longSampleRate, int channels, long byteRate) throws IOException {

		byte[] header = new byte[44];

		header[0] = 'R'; // RIFF chunk descriptor
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';

		// The RIFF size counts everything after these first 8 bytes: the 36 remaining header bytes
		// plus the audio, as writeWavFile computes it.
		header[4] = (byte) (totalDataLength & 0xff);
		header[5] = (byte) ((totalDataLength >> 8) & 0xff);
		header[6] = (byte) ((totalDataLength >> 16) & 0xff);
		header[7] = (byte) ((totalDataLength >> 24) & 0xff);

		header[8] = 'W'; // WAVE form type
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';

		header[12] = 'f'; // format sub-chunk
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';

		header[16] = 16; // length of format data, 16 bytes for PCM
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;

		header[20] = 1; // PCM
		header[21] = 0;

		header[22] = (byte) channels;
		header[23] = 0;

		header[24] = (byte) (longSampleRate & 0xff); // sample rate
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);

		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);

		header[32] = 4; // block align
		header[33] = 0;

		header[34] = 16; // bits per sample
		header[35] = 0;

		header[36] = 'd'; // data sub-chunk
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';

		header[40] = (byte) (totalAudioLength & 0xff);
		header[41] = (byte) ((totalAudioLength >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLength >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLength >> 24) & 0xff);

		os.write(header, 0, 44);
	}

	/**
	 * Copies the raw capture behind a WAV header. The byte rate 176400 is 44100 samples times 2
	 * channels times 2 bytes, and the data length is the raw file's size. Failures are only
	 * logged.
	 */
	private void writeWavFile(String tempFilePath, String filePath) {
		long byteRate = 176400;
		byte[] data = new byte[bufferSize];

		try {
			FileInputStream in = new FileInputStream(tempFilePath);
			FileOutputStream out = new FileOutputStream(filePath);
			long totalAudioLen = in.getChannel().size();

			writeWavHeader(out, totalAudioLen, totalAudioLen + 36, 44100, 2, byteRate);

			while (in.read(data) != -1) {
				out.write(data);
			}

			in.close();
			out.close();

		} catch (FileNotFoundException e) {
			LogUtil.logFileError(e);
		} catch (IOException e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Reads the whole WAV file, Base64-encodes it without line breaks and posts it URL-encoded as
	 * the form field "audio" to the saved base URL plus a fixed path, with http: rewritten to
	 * https:. The response is set as the field text on the UI thread, followed by the
	 * DidEndVoiceRecognition actions. It returns null in every case, and errors are only logged.
	 */
	private String uploadAudioForRecognition(String recordedFileName) {
		String recognokUrl = "/mobileweb/mobile/audio?projectid=2&userid=2&seq=1&token=YOUR_AUDIO_TOKEN";

		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(recordedFileName, "r");
			byte[] bytes = new byte[(int) randomAccessFile.length()];
			randomAccessFile.readFully(bytes);
			String encodedFileText = Base64.encodeToString(bytes, Base64.NO_WRAP);
			// An empty saved base URL leaves only the relative path, which URL rejects with
			// MalformedURLException.
			String baseUrl = context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "").replaceFirst("^http:", "https:");

			HttpsURLConnection connection = (HttpsURLConnection) new URL(baseUrl + recognokUrl).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestMethod("POST");

			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write("audio=" + URLEncoder.encode(encodedFileText));
			writer.flush();

			recognizedText = readResponseText(new BufferedInputStream(connection.getInputStream()));
			LogUtil.verbose("Data from server", recognizedText);

			AppExeMain.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setTextEnabled(recognizedText);
					if (actions.get("DidEndVoiceRecognition") != null) {
						ActionMgr.getInstance().runActions(actions.get("DidEndVoiceRecognition"), 1);
					}
				}
			});

			return null;
		} catch (MalformedURLException e) {
			LogUtil.logException(e);
		} catch (IOException e) {
			LogUtil.logException(e);
		}

		return null;
	}

	/**
	 * Creates a transparent, undimmed dialog pinned to the bottom at full width, so the page stays
	 * visible above the keypad.
	 */
	private void configureKeyboardDialog() {
		keyboardDialog = new KeyboardDialog(context, R.style.KeyboardDialogStyle);
		Window window = keyboardDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setDimAmount(0f);
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wlp);
	}

	/**
	 * Builds the field's TextWatcher. beforeTextChanged snapshots the old text; onTextChanged
	 * syncs list rows, strips numeric symbols and runs DidChange; afterTextChanged enforces
	 * patterns and masks, restores the caret and stores the value. Each programmatic rewrite
	 * inside afterTextChanged detaches the watcher first so it does not re-enter.
	 */
	private TextWatcher createTextWatcher(final ValueChangeHandler handler, final int index, final boolean notify, final PageContext pageLayout) {

		textWatcher = new TextWatcher() {

			// previousString holds the last accepted pattern or date text, filterNeededString the
			// mask rebuild in progress, selectedDate the calendar used to clamp dates, and
			// beforeTextChangeString the text before the current edit.
			private String previousString = "";
			private String filterNeededString = "";
			private Calendar selectedDate = Calendar.getInstance();
			private String beforeTextChangeString = "";

			@Override
			public void afterTextChanged(Editable s) {
				// An internal update is consumed here: the flag resets and nothing else runs for
				// this change.
				if (!internalUpdate) {
					if (!skipSetText) {
						baseProperties.setLabel(s.toString());

						// For non-empty text, setValue or setParentData steps that target this
						// control's tag have their name replaced. The steps come from
						// DidEndEditing, or from DidBeginEditing when DidEndEditing is absent. The
						// change is made in the shared action model, so it lasts.
						if (s.length() != 0) {
							if (actions != null) {
								ActionList actionList;
								if (actions.get("DidEndEditing") != null) {
									actionList = actions.get("DidEndEditing");
								} else {
									actionList = actions.get("DidBeginEditing");
								}
								if (actionList != null && actionList.size() > 0) {
									for (Value actionValue : actionList.toArray()) {
										JsonObject action = (JsonObject) actionValue;

										if (PageUtils.getFormValue(action, "method").equalsIgnoreCase("setValue") || PageUtils.getFormValue(action, "method").equalsIgnoreCase("setParentData")) {
											JsonObject paramsJson = (JsonObject) action.get("params");

											if (paramsJson != null) {
												String name = PageUtils.getFormValue(paramsJson, "name");

												if (name != null && name.equalsIgnoreCase((String) MobEditText.this.getTag())) {
													paramsJson.put("name", new StringValue("__InvaliD__"));
												}
											}
										}
									}
								}
							}

							// setTextChangedListener passes notify false with a null handler, so
							// for that watcher this call does not run.
							if (notify) {
								handler.onValueChanged(index);
							}
						}
						if (s.toString().equalsIgnoreCase("")) {
							previousString = "";
						}

						// For pattern masks, the regex is taken from the part after the first
						// "','", skipping its first six characters and ending before the character
						// that precedes its last quote. A match is remembered. A mismatch restores
						// the text from before the edit when something was accepted earlier, or
						// else clears the field; e.g. under [0-9]* the text "12a" returns to "12".
						if (inputFormat != null && inputFormat.contains("@@REGEXP_LIKE")) {
							String[] regExpValue = inputFormat.split("','");
							regExpValue[0].split("\\(");
							String pattern = regExpValue[1].substring(6, regExpValue[1].lastIndexOf("'") - 1);
							try {
								if (Pattern.compile(pattern.toString()).matcher(s.toString()).matches()) {
									previousString = s.toString();
								} else {
									if (!previousString.equalsIgnoreCase("")) {
										previousString = beforeTextChangeString;
									}
									if (!previousString.equalsIgnoreCase("")) {
										detachWatcher(textWatcher);
										setTextEnabled(previousString);
										editText.setSelection(previousString.length());
										reattachWatcher(textWatcher);
									} else if (previousString.equalsIgnoreCase("") && editText.getText().length() > 0) {
										detachWatcher(textWatcher);
										setTextEnabled("");
										editText.setSelection(previousString.length());
										reattachWatcher(textWatcher);
									}
								}
							} catch (Exception e) {
								previousString = "";
							}

						} else if (inputFormat != null && countDigitPlaceholders(inputFormat) > 0) {
							LogUtil.verbose("HERE", " inputformat length" + countDigitPlaceholders(inputFormat));

						} else {
							try {
								// General masks act only on user typing with non-empty text.
								if (!userInput && inputFormat != null && !s.toString().equalsIgnoreCase("")) {

									boolean isNumericData = false;

									// Any date or time letter in the mask marks it as date data.
									// Those positions then go to formatDateInput, and separators
									// are no longer copied literally.
									if (inputFormat.contains("y") || inputFormat.contains("Y") || inputFormat.contains("m") || inputFormat.contains("M")
											|| inputFormat.contains("d") || inputFormat.contains("D") || inputFormat.contains("h") || inputFormat.contains("H")
											|| inputFormat.contains("s") || inputFormat.contains("S")) {
										isNumericData = true;
									}
									if (inputFormat.matches("[0-9]+") || inputFormat.contains("^") || inputFormat.contains("#") || inputFormat.contains("z") || inputFormat.contains("Z")
											|| inputFormat.contains(".") || inputFormat.contains(",") || inputFormat.contains(":") || inputFormat.contains("-") || isNumericData) {

										filterNeededString = "";

										// the text to be checked against the mask, with the next separator added or a deleted separator skipped
										String sourceText;
										try {
											// Typing a digit that reaches a separator position
											// adds the separator, e.g. "12" under "99-99" becomes
											// "12-". On deletion, if the text after the caret held
											// a separator, only the text before the caret is kept,
											// minus a trailing separator; deleting the 2 in
											// "12-34" leaves "1".
											if (beforeTextChangeString.length() <= s.length()
													&& (inputFormat.contains("9") || isNumericData)
													&& Character.isDigit(s.charAt(s.length() - 1))) {
												if (s.length() < inputFormat.length() && inputFormat.charAt(s.length()) == ' ') {
													sourceText = s.toString().concat(" ");
												} else if (s.length() < inputFormat.length() && inputFormat.charAt(s.length()) == ',') {
													sourceText = s.toString().concat(",");
												} else if (s.length() < inputFormat.length() && inputFormat.charAt(s.length()) == '-') {
													sourceText = s.toString().concat("-");
												} else if (s.length() < inputFormat.length() && inputFormat.charAt(s.length()) == '.') {
													sourceText = s.toString().concat(".");
												} else if (s.length() < inputFormat.length() && inputFormat.charAt(s.length()) == '/') {
													sourceText = s.toString().concat("/");
												} else if (s.length() < inputFormat.length() && inputFormat.charAt(s.length()) == ':') {
													sourceText = s.toString().concat(":");
												} else {
													sourceText = s.toString();
												}
											} else {
												String tail = beforeTextChangeString.substring(editText.getSelectionStart(), beforeTextChangeString.length());
												if (tail.contains("-") || tail.contains(",") || tail.contains(".") || tail.contains(" ") || tail.contains("/") || tail.contains(":")) {
													sourceText = beforeTextChangeString.substring(0, editText.getSelectionStart());
													if ((sourceText.length() > 0) && (sourceText.charAt(sourceText.length() - 1) == ' ' || sourceText.charAt(sourceText.length() - 1) == ',' || sourceText.charAt(sourceText.length() - 1) == '-' || sourceText.charAt(sourceText.length() - 1) == '.' || sourceText.charAt(sourceText.length() - 1) == '/' || sourceText.charAt(sourceText.length() - 1) == ':')) {
														sourceText = beforeTextChangeString.substring(0, editText.getSelectionStart() - 1);
													}
												} else {
													sourceText = s.toString();
												}
											}
										} catch (Exception e) {
											sourceText = s.toString();
										}

										char[] characterArray = sourceText.toCharArray();

										// Text no longer than the mask is rebuilt position by
										// position. Longer text reverts to the text from before
										// the edit, e.g. "12-345" under "99-99".
										if (inputFormat.length() >= sourceText.length()) {

											for (int i = 0; i < sourceText.length(); i++) {

												// Each mask position decides what the typed
												// character becomes: # keeps an ASCII letter or a
												// digit, Z an uppercase and z a lowercase letter, ^
												// an ASCII letter, 9 a digit. A rejected character
												// is dropped, so "1a" under "99" becomes "1". Mask
												// digits 0 to 8 are written in place of the typed
												// character, and separators are copied only for
												// non-date masks.
												switch (inputFormat.charAt(i)) {
													case '#':
														if (isAsciiLetter(characterArray[i])) {
															filterNeededString = filterNeededString.concat("" + characterArray[i]);
														} else if (Character.isDigit(characterArray[i])) {
															filterNeededString = filterNeededString.concat("" + characterArray[i]);
														} else {
															filterNeededString = filterNeededString.concat("");
														}
														// Each step writes the partial result with the
														// watcher detached and moves the caret to the end.
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;

													case 'Z':
														if (Character.isUpperCase(characterArray[i])) {
															filterNeededString = filterNeededString.concat("" + characterArray[i]);
														} else {
															filterNeededString = filterNeededString.concat("");
														}
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;

													case 'z':
														if (Character.isLowerCase(characterArray[i])) {
															filterNeededString = filterNeededString.concat("" + characterArray[i]);
														} else {
															filterNeededString = filterNeededString.concat("");
														}
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;

													case '^':
														if (isAsciiLetter(characterArray[i])) {
															filterNeededString = filterNeededString.concat("" + characterArray[i]);
														} else {
															filterNeededString = filterNeededString.concat("");
														}
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;

													case '0':
														filterNeededString = filterNeededString.concat("0");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '1':
														filterNeededString = filterNeededString.concat("1");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '2':
														filterNeededString = filterNeededString.concat("2");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '3':
														filterNeededString = filterNeededString.concat("3");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '4':
														filterNeededString = filterNeededString.concat("4");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '5':
														filterNeededString = filterNeededString.concat("5");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '6':
														filterNeededString = filterNeededString.concat("6");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '7':
														filterNeededString = filterNeededString.concat("7");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '8':
														filterNeededString = filterNeededString.concat("8");
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;
													case '9':
														if (Character.isDigit(characterArray[i])) {
															filterNeededString = filterNeededString.concat("" + characterArray[i]);
														} else {
															filterNeededString = filterNeededString.concat("");
														}
														detachWatcher(textWatcher);
														setTextEnabled(filterNeededString);
														editText.setSelection(editText.getText().length());
														reattachWatcher(textWatcher);
														break;

													case 'D':
													case 'H':
													case 'M':
													case 'S':
													case 'd':
													case 'h':
													case 'm':
													case 's':
													case 'Y':
													case 'y':
														// Date and time positions hand the whole text to
														// formatDateInput, which returns the clamped value
														// and sets the caret index.
														detachWatcher(textWatcher);
														previousString = formatDateInput(sourceText, previousString, selectedDate);
														setTextEnabled(previousString);
														try {
															editText.setSelection(selectionIndex);
														} catch (Exception e) {
														}
														reattachWatcher(textWatcher);
														break;

													case ',':
														if (!isNumericData) {
															filterNeededString = filterNeededString.concat(",");
															detachWatcher(textWatcher);
															setTextEnabled(filterNeededString);
															editText.setSelection(editText.getText().length());
															reattachWatcher(textWatcher);
														}
														break;
													case ':':
														if (!isNumericData) {
															filterNeededString = filterNeededString.concat(":");
															detachWatcher(textWatcher);
															setTextEnabled(filterNeededString);
															editText.setSelection(editText.getText().length());
															reattachWatcher(textWatcher);
														}
														break;
													case '-':
														if (!isNumericData) {
															filterNeededString = filterNeededString.concat("-");
															detachWatcher(textWatcher);
															setTextEnabled(filterNeededString);
															editText.setSelection(editText.getText().length());
															reattachWatcher(textWatcher);
														}
														break;
													case '.':
														if (!isNumericData) {
															filterNeededString = filterNeededString.concat(".");
															detachWatcher(textWatcher);
															setTextEnabled(filterNeededString);
															editText.setSelection(editText.getText().length());
															reattachWatcher(textWatcher);
														}
														break;
													default:
														break;
												}
											}
											// Text reduced to nothing leaves the field empty.
											if (sourceText.length() == 0) {
												detachWatcher(textWatcher);
												setTextEnabled(filterNeededString);
												editText.setSelection(editText.getText().length());
												reattachWatcher(textWatcher);
											}
										} else {
											detachWatcher(textWatcher);
											setTextEnabled(beforeTextChangeString);
											editText.setSelection(editText.getText().length());
											reattachWatcher(textWatcher);
										}
									}
								}
							} catch (Exception e) {
								LogUtil.logException(e);
							}
						}

						// The caret is placed by comparing with the text from before the edit.
						// After a removal it goes to the first differing index, e.g. "1234" to
						// "124" puts it at 2. After an insertion it goes just past the first
						// difference, e.g. "124" to "1234" puts it at 3. Handwriting input leaves
						// the caret alone.
						if (beforeTextChangeString.length() > editText.getText().length()) {
							for (int i = 0; i < editText.getText().length(); i++) {
								if (beforeTextChangeString.charAt(i) != editText.getText().charAt(i)) {
									if (keyboardType != null && keyboardType.equalsIgnoreCase("HW")) {
										break;
									} else {
										editText.setSelection(i);
										break;
									}
								}
							}
						} else {
							for (int i = 0; i < editText.getText().length(); i++) {
								try {
									if (beforeTextChangeString.length() > 0 && beforeTextChangeString.charAt(i) != editText.getText().charAt(i)) {
										editText.setSelection(i + 1);
										break;
									} else {
										if (keyboardType != null && keyboardType.equalsIgnoreCase("HW")) {
											break;
										}
									}
								} catch (Exception e) {
								}
							}
						}

						// Each processed change is written to both the updated data and the page
						// data.
						pageContext.putUpdatedData(uiName, new StringValue(editText.getText().toString()));
						pageContext.putPageData(uiName, new StringValue(editText.getText().toString()));
					}
				} else {
					internalUpdate = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Snapshots the text for the comparisons in afterTextChanged. For list rows, it
				// also publishes the row's values as page data before the edit.
				if (!internalUpdate && !skipSetText) {
					beforeTextChangeString = s.toString();

					try {
						if (listRecord != null && partOfList) {
							for (String key : listRecord.keys()) {
								pageLayout.putPageData(key, listRecord.get(key));
								pageLayout.addSystemDatabaseEntry(key, listRecord.get(key));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!internalUpdate && !skipSetText) {

					// List rows write the text back into their data row; e.g. model text
					// "[Amount]" updates the row's "Amount" key when that key exists.
					if (partOfList && model.containsKey("text")) {
						String text = ((StringValue) model.get("text")).toString().replace("[", "").replace("]", "");

						if (dataList != null && !dataList.isEmpty()) {
							JsonObject record = dataList.get(positionInList);

							if (record.containsKey(text)) {
								record.put(text, new StringValue(s.toString()));
							}
						}
					}

					// Numeric fields strip symbol characters, e.g. "12+3" becomes "123"; the
					// DateNumber display keeps slashes.
					if (numeric) {
						if (displayFormat != null && displayFormat.equalsIgnoreCase("DateNumber")) {
							if (s.toString().matches(".*[);+#*(,N].*")) {
								setTextEnabled(s.toString().replaceAll("[);+#*(,N]", ""));
								editText.setSelection(editText.getText().length());
							}
						} else if (s.toString().matches(".*[);+#*(,/N].*")) {
							setTextEnabled(s.toString().replaceAll("[);+#*(,/N]", ""));
							editText.setSelection(editText.getText().length());
						}
					}

					// DidChange steps of type setValue, clearString or setParentData that target
					// this control have their name replaced, as in afterTextChanged.
					if (actions != null && actions.containsKey("DidChange")) {
						ActionList actionList = actions.get("DidChange");

						if (actionList != null && actionList.size() > 0) {
							for (Value actionValue : actionList.toArray()) {
								JsonObject action = (JsonObject) actionValue;

								if (PageUtils.getFormValue(action, "method").equalsIgnoreCase("setValue")
										|| PageUtils.getFormValue(action, "method").equalsIgnoreCase("clearString")
										|| PageUtils.getFormValue(action, "method").equalsIgnoreCase("setParentData")) {

									JsonObject paramsJson = (JsonObject) action.get("params");

									if (paramsJson != null) {
										String name = PageUtils.getFormValue(paramsJson, "name");

										if (name != null && name.equalsIgnoreCase((String) MobEditText.this.getTag())) {
											paramsJson.put("name", new StringValue("__InvaliD__"));
										}
									}
								}
							}
						}
					}

					if (notify) {
						handler.onValueChanged(index);
					}

					// DidChange runs only when text was actually removed or inserted, and only
					// when the text did not come from data binding.
					if ((before > 0 || count > 0) && !userInput) {
						ActionMgr.getInstance().runActions(actions.get("DidChange"), 1);
					}
				}
			}
		};
		return textWatcher;
	}

	/**
	 * Creates both views at full size, or at full width with wrapped height, centred, in data
	 * transfer mode. Only editText gets the touch and focus listeners; the TextView is a
	 * non-focusable display copy.
	 */
	private void createTextViews(PageContext pageLayout) {
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		editText = new MAMEditText(AppMgr.getInstance().getContext());
		RelativeLayout.LayoutParams editParams;
		if (!PageNavigator.dataTransferEnabled) {
			editParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			editParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			editParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		editText.setLayoutParams(editParams);
		editText.setEnabled(true);
		editText.setClickable(true);
		editText.setFocusable(true);
		editText.setOnTouchListener(touchListener);
		editText.setOnFocusChangeListener(focusListener);
		editText.setScrollContainer(true);
		editText.setBackgroundColor(Color.TRANSPARENT);

		textView = new MAMTextView(AppMgr.getInstance().getContext());
		RelativeLayout.LayoutParams textParams;
		if (!PageNavigator.dataTransferEnabled) {
			textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		textView.setLayoutParams(textParams);
		textView.setClickable(false);
		textView.setFocusable(false);
		textView.setEnabled(true);
		textView.setText(editText.getText());
		textView.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Removes the raw capture at the path getTempFilename returns.
	 */
	private void deleteTempFile() {
		new File(getTempFilename()).delete();
	}

	private JsonObject findRecordForView(View v) {
		return viewModels.get(v);
	}

	/**
	 * Reads the whole response and joins its lines without line breaks, so a multi-line answer
	 * becomes one line. The reader is closed in finally.
	 */
	private static String readResponseText(InputStream inputStream) {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));

			String line;

			while ((line = reader.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException e) {
			LogUtil.logException(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil.logException(e);
				}
			}
		}

		return text.toString();
	}

	/**
	 * Unknown names fall back to LEFT; a null name throws NullPointerException.
	 */
	public static int horizontalGravityOf(String horizontalAlignment) {
		if (horizontalAlignment.equalsIgnoreCase("left")) {
			return Gravity.LEFT;
		} else if (horizontalAlignment.equalsIgnoreCase("center")) {
			return Gravity.CENTER_HORIZONTAL;
		} else if (horizontalAlignment.equalsIgnoreCase("right")) {
			return Gravity.RIGHT;
		} else {
			return Gravity.LEFT;
		}
	}

	/**
	 * Unknown names give CENTER, which centres on both axes.
	 */
	public static int verticalGravityOf(String verticalAlignment) {
		if (verticalAlignment.equalsIgnoreCase("top")) {
			return Gravity.TOP;
		} else if (verticalAlignment.equalsIgnoreCase("middle")) {
			return Gravity.CENTER_VERTICAL;
		} else if (verticalAlignment.equalsIgnoreCase("bottom")) {
			return Gravity.BOTTOM;
		} else {
			return Gravity.CENTER;
		}
	}

	/**
	 * Dismisses a showing keypad and resets any page offset set by adjustKeyboardPosition; any
	 * failure is ignored.
	 */
	private void hideKeyboardDialogSafely() {
		try {
			if (keyboardDialog != null && keyboardDialog.isShowing()) {
				keyboardDialog.dismiss();
				PageUtils.getCurrentPage().getPageView().setY(0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only text that contains a placeholder is bound. The page gets a variable mapping, and a
	 * PlaceholderResolver whose callback sets the raw value and then the same value through
	 * setTextFromData, both marked as data-bound.
	 */
	private void bindVariable(JsonObject model, final PageContext pageLayout) {
		String text = PageUtils.getFormValue(model, "text");
		if (text == null) {
			return;
		}

		if (PageUtils.containsDatePlaceholder(text) || PlaceholderResolver.isSubstitutable(text)) {
			pageLayout.addVariableMapping(uiName, text);
			ValueCallback callback = new ValueCallback() {
				@Override
				public void onValue(String value) {
					userInput = true;
					setTextEnabled(value);
					setTextFromData(value, pageLayout);
				}
			};
			variable = new PlaceholderResolver(text, callback);
		}
	}

	/**
	 * WAV files go to an AudioRecorder folder on external storage, created when missing, and are
	 * named by the current time in milliseconds.
	 */
	private String getFilename() {
		String path = Environment.getExternalStorageDirectory().getPath();
		File file = new File(path, "AudioRecorder");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".wav";
	}

	/**
	 * Returns the raw capture path inside the AudioRecorder folder. As a side effect it deletes
	 * any record_temp.raw in the storage root itself, which is a different file.
	 */
	private String getTempFilename() {
		String path = Environment.getExternalStorageDirectory().getPath();
		File file = new File(path, "AudioRecorder");
		if (!file.exists()) {
			file.mkdirs();
		}
		File tempFile = new File(path, "record_temp.raw");
		if (tempFile.exists()) {
			tempFile.delete();
		}
		return file.getAbsolutePath() + "/record_temp.raw";
	}

	/**
	 * ASCII only, unlike the Character.isLetter check in setTextFromData's mask, so an accented
	 * letter passes there but not in the watcher.
	 */
	private boolean isAsciiLetter(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	// measures the average level of the recording and stops it after 7 quiet reads in a row
	private void processAudioLevel() {
		try {
			if (audioRecord != null) {
				// The average is taken over signed samples and then made absolute; a level above 0
				// and up to 35 counts as quiet. A level of exactly 0, a failed or empty read, or a
				// louder read resets the count.
				double average = 0.0;

				int len = audioReadLength;

				for (int i = 0; i < len; i++) {
					average += audioBuffer[i];
				}

				audioLevel = Math.abs(average / len);

				if (audioLevel > 0.0 && audioLevel <= 35.0) {
					LogUtil.debug("level..........", "check" + audioLevel);

					quietCount++;
					LogUtil.debug("TIMER COUNT", quietCount + "--->>" + String.valueOf((new Date()).getTime()));
					if (quietCount == 7) {
						LogUtil.debug("TIMER COUNT", quietCount + "--->>" + String.valueOf((new Date()).getTime()));
						quietCount = 0;
						// stopRecording runs here on the recorder thread, before the read loop
						// sees recording as false.
						recording = false;
						stopRecording();
					}
				} else {
					quietCount = 0;
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Chooses the background. A visible border, or a visible background with a border weight, gets
	 * a stroke layer with the fill inset by the weight and matching padding. A visible background
	 * with no border gets a rounded fill when the scaled radius is above 0, else a plain colour.
	 * With neither, the background is left alone.
	 */
	private void applyBorderAndBackground() {
		// The corner radius is scaled to the page frame.
		float radius = ScreenAdapter.getInstance().scaleHeightByFrame(cornerRadius, pageContext.getFrame());
		Drawable border;
		if (borderAlpha > 0 && borderWeight > 0) {
			int color = backgroundColor;
			GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color, color});
			GradientDrawable stroke = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
			background.setCornerRadius(radius);
			stroke.setCornerRadius(radius);
			stroke.setSize(borderWeight, borderWeight);
			stroke.setStroke(borderWeight, borderColor);
			Drawable[] layers = new Drawable[3];

			layers[0] = stroke;
			layers[1] = new InsetDrawable(background, borderWeight, borderWeight, borderWeight, borderWeight);
			layers[2] = shape;
			setPadding(borderWeight, borderWeight, borderWeight, borderWeight);

			border = new LayerDrawable(layers);

		} else if (backgroundAlpha > 0 && borderWeight > 0) {

			int color = backgroundColor;
			GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color, color});
			GradientDrawable stroke = new GradientDrawable();
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0, 0});
			background.setCornerRadius(radius);
			stroke.setCornerRadius(radius);
			stroke.setSize(borderWeight, borderWeight);
			stroke.setStroke(borderWeight, borderColor);
			Drawable[] layers = new Drawable[3];

			layers[0] = stroke;
			layers[1] = new InsetDrawable(background, borderWeight, borderWeight, borderWeight, borderWeight);
			layers[2] = shape;
			setPadding(borderWeight, borderWeight, borderWeight, borderWeight);

			border = new LayerDrawable(layers);

		} else if (backgroundAlpha > 0 && borderWeight == 0) {
			if (radius > 0.0f) {
				int color = backgroundColor;
				GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color, color});
				background.setCornerRadius(radius);
				border = background;
			} else {
				this.setBackgroundColor(backgroundColor);
				return;
			}
		} else {
			return;
		}

		ImageLoader.showOnUiThread(this, border);
	}

	/**
	 * Keeps only the six known event names from the model's actions; other keys are ignored.
	 */
	private void setActionProperties(JsonObject model) {
		for (String propName : model.keys()) {
			if (propName.contentEquals("DidBeginEditing")) {
				actions.put(propName, (ActionList) model.get(propName));
			}
			if (propName.contentEquals("DidChange")) {
				actions.put(propName, (ActionList) model.get(propName));
			}
			if (propName.contentEquals("DidEndEditing")) {
				actions.put(propName, (ActionList) model.get(propName));
			}
			if (propName.contentEquals("DidEndVoiceRecognition")) {
				actions.put(propName, (ActionList) model.get(propName));
			}
			if (propName.contentEquals("KeyboardWillShow")) {
				actions.put(propName, (ActionList) model.get(propName));
			}
			if (propName.contentEquals("DidEndEditingError")) {
				actions.put(propName, (ActionList) model.get(propName));
			}
		}
	}

	/**
	 * Model values are read first; MobGadget overrides come after and win. targetNames,
	 * objectProperties and objectValues are parallel lists read by the same index.
	 */
	private void setProperties(JsonObject model) {
		if (model.containsKey("actions")) {
			setActionProperties((JsonObject) model.get("actions"));
			// editText is the key the focus listener uses to find these actions.
			viewModels.put(editText, (JsonObject) model.get("actions"));
		}
		if (model.containsKey("backgroundColor")) {
			JsonObject alphaElement = (JsonObject) model.get("backgroundColor");
			backgroundAlpha = ((NumberValue) alphaElement.get("alpha")).doubleValue();
			backgroundColor = PropertyReader.getBackgroundColor(model, 0);
		}
		if (model.containsKey("taborder")) {
			tabOrder = (NumberValue) model.get("taborder");
			// Registers the tab order globally under editText.
			AppExeMain.getInstance().viewPositions.put(editText, tabOrder.intValue());
		}
		if (model.containsKey("voiceRecognizable")) {
			voiceRecognizable = PropertyReader.getBoolean(model, "voiceRecognizable");
		}
		if (model.containsKey("font")) {
			font = PageUtils.parseFont((JsonObject) model.get("font"));
			// Vertical alignment is kept in font.lineSpacing, and horizontal alignment is read
			// from the font's fontFamily value; applyGravity combines the two.
			if (model.containsKey("verticalAlignment")) {
				font.lineSpacing = verticalGravityOf(PageUtils.getFormValue(model, "verticalAlignment"));
			} else {
				font.lineSpacing = Gravity.TOP;
			}
			gravity = horizontalGravityOf(font.fontFamily);
		} else {
			// Without a font, the control uses 12-point, centred, top-aligned defaults.
			font = new UIAttributes.Font();
			font.fontName = "normal";
			font.fontSize = 12.0f;
			font.fontFamily = "center";
			gravity = horizontalGravityOf("center");
			font.lineSpacing = Gravity.TOP;
			font.fontStyle = Color.BLACK;
		}
		if (model.containsKey("borderWeight")) {
			borderWeight = PropertyReader.getInt(model, "borderWeight");
		}
		if (model.containsKey("borderColor")) {
			JsonObject alphaElement = (JsonObject) model.get("borderColor");
			borderAlpha = PropertyReader.getInt(alphaElement, "alpha");
			borderColor = PropertyReader.getBorderColor(model, 0);
		}
		if (model.containsKey("cornerRadius")) {
			cornerRadius = PropertyReader.getInt(model, "cornerRadius");
		}
		if (model.containsKey("numeric")) {
			numeric = PropertyReader.getBoolean(model, "numeric");
		}
		if (model.containsKey("numberFormat")) {
			numberFormat = PropertyReader.readNumberFormat(model);
		}
		if (model.containsKey("numberDataType")) {
			numberDataType = PropertyReader.readNumberDataType(model);
		}
		if (model.containsKey("numDisplayFormat")) {
			numDisplayFormat = PropertyReader.readNumDisplayFormat(model);
		}
		if (model.containsKey("dateFormat")) {
			dateFormatOption1 = PropertyReader.readDateFormat(model);
		}
		if (model.containsKey("customDateFormat")) {
			customDateFormat = PropertyReader.readCustomDateFormat(model);
		}
		if (model.containsKey("displayFormat")) {
			displayFormat = PropertyReader.readDisplayFormat(model);
		}
		if (model.containsKey("dateDisplay")) {
			dateDisplay = PropertyReader.readDateDisplay(model);
		}
		if (model.containsKey("placeholder")) {
			placeholder = PropertyReader.readPlaceholder(model);
			placeholder = (placeholder != null) ? AppMgr.getInstance().translate(placeholder) : null;
		}
		if (model.containsKey("secure")) {
			secure = PropertyReader.readSecure(model);
		}

		// overrides set for this control by name
		if (MobGadget.objectNames != null) {
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				String controlName = MobGadget.objectNames.get(i);
				// Override names may hold placeholders, which are resolved from page data before
				// being compared with this control's name.
				if (PageUtils.containsDatePlaceholder(controlName)) {
					controlName = PageUtils.resolveValue(pageContext.getPageData(), controlName, null);
				}
				if (uiName.equalsIgnoreCase(controlName)) {
					if ("numberFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						numberFormat = MobGadget.objectValues.get(i);
					}
					if ("numberDataType".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						numberDataType = MobGadget.objectValues.get(i);
					}
					if ("numDisplayFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						numDisplayFormat = MobGadget.objectValues.get(i);
					}
					if ("editable".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						editable = Boolean.parseBoolean(MobGadget.objectValues.get(i));
					}
					if ("secure".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						secure = Boolean.parseBoolean(MobGadget.objectValues.get(i));
					}
					if ("dateFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						dateFormatOption1 = MobGadget.objectValues.get(i);
					}
					if ("customDateFormat".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						customDateFormat = MobGadget.objectValues.get(i);
					}
					if ("refFileURL".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						refFileUrl = PageUtils.fetchUrlContent(MobGadget.objectValues.get(i));
					}
					if ("minRange".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						minRange = MobGadget.objectValues.get(i);
					}
					if ("maxRange".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						maxRange = MobGadget.objectValues.get(i);
					}
					// Any value other than "false" hides the reference file.
					if ("RefFileHidden".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						if (MobGadget.objectValues.get(i).equalsIgnoreCase("false")) {
							refFileHidden = false;
						} else {
							refFileHidden = true;
						}
					}
					if ("placeholder".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						placeholder = MobGadget.objectValues.get(i);
					}
					if ("verticalAlignment".equalsIgnoreCase(MobGadget.objectProperties.get(i)) || "font.textAlignment".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
						textAlignment = MobGadget.objectValues.get(i);
					}
				}
			}
		}
		// Rotation comes from the frame and is applied in the constructor.
		if (model.containsKey("frame")) {
			JsonObject frameElement = (JsonObject) model.get("frame");
			if (frameElement.containsKey("rotation")) {
				NumberValue rotationNumber = (NumberValue) frameElement.get("rotation");
				rotation = (float) rotationNumber.doubleValue();
			}
		}
	}

	/**
	 * In data transfer mode, the watcher ignores the first text change after it is attached.
	 */
	private void setTextChangedListener(PageContext pageLayout) {
		if (PageNavigator.dataTransferEnabled) {
			internalUpdate = true;
		} else {
			internalUpdate = false;
		}
		editText.addTextChangedListener(createTextWatcher(null, 0, false, pageLayout));
	}

	/**
	 * Format precedence is customDateFormat, then dateDisplay, then dateFormat, which stays
	 * FormatNotSet when none was given.
	 */
	private void createDateFormatter() {
		if (customDateFormat != null) {
			dateFormatter = new DateFormatter(customDateFormat, "custom");
		} else if (dateDisplay != null) {
			dateFormatter = new DateFormatter(dateDisplay, "custom");
		} else {
			dateFormatter = new DateFormatter(dateFormatOption1, "date");
		}
	}

	/**
	 * Applies type-specific settings. TextView and NumericField read editable and refFileHidden,
	 * and a project-name check combined with listed pages or control names forces editable;
	 * NumericField is single-line, TextView multi-line. TextField reads editable and is
	 * single-line. refreshAppearance calls this again.
	 */
	private void applyInputSettings() {
		if (baseProperties.getName().equalsIgnoreCase("TextView")
				|| baseProperties.getName().equalsIgnoreCase("NumericField")) {
			if (model.containsKey("RefFileHidden")) {
				refFileHidden = PropertyReader.getBoolean(model, "RefFileHidden");
			}
			if (model.containsKey("editable")) {
				editable = PropertyReader.readEditable(model);
				try {
					if (AppMgr.getInstance().getProjectName().contains("clientalpha") || AppMgr.getInstance().getProjectName().contains("CLIENTALPHA")) {
						if (pageContext.getPageID().equalsIgnoreCase("page_28522") || pageContext.getPageID().equalsIgnoreCase("page_29240") || uiName.equalsIgnoreCase("question") || uiName.equalsIgnoreCase("TextView_0")) {
							editable = true;
						}
					}
				} catch (Exception e) {
				}
				editText.setEnabled(editable);
			}
			if (!baseProperties.getName().equalsIgnoreCase("NumericField")) {
				editText.setSingleLine(false);
				textView.setSingleLine(false);
			} else {
				editText.setSingleLine(true);
				textView.setSingleLine(true);
			}
		} else if (baseProperties.getName().equalsIgnoreCase("TextField")) {
			int screenWidth = ScreenAdapter.getInstance().getScreenWidth();
			int screenHeight = ScreenAdapter.getInstance().getScreenHeight();
			// On a 240 by 320 screen, fonts of size 12 or more shrink by 5 on each call, e.g. 14
			// becomes 9.
			if ((screenWidth == 240) && (screenHeight == 320) && font.fontSize >= 12) {
				font.fontSize = font.fontSize - 5;
			}
			if (model.containsKey("editable")) {
				editable = PropertyReader.readEditable(model);
				editText.setEnabled(editable);
			}
			editText.setSingleLine(true);
			textView.setSingleLine(true);
		}
		PageUtils.applyScaledFont(this, font, baseProperties.getFrame().height, editText.getText().toString());
		PageUtils.applyScaledFont(textView, font, baseProperties.getFrame().height, textView.getText().toString());
		String underline = PageUtils.getFormValue(model, "underline");

		if (model.containsKey("underline") && underline.equalsIgnoreCase("true")) {
			editText.setPaintFlags(editText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			textView.setPaintFlags(editText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		String strikeout = PageUtils.getFormValue(model, "strikeout");

		if (model.containsKey("strikeout") && strikeout.equalsIgnoreCase("true")) {
			editText.setPaintFlags(editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			textView.setPaintFlags(editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		// A custom keyboard type gets a new dialog.
		if (!keyboardType.equalsIgnoreCase("Default")) {
			configureKeyboardDialog();
		}
	}

	private void createNumberFormatter() {
		numberFormatter = new NumberFormatter(numberFormat, numberDataType, numDisplayFormat);
	}

	/**
	 * Only editable fields take a placeholder and return 1; read-only ones return -1.
	 */
	public int setPlaceholder(String text) {
		if (editable) {
			placeholder = text;
			placeholder = (text != null) ? AppMgr.getInstance().translate(placeholder) : null;
			editText.setHint(placeholder);
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Turns a bound value into displayed text. It returns 1, or -1 when a step failed, a number
	 * could not be formatted, or a numeric field got non-numeric text. The order is placeholder
	 * resolution, number or date formatting, escape and trim handling, @@ functions, the input
	 * mask for data-bound text, then display and storage.
	 */
	public int setTextFromData(String data, PageContext pageLayout) {
		formatApplied = false;
		String text;

		try {
			// A model value of __NUMREC__ replaces the incoming data.
			if (PropertyReader.readValue(model).equalsIgnoreCase("__NUMREC__")) {
				text = PropertyReader.readValue(model);
			} else {
				text = data;
			}
		} catch (Exception e) {
			text = data;
		}

		if (text != null && PageUtils.containsDatePlaceholder(text) && !text.contains("@@REGEXP_LIKE")) {
			// Bracketed lists that contain a comma are left unresolved for two named apps.
			if (text.startsWith("[") && text.contains(",")) {
				if (AppMgr.getInstance().getAppName().toLowerCase().contains("wellness") || AppMgr.getInstance().getAppName().toLowerCase().contains("clientbeta")) {

				} else {
					text = PageUtils.resolveValue(pageLayout.getPageData(), text, null);
				}
			} else {
				text = PageUtils.resolveValue(pageLayout.getPageData(), text, null);
			}
		}
		int textSetFlag = 1;
		String textFormatter = null;
		// Three routes. Non-custom formats without the numeric DateNumber display use the number
		// formatter or __NOW__ handling. Numeric DateNumber fields and custom date formats convert
		// date-like text through the date formatter, and their text without -, / or : becomes
		// empty.
		if (dateFormat == null || !dateFormat.equalsIgnoreCase("custom")) {
			if (!numeric || displayFormat == null || !displayFormat.equalsIgnoreCase("DateNumber")) {
				if (text != null && PlaceholderResolver.isSubstitutable(text) && !text.contains("@@REGEXP_LIKE")) {
					text = PlaceholderResolver.resolve(text, model);
				} else if (text != null && PageUtils.containsDatePlaceholder(text) && !text.contains("@@REGEXP_LIKE")) {
					if (text.startsWith("[") && text.contains(",")) {
						if (AppMgr.getInstance().getAppName().toLowerCase().contains("wellness") || AppMgr.getInstance().getAppName().toLowerCase().contains("clientbeta")) {

						} else {
							text = PageUtils.resolveValue(pageLayout.getPageData(), text, null);
						}
					} else {
						text = PageUtils.resolveValue(pageLayout.getPageData(), text, null);
					}
				}
				baseProperties.setLabel(text);
				try {
					if (numberFormatter.isEnabled()) {
						try {
							textFormatter = numberFormatter.format(text);

							// A FormatError result returns -1 before any text is written.
							if (textFormatter.equalsIgnoreCase("FormatError"))
								return -1;
						} catch (Exception e) {
							textSetFlag = -1;
						}
					} else {
						if (text.contains("-") || text.contains("/") || text.contains(":") || (text.contains("__NOW__") && !text.contains("@@REGEXP_LIKE"))) {
							if (dateFormatter.isEnabled() && text.contains("__NOW__")) {
								text = dateFormatter.format(DateFormatter.now());
							} else if (!dateFormatter.isEnabled() && text.contains("__NOW__") && !text.contains("@@") && !text.contains("@@REGEXP_LIKE")) {
								text = DateFormatter.now();
							}
						}
					}
				} catch (Exception e) {
				}
			} else {
				if (text.equalsIgnoreCase("__NOW__")) {
					textFormatter = dateFormatter.formatter.format(new Date());
				} else if (text.contains("-") || text.contains("/") || text.contains(":")) {
					if (PageUtils.containsDatePlaceholder(text)) {
						text = PageUtils.resolveValue(pageLayout.getPageData(), text, null);
					}
					try {
						textFormatter = dateFormatter.convert(text, dateDisplay, dateDataType);
					} catch (Exception e) {
					}
				} else {
					text = "";
				}
			}
		} else {
			if (text.equalsIgnoreCase("__NOW__")) {
				textFormatter = dateFormatter.formatter.format(new Date());
			} else if (text.contains("-") || text.contains("/") || text.contains(":")) {
				if (PageUtils.containsDatePlaceholder(text)) {
					text = PageUtils.resolveValue(pageLayout.getPageData(), text, null);
				}
				try {
					textFormatter = dateFormatter.convert(text, customDateFormat, dateDataType);
				} catch (Exception e) {
				}
			} else {
				text = "";
			}
		}
		try {
			// A literal backslash-n in the data becomes a real line separator.
			text = text.replace("\\n", System.getProperty("line.separator"));
		} catch (Exception e) {
		}

		try {
			if (model.containsKey("trim") && PageUtils.getFormValue(model, "trim").equalsIgnoreCase("true")) {
				text = text.trim();
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}

		try {
			if (model.containsKey("autocapitalizationType")) {
				PageUtils.setCurrentPage(PageUtils.getFormValue(model, "autocapitalizationType"));
				text = PageUtils.resolveTextForView(MobEditText.class, text, pageLayout);
			}
		} catch (Exception e) {
		}

		// The @@ functions run in this fixed order, each on the previous result; a failing one
		// keeps the text so far and marks the result -1.
		PageUtils appUtils = new PageUtils();
		try {
			if (text.contains("@@REGEXP_LIKE")) {
				text = "" + appUtils.regexLike(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@LOWER")) {
				text = appUtils.lowerCase(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@UPPER")) {
				text = appUtils.getParamValue(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@STRINGLENGTH")) {
				text = appUtils.evalLength(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@CHARINDEX")) {
				text = "" + appUtils.charIndex(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@CHR")) {
				text = appUtils.chr(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@ASCII")) {
				text = appUtils.charCode(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@REPLACE")) {
				text = appUtils.evalReplace(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@SUBSTR")) {
				text = appUtils.evalSubstring(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@RPAD")) {
				text = appUtils.pad(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@CONCAT")) {
				text = appUtils.unwrapConcat(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@YEAR") || text.contains("@@year")
					|| text.contains("@@MONTH") || text.contains("@@month")
					|| text.contains("@@DAY") || text.contains("@@day")
					|| text.contains("@@HOUR") || text.contains("@@hour")
					|| text.contains("@@MINUTE") || text.contains("@@minute")
					|| text.contains("@@SECOND") || text.contains("@@second")) {
				text = appUtils.formatTemplate(text).toString();
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@DATEDIFF")) {
				text = "" + appUtils.dateDiff(text, pageLayout.getPageData());
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@PREV_DATE")) {
				text = appUtils.getPreviousDay(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@NEXT_DATE")) {
				text = appUtils.getNextDay(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@WEEK")) {
				text = "" + appUtils.weekOfDate(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@DOW")) {
				text = appUtils.getDayOfWeekIndex(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@WOM")) {
				text = appUtils.getWeekOfYear(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@DOM")) {
				text = appUtils.getDayOfWeekName(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@MOD")) {
				text = appUtils.mod(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}
		try {
			if (text.contains("@@FLOOR")) {
				text = appUtils.floor(text);
			}
		} catch (Exception e) {
			textSetFlag = -1;
		}

		// apply the input mask to text set from a bound value
		try {
			// Mask letters take the next matching character and skip the rest: "123456" under
			// "999-999" gives "123-456", and "(12) 34" under "9999" gives "1234". '-' is always
			// written, so "12" under "99-99" gives "12-", and mask characters without a case, such
			// as '/', add nothing.
			if (userInput && !text.equalsIgnoreCase("")) {

				if (inputFormat != null && !inputFormat.equalsIgnoreCase("") && !inputFormat.contains("@@REGEXP_LIKE")) {
					formatApplied = true;
					char[] characters = text.toCharArray();
					text = "";
					for (int i = 0; i < inputFormat.length(); i++) {
						switch (inputFormat.charAt(i)) {
							case '#':
								while (characters.length > 0) {
									if (Character.isLetter(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else if (Character.isDigit(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case '-':
								text = text.concat("-");
								break;
							case '1':
								while (characters.length > 0) {
									if (Character.isDigit(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case '7':
								while (characters.length > 0) {
									if (Character.isDigit(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case '9':
								while (characters.length > 0) {
									if (Character.isDigit(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case 'M':
								while (characters.length > 0) {
									if (Character.isDigit(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case 'Z':
								while (characters.length > 0) {
									if (Character.isLetter(characters[0]) && Character.isUpperCase(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case '^':
								while (characters.length > 0) {
									if (Character.isLetter(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case 'd':
								while (characters.length > 0) {
									if (Character.isDigit(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case 'm':
								while (characters.length > 0) {
									if (Character.isDigit(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case 'y':
								while (characters.length > 0) {
									if (Character.isDigit(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
							case 'z':
								while (characters.length > 0) {
									if (Character.isLetter(characters[0]) && Character.isLowerCase(characters[0])) {
										text = text.concat("" + characters[0]);
										characters = Arrays.copyOfRange(characters, 1, characters.length);
										break;
									} else {
										characters = Arrays.copyOfRange(characters, 1, characters.length);
									}
								}
								break;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// For numeric fields, unresolved placeholders are shown as they are. Text that is not an
		// integer or decimal, such as "abc", is cleared and returns -1 unless the DateNumber
		// display applies. Numbers such as "12", ".5" or "-3.25" are shown translated, or their
		// formatted form is.
		if (numeric) {
			if (PlaceholderResolver.isSubstitutable(text)) {
				if (textFormatter == null) {
					setTextEnabled(text);
					textView.setText(text);
				} else if (displayFormat == null || !displayFormat.equalsIgnoreCase("DateNumber")) {
					setTextEnabled(text);
					textView.setText(text);
				} else if (textFormatter.equals(text)) {
					text = AppMgr.getInstance().translate(text);
					setTextEnabled(text);
					textView.setText(text);
				} else {
					textFormatter = AppMgr.getInstance().translate(textFormatter);
					setTextEnabled(textFormatter);
					textView.setText(textFormatter);
				}
			} else if (!text.matches("^\\d+$") && !text.matches("\\d*\\.\\d+")
					&& !text.matches("(-?[0-9]+)")
					&& !text.matches("^-?[0-9]\\d*(\\.\\d+)?$")) {
				if (displayFormat == null || !displayFormat.equalsIgnoreCase("DateNumber")) {
					// Empty input is also cleared but keeps the success result.
					boolean wasEmpty = text.equalsIgnoreCase("");
					setTextEnabled("");
					if (!wasEmpty) {
						textView.setText("");
						return -1;
					}
					textView.setText("");
				} else if (textFormatter == null || textFormatter.equals(text)) {
					text = AppMgr.getInstance().translate(text);
					setTextEnabled(text);
					textView.setText(text);
				} else {
					textFormatter = AppMgr.getInstance().translate(textFormatter);
					setTextEnabled(textFormatter);
					textView.setText(textFormatter);
				}
			} else if (textFormatter == null || textFormatter.equals(text)) {
				text = AppMgr.getInstance().translate(text);
				setTextEnabled(text);
				textView.setText(text);
			} else {
				textFormatter = AppMgr.getInstance().translate(textFormatter);
				setTextEnabled(textFormatter);
				textView.setText(textFormatter);
			}
		} else {
			if (textFormatter == null || textFormatter.equals(text)) {
				text = AppMgr.getInstance().translate(text);
				setTextEnabled(text);
				textView.setText(text);
			} else {
				textFormatter = AppMgr.getInstance().translate(textFormatter);
				setTextEnabled(textFormatter);
				textView.setText(textFormatter);
			}
		}

		// A placeholder still unresolved, with no formatter result, leaves the field empty.
		if (textFormatter == null && PlaceholderResolver.isSubstitutable(text)) {
			setTextEnabled("");
		}
		if (pageLayout != null) {
			// The formatted value is stored when there is one; otherwise the final text is.
			String dataValue = (textFormatter != null) ? textFormatter : text;
			try {
				PageUtils.setPageValue(pageLayout, uiName, new StringValue(dataValue));
				pageLayout.putUpdatedData(uiName, new StringValue(dataValue));
			} catch (Exception e) {
			}
		}
		return textSetFlag;
	}

	/**
	 * Sets data with the watcher detached, so no masks, page writes or DidChange actions follow.
	 */
	public int resetTextFromData(String string, PageContext pageLayout) {
		detachWatcher(textWatcher);
		int result = setTextFromData(string, pageLayout);
		reattachWatcher(textWatcher);
		return result;
	}

	/**
	 * After hiding the keypad, waits 100 ms, then sets a text input type (multi-line for TextView
	 * and NumericField) and asks for the system keyboard with the cursor at the end.
	 */
	public void showKeyboard() {
		hideKeyboardDialogSafely();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (baseProperties.getName().equalsIgnoreCase("TextView") || baseProperties.getName().equalsIgnoreCase("NumericField")) {
					editText.setSingleLine(false);
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				} else {
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				InputMethodManager imm = (InputMethodManager) AppExeMain.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				editText.setSelection(editText.getText().toString().length());
			}
		}, 100);
	}

	/**
	 * After 100 ms the TextView gets this width with wrapped height, and the input settings and
	 * background are applied again.
	 */
	public void setTextViewWidth(final int width) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(params);
				refreshAppearance();
				textView.refreshDrawableState();
			}
		}, 100);
	}

	/**
	 * Adds the watcher back only after a detach, which keeps it registered once.
	 */
	public void reattachWatcher(TextWatcher watcher) {
		if (watcherDetached) {
			editText.addTextChangedListener(watcher);
			watcherDetached = false;
		}
	}

	/**
	 * Multi-line types also get a line separator appended to the text on each call.
	 */
	public void applyInputType() {
		if (baseProperties.getName().equalsIgnoreCase("TextView") || baseProperties.getName().equalsIgnoreCase("NumericField")) {
			editText.setSingleLine(false);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editText.append(System.getProperty("line.separator"));
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}

	/**
	 * Appends to the visible text and passes the result through setTextFromData, so formatting and
	 * masks apply to the whole string. The editable path detaches the watcher and moves the caret
	 * to the end; both paths store the page value and return 1.
	 */
	public int appendText(String text, PageContext pageLayout) {
		if (editable) {
			String oldText = editText.getText().toString();
			if (oldText == null) {
				return -1;
			}

			String newString = oldText.concat(text);
			detachWatcher(textWatcher);
			setTextFromData(newString, pageLayout);
			try {
				editText.setSelection(newString.length());
			} catch (Exception e) {
			}
			PageUtils.setPageValue(pageLayout, uiName, new StringValue(editText.getText().toString()));
			reattachWatcher(textWatcher);
		} else {
			String oldText = textView.getText().toString();
			if (oldText == null) {
				return -1;
			}

			setTextFromData(oldText.concat(text), pageLayout);

			PageUtils.setPageValue(pageLayout, uiName, new StringValue(textView.getText().toString()));
		}
		return 1;
	}

	/**
	 * Counts a mask made only of 9s: "9999" gives 4, while "99-99" gives -1.
	 */
	int countDigitPlaceholders(String format) {
		if (format.matches("[9]+")) {
			return format.length();
		}
		return -1;
	}

	// rebuilds date/time input typed against the mask and clamps each field to a valid range
	String formatDateInput(String s, String previousString, Calendar selectedDate) {
		String text = s;
		String result = "";
		// Growth within the mask: a typed digit at a y, m, d, h or s position is appended to the
		// previously accepted text, and any other character is dropped.
		if ((s.length() <= inputFormat.length()) && (previousString.length() <= s.length()) && previousString.length() < editText.getSelectionEnd()) {
			if (Character.isDigit(s.charAt(s.length() - 1)) && (Character.toString(inputFormat.charAt(s.length() - 1)).equalsIgnoreCase("y") || Character.toString(inputFormat.charAt(s.length() - 1)).equalsIgnoreCase("m") || Character.toString(inputFormat.charAt(s.length() - 1)).equalsIgnoreCase("d") ||
					Character.toString(inputFormat.charAt(s.length() - 1)).equalsIgnoreCase("h") || Character.toString(inputFormat.charAt(s.length() - 1)).equalsIgnoreCase("s"))) {
				text = previousString + s.charAt(s.length() - 1);
			} else if (!Character.isLetter(s.charAt(s.length() - 1))) {
				text = previousString;
			} else {
				text = previousString + "";
			}
			selectionIndex = text.length();
		} else if (s.length() <= inputFormat.length() && (previousString.length() > s.length() || previousString.length() > editText.getSelectionEnd())) {
			if ((editText.getSelectionEnd() <= 0 || !Character.isDigit(s.charAt(s.length() - 1)))
					&& (s.charAt(s.length() - 1) != ',' && s.charAt(s.length() - 1) != '-' && s.charAt(s.length() - 1) != '.'
					&& s.charAt(s.length() - 1) != '/' && s.charAt(s.length() - 1) != ':' && s.charAt(s.length() - 1) != ' '
					|| !Character.isDigit(s.charAt(s.length() - 2)))) {
				text = "" + previousString;
			}
			selectionIndex = editText.getText().length();
		} else {
			// Text longer than the mask restores the previous text unless it ends in a separator
			// right after a digit.
			if (s.charAt(s.length() - 1) != ',' && s.charAt(s.length() - 1) != '-' && s.charAt(s.length() - 1) != '.'
					&& s.charAt(s.length() - 1) != '/' && s.charAt(s.length() - 1) != ':' && s.charAt(s.length() - 1) != ' '
					|| !Character.isDigit(s.charAt(s.length() - 2))) {
				text = previousString + "";
			}
			selectionIndex = text.length();
		}

		try {
			// Complete values are clamped field by field: month at most 12, year between 1000 and
			// 9999, day at most the month's length, hour at most 23, minute and second at most 59.
			Calendar calcDate = selectedDate;
			if ((text.length() == 10) && (inputFormat.contains("YYYY-MM-DD") || inputFormat.contains("yyyy-MM-dd") || inputFormat.contains("yyyy/MM/dd") || inputFormat.contains("yyyy.MM.dd") || inputFormat.contains("YYYY/MM/DD") || inputFormat.contains("YYYY.MM.DD"))) {
				// The separator comes from the mask: a dash, a slash, or otherwise a dot.
				String[] inputGroups = text.split((inputFormat.contains("YYYY-MM-DD") || inputFormat.contains("yyyy-MM-dd")) ? "-" : (inputFormat.contains("YYYY/MM/DD") || inputFormat.contains("yyyy/MM/dd")) ? "/" : "\\.");
				int inputYear = Integer.parseInt(inputGroups[0]);
				int inputMonthOfYear = Integer.parseInt(inputGroups[1]);
				int inputDay = Integer.parseInt(inputGroups[2]);
				if (inputMonthOfYear > 12) {
					inputMonthOfYear = 12;
				}
				calcDate.set(Calendar.MONTH, inputMonthOfYear - 1);
				if (inputYear < 1000) {
					inputYear = 1000;
				} else if (inputYear > 9999) {
					inputYear = 9999;
				}

				calcDate.set(Calendar.YEAR, inputYear);

				if (inputDay > calcDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					inputDay = calcDate.getActualMaximum(Calendar.DAY_OF_MONTH);
				}
				text = String.format("%02d%02d%02d", inputYear, inputMonthOfYear, inputDay);

				if (inputFormat.contains("YYYY-MM-DD") || inputFormat.contains("yyyy-MM-dd")) {
					text = String.format("%s-%s-%s", text.substring(0, 4), text.substring(4, 6), text.substring(6, 8));
				} else if (inputFormat.contains("YYYY/MM/DD") || inputFormat.contains("yyyy/MM/dd")) {
					text = String.format("%s/%s/%s", text.substring(0, 4), text.substring(4, 6), text.substring(6, 8));
				} else if (inputFormat.contains("YYYY.MM.DD") || inputFormat.contains("yyyy.MM.dd")) {
					text = text.substring(0, 4) + "." + text.substring(4, 6) + "." + text.substring(6, 8);
				}

			} else if ((text.length() == 10) && (inputFormat.contains("dd/MM/yyyy") || inputFormat.contains("dd-MM-yyyy") ||
					inputFormat.contains("DD-MM-YYYY") || inputFormat.contains("DD/MM/YYYY") || inputFormat.contains("DD.MM.YYYY"))) {
				String[] inputGroups = text.split((inputFormat.contains("DD-MM-YYYY") || inputFormat.contains("dd-MM-yyyy")) ? "-" : (inputFormat.contains("DD/MM/YYYY") || inputFormat.contains("dd/MM/yyyy")) ? "/" : "\\.");

				int inputDay = Integer.parseInt(inputGroups[0]);
				int inputMonthOfYear = Integer.parseInt(inputGroups[1]);
				int inputYear = Integer.parseInt(inputGroups[2]);
				if (inputMonthOfYear > 12) {
					inputMonthOfYear = 12;
				}
				calcDate.set(Calendar.MONTH, inputMonthOfYear - 1);
				if (inputYear < 1000) {
					inputYear = 1000;
				} else if (inputYear > 9999) {
					inputYear = 9999;
				}
				calcDate.set(Calendar.YEAR, inputYear);

				if (inputDay > calcDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					inputDay = calcDate.getActualMaximum(Calendar.DAY_OF_MONTH);
				}
				text = String.format("%02d%02d%02d", inputDay, inputMonthOfYear, inputYear);

				if (inputFormat.contains("DD-MM-YYYY") || inputFormat.contains("dd-MM-yyyy")) {
					text = String.format("%s-%s-%s", text.substring(0, 2), text.substring(2, 4), text.substring(4, 8));
				} else if (inputFormat.contains("DD/MM/YYYY") || inputFormat.contains("dd/MM/yyyy")) {
					text = String.format("%s/%s/%s", text.substring(0, 2), text.substring(2, 4), text.substring(4, 8));
				} else if (inputFormat.contains("DD.MM.YYYY") || inputFormat.contains("dd.MM.yyyy")) {
					text = text.substring(0, 2) + "." + text.substring(2, 4) + "." + text.substring(4, 8);
				}

			} else if ((text.length() == 8) && (inputFormat.equalsIgnoreCase("HH:mm:SS") || inputFormat.equalsIgnoreCase("hh:mm:ss"))) {
				String[] inputGroups = text.split("\\:");
				int inputHour = Integer.parseInt(inputGroups[0]);
				int inputMin = Integer.parseInt(inputGroups[1]);
				int inputSec = Integer.parseInt(inputGroups[2]);
				if (inputHour > calcDate.getActualMaximum(Calendar.HOUR_OF_DAY)) {
					inputHour = calcDate.getActualMaximum(Calendar.HOUR_OF_DAY);
				}
				if (inputMin > calcDate.getActualMaximum(Calendar.MINUTE)) {
					inputMin = calcDate.getActualMaximum(Calendar.MINUTE);
				}
				if (inputSec > calcDate.getActualMaximum(Calendar.SECOND)) {
					inputSec = calcDate.getActualMaximum(Calendar.SECOND);
				}
				text = String.format("%02d%02d%02d", inputHour, inputMin, inputSec);

				text = String.format("%s:%s:%s", text.substring(0, 2), text.substring(2, 4), text.substring(4, 6));

			} else if ((text.length() == 19) && (inputFormat.equalsIgnoreCase("yyyy/MM/dd HH:mm:ss") || inputFormat.equalsIgnoreCase("YYYY/MM/DD HH:mm:SS") || inputFormat.equalsIgnoreCase("YYYY-MM-DD HH:mm:SS") || inputFormat.equalsIgnoreCase("yyyy-MM-dd HH:mm:ss"))) {

				int inputYear = Integer.parseInt(text.substring(0, 4));
				int inputMonthOfYear = Integer.parseInt(text.substring(5, 7));
				int inputDay = Integer.parseInt(text.substring(8, 10));
				int inputHour = Integer.parseInt(text.substring(11, 13));
				int inputMins = Integer.parseInt(text.substring(14, 16));
				int inputSecs = Integer.parseInt(text.substring(17, 19));

				inputMonthOfYear = (inputMonthOfYear > 12) ? 12 : inputMonthOfYear;
				calcDate.set(Calendar.MONTH, inputMonthOfYear - 1);
				inputYear = (inputYear < 1000) ? 1000 : ((inputYear > 9999) ? 9999 : inputYear);
				calcDate.set(Calendar.YEAR, inputYear);
				inputDay = (inputDay > calcDate.getActualMaximum(Calendar.DAY_OF_MONTH)) ? calcDate.getActualMaximum(Calendar.DAY_OF_MONTH) : inputDay;
				inputHour = (inputHour > calcDate.getActualMaximum(Calendar.HOUR_OF_DAY)) ? calcDate.getActualMaximum(Calendar.HOUR_OF_DAY) : inputHour;
				inputMins = (inputMins > calcDate.getActualMaximum(Calendar.MINUTE)) ? calcDate.getActualMaximum(Calendar.MINUTE) : inputMins;
				inputSecs = (inputSecs > calcDate.getActualMaximum(Calendar.SECOND)) ? calcDate.getActualMaximum(Calendar.SECOND) : inputSecs;

				text = String.format("%02d%02d%02d%02d%02d%02d", inputYear, inputMonthOfYear, inputDay, inputHour, inputMins, inputSecs);
				if (inputFormat.equalsIgnoreCase("YYYY/MM/DD HH:mm:SS") || inputFormat.equalsIgnoreCase("yyyy/MM/dd HH:mm:ss")) {
					text = String.format("%s/%s/%s %s:%s:%s", text.substring(0, 4), text.substring(4, 6), text.substring(6, 8), text.substring(8, 10), text.substring(10, 12), text.substring(12, 14));
				} else if (inputFormat.equalsIgnoreCase("YYYY-MM-DD HH:mm:SS") || inputFormat.equalsIgnoreCase("yyyy-MM-dd HH:mm:ss")) {
					text = String.format("%s-%s-%s %s:%s:%s", text.substring(0, 4), text.substring(4, 6), text.substring(6, 8), text.substring(8, 10), text.substring(10, 12), text.substring(12, 14));
				}

			} else if ((text.length() == 2) && (inputFormat.equals("MM") || inputFormat.equals("dd")
					|| inputFormat.equals("DD") || inputFormat.equals("HH")
					|| inputFormat.equals("hh") || inputFormat.equals("mm")
					|| inputFormat.equals("SS") || inputFormat.equals("ss"))) {

				if (inputFormat.equals("MM")) {
					int inputMonthOfYear = Integer.parseInt(text.substring(0, 2));
					inputMonthOfYear = (inputMonthOfYear > 12) ? 12 : inputMonthOfYear;
					calcDate.set(Calendar.MONTH, inputMonthOfYear - 1);
					text = String.format("%02d", inputMonthOfYear);
				} else if (inputFormat.equals("DD") || inputFormat.equals("dd")) {
					int inputDay = Integer.parseInt(text.substring(0, 2));
					inputDay = (inputDay > (calcDate.getActualMaximum(Calendar.DAY_OF_MONTH) + 1))
							? (calcDate.getActualMaximum(Calendar.DAY_OF_MONTH) + 1) : inputDay;
					text = String.format("%02d", inputDay);
				} else if (inputFormat.equals("HH") || inputFormat.equals("hh")) {
					int inputHour = Integer.parseInt(text.substring(0, 2));
					inputHour = (inputHour > calcDate.getActualMaximum(Calendar.HOUR_OF_DAY))
							? calcDate.getActualMaximum(Calendar.HOUR_OF_DAY) : inputHour;
					text = String.format("%02d", inputHour);
				} else if (inputFormat.equals("mm")) {
					int inputMin = Integer.parseInt(text.substring(0, 2));
					inputMin = (inputMin > calcDate.getActualMaximum(Calendar.MINUTE))
							? calcDate.getActualMaximum(Calendar.MINUTE) : inputMin;
					text = String.format("%02d", inputMin);
				} else if (inputFormat.equals("SS") || inputFormat.equals("ss")) {
					int inputSec = Integer.parseInt(text.substring(0, 2));
					inputSec = (inputSec > calcDate.getActualMaximum(Calendar.SECOND))
							? calcDate.getActualMaximum(Calendar.SECOND) : inputSec;
					text = String.format("%02d", inputSec);
				}

			} else if ((text.length() == 4) && (inputFormat.equals("YYYY") || inputFormat.equals("yyyy"))) {

				if (inputFormat.equals("YYYY") || inputFormat.equals("yyyy")) {
					int inputYear = Integer.parseInt(text.substring(0, 4));
					inputYear = (inputYear > 9999) ? 9999 : ((inputYear < 1000) ? 1000 : inputYear);
					calcDate.set(Calendar.YEAR, inputYear);
					text = String.format("%02d", inputYear);
				}

			} else if ((text.length() == 5) && (inputFormat.equalsIgnoreCase("HH:mm") || inputFormat.equalsIgnoreCase("hh:mm"))) {
				// For example, "25:70" under hh:mm becomes "23:59".
				String[] inputGroups = text.split("\\:");
				int inputHour = Integer.parseInt(inputGroups[0]);
				int inputMin = Integer.parseInt(inputGroups[1]);
				if (inputHour > calcDate.getActualMaximum(Calendar.HOUR_OF_DAY)) {
					inputHour = calcDate.getActualMaximum(Calendar.HOUR_OF_DAY);
				}
				if (inputMin > calcDate.getActualMaximum(Calendar.MINUTE)) {
					inputMin = calcDate.getActualMaximum(Calendar.MINUTE);
				}
				text = String.format("%02d%02d", inputHour, inputMin);
				text = String.format("%s:%s", text.substring(0, 2), text.substring(2, 4));
			}
			// Any parse failure leaves the result empty, so the watcher clears the field.
			result = text;
		} catch (Exception e) {
		}
		return result;
	}

	// moves the page up while the keypad dialog covers a field near the bottom of the window
	void adjustKeyboardPosition(boolean isMoving) {
		// A field below the fixed y threshold moves the page up by a fixed offset while the dialog
		// shows, and back when called with false. Otherwise, the page resets to 0 only when a
		// dialog exists and is hidden; a missing or showing dialog leaves the page where it is.
		int[] location = new int[2];
		editText.getLocationInWindow(location);
		int yCoordinate = location[1];
		if (yCoordinate > 1500) {
			if (keyboardDialog != null && keyboardDialog.isShowing()) {
				PageUtils.getCurrentPage().getPageView().setY(isMoving ? -300.0f : 0.0f);
				return;
			}
			if (keyboardDialog == null || keyboardDialog.isShowing()) {
				return;
			}
		} else if (keyboardDialog == null || keyboardDialog.isShowing()) {
			return;
		}
		PageUtils.getCurrentPage().getPageView().setY(0.0f);
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public boolean getEditable() {
		return editable;
	}

	/**
	 * Reads whichever view is shown.
	 */
	public String getText() {
		return (editable) ? editText.getText().toString() : textView.getText().toString();
	}

	public String getUIName() {
		return uiName;
	}

	public PlaceholderResolver getVariable() {
		return variable;
	}

	public boolean isPartOfListItem() {
		return partOfList;
	}

	public boolean isInputEmpty() {
		return editText.getText().length() == 0;
	}

	/**
	 * True when a mask made only of 9, Z or # characters is longer than the text, e.g. "12" under
	 * "9999"; other masks never count as incomplete.
	 */
	boolean isInputIncomplete(String s, String inputFormat) {
		if (inputFormat.matches("[9]+")) {
			if (inputFormat.length() > s.length()) {
				return true;
			}
		} else if (inputFormat.matches("[9Z]+")) {
			if (inputFormat.length() > s.length()) {
				return true;
			}
		} else if (inputFormat.matches("[9Z#]+")) {
			if (inputFormat.length() > s.length()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps s when it lies within minRange and maxRange and clears the field otherwise, e.g. with
	 * 1 and 10, "5" stays and "15" is cleared. With only minRange, values below it are cleared.
	 * Unparseable input is ignored, and the watcher is reattached at the end.
	 */
	public void applyRangeInput(String s) {
		try {
			if (maxRange != null) {
				if (Double.parseDouble(maxRange) >= Double.parseDouble(s.toString())) {
					try {
						if (!s.equalsIgnoreCase("")) {
							if (Double.parseDouble(minRange) <= Double.parseDouble(s) && Double.parseDouble(maxRange) >= Double.parseDouble(s)) {
								detachWatcher(textWatcher);
								setTextEnabled(s);
								editText.setSelection(s.length());
							} else {
								detachWatcher(textWatcher);
								setTextEnabled("");
							}
						}
					} catch (Exception e) {
					}
				} else {
					detachWatcher(textWatcher);
					setTextEnabled("");
				}
			} else if (minRange != null) {
				if (Double.parseDouble(minRange) <= Double.parseDouble(s.toString())) {
					detachWatcher(textWatcher);
					setTextEnabled(s);
					editText.setSelection(s.length());
				} else {
					detachWatcher(textWatcher);
					setTextEnabled("");
				}
			}
			reattachWatcher(textWatcher);
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the custom keypad or handwriting keyboard depending on the keyboard type.
	 *
	 * @param notifyBegin whether the DidBeginEditing actions are run
	 */
	void showKeyboardDialogFor(boolean notifyBegin) {
		showKeyboardDialog();
		// Both keyboard views exist only after the dialog has been shown and its content looked
		// up.
		if (numericKeyboard != null && inkKeyboard != null) {
			// Number, Phone and Time select the keypad's layout; other types keep the current one.
			if (keyboardType.equalsIgnoreCase("Number")) {
				numericKeyboard.setButtonPoint("numeric");
			} else if (keyboardType.equalsIgnoreCase("Phone")) {
				numericKeyboard.setButtonPoint("phone");
			} else if (keyboardType.equalsIgnoreCase("Time")) {
				numericKeyboard.setButtonPoint("time");
			}
			numericKeyboard.setKeypadDialog(keyboardDialog);

			// The keyboards type through an input connection taken from editText itself, so their
			// keys edit this field.
			editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
			editText.setTextIsSelectable(true);
			inputConnection = editText.onCreateInputConnection(new EditorInfo());
			numericKeyboard.setInputConnection(inputConnection);
			inkKeyboard.setInputConnection(inputConnection);
			inkKeyboard.setEditView(this);

			JSONObject options = new JSONObject();
			try {
				// Handwriting options come from hwType: 0 sets the character sets from the hw
				// flags, 1 passes a dictionary name, 2 passes a corpus name. Any other or missing
				// value leaves the options empty.
				if (model.containsKey("hwType") && model.get("hwType").toString().equalsIgnoreCase("0")) {
					if (model.containsKey("hwAlphabet") && ((NumberValue) model.get("hwAlphabet")).boolValue()) {
						options.put("alphabet", true);
					} else {
						options.put("alphabet", false);
					}
					if (model.containsKey("hwCharKanji") && ((NumberValue) model.get("hwCharKanji")).boolValue()) {
						options.put("kanji1", true);
						options.put("kanji2", true);
					} else {
						options.put("kanji1", false);
						options.put("kanji2", false);
					}
					if (model.containsKey("hwCharKatakana") && ((NumberValue) model.get("hwCharKatakana")).boolValue()) {
						options.put("katakana", true);
					} else {
						options.put("katakana", false);
					}
					if (model.containsKey("hwCharGreek") && ((NumberValue) model.get("hwCharGreek")).boolValue()) {
						options.put("greek", true);
					} else {
						options.put("greek", false);
					}
					if (model.containsKey("hwCharHiragana") && ((NumberValue) model.get("hwCharHiragana")).boolValue()) {
						options.put("hiragana", true);
					} else {
						options.put("hiragana", false);
					}
					if (model.containsKey("hwCharNumeric") && ((NumberValue) model.get("hwCharNumeric")).boolValue()) {
						options.put("numeric", true);
					} else {
						options.put("numeric", false);
					}
					if (model.containsKey("hwCharSign") && ((NumberValue) model.get("hwCharSign")).boolValue()) {
						options.put("sign", true);
					} else {
						options.put("sign", false);
					}
					if (model.containsKey("hwCharKutoten") && ((NumberValue) model.get("hwCharKutoten")).boolValue()) {
						options.put("kutoten", true);
					} else {
						options.put("kutoten", false);
					}
					options.put("dictionary", false);
				} else if (model.containsKey("hwType") && model.get("hwType").toString().equalsIgnoreCase("1")) {
					if (model.containsKey("hwDictionary") && !model.get("hwDictionary").toString().equalsIgnoreCase("")) {
						options.put("dictionary", model.get("hwDictionary").toString());
					} else {
						options.put("dictionary", "");
					}
				} else if (model.containsKey("hwType") && model.get("hwType").toString().equalsIgnoreCase("2")) {
					options.put("dictionary", false);
					if (model.containsKey("hwCorpus") && !model.get("hwCorpus").toString().equalsIgnoreCase("")) {
						options.put("corpus", model.get("hwCorpus").toString());
					} else {
						options.put("corpus", "");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			inkKeyboard.setApiFilter(options);

			// DidBeginEditing runs only when the caller asks: the focus path does, the touch path
			// does not.
			if (actions != null && actions.containsKey("DidBeginEditing") && notifyBegin) {
				ActionMgr.getInstance().runActions(actions.get("DidBeginEditing"), 1);
			}
		}

		// After 200 ms, a dialog that is still showing is published on AppExeMain, and the field
		// takes focus and moves the page if needed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (keyboardDialog != null && keyboardDialog.isShowing()) {
					AppExeMain.getInstance().keyboardDialog = keyboardDialog;
					editText.requestLayout();
					editText.requestFocus();
					editText.setCursorVisible(true);
					adjustKeyboardPosition(true);
				}
			}
		}, 200);
	}

	/**
	 * Applies the type settings again, including the small-screen font shrink, and then the
	 * background.
	 */
	public void refreshAppearance() {
		applyInputSettings();
		applyBorderAndBackground();
	}

	/**
	 * Sets the flag even when the watcher was not attached.
	 */
	public void detachWatcher(TextWatcher watcher) {
		editText.removeTextChangedListener(watcher);
		watcherDetached = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Read-only multi-line text takes the touch from the page's scroll views, found by a fixed
		// view id, so the text scrolls itself; two named apps keep the default interception.
		try {
			if (!editable && textView.getLineCount() > 1) {
				textView.setMovementMethod(new ScrollingMovementMethod());
				MobScrollView scrollView = (MobScrollView) pageContext.findViewById(241);
				if (scrollView != null
						&& !AppMgr.getInstance().getAppName().toLowerCase().contains("wellness")
						&& !AppMgr.getInstance().getAppName().toLowerCase().contains("clientbeta")) {
					scrollView.verticalScroll.requestDisallowInterceptTouchEvent(true);
					scrollView.getHorizontalScrollView().requestDisallowInterceptTouchEvent(true);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Non-numeric fields set the input type from autocapitalizationType; numeric fields get
	 * filters instead.
	 */
	void applyAutocapitalization() {
		if (!numeric) {
			if (model.containsKey("autocapitalizationType")) {
				String autocapitalizationTypeValue = PageUtils.getFormValue(model, "autocapitalizationType");

				if (autocapitalizationTypeValue.equalsIgnoreCase("Sentences")) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				} else if (autocapitalizationTypeValue.equalsIgnoreCase("Words")) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				} else if (autocapitalizationTypeValue.equalsIgnoreCase("AllCharacters")) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				} else if (autocapitalizationTypeValue.equalsIgnoreCase("None")) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}
		} else {
			applyFilters();
		}
	}

	/**
	 * Affects editText only; the TextView keeps its background.
	 */
	public int setBackgroundColorValue(int color) {
		editText.setBackgroundColor(color);
		return 1;
	}

	/**
	 * Rebuilds a square-cornered frame: a layer filled with the border colour, with the background
	 * inset by borderWeight on each side, so with weight 2 a 2-pixel border shows. Returns 1.
	 */
	public int applyBorderColor(int color) {
		borderColor = color;

		int color1 = backgroundColor;
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color1});
		int color2 = borderColor;
		GradientDrawable stroke = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color2});
		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0});
		background.setCornerRadius(0.0f);
		stroke.setCornerRadius(0.0f);
		stroke.setSize(borderWeight, borderWeight);
		Drawable[] layers = new Drawable[3];

		layers[0] = stroke;
		layers[1] = new InsetDrawable(background, borderWeight, borderWeight, borderWeight, borderWeight);
		layers[2] = shape;
		ImageLoader.showOnUiThread(this, new LayerDrawable(layers));

		return 1;
	}

	public void setDataIfPartOfList(List<JsonObject> dataModel) {
		dataList = dataModel;
	}

	public void setEllipsize(TextUtils.TruncateAt style) {
		editText.setEllipsize(style);
		textView.setEllipsize(style);
	}

	public void setFontColor(int color) {
		editText.setTextColor(color);
		textView.setTextColor(color);
	}

	public void setFontSize(float size) {
		editText.setTextSize(size);
		textView.setTextSize(size);
	}

	public void setIsPartOfList(boolean b) {
		partOfList = b;
	}

	/**
	 * Each non-default type creates a new keypad dialog.
	 */
	public void setKeyBoardType(String value) {
		keyboardType = value;

		if (!value.equalsIgnoreCase("Default")) {
			configureKeyboardDialog();
		}
	}

	public void setPositionInList(int position) {
		positionInList = position;
	}

	public void setRecordsIfPartOfList(JsonObject object) {
		listRecord = object;
	}

	/**
	 * Only a change applies the security settings again.
	 */
	public void setSecureKey(boolean isSecure) {
		if (secure != isSecure) {
			secure = isSecure;
			setSecurityOption(true);
		}
	}

	/**
	 * Secure fields switch to a masked password input. Non-secure fields restore the numeric
	 * filters or the capitalisation input type, but only when isChange is true. In both cases the
	 * caret returns to its old index, limited to the text length.
	 */
	public void setSecurityOption(boolean isChange) {
		int index = editText.getSelectionEnd();

		if (secure) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			editText.setImeOptions(131);

			if (editText.getText().toString().length() < index) {
				editText.setSelection(editText.getText().toString().length());
			} else {
				editText.setSelection(index);
			}
		} else {
			if (!isChange) {
				return;
			}

			if (numeric) {
				applyFilters();
			} else if (model.containsKey("autocapitalizationType")) {
				final String autocapitalizationTypeValue = PageUtils.getFormValue(model, "autocapitalizationType");

				if (autocapitalizationTypeValue.equalsIgnoreCase("Sentences")) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				} else if (autocapitalizationTypeValue.equalsIgnoreCase("Words")) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				} else if (autocapitalizationTypeValue.equalsIgnoreCase("AllCharacters")) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				} else {
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			} else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			editText.setTransformationMethod(null);

			if (editText.getText().toString().length() < index) {
				editText.setSelection(editText.getText().toString().length());
			} else {
				editText.setSelection(index);
			}
		}
	}

	/**
	 * Writes editText only; skipSetText is cleared only while the watcher is attached.
	 */
	public void setTextEnabled(String text) {
		if (!watcherDetached) {
			skipSetText = false;
		}
		editText.setText(text);
	}

	public void setTypeFace(int fontStyle) {
		PageUtils utils = new PageUtils();
		editText.setTypeface(utils.getTypeface(fontName, fontStyle), fontStyle);
		textView.setTypeface(utils.getTypeface(fontName, fontStyle), fontStyle);
	}

	/**
	 * Padding comes from the model, with overrides by name. Values are multiplied by 3 on screens
	 * of at least 1000 by 1700 and by 2 on at least 600 by 1000, so "4" becomes 12 or 8. All four
	 * sides must be present as integers, or parseInt throws.
	 */
	public void setpadding(JsonObject model) {
		if (model.containsKey("padding")) {
			JsonObject paddingJson = (JsonObject) model.get("padding");
			int paddingRight, paddingLeft, paddingTop, paddingBottom;
			String padRight = PageUtils.getFormValue(paddingJson, "right");
			String padLeft = PageUtils.getFormValue(paddingJson, "left");
			String padTop = PageUtils.getFormValue(paddingJson, "top");
			String padBottom = PageUtils.getFormValue(paddingJson, "bottom");

			int width = ScreenAdapter.getInstance().getScreenWidth();
			int height = ScreenAdapter.getInstance().getScreenHeight();

			if (MobGadget.objectNames != null) {
				for (int i = 0; i < MobGadget.objectNames.size(); i++) {
					String controlName = MobGadget.objectNames.get(i);
					if (PageUtils.containsDatePlaceholder(controlName)) {
						controlName = PageUtils.resolveValue(pageContext.getPageData(), controlName, null);
					}
					if (uiName.equalsIgnoreCase(controlName)) {
						if ("padding.top".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
							padTop = MobGadget.objectValues.get(i);
						}
						if ("padding.left".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
							padLeft = MobGadget.objectValues.get(i);
						}
						if ("padding.right".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
							padRight = MobGadget.objectValues.get(i);
						}
						if ("padding.bottom".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
							padBottom = MobGadget.objectValues.get(i);
						}
					}
				}
			}

			if (width >= 1000 && height >= 1700) {
				paddingRight = Integer.parseInt(padRight) * 3;
				paddingLeft = Integer.parseInt(padLeft) * 3;
				paddingTop = Integer.parseInt(padTop) * 3;
				paddingBottom = Integer.parseInt(padBottom) * 3;
			} else if (width >= 600 && height >= 1000) {
				paddingRight = Integer.parseInt(padRight) * 2;
				paddingLeft = Integer.parseInt(padLeft) * 2;
				paddingTop = Integer.parseInt(padTop) * 2;
				paddingBottom = Integer.parseInt(padBottom) * 2;
			} else {
				paddingRight = Integer.parseInt(padRight);
				paddingLeft = Integer.parseInt(padLeft);
				paddingTop = Integer.parseInt(padTop);
				paddingBottom = Integer.parseInt(padBottom);
			}

			editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	/**
	 * Enabling replaces this control's children with editText; the enabled state is set on the
	 * target's editText.
	 */
	public int setEnabledFor(MobEditText target, boolean enabled) {
		if (enabled) {
			this.removeAllViews();
			this.addView(editText);
		}
		target.editText.setEnabled(enabled);
		return 1;
	}

	/**
	 * Clears focus and hides the keyboard when the target's editText is focusable, returning 1;
	 * otherwise returns -1.
	 */
	public int clearFocusOf(MobEditText target) {
		if (target.editText.isFocusable()) {
			target.editText.clearFocus();
			AppExeMain.hideKeyboard(AppExeMain.getInstance());
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Sets the hint on both views, only when a placeholder exists.
	 */
	public void applyHint() {
		if (placeholder != null) {
			editText.setHint(placeholder);
			textView.setHint(placeholder);
		}
	}

	/**
	 * Numeric fields get a decimal phone-style input type and filters that combine the symbol
	 * filter, a length limit, the range filter and the digit mask filter; a length limit excludes
	 * the digit mask. Masks containing YYYY-MM-DD switch to a number input type.
	 */
	public void applyFilters() {
		if (numeric) {
			editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			InputFilter noSpaceFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
										   int end, Spanned dest, int dstart, int dend) {
					if (displayFormat != null && displayFormat.equalsIgnoreCase("DateNumber")
							&& source != null && filterCharsDate.contains("" + source)) {
						return "";
					}
					if (source != null && filterChars.contains("" + source)) {
						return "";
					}
					return null; // keep original
				}
			};
			if (charLimit > -1) {
				if (maxRange == null && minRange == null) {
					editText.setFilters(new InputFilter[]{noSpaceFilter, new InputFilter.LengthFilter(charLimit)});
				} else {
					editText.setFilters(new InputFilter[]{noSpaceFilter, new InputFilter.LengthFilter(charLimit), new InputFilterMinMax(minRange, maxRange)});
				}
			} else {
				if (inputFormat != null && (countDigitPlaceholders(inputFormat) > 0)) {
					int count = countDigitPlaceholders(inputFormat);
					if (maxRange == null && minRange == null) {
						editText.setFilters(new InputFilter[]{noSpaceFilter, new InputFrmatInputFilter(count)});
					} else {
						editText.setFilters(new InputFilter[]{noSpaceFilter, new InputFilterMinMax(minRange, maxRange), new InputFrmatInputFilter(count)});
					}
				} else {
					if (maxRange == null && minRange == null) {
						editText.setFilters(new InputFilter[]{noSpaceFilter});
					} else {
						editText.setFilters(new InputFilter[]{noSpaceFilter, new InputFilterMinMax(minRange, maxRange)});
					}
				}
			}
		}

		if (inputFormat != null && (inputFormat.contains("YYYY-MM-DD") || inputFormat.contains("YYYY-MM-DD HH:MM:SS"))) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
	}

	/**
	 * Accepts an insertion only when the existing text followed by the inserted text is at most
	 * count digits. With 4, "123" plus "4" passes, while "1234" plus "5" or "12" plus "a" is
	 * dropped. The check appends at the end, wherever the insertion happens.
	 */
	public class InputFrmatInputFilter implements InputFilter {

		Pattern mPattern;

		public InputFrmatInputFilter(int count) {
			mPattern = Pattern.compile("^[0-9]{0," + count + "}?$");
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			if (!mPattern.matcher(dest.toString() + source).matches())
				return "";

			return null;
		}
	}

	public class InputFilterMinMax implements InputFilter {

		private String minValue;
		private String maxValue;

		public InputFilterMinMax(String min, String max) {
			this.minValue = min;
			this.maxValue = max;
		}

		/**
		 * While the typed value is shorter than a bound, or as long as the minimum, it passes, so
		 * partial numbers can be typed; otherwise its numeric value is compared with the bound.
		 */
		boolean isWithinBound(String dest, String bound, boolean isLesser) {
			if (isLesser) {
				return dest.length() <= bound.length() || Float.valueOf(dest) >= Float.valueOf(bound);
			} else {
				return dest.length() < bound.length() || Float.valueOf(dest) <= Float.valueOf(bound);
			}
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			// Rejects spaces and text that does not parse as a number once appended. With 10 and
			// 500, "5" passes both checks, but "600" exceeds 500 and is dropped. The candidate is
			// the existing text followed by the source, as if typed at the end.
			try {
				if (Character.isSpaceChar(source.charAt(0))) {
					return "";
				}

				Double.parseDouble(dest.toString() + source);
				String value = dest.toString() + source;
				if (minValue != null && minValue.length() > 0 && maxValue != null && maxValue.length() > 0) {
					boolean withinLowerBound = isWithinBound(value, minValue, true);
					boolean withinUpperBound = isWithinBound(value, maxValue, false);
					if (withinLowerBound && withinUpperBound) {
						return null;
					}
				} else if (minValue != null && minValue.length() > 0) {
					if (isWithinBound(value, minValue, true)) {
						return null;
					}
				} else if (maxValue != null && maxValue.length() > 0) {
					if (isWithinBound(value, maxValue, false)) {
						return null;
					}
				}
			} catch (Exception nfe) {
			}
			return "";
		}
	}
}
