/*
 * Captures handwriting on the view, draws it as a smoothed Path, and sends finished strokes to a
 * remote recognizer whose candidates go back to the parent InkCanvasKeyboard. Touch input flows
 * through startStroke, addStrokePoint and endStroke, and endStroke moves the in-progress points
 * from the static strokes list into pendingStrokes. Each pen lift restarts a one-shot Timer, so
 * submitStrokes runs only after timerInterval ms pass with no further lift. submitStrokes sends
 * completedStrokes as old strokes and pendingStrokes as new strokes, then moves the pending ones
 * into completedStrokes. RecognitionTask posts that JSON off the UI thread and hands the parsed
 * candidates to the keyboard.
 */
package com.beldevio.android.appexe.UIParts.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.beldevio.android.appexe.utils.ConfigUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.reflect.TypeToken;

public class CanvasView extends View {

    /**
     * Static, so it is shared by every CanvasView instance; it holds the points of the stroke
     * being drawn and is emptied by each endStroke.
     */
    public static ArrayList<StrokePoint> strokes = new ArrayList<>();
    public Canvas canvas;
    Context context;
    private JSONObject apiFilter;
    private boolean drawingEnabled;
    private Paint paint;

    private Path path;

    private float lastX, lastY;
    private Bitmap bitmap;
    private InkCanvasKeyboard inkKeyboard;

    /**
     * Strokes finished since the last submission, each stored as its own list copy.
     */
    private Queue<ArrayList<StrokePoint>> pendingStrokes = new LinkedList<>();
    /**
     * Strokes already submitted; they are sent again as oldStrokes in every later request until
     * clearCompletedStrokes runs.
     */
    private Queue<ArrayList<StrokePoint>> completedStrokes = new LinkedList<>();

