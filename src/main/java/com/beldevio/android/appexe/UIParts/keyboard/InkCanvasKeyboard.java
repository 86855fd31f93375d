/*
 * Handwriting keyboard panel: a CanvasView collects ink, candidate strings handed to
 * showCandidates appear as tappable chips, and chosen text builds up in pendingText before it is
 * sent through the InputConnection to the target field. The panel has two modes switched by
 * setEditMode: display mode shows pendingText read-only with undo, clear-all and submit controls,
 * while edit mode shows an editable copy with cursor arrows, backspace and an enter key.
 * pendingText, textIdentifiedView and identifiedEditText are set together by each method that
 * changes the shown text. setInputConnection and setEditView must be called before the commit
 * paths and the switch and new-line buttons are used.
 */
package com.beldevio.android.appexe.UIParts.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;

import java.util.List;

import org.json.JSONObject;

public class InkCanvasKeyboard extends LinearLayout implements View.OnClickListener {
    /**
     * DELETE_ONE_TIME is both the one-character step for cursor moves and the count passed to
     * deleteSurroundingText; SINGLE_SELECTION is the newCursorPosition for commitText, where 1
     * puts the cursor just after the committed text.
     */
    private final int DELETE_ONE_TIME=1;
    private final int SINGLE_SELECTION=1;
    /**
     * DELETE_EQUAL_ZERO is the lower bound in the cursor and length checks; the empty-string
     * constant is committed to replace a selection.
     */
    private final int DELETE_EQUAL_ZERO=0;
    private final String DELETE_WITHOUT_SELECTION="";
    private final int DELETE_WITHOUT_SELECTION_LENGTH =0;
    private Context context;
    TextView clearAllButton,undoButton,newLineButton,submitButton,backButton;
    TextView leftKey,rightKey;
    LinearLayout arrowLayout,submitLayout ;
    private LinearLayout candidateLayout;
    private FrameLayout textIdentifiedLayout,textLayout;
    private InputConnection inputConnection;
    Spinner canvasSpinner;
    private EditText identifiedEditText;
    private TextView textIdentifiedView;
    private CanvasView canvasView;
    ImageView enterIcon;
    CheckBox enterCrlfCheckBox;
    private HorizontalScrollView candidateScroll;
    private int candidateIndex=-1;
    private MobEditText editView;
    /**
     * Copy of the list last given to showCandidates, read by index in the spinner listener.
     */
    private String[] candidates;
    /**
     * Text chosen so far but not yet sent to the target field; emptied after a full commit and set
     * to the remainder after a split.
     */
    private String pendingText="";

