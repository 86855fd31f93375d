/*
 * Numeric keypad panel whose keys write straight into the InputConnection given to
 * setInputConnection. initViews inflates the layout, makes this object the click listener of all
 * thirteen keys and maps key view ids to labels in keyLabels. onClick handles backspace, dismisses
 * the attached KeyboardDialog on enter and commits digit labels as they are, while the point key's
 * character follows the inputType stored by setButtonPoint: "." for numeric, "-" for phone and ":"
 * for time. setButtonPoint has to run before any key other than backspace is pressed, because
 * those branches read inputType.
 */
package com.beldevio.android.appexe.UIParts.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.beldevio.android.appexe.copperpayroll.R;

public class NumericKeyboard extends LinearLayout implements View.OnClickListener {
    private Context context;
    private CardView oneButton,twoButton,threeButton,fourButton,fiveButton,sixButton,sevenButton,eightButton,nineButton,zeroButton,backspaceButton,enterButton,pointButton;
    private TextView pointText;
    private InputConnection inputConnection;
    private KeyboardDialog keypadDialog;
   private String inputType;
    /**
     * Maps key view ids to the text they commit; the point key maps to the marker "point" so
     * onClick can substitute the character for the current inputType.
     */
    private SparseArray<String> keyLabels = new SparseArray<>();

    public NumericKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public NumericKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context, attrs);
    }


    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.keyboard_numeric, this, true);
        oneButton = (CardView) findViewById(R.id.one);
        oneButton.setOnClickListener(this);
        twoButton = (CardView) findViewById(R.id.two);
        twoButton.setOnClickListener(this);
        threeButton = (CardView) findViewById(R.id.three);
        threeButton.setOnClickListener(this);
        fourButton = (CardView) findViewById(R.id.four);
        fourButton.setOnClickListener(this);
        fiveButton = (CardView) findViewById(R.id.five);
        fiveButton.setOnClickListener(this);
        sixButton = (CardView) findViewById(R.id.six);
        sixButton.setOnClickListener(this);
        sevenButton = (CardView) findViewById(R.id.seven);
        sevenButton.setOnClickListener(this);
        eightButton = (CardView) findViewById(R.id.eight);
        eightButton.setOnClickListener(this);
        nineButton = (CardView) findViewById(R.id.nine);
        nineButton.setOnClickListener(this);
        zeroButton = (CardView) findViewById(R.id.zero);
        zeroButton.setOnClickListener(this);
        backspaceButton = (CardView) findViewById(R.id.bs);
        backspaceButton.setOnClickListener(this);
        enterButton = (CardView) findViewById(R.id.enter);
        enterButton.setOnClickListener(this);
        pointButton = (CardView) findViewById(R.id.point);
        pointButton.setOnClickListener(this);
        pointText = (TextView) findViewById(R.id.pointText);
        keyLabels.put(R.id.one, "1");
        keyLabels.put(R.id.two, "2");
        keyLabels.put(R.id.three, "3");
        keyLabels.put(R.id.four, "4");
        keyLabels.put(R.id.five, "5");
        keyLabels.put(R.id.six, "6");
        keyLabels.put(R.id.seven, "7");
        keyLabels.put(R.id.eight, "8");
        keyLabels.put(R.id.nine, "9");
        keyLabels.put(R.id.zero, "0");
        keyLabels.put(R.id.enter, "\n");
        keyLabels.put(R.id.point, "point");

    }

    @Override
    public void onClick(View v) {

        // Until setInputConnection is called every key press is ignored.
        if(inputConnection == null)
            return;

        String labelled;
        if(v.getId() == R.id.bs)
        {

            // No selection deletes one character before the cursor; otherwise committing ""
            // replaces the selection.
            if(TextUtils.isEmpty(inputConnection.getSelectedText(0)))
                inputConnection.deleteSurroundingText(1, 0);
            else
                inputConnection.commitText("",1);

        }else if(v.getId() == R.id.enter){
            if(!inputType.equalsIgnoreCase("numeric")&&!inputType.equalsIgnoreCase("phone")){
                inputType.equalsIgnoreCase("time");
            }
            // the dialog is closed for every input type
            Dialog dialog = keypadDialog;
            // Enter commits no text; it only closes the dialog when one is set and showing.
            if(dialog!=null&&dialog.isShowing())
                 keypadDialog.dismiss();
        }
        else {
            // Digit keys commit their label with newCursorPosition 1, leaving the cursor after it,
            // e.g. the 7 key inserts "7".
            labelled = keyLabels.get(v.getId());
            if(!labelled.equalsIgnoreCase("point")) {
                if (inputType.equalsIgnoreCase("time")) {
                    String currentText = ((BaseInputConnection) inputConnection)
                            .getEditable().toString();

                }
                inputConnection.commitText(labelled, 1);

            }else {
                // Comparisons ignore case; for any inputType other than numeric, phone or time the
                // point key commits nothing.
                if (inputType.equalsIgnoreCase("numeric")) {
                    inputConnection.commitText(".", 1);
                } else if (inputType.equalsIgnoreCase("phone")) {
                    inputConnection.commitText("-", 1);
                } else if (inputType.equalsIgnoreCase("time")) {
                    String currentText = ((BaseInputConnection) inputConnection)
                            .getEditable().toString();

                    inputConnection.commitText(":", 1);
                }
            }
        }

    }
    /**
     * Stores the type for onClick and shows the matching point character; any other value leaves
     * the label as it was.
     */
    public void setButtonPoint(String inputType){
        this.inputType=inputType;
        if(inputType.equalsIgnoreCase("numeric")){
            pointText.setText(".");
        } else if(inputType.equalsIgnoreCase("phone")){
            pointText.setText("-");
        } else if(inputType.equalsIgnoreCase("time")){
            pointText.setText(":");
        }
    }
    public void setInputConnection(InputConnection ic){
        this.inputConnection = ic;
    }

    /**
     * Dialog that the enter key dismisses; while it is null, enter does nothing.
     */
    public void setKeypadDialog(KeyboardDialog keypadDialog) {
        this.keypadDialog = keypadDialog;
    }
}