    private Timer timer;
    /**
     * Delay in ms between the last pen lift and submission; setTimer changes it for timers
     * scheduled afterwards.
     */
    private long timerInterval = 500;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        path = new Path();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2f);

    }

    /**
     * Appends each line with its line separator dropped, so multi-line text is joined into one
     * line; on IOException it returns whatever was read up to that point.
     */
    public static String readStream(InputStream is) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    private void scheduleTimer() {

        // A one-element array lets the anonymous TimerTask update the counter.
        final int[] runCount = {0};

        //STOP old timer if it is still running
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Because the earlier timer is cancelled, a lift inside the interval pushes submission
        // back; with 500 ms, lifts at 0 and 300 ms give a single submission at about 800 ms.
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                System.out.println("CanvasView.run");
                runCount[0]++;
                // The fixed-rate schedule would repeat, so the first run cancels the timer and the
                // task acts only once; it runs on the Timer's own thread, which is why
                // submitStrokes is synchronized.
                if (runCount[0] == 1) {
                    timer.cancel();
                    timer = null;
                    submitStrokes();
                }
            }
        };
        timer.scheduleAtFixedRate(tt, timerInterval, timerInterval);

    }

    public void clearCanvas() {
        // Resets only the on-screen path; the stroke lists and queues keep their contents.
        path.reset();
        invalidate();
    }

    /**
     * Shallow copy: a new queue of the same runtime class, built through its no-argument
     * constructor, holding the same stroke list objects. Returns null if instantiation fails.
     */
    Queue<ArrayList<StrokePoint>> copyQueue(Queue<ArrayList<StrokePoint>> originQueue) {
        Queue<ArrayList<StrokePoint>> copyedQueue = null;
        try {
            copyedQueue = originQueue.getClass().newInstance();
            for (ArrayList<StrokePoint> item : originQueue) {
                copyedQueue.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return copyedQueue;
    }

    public synchronized void clearCompletedStrokes() {
        completedStrokes = null;
        completedStrokes = new LinkedList<>();
    }

    /**
     * Drops the in-progress points and the pending queue but keeps completedStrokes, so the next
     * submission still sends those as old strokes.
     */
    public synchronized void clearAll() {
        strokes = null;
        strokes = new ArrayList<>();
        pendingStrokes = null;
        pendingStrokes = new LinkedList<>();
    }

    public void setDrawingEnabled(boolean enable) {
        drawingEnabled = enable;
    }

    /**
     * The point is always recorded, but the path is extended only when the pen has moved at least
     * 5 px on either axis. Example: last (10,10), new (13,16) gives dx 3, dy 6, so a curve ends at
     * (11.5,13) and last becomes (13,16).
     */
    public void addStrokePoint(float x, float y, float pressure) {
        strokes.add(new StrokePoint(x, y, pressure));
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 5 || dy >= 5) {
            // The previous accepted point is the control point and the midpoint is the end. lastX
            // and lastY change only here, so small jitter builds up until it crosses the
            // threshold.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        invalidate();
    }

    // Redraws all pending strokes except the last one
    synchronized void drawPendingStrokes() {

        clearCanvas();

        Queue<ArrayList<StrokePoint>> tmpStrokes = new LinkedList<>();
        while (!pendingStrokes.isEmpty()) {
            ArrayList<StrokePoint> stroke = pendingStrokes.poll();
            // A stroke is kept only if another stroke remains after it, so the final queued stroke
            // is dropped; a queue of A, B, C yields A, B.
            if (!pendingStrokes.isEmpty() && stroke != null && !stroke.isEmpty()) {
                tmpStrokes.add(stroke);
            }
        }

        while (!tmpStrokes.isEmpty()) {
            ArrayList<StrokePoint> stroke = tmpStrokes.poll();
            if (stroke != null && !stroke.isEmpty()) {
                // drawStroke finishes with endStroke, which appends a fresh copy to
                // pendingStrokes, so after this loop the queue again holds the redrawn strokes.
                drawStroke(stroke);
            }
        }

    }

    void redrawIfPending() {
        if (!pendingStrokes.isEmpty()) {
            drawPendingStrokes();
        }
    }

    /**
     * Replays a recorded stroke through the same calls that touch input uses. The last point is
     * recorded twice, once by the loop and once by endStroke.
     */
    public void drawStroke(ArrayList<StrokePoint> strokePoints) {
        if (strokePoints == null || strokePoints.isEmpty()) {
            return;
        }

        float x0 = strokePoints.get(0).x;
        float y0 = strokePoints.get(0).y;
        float press0 = strokePoints.get(0).pressure;
        startStroke(x0, y0, press0);

        for (int i = 1; i < strokePoints.size(); i++) {
            float xi = strokePoints.get(i).x;
            float yi = strokePoints.get(i).y;
            float pressi = strokePoints.get(i).pressure;
            addStrokePoint(xi, yi, pressi);
        }

        float xn = strokePoints.get(strokePoints.size() - 1).x;
        float yn = strokePoints.get(strokePoints.size() - 1).y;
        float pressn = strokePoints.get(strokePoints.size() - 1).pressure;
        endStroke(xn, yn, pressn);
    }

    public void startStroke(float x, float y, float pressure) {
        strokes.add(new StrokePoint(x, y, pressure));
        // moveTo begins a new subpath, so consecutive strokes are not joined by a line.
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The backing bitmap matches the view's size and is recreated on every size change.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.setBitmap(bitmap);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Events are consumed even while drawing is disabled, so they do not reach views behind
        // this one.
        if (!drawingEnabled) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();

        // The action is read without masking, so pointer actions from a second finger fall to
        // default and are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y, pressure);
                break;
            case MotionEvent.ACTION_MOVE:
                addStrokePoint(x, y, pressure);
                break;
            case MotionEvent.ACTION_UP:
                endStroke(x, y, pressure);
                // inkKeyboard must be set through setParentInkCanvas before the first pen lift.
                inkKeyboard.setSubmitVisible(false);
                scheduleTimer();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }


    public synchronized void endStroke(float x, float y, float pressure) {
        strokes.add(new StrokePoint(x, y, pressure));
        // Cloning gives the queue its own list, so clearing strokes on the next line does not
        // empty the queued stroke.
        ArrayList<StrokePoint> m_pendingStrokes = (ArrayList<StrokePoint>) strokes.clone();
        pendingStrokes.add(m_pendingStrokes);
        strokes.clear();

        // The path ends at the last accepted point, not at (x,y), so a lift within 5 px of that
        // point adds no visible segment.
        path.lineTo(lastX, lastY);
        invalidate();
    }

    public synchronized void submitStrokes() {

        // Becomes true when at least one earlier completed stroke is included in the request; it
        // reaches the keyboard as newFlag.
        boolean bFlag = false;
        JSONObject recognitionParam = new JSONObject();
        JSONObject fieldBlock = new JSONObject();
        JSONArray fieldList = new JSONArray();
        JSONObject filter = new JSONObject();
        JSONArray newStrokes = new JSONArray();


        // Nothing is sent when no stroke has ended since the last submission.
        if (!pendingStrokes.isEmpty()) {

            JSONArray oldStrokes = new JSONArray();
            // The polling loop below drains completedStrokes; this copy puts it back afterwards.
            Queue<ArrayList<StrokePoint>> tmpQueue = copyQueue(completedStrokes);

            while (!completedStrokes.isEmpty()) {
                ArrayList<StrokePoint> stroke = completedStrokes.poll();
                JSONArray strokeJA = new JSONArray();

                if (stroke != null && !stroke.isEmpty()) {

                    for (StrokePoint point : stroke) {
                        JSONObject strokePoint = new JSONObject();
                        try {
                            strokePoint.put("x", point.x);
                            strokePoint.put("y", point.y);
                            strokePoint.put("press", point.pressure);
                            strokeJA.put(strokePoint);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // A null or empty stroke still adds an empty array, so the old-stroke count
                // matches the queue.
                oldStrokes.put(strokeJA);
                bFlag = true;
            }

            // If copying failed, completedStrokes stays drained and the old strokes are left out
            // of later requests.
            if (tmpQueue != null) {
                clearCompletedStrokes();
                completedStrokes = tmpQueue;
            }

            try {
                recognitionParam.put("oldStrokes", oldStrokes);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            while (!pendingStrokes.isEmpty()) {
                ArrayList<StrokePoint> stroke = pendingStrokes.poll();
                // Moving the stroke here means the next submission sends it as an old stroke.
                completedStrokes.add(stroke);
                JSONArray strokeJA = new JSONArray();

                if (stroke != null && !stroke.isEmpty()) {
                    for (StrokePoint point : stroke) {
                        JSONObject strokePoint = new JSONObject();
                        try {
                            strokePoint.put("x", point.x);
                            strokePoint.put("y", point.y);
                            strokePoint.put("press", point.pressure);
                            strokeJA.put(strokePoint);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                newStrokes.put(strokeJA);
            }

            try {
                fieldBlock.put("fieldlist", fieldList);
                fieldBlock.put("fieldtype", "address_domestic");
                fieldBlock.put("fieldname", "");
                recognitionParam.put("fieldBlock", fieldBlock);
                recognitionParam.put("newStrokes", newStrokes);
                recognitionParam.put("abnormalStrokes", new JSONArray());

                filter.put("prodid", "2019-01-07 10:19:35 +0000");
                filter.put("fieldname", "");
                filter.put("deviceid", "na");
                filter.put("barcode", "na");
                filter.put("projectid", 532);
                filter.put("command", "convertStrokeToText");
                filter.put("jsondata", recognitionParam);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // apiFilter is placed in the URL and filter becomes the request body. RecognitionTask
            // is an inner class, so its callbacks reach this view's inkKeyboard.
            RecognitionTask rt = new RecognitionTask(apiFilter, filter, "", bFlag);
            rt.execute();
        }
    }

    public void setApiFilter(JSONObject apiFilter) {
        this.apiFilter = apiFilter;
    }

    public void setParentInkCanvas(InkCanvasKeyboard inkKeyboard) {
        this.inkKeyboard = inkKeyboard;
    }

    public void setTimer(long milSecond) {
        this.timerInterval = milSecond;
    }

    public class RecognitionTask extends AsyncTask<Void, Void, String> {

        private JSONObject request;
        private JSONObject body;
        private String label;
        private boolean newFlag;

        public RecognitionTask(JSONObject apiKey, JSONObject body, String label, boolean newFlag) {
            this.request = apiKey;
            this.body = body;
            this.label = label;
            this.newFlag = newFlag;
        }

        @Override
        protected String doInBackground(Void... params) {
            // apiFilter must be set through setApiFilter before a submission, since its text is
            // placed in the query string.
            // The service's address is the "Recognition" apiURL setting, else the fixed host.
            String apiURL = ConfigUtils.getValue("Recognition", "apiURL");
            String apiEndpoint = (apiURL.isEmpty() ? "https://recognition.example" : apiURL) + "/iLaboRecognition?filter=" + this.request.toString() + "&addr_flag=1";
            try {

                URL url = new URL(apiEndpoint);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setRequestProperty("Accept", "application/json; utf-8");
                connection.setRequestProperty("Accept-Encoding", "utf-8");
                connection.setRequestMethod("POST");

                // submitStrokes always passes a non-null body.
                if (body != null) {
                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                    out.write(this.body.toString());
                    out.flush();
                }

                int iresponceCode = connection.getResponseCode();

                // Any status other than 200, or an IOException, makes the task return an empty
                // string.
                if (iresponceCode == 200) {
                    InputStream is = new BufferedInputStream(connection.getInputStream());

                    String result = CanvasView.readStream(is);

                    return result;

                }


            } catch (IOException e) {
                e.printStackTrace();
            }


            return "";
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);

            try {
                // An empty string from a failed request makes this constructor throw
                // JSONException, which is caught below, so the keyboard is not updated.
                JSONObject jo = new JSONObject(res);
                JSONObject retDic = jo.getJSONObject("retDic");
                // The value is discarded; the call only makes parsing fail with JSONException when
                // "Result" is absent.
                retDic.getString("Result");
                JSONArray resultArray = retDic.getJSONArray("ResultArray");
                String resultStringArray = resultArray.toString();
                // Gson turns ResultArray into a list of strings for the candidate list.
                List<String> jsonList = new Gson().fromJson(resultStringArray, new TypeToken<List<String>>() {
                }.getType());

                // newFlag is true when the request included earlier strokes as well as new ones.
                inkKeyboard.showCandidates(jsonList, newFlag);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