    /**
     * Delegates to the three-argument constructor, which already inflates the layout and stores
     * context.
     */
    public InkCanvasKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public InkCanvasKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context, attrs);
    }


    /**
     * Inflates ink_canvas into this layout and wires every control; the other methods use the
     * views found here, so this must have run first.
     */
    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.ink_canvas, this, true);
        clearAllButton = (TextView) findViewById(R.id.clearAll);
        undoButton = (TextView) findViewById(R.id.undo);
        submitButton = (TextView) findViewById(R.id.submit);
        newLineButton = (TextView) findViewById(R.id.newLine);
        backButton = (TextView) findViewById(R.id.backButton);
         leftKey = (TextView) findViewById(R.id.leftKey);
         rightKey  =(TextView) findViewById(R.id.rightKey);
        arrowLayout= (LinearLayout) findViewById(R.id.arrow);
        submitLayout= (LinearLayout) findViewById(R.id.submitLayout);
        candidateLayout= (LinearLayout) findViewById(R.id.horizontalLl);
        enterIcon=(ImageView) findViewById(R.id.enterIcon);
        enterCrlfCheckBox=(CheckBox) findViewById(R.id.enterCRLF);
        identifiedEditText = (EditText) findViewById(R.id.editTextIdentified);
        ImageView switchBoardView = (ImageView) findViewById(R.id.switchBoard);
        textIdentifiedLayout = (FrameLayout) findViewById(R.id.textIdentifiedLl);
        textLayout = (FrameLayout) findViewById(R.id.textFl);
        textIdentifiedView = (TextView) findViewById(R.id.textIdentified);
        candidateScroll = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
        // TYPE_NULL followed by setRawInputType reports a text type without the key listener
        // setInputType would install for text; selectable text and a visible cursor let the arrow
        // and back keys work on the cursor position.
        identifiedEditText.setInputType(InputType.TYPE_NULL);
        identifiedEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        identifiedEditText.setTextIsSelectable(true);
        identifiedEditText.setCursorVisible(true);
        canvasView = (CanvasView) findViewById(R.id.canvasView);
        canvasView.setDrawingEnabled(true);
        canvasSpinner = (Spinner) findViewById(R.id.canvasViewSpinner);
        // Hands this panel to the canvas so the canvas can call back into it.
        canvasView.setParentInkCanvas(this);

        // Starts with the app-wide minimum delay; setTimerDuration can replace it later.
        canvasView.setTimer(AppExeMain.getInstance().minDelay);

        // Registering a listener makes the layout clickable, so taps on it are taken here and do
        // nothing.
        textIdentifiedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends pendingText to the target field first, so both text views are already
                // empty when display mode returns.
                commitPendingText();
                canvasView.clearCompletedStrokes();
                setEditMode(false);
            }
        });

        clearAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets ink, the spinner, both text views, pendingText and the candidate chips
                // without committing anything.
                canvasView.clearCanvas();
                canvasView.clearAll();
                canvasView.clearCompletedStrokes();
                canvasSpinner.setAdapter(null);
                textIdentifiedView.setText("");
                identifiedEditText.setText("");
                pendingText = "";
                candidateLayout.removeAllViews();
            }
        });

        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canvasView!=null){
                    canvasView.redrawIfPending();
                }
            }
        });

        switchBoardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs setEditView to have been called, as editView is only set there.
                editView.showKeyboard();
            }
        });

        newLineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                editView.applyInputType();

            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Deletes the character before the cursor and mirrors the result into the
                    // display view and pendingText, e.g. "abc" with the cursor at 2 becomes "ac"
                    // with the cursor at 1.
                    StringBuilder stringBuilder =
                            new StringBuilder(identifiedEditText.getText().toString());

                    int stringBuilderLength =stringBuilder.length();
                    int count=identifiedEditText.getSelectionEnd();
                    // Cursor at 0 or empty text means there is nothing before the cursor, so only
                    // a toast is shown.
                    if(count > DELETE_EQUAL_ZERO && stringBuilderLength>DELETE_EQUAL_ZERO){
                        stringBuilder.deleteCharAt(count-DELETE_ONE_TIME);
                        identifiedEditText.setText(stringBuilder);
                        identifiedEditText.setSelection(count-DELETE_ONE_TIME);
                        textIdentifiedView.setText(stringBuilder);
                        pendingText = stringBuilder.toString();
                    }else{
                        Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        leftKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Moves back one place only while the cursor is between 1 and the text
                    // length.
                    int selectionLength = identifiedEditText.getText().toString().length();
                    int count=identifiedEditText.getSelectionEnd();

                    if(count>DELETE_EQUAL_ZERO && count<=selectionLength){
                        identifiedEditText.setSelection(identifiedEditText.getSelectionEnd()-1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        rightKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int selectionLength = identifiedEditText.getText().toString().length();

                    // Moves forward one place, never past the end of the text.
                    if (identifiedEditText.getSelectionEnd()<selectionLength) {
                        identifiedEditText.setSelection(identifiedEditText.getSelectionEnd() + 1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        textIdentifiedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the read-only text switches to edit mode with the editable copy focused.
                setEditMode(true);

            }
        });


        enterIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With CRLF checked, a cursor inside the text splits it, e.g. "hello world" with
                // the cursor at 5 commits "hello" and keeps " world" for editing; a cursor at the
                // end commits everything and leaves edit mode; a cursor at 0 or empty text commits
                // nothing.
                if(enterCrlfCheckBox.isChecked()){
                    String text=identifiedEditText.getText().toString();
                    int textLength=text.length();
                    if(textLength>DELETE_EQUAL_ZERO) {
                       int cursorPosition=identifiedEditText.getSelectionEnd();
                        if(cursorPosition!=textLength){
                            if(cursorPosition>DELETE_EQUAL_ZERO) {
                                splitAndCommit(cursorPosition, text);
                            }
                        }else{
                            commitPendingText();
                            setEditMode(false);
                        }
                    }
                }else{
                    // Unchecked, enter commits the whole pending text and leaves edit mode
                    // whatever the cursor position.
                    commitPendingText();
                    setEditMode(false);
                }
                // Runs on every enter press, including the branches that commit nothing.
                canvasView.clearCompletedStrokes();
            }
        });

    }




    /**
     * Replaces the text row with a scrolling row of candidate chips, one per list entry; an empty
     * list leaves an empty visible row and the text row hidden.
     */
    public void showCandidates(final List<String> candidates,final boolean clearPending) {
        // Stored as an array for the spinner listener, which looks candidates up by position.
        this.candidates = candidates.toArray(new String[0]);
        candidateScroll.setVisibility(VISIBLE);
        textLayout.setVisibility(GONE);
        candidateLayout.removeAllViews();
        for(int i=0;i<candidates.size();i++) {
            final TextView candidate = new MAMTextView(AppExeMain.getInstance());
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            // Margins and padding are raw pixels, while setTextSize(14) is in scaled pixels.
            params.setMargins(5,25,5,25);
            candidate.setPadding(15,5,15,5);
            candidate.setTextColor(Color.parseColor("#000000"));
            candidate.setGravity(Gravity.CENTER);
            candidate.setBackground(AppExeMain.getInstance().getDrawable(R.drawable.candidate_back));
            candidate.setText(candidates.get(i));
            candidate.setTextSize(14);
            candidate.setMaxLines(1);
            candidate.setLayoutParams(params);
            candidateLayout.addView(candidate);
            // Each chip commits its own text, carrying the clearPending flag given to this call.
            candidate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    commitCandidate(candidate.getText().toString(),clearPending);
                }
            });
        }



    }

    /**
     * Hides the chips and shows the text row again; with clearPending the candidate starts a fresh
     * pendingText instead of extending it. Leading and trailing spaces of the candidate are
     * trimmed before insertion.
     */
    public void commitCandidate(String candidate,boolean clearPending){
        candidateScroll.setVisibility(GONE);
        textLayout.setVisibility(VISIBLE);
        if(clearPending) {
            pendingText = "";
        }
        // Edit mode inserts at the cursor; display mode appends to pendingText.
        if(identifiedEditText.getVisibility()==VISIBLE){
            int pos = identifiedEditText.getSelectionEnd();
            String available = identifiedEditText.getText().toString();
            String newText;
            // Cursor inside the text: the trimmed candidate is spliced in, e.g. "abcd" with the
            // cursor at 2 and candidate " xy " gives "abxycd" with the cursor at 4.
            if(pos!=available.length()){
                String textBefore = available.substring(0, pos);
                String textAfter = available.substring(pos, available.length());
                newText = textBefore+candidate.trim()+textAfter;
            }else{
                // At the end, the candidate is appended to pendingText and pos becomes its old
                // length, so the cursor lands right after the new word.
                pos = pendingText.length();
                newText = pendingText+candidate.trim();
            }
            pendingText = newText;
            textIdentifiedView.setText(pendingText);
            identifiedEditText.setText(pendingText);
            identifiedEditText.setSelection(pos+candidate.trim().length());
        }else {
            // Display mode always appends and moves the hidden editor's cursor to the end.
            pendingText += candidate.trim();
            textIdentifiedView.setText(pendingText);
            identifiedEditText.setText(pendingText);
            identifiedEditText.setSelection(pendingText.length());
        }
    }


    /**
     * True swaps the ink controls (undo, clear all, submit row, read-only text) for the editing
     * controls (arrows, back key, editable text, enter icon and CRLF checkbox) and focuses the
     * editor; false swaps back. Only entering edit mode clears the canvas.
     */
    void setEditMode(boolean isEditMode){
        if(isEditMode){
            canvasView.clearCanvas();
            canvasView.clearAll();
            arrowLayout.setVisibility(VISIBLE);
            undoButton.setVisibility(GONE);
            backButton.setVisibility(VISIBLE);
            clearAllButton.setVisibility(GONE);
            identifiedEditText.setVisibility(VISIBLE);
            textIdentifiedView.setVisibility(GONE);
            submitLayout.setVisibility(GONE);
            enterIcon.setVisibility(VISIBLE);
            enterCrlfCheckBox.setVisibility(VISIBLE);
            identifiedEditText.requestFocus();
        }else {
            arrowLayout.setVisibility(GONE);
            undoButton.setVisibility(VISIBLE);
            backButton.setVisibility(GONE);
            clearAllButton.setVisibility(VISIBLE);
            identifiedEditText.setVisibility(GONE);
            textIdentifiedView.setVisibility(VISIBLE);
            submitLayout.setVisibility(VISIBLE);
            enterIcon.setVisibility(GONE);
            enterCrlfCheckBox.setVisibility(GONE);
        }
    }

    /**
     * True shows the new-line button and hides submit, false the reverse, so this method never
     * leaves both visible.
     */
    void setSubmitVisible(boolean isNewLine){
        if(!isNewLine){
            newLineButton.setVisibility(GONE);
            submitButton.setVisibility(VISIBLE);
        }else {
            newLineButton.setVisibility(VISIBLE);
            submitButton.setVisibility(GONE);
        }
    }

    /**
     * Requires inputConnection; clears the canvas and both views, commits pendingText with the
     * cursor placed after it, empties pendingText and shows the new-line button.
     */
    void commitPendingText(){
        canvasView.clearCanvas();
        canvasView.clearAll();
        textIdentifiedView.setText("");
        identifiedEditText.setText("");
        inputConnection.commitText(pendingText, SINGLE_SELECTION);
        pendingText = "";
        setSubmitVisible(true);
    }
    /**
     * Expects 0 <= pos <= text.length(); commits the text before pos and keeps the rest as
     * pendingText with the cursor at its start, e.g. "ab cd" with pos 2 commits "ab" and leaves "
     * cd".
     */
    void splitAndCommit(int pos,String text){
        canvasView.clearCanvas();
        canvasView.clearAll();
        String textBefore = text.substring(0, pos);
        String textAfter = text.substring(pos, text.length());
        textIdentifiedView.setText(textAfter);
        identifiedEditText.setText(textAfter);
        identifiedEditText.setSelection(0);
        inputConnection.commitText(textBefore, SINGLE_SELECTION);
        pendingText = textAfter;
        setSubmitVisible(true);
    }


    /**
     * Handles a view with id bs when this panel is set as its listener, and does nothing until an
     * InputConnection is set.
     */
    @Override
    public void onClick(View v) {

        if(inputConnection == null)
            return;
        if(v.getId() == R.id.bs)
        {

            // No selection deletes one character before the cursor; with a selection, committing
            // the empty string replaces it.
            if(TextUtils.isEmpty(inputConnection.getSelectedText(0)))
                inputConnection.deleteSurroundingText(DELETE_ONE_TIME, DELETE_WITHOUT_SELECTION_LENGTH);
            else
                inputConnection.commitText(DELETE_WITHOUT_SELECTION,SINGLE_SELECTION);

        }else {
            int id = v.getId();
        }
    }

    public void setApiFilter(JSONObject jsonObject){
        canvasView.setApiFilter(jsonObject);
    }
    /**
     * If the panel is in edit mode when a new field is attached, it returns to display mode;
     * pendingText is kept.
     */
    public void setEditView(MobEditText editView){
        this.editView = editView;
        if(identifiedEditText!=null && identifiedEditText.getVisibility()==View.VISIBLE) {
            setEditMode(false);
        }
    }
    public void setInputConnection(InputConnection ic){
        this.inputConnection = ic;
    }

    /**
     * Replaces the delay taken from the app default in initViews.
     */
    public void setTimerDuration(long timerDuration) {
        canvasView.setTimer(timerDuration);
    }

    /**
     * Expects candidates to be filled by showCandidates; position 0 is skipped and any later
     * position commits candidates[position] directly, without touching pendingText or the text
     * views.
     */
    void spinnerSelectCallback(){
        canvasSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    String candidate = candidates[position];
                    inputConnection.commitText(candidate, SINGLE_SELECTION);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }
}
