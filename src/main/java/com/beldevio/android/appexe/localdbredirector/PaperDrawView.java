/*
 * Provides a transparent drawing surface that records freehand strokes as point lists and smoothed
 * Paths, and that places numbered, draggable labels when read-only. Touches go through onTouch
 * into startStroke, continueStroke and endStroke, which share currentPath, currentStroke, lastX
 * and lastY, so for each stroke they must run in that order. loadStrokes replays saved points
 * through the same three methods. Finished strokes are written as JSON to local_paper_data, keyed
 * by the current page's case id and page id. Labels go to local_damage_detail with their position
 * stored as a JSON point.
 */
package com.beldevio.android.appexe.localdbredirector;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.keyboard.InkData;
import com.beldevio.android.appexe.UIParts.keyboard.InkStroke;
import com.beldevio.android.appexe.UIParts.keyboard.StrokePoint;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsEvent;
import analytics.AnalyticsTracker;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;

public class PaperDrawView extends FrameLayout implements View.OnTouchListener {

    /**
     * Recreated with the bitmap whenever the view size changes; strokes are painted in onDraw, not
     * through this canvas.
     */
    public Canvas bitmapCanvas;
    /**
     * Set on ACTION_DOWN when the touch lands inside the bounding box of a finished path; while
     * true, the move and up events of that gesture draw and save nothing.
     */
    boolean strokeHit = false;
    private Context context;
    private Paint paint;
    private Path currentPath;
    private Bitmap bitmap;
    private boolean readOnly;
    private float lastX;
    private float lastY;
    /**
     * Points of the gesture in progress; null until the first ACTION_DOWN in edit mode, and the
     * stroke methods skip recording while it is null.
     */
    private ArrayList<StrokePoint> currentStroke;
    /**
     * Maps each finished touch-drawn Path to a copy of its points; strokes replayed by loadStrokes
     * are not added here.
     */
    private HashMap<Path, ArrayList<StrokePoint>> strokesByPath;
    /**
     * Point lists of every finished stroke in drawing order; saveStrokes serializes this list, not
     * the Paths.
     */
    private ArrayList<ArrayList<StrokePoint>> allStrokes;
    /**
     * Finished Paths that onDraw repaints and that ACTION_DOWN hit-tests against.
     */
    private ArrayList<Path> paths;
    private ArrayList<TextView> labels;
    /**
     * True only while a label's touch handler runs; onTouch uses it to shift coordinates by the
     * touched view's position.
     */
    private boolean dragging;
    /**
     * Highest label number seen so far; new labels take the next value, and loaded labels can
     * raise it so that numbers do not repeat.
     */
    private int labelCounter;
    /**
     * Distance between the raw touch point and the label's left/top margins at ACTION_DOWN, so the
     * label follows the finger without jumping.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    /**
     * Uses a fully transparent background so whatever lies beneath shows through, a 2px
     * round-joined black stroke paint for every path, and registers itself as its own touch
     * listener.
     */
    public PaperDrawView(Context ctx) {
        super(ctx);
        context = ctx;
        setBackgroundColor(Color.parseColor("#00000000"));
        currentPath = new Path();
        labels = new ArrayList<>();
        strokesByPath = new HashMap<>();
        allStrokes = new ArrayList<>();
        paths = new ArrayList<>();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2f);
        this.setOnTouchListener(this);
    }

    /**
     * Creates an 80x80 label at (x, y). A new label gets the next counter value and is saved at
     * once. A loaded label keeps labelNumber as its id and text, and labelCounter is raised to
     * that number, so after loading 3 and 7 the next new label is 8. When isFromLoad is true,
     * labelNumber must parse as an integer.
     */
    private void addLabel(float x, float y, boolean isFromLoad, String labelNumber) {
        MAMTextView tv;
        if (!isFromLoad) {
            tv = new MAMTextView(context);
            labelCounter++;
            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(80, 80);
            tv.setId(labelCounter);
            tv.setX(x);
            tv.setY(y);
            tv.setLayoutParams(lparams);
            tv.setText(String.valueOf(labelCounter));
            tv.setTextColor(Color.parseColor("#000000"));
            tv.setTextSize(12);
            tv.setGravity(Gravity.CENTER);
            tv.setBackground(context.getResources().getDrawable(R.drawable.text_back_director));
            this.addView(tv);
            labels.add(tv);
        } else {
            tv = new MAMTextView(context);
            FrameLayout.LayoutParams lparams1 = new FrameLayout.LayoutParams(80, 80);
            tv.setId(Integer.parseInt(labelNumber));
            labelCounter = Math.max(labelCounter, Integer.parseInt(labelNumber));
            tv.setX(x);
            tv.setY(y);
            tv.setLayoutParams(lparams1);
            tv.setText(labelNumber);
            tv.setTextColor(Color.parseColor("#000000"));
            tv.setTextSize(12);
            tv.setGravity(Gravity.CENTER);
            tv.setBackground(context.getResources().getDrawable(R.drawable.text_back_director));
            this.addView(tv);
            labels.add(tv);
        }
        final TextView label = tv;
        tv.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The flag is set and cleared inside this handler, so it is true only while this
                // event is being handled.
                dragging = true;
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                // Masking strips the pointer-index bits from the action code before it is
                // compared.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {


                    case MotionEvent.ACTION_DOWN: {
                        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)
                                v.getLayoutParams();

                        // Raw screen coordinates keep the offset stable while the label moves
                        // under the finger: a touch at 300 on a label with left margin 250 keeps
                        // 50, and moving to 340 sets the margin to 290.
                        dragOffsetX = x - lParams.leftMargin;
                        dragOffsetY = y - lParams.topMargin;
                        break;
                    }
                    // The position is stored only when the finger lifts, not on every move.
                    case MotionEvent.ACTION_UP:
                        saveLabel(label);
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        FrameLayout.LayoutParams layoutParams =
                                (FrameLayout.LayoutParams) v.getLayoutParams();
                        layoutParams.leftMargin = x - dragOffsetX;
                        layoutParams.topMargin = y - dragOffsetY;
                        // Right and bottom margins are cleared so that only the left and top
                        // margins place the label.
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        v.setLayoutParams(layoutParams);
                        break;
                    }
                }
                invalidate();
                dragging = false;
                return true;
            }
        });


        // Loaded labels are already stored, so only new ones are saved here.
        if (!isFromLoad) {
            saveLabel(tv);
        }

    }

    /**
     * Draws the view's background, or white when it has none, and then the view itself into a new
     * ARGB bitmap of the view's current size. The view must already be laid out, because a zero
     * width or height makes createBitmap throw.
     */
    private Bitmap renderViewToBitmap(View view) {

        Bitmap image = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);

        view.draw(canvas);
        return image;
    }

    /**
     * Detaches each label view from this layout; the labels list is not changed.
     */
    public void removeAllLabels() {
        for (int i = 0; i < labels.size(); i++) {
            this.removeView(labels.get(i));
        }
    }

    /**
     * Resets each finished Path and redraws, replaces the in-memory label, stroke and path
     * collections, and deletes the local_paper_data row for the current case and page. Label views
     * stay attached, since only the labels list is replaced.
     */
    public void reloadStrokes() {
        for (int i = 0; i < paths.size(); i++) {
            paths.get(i).reset();
            this.invalidate();
        }

        labels = new ArrayList<>();
        strokesByPath = new HashMap<>();
        allStrokes = new ArrayList<>();
        paths = new ArrayList<>();
        // The case id comes from resolving the [caseid] token against the current page's data;
        // both values are SQL-escaped before being joined into the where clause.
        String caseId = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), "[caseid]", new JsonObject());
        String page = PageUtils.getCurrentPage().getPageID();
        DbManager.getInstance().deleteRecords("local_paper_data", "formid=" + DatabaseUtils.sqlEscapeString(caseId) +
                " AND pageid=" + DatabaseUtils.sqlEscapeString(page));
    }

    /**
     * Only detaches the view; the stored label record and the labels list stay as they are.
     */
    public void removeLabel(TextView labelView) {
        this.removeView(labelView);
    }

    /**
     * Each entry must be a JsonObject whose num gives the label number and whose x0060 holds the
     * JSON point written by saveLabel. Gson parses that point into a StrokePoint to get the
     * position.
     */
    public void loadLabels(ActionList currentPageLabels) {
        for (int i = 0; i < currentPageLabels.size(); i++) {
            JsonObject damageData = ((JsonObject) currentPageLabels.get(i));
            StringValue imageNumber = (StringValue) damageData.get("num");
            StringValue coords = (StringValue) damageData.get("x0060");
            Gson gson = new Gson();
            StrokePoint strokePoint = gson.fromJson(coords.toString(), StrokePoint.class);
            addLabel(strokePoint.x, strokePoint.y, true, imageNumber.toString());
        }
    }

    /**
     * Replays each saved stroke through the live stroke methods so it is smoothed the same way as
     * a live drawing: the first point starts the Path, and the last one ends it and adds it to
     * paths. A one-point stroke only reaches startStroke, so it is never added to paths. Point
     * lists go straight into allStrokes.
     */
    public void loadStrokes(InkData inkData) {
        ArrayList<InkStroke> strokes = inkData.strokes;
        for (int ss = 0; ss < strokes.size(); ss++) {
            ArrayList<StrokePoint> points = strokes.get(ss).points;
            allStrokes.add(points);
            // A fresh Path for each stroke keeps replayed strokes from being joined into one path.
            currentPath = new Path();
            for (int i = 0; i < points.size(); i++) {
                StrokePoint sp = points.get(i);
                if (i == 0) {
                    this.startStroke(null, sp.x, sp.y);
                } else if (i == points.size() - 1) {
                    this.endStroke(null, sp.x, sp.y);
                } else {
                    this.continueStroke(null, sp.x, sp.y);
                }
            }
        }
    }

    /**
     * Stores the label's current position as a JSON point with pressure 0, together with its
     * number and the current case and page. The matching row is deleted now and again one second
     * later, right before the insert. Two saves within that second therefore each clear the row
     * before inserting and leave one record. The no-argument Handler needs a thread with a Looper.
     */
    public void saveLabel(TextView label) {
        String caseId = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), "[caseid]", new JsonObject());
        String page = PageUtils.getCurrentPage().getPageID();
        final float x = label.getX();
        final float y = label.getY();
        StrokePoint sp = new StrokePoint(x, y, 0f);
        Gson gson = new Gson();
        final String point = gson.toJson(sp).toString();

        final JsonObject data = new JsonObject();
        data.put("caseid", new StringValue(caseId));
        // The label text must be an integer; any other text throws NumberFormatException.
        data.put("num", new NumberValue(Integer.parseInt(label.getText().toString())));
        data.put("x0060", new StringValue(point));
        data.put("x0070", new StringValue(page));

        final String whereClause = "caseid=" + DatabaseUtils.sqlEscapeString(caseId) +
                " AND num='" + Integer.parseInt(label.getText().toString()) + "' AND x0070=" + DatabaseUtils.sqlEscapeString(page);
        DbManager.getInstance().deleteRecords("local_damage_detail", whereClause);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DbManager.getInstance().deleteRecords("local_damage_detail", whereClause);
                DbManager.getInstance().insertRecord("local_damage_detail", data);
            }
        }, 1000);
    }

    /**
     * Builds {"strokes":[{"eachPoints":[{"x":..,"y":..,"pressure":..}]}]} from allStrokes and
     * replaces the current case and page row in local_paper_data with it. When there are no
     * strokes nothing is written, and any existing row stays.
     */
    public void saveStrokes() {
        String caseId = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), "[caseid]", new JsonObject());
        String page = PageUtils.getCurrentPage().getPageID();
        final JsonObject data = new JsonObject();
        data.put("formid", new StringValue(caseId));
        data.put("pageid", new StringValue(page));
        if (allStrokes != null && !allStrokes.isEmpty()) {
            JSONObject strokes = new JSONObject();
            JSONArray strokesArray = new JSONArray();
            for (int i = 0; i < allStrokes.size(); i++) {
                JSONObject eachStroke = new JSONObject();
                JSONArray eachPoints = new JSONArray();
                ArrayList<StrokePoint> stroke = allStrokes.get(i);
                for (int j = 0; j < stroke.size(); j++) {
                    StrokePoint point = stroke.get(j);
                    JSONObject eachPoint = new JSONObject();
                    try {
                        eachPoint.put("x", point.x);
                        eachPoint.put("y", point.y);
                        eachPoint.put("pressure", point.pressure);
                        eachPoints.put(eachPoint);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    eachStroke.put("eachPoints", eachPoints);
                    strokesArray.put(eachStroke);
                    // Putting the same array again on each pass only overwrites the key, so after
                    // the loop it holds every stroke.
                    strokes.put("strokes", strokesArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            data.put("strokes", new StringValue(strokes.toString()));

            DbManager.getInstance().deleteRecords("local_paper_data", "formid=" + DatabaseUtils.sqlEscapeString(caseId) +
                    " AND pageid=" + DatabaseUtils.sqlEscapeString(page));
            DbManager.getInstance().insertRecord("local_paper_data", data);
        }
    }


    /**
     * onTouch reads this on every event, so a change applies from the next event.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * currentPath is drawn first so that a stroke in progress shows. After endStroke the same Path
     * is also in paths and is drawn twice until the next ACTION_DOWN replaces currentPath.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(currentPath, paint);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paint);
        }

    }

    /**
     * Each size change replaces the bitmap and its canvas at the new size; earlier bitmap content
     * is not carried over.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.setBitmap(bitmap);
    }

    /**
     * When dragging is set, event coordinates are shifted by v's position, which turns coordinates
     * local to v into this layout's space.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        float evX;
        float evY;
        if (dragging) {
            evX = v.getX() + ev.getX();
            evY = v.getY() + ev.getY();
        } else {
            evX = ev.getX();
            evY = ev.getY();
        }
        ev.getPressure();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!readOnly) {
                    strokeHit = false;
                    currentStroke = new ArrayList<>();
                    currentPath = new Path();
                    // The hit test uses each path's bounding rectangle, not the line itself, so a
                    // touch anywhere inside the box of a drawn circle counts as a hit and blocks a
                    // new stroke.
                    for (int i = 0; i < paths.size(); i++) {
                        RectF boundsF = new RectF();
                        Path path = paths.get(i);
                        if (paths.get(i) != null) {
                            try {
                                path.computeBounds(boundsF, true);
                                if (boundsF.contains(evX, evY)) {
                                    strokeHit = true;
                                    // Tracking fires once for each path whose bounds contain the
                                    // touch, so overlapping boxes give several events.
                                    AnalyticsTracker.getInstance().track(AnalyticsEvent.edit_stroke);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                strokeHit = false;
                            }
                        }
                    }
                    if (!strokeHit) {
                        this.startStroke(v, evX, evY);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!readOnly && !strokeHit) {
                    this.continueStroke(v, evX, evY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!readOnly) {
                    if (!strokeHit) {
                        this.endStroke(v, evX, evY);
                        // A copy is stored so that later additions to currentStroke do not change
                        // the saved stroke; the whole drawing is then saved after every finished
                        // stroke.
                        ArrayList<StrokePoint> strokeCopy = (ArrayList<StrokePoint>) currentStroke.clone();
                        allStrokes.add(strokeCopy);
                        strokesByPath.put(currentPath, strokeCopy);
                        saveStrokes();
                    }
                } else {
                    // In read-only mode a tap places a numbered label instead of drawing
                    addLabel(evX, evY, false, "0");
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Every point is recorded, but the path only grows once the finger has moved at least 5 px on
     * either axis from the last kept point, using that point as the control and the midpoint as
     * the end. From last (10,10), a move to (20,14) adds quadTo(10,10,15,12) and keeps (20,14); a
     * later move to (22,16) is recorded but not drawn.
     */
    public void continueStroke(View v, float x, float y) {
        if (currentStroke != null) {
            currentStroke.add(new StrokePoint(x, y, 0));
        }
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 5 || dy >= 5) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        this.invalidate();
    }

    /**
     * Renders the image view to a bitmap and writes it as a quality-100 JPEG into a fixed folder
     * under external storage. The file is named case id + page id + "image.jpg" and replaces any
     * file of that name; write errors are printed and otherwise ignored.
     */
    public void saveImage(final MobImageView imageView) {
        String caseId = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), "[caseid]", new JsonObject());
        String page = PageUtils.getCurrentPage().getPageID();

        Bitmap bitmap = renderViewToBitmap(imageView);
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/saitama_saved_images");
        // mkdirs creates any missing parent folders and has no effect when the folder exists.
        myDir.mkdirs();
        String fname = caseId + page + "image.jpg";
        File file = new File(myDir, fname);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts a subpath at (x, y) and resets lastX/lastY so that continueStroke measures movement
     * from here; the point is recorded only if a stroke list exists.
     */
    public void startStroke(View v, float x, float y) {
        if (currentStroke != null) {
            currentStroke.add(new StrokePoint(x, y, 0));
        }
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
        this.invalidate();
    }

    /**
     * Adds the current Path to paths and ends it with a line to the last kept point rather than to
     * (x, y). The drawn end is therefore the last point that passed the 5 px check.
     */
    public void endStroke(View v, float x, float y) {
        if (currentStroke != null) {
            currentStroke.add(new StrokePoint(x, y, 0));
        }
        paths.add(currentPath);
        currentPath.lineTo(lastX, lastY);
        this.invalidate();
    }

}
