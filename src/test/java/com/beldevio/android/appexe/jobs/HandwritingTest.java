/*
 * Tests the handwriting keyboard against a local RecognitionServer on port 8091. start brings up
 * both servers, focuses txtInk and keeps the keyboard dialog that the focus opens. stroke sends
 * touch sequences to the dialog's ink canvas, and candidatesAfter waits for the server's replies
 * before returning the candidate row. Both servers are stopped after each test, the recognizer
 * first.
 */
package com.beldevio.android.appexe.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;
import recognition.RecognitionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 10, the handwriting keyboard: strokes drawn on the ink canvas of a keyboardType HW field go to the recognition
 * stand-in (apiParam.txt's "Recognition" apiURL points at it); the candidate it answers, chosen and submitted, lands
 * in the field and the page data.
 */
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition("src/test/resources/definitions/forms/handwriting")
public class HandwritingTest {
    private CommServer server;
    private RecognitionServer recognizer;
    private MobEditText field;
    private Dialog keyboard;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer("src/test/resources/definitions/forms/handwriting");
        recognizer = new RecognitionServer(8091);
        // Started before the app is launched, so it already listens when the first stroke is sent.
        recognizer.start();
        field = AppScreen.launch().getWindow().getDecorView().findViewById(PageUtils.getViewId("txtInk"));
        // Focusing the field opens the keyboard dialog, and settle lets it show so getLatestDialog
        // returns it.
        field.editText.requestFocus();
        AppScreen.settle();
        keyboard = ShadowDialog.getLatestDialog();
    }

    @After
    public void stop() throws Exception {
        recognizer.stop();
        server.stop();
    }

    /** Draws one stroke through the given x,y points on the ink canvas. */
    private void stroke(float... xy) {
        View canvas = keyboard.findViewById(R.id.canvasView);
        long t = SystemClock.uptimeMillis();
        // xy must hold an even number of values. The first pair is sent as ACTION_DOWN, the last
        // as ACTION_UP and the rest as ACTION_MOVE; a single pair sends only a DOWN. All events
        // share timestamp t.
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
        }
    }

    /** Waits for the recognition delay and the stand-in's answer, then lets the answer reach the keyboard. */
    private ViewGroup candidatesAfter(int answers) throws InterruptedException {
        // Polls every 100 ms, at most 50 times (about 5 s), until the server has answered at least
        // the given number of requests. The count adds up over one test, so a second wait asks for
        // 2; if no reply comes, the row is read as it stands.
        for (int i = 0; i < 50 && recognizer.answered() < answers; i++) Thread.sleep(100);
        Thread.sleep(500);
        AppScreen.settle();
        return keyboard.findViewById(R.id.horizontalLl);
    }

    @Test
    public void strokesAreRecognisedAndTheChosenTextLandsInTheField() throws Exception {
        // A near-vertical stroke and a loop together must give exactly one candidate, 10, which
        // after submit is in both the field and the page data.
        stroke(50, 10, 51, 50, 52, 100);
        stroke(100, 10, 140, 50, 100, 100, 60, 50, 101, 12);
        ViewGroup candidates = candidatesAfter(1);
        assertEquals(1, candidates.getChildCount());
        candidates.getChildAt(0).performClick();
        keyboard.findViewById(R.id.submit).performClick();
        AppScreen.settle();
        assertEquals("10", field.editText.getText().toString());
        assertEquals("10", PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "txtInk"));
    }

    @Test
    public void anUnreadableStrokeGivesNoCandidatesUntilTheCanvasIsCleared() throws Exception {
        // This stroke must get a reply with no candidates. clearAll empties the canvas so the next
        // vertical stroke is recognised on its own, and candidatesAfter(2) waits for that second
        // reply.
        stroke(10, 10, 60, 40, 110, 70);
        assertEquals(0, candidatesAfter(1).getChildCount());
        keyboard.findViewById(R.id.clearAll).performClick();
        stroke(50, 10, 50, 100);
        ViewGroup candidates = candidatesAfter(2);
        candidates.getChildAt(0).performClick();
        keyboard.findViewById(R.id.submit).performClick();
        AppScreen.settle();
        assertEquals("1", field.editText.getText().toString());
    }
}
