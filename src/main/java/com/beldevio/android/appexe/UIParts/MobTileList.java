/*
 * Shows database records as tiles, either in a paged RecyclerView grid or in an expandable
 * accordion grouped by one field. The constructor reads the layout properties (tiles per page from
 * rows × columns, direction, circular, paging, sort, where, limit, grouping) and fills the shared
 * items list from a local table through DbManager, or from a remote select sent with Volley. Every
 * loader follows the same path: refill items, pad the last page with placeholder tiles when
 * circular, then notify the existing adapter or install a new one and refresh page dots and
 * arrows. Paging state lives in fields shared by the snap helper, the arrows and the scroll
 * listener.
 */
package com.beldevio.android.appexe.UIParts;

import androidx.recyclerview.widget.SnapHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import properties.PropertyReader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.UIParts.ListFactory.AccordionListAdapter;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.EntryCache;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;

import app.state.PlaceholderResolver;
import pages.ScreenAdapter;
import http.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

/**
 * Each instance owns one list of rows and one display: a RecyclerView grid or an accordion.
 * Loaders, the page dots, the snap helper and the arrows all read items.size(), so the counts they
 * use include any placeholder tiles added for circular paging.
 */
public class MobTileList extends FrameLayout {
    /**
     * Raw layout properties for this tile list. They are also handed to every TextRecyclerAdapter,
     * so when setUiPartHidden edits a uiPart inside them, the tiles pick up the change on the next
     * notify.
     */
    private JsonObject tileProps;
    private Context context;
    private BaseProperties baseProperties;
    private String uiPartName;
    /**
     * Rows shown as tiles, in display order. When circular padding has run, the list ends with
     * placeholder objects that hold only extra=true.
     */
    public List<JsonObject> items;
    /**
     * tilesPerPage is rows × columns from the first dataarray entry; for example, 2 rows and 3
     * columns give 6. It drives the padding, the page count and how far one fling moves. columns
     * is the span count of the vertical grid.
     */
    private int tilesPerPage,columns;
    /**
     * Filter passed as where to local queries and remote selects. It is first set from a queued
     * ChangeRemoteCondition entry, then replaced by the where property when that is present.
     * fetchRemoteRows and the Profile rule can rewrite it later.
     */
    private String remoteWhere;
    private RecyclerView recyclerView;
    private String sortOrder, serviceName;
    private String tableName = "";
    TextRecyclerAdapter textAdapter;
    /**
     * hasLoaded decides whether remote callbacks and reloadLocal notify an existing adapter or
     * build a new one. bindRecyclerView and refreshGroups set it. hasLimit becomes true only when
     * the limit property is positive.
     */
    private boolean hasLoaded = false, hasLimit;
    /**
     * circular is read from the properties only for horizontal lists. paging turns on the dot
     * indicator.
     */
    Boolean paging = Boolean.FALSE, circular = Boolean.FALSE;
    private PageContext page;
    private GridLayoutManager layoutManager;
    private String direction =null;
    private String groupBy;
    /**
     * Rows keyed by the value of their groupBy field. It is rebuilt on every accordion load and
     * passed to buildAccordion.
     */
    public ListMultimap<String, Object> groupedItems;
    /**
     * Positions of the groups that are currently collapsed. updateGroupHeight subtracts the rows
     * of these groups from the list height.
     */
    private List<Integer> collapsedGroups;
    private Value[] groupFields;
    private ExpandableListView accordionList;
    private LinearLayout accordionLayout;
    /**
     * Height most recently set on the accordion list by updateGroupHeight.
     */
    private int listHeight;
    /**
     * URL of the last GET built by fetchFirstPage.
     */
    private URL requestUrl;
    /**
     * 0 for plain, 1 for grouped, -1 for any other TableStyle. getListLayoutParam uses it to
     * choose between filling the parent and wrapping the content.
     */
    private int tableStyle;
    private ExpandableListAdapter accordionAdapter;
    /**
     * Group names in group-position order, filled by loadGroups. Together with groupData, which
     * maps each name to its rows, they feed the accordion adapter.
     */
    private List<String> groupNames;
    private Map<String, List<Object>> groupData;
    /**
     * Greyed overlay and spinner shown during remote loads. Both stay null for lists without
     * ServiceName.
     */
    RelativeLayout loadingLayout;
    ProgressBar progressBar;
    /**
     * Set from the isAccordian property. When true, the constructor builds the grouped accordion
     * instead of a RecyclerView, and remote responses regroup the rows instead of touching an
     * adapter.
     */
    boolean isAccordian=false;
    private ArrayList<ActionList> dataArrays = new ArrayList<>();
    /**
     * Row cap, used only when hasLimit is true. Local loads stop after this many rows, and remote
     * selects send it as limit.
     */
    private int maxRows=200;
    public GridView gridView;
    /**
     * Cleared while a fetchNextPage request is in flight and set again when it answers or fails,
     * so the scroll listener cannot start a second request meanwhile.
     */
    public boolean canLoadMore = true;
    /**
     * Number of rows received so far through fetchNextPage. reloadRemote resets it to zero, and
     * the scroll listener waits until it reaches 30 before asking for more.
     */
    private int offset = 0;
    /**
     * Where clause from the most recent reloadLocal call; refreshGroups replays it.
     */
    String pendingWhere = null;
    /**
     * True only for the duration of refreshGroups. It tells reloadLocal to hand the list to the
     * adapter through setItems before notifying.
     */
    boolean updatingData = false;
    /**
     * Starts at -2 and becomes 1 once reloadLocal finishes. reloadRemote returns whatever value it
     * holds when the request is queued.
     */
    int resultCode = -2;
    /**
     * position is the adapter index the custom snap helper last targeted, and currentPage is the
     * highlighted dot. pageCount is computed in updatePageDots and stays 0 until that method has
     * run.
     */
    int position = 0, currentPage = 0, pageCount;
    /**
     * Dot views rebuilt on each updatePageDots call. dotsLayout, which holds them, is created once
     * and then reused.
     */
    private TextView[] pageDots;
    private LinearLayout dotsLayout;
    /**
     * Set by scroll callbacks and cleared when the scroll listener starts a next-page load. The
     * fetchNextPage response also reads it to choose between notifying and replacing the grid
     * adapter.
     */
    private boolean userScrolled = false;
    /**
     * Ensures the two arrow views are added once, even though every load calls addArrowButtons.
     */
    private boolean arrowsAdded = false;
    /**
     * One Volley queue without pinning, shared by all instances and created on first use by
     * getPlainQueue. In this class only fetchFirstPage uses it.
     */
    private static RequestQueue plainQueue;

    // Loads the next remote page when the grid is scrolled to its end
    AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The end of the list is reached when the first visible index plus the visible count
            // equals the total; for example, first 20 plus 15 visible equals 35 total. Loading
            // more also waits until offset is at least 30. Any other callback marks the scroll as
            // user driven, which arms the next end-of-list check.
            if (userScrolled && firstVisibleItem + visibleItemCount == totalItemCount && offset >= 30) {
                // Cleared before the request, so the repeated onScroll callbacks at the bottom of
                // the list do not queue further loads.
                userScrolled = false;
                if (canLoadMore) {
                    // A token is fetched only when external storage is flagged. Otherwise the
                    // request is sent without the jwt-token parameter.
                    String token = AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null;
                    fetchNextPage(offset, token);
                }
            } else {
                userScrolled = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A touch drag marks the scroll as user driven. Fling and idle states leave the flag
            // unchanged.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                userScrolled = true;
            }
        }
    };

    /**
     * Reads every property first, then builds one of three views: a vertical RecyclerView grid, a
     * horizontal paged RecyclerView, or the accordion. Each fills items from the local table. When
     * ServiceName is set, it instead starts a remote select and returns before any rows exist.
     * tilesPerPage, circular, sortOrder, remoteWhere and the limit must all be set before a loader
     * runs, because every loader reads them.
     */
    public MobTileList(Context ctx, JsonObject tileProps, PageContext page) {
        super(ctx);
        this.tileProps = tileProps;
        context = ctx;
        hasLoaded = false;
        PageNavigator.dataTransferEnabled=true;
        baseProperties = new BaseProperties(page);
        MobUIProperty.loadBaseProperties(this.baseProperties, tileProps, 2);
        this.uiPartName = PropertyReader.getName(tileProps);
        this.page = page;
        this.setId(PageUtils.getViewId(uiPartName));
        MobUIProperty.applyViewProperties(this, tileProps, page);
        baseProperties.applyHiddenState(this, tileProps);
        setpadding(tileProps);
        page.addTitleData(tileProps, page.getPageName());
        items = new ArrayList<JsonObject>();
        int rows;
                // tableName stays empty when no tablename property is given. Both local queries
                // and remote datasets use it.
                if (tileProps.containsKey("tablename")) {
                    tableName = tileProps.get("tablename").toString();
                }
        Value[] dataArray = null;
        if(tileProps.containsKey("dataarray"))
            dataArray = ((ActionList) tileProps.get("dataarray")).toArray();
        // Only the first dataarray entry is read. Its rows and columns values must parse as
        // integers; for example, rows 2 and columns 3 give 6 tiles per page.
        JsonObject datarowitem = (JsonObject) dataArray[0];
                rows = Integer.parseInt(datarowitem.get("rows").toString());
                columns = Integer.parseInt(datarowitem.get("columns").toString());
                tilesPerPage = rows * columns;
        // Actions queued under this page's name are scanned for ChangeRemoteCondition. The last
        // such entry carrying remotewhere wins, and the where property below overrides it when
        // present.
        ActionList data = EntryCache.getInstance().getQueued(this.page.getPageName());
        if(data != null && data.size()>0){
            for(int i=0; i<data.size();i++){
                JsonObject jsonObject = new JsonObject((JsonObject)data.get(i));
                Value method = jsonObject.get("method");
                String methodname = method.toString();
                if(methodname.equalsIgnoreCase("ChangeRemoteCondition")) {
                    Value params = jsonObject.get("params");
                    JsonObject paramsdata = (JsonObject)params;
                    if(paramsdata.containsKey("remotewhere")){
                        remoteWhere = paramsdata.get("remotewhere").toString();
                    }
                }
            }
        }
        if (tileProps.containsKey("direction")) {
            direction = tileProps.get("direction").toString();
            setDirection(direction);
        }
                if (tileProps.containsKey("circular")) {
            // circular is set only when direction is horizontal, ignoring case. Vertical lists and
            // lists with no direction therefore keep circular false and are never padded.
            if(direction!=null  && direction.equalsIgnoreCase("horizontal")) {
                circular = PropertyReader.getBoolean(tileProps, "circular");
            }
                }
        if (tileProps.containsKey("paging")) {
            paging = PropertyReader.getBoolean(tileProps, "paging");
        }
                if (tileProps.containsKey("sort")) {
                sortOrder = tileProps.get("sort").toString();
                // A sort string is resolved against page data only when it holds a date
                // placeholder; any other sort string is used unchanged.
                if (PageUtils.containsDatePlaceholder(sortOrder)) {
                    sortOrder = PageUtils.resolveValue(page.getPageData(), sortOrder, null);
                }
            }
                if (tileProps.containsKey("where")) {
                remoteWhere = tileProps.get("where").toString();
                    // The where clause is resolved in two passes: date placeholders through
                    // PageUtils first, then any other substitutable placeholders from page data.
                    if (PageUtils.containsDatePlaceholder(remoteWhere)) {
                        remoteWhere = PageUtils.resolveValue(page.getPageData(), remoteWhere, null);
                    }
                if (remoteWhere != null && PlaceholderResolver.isSubstitutable(remoteWhere))
                remoteWhere = PlaceholderResolver.resolve(remoteWhere, page.getPageData());
            }
        if (tileProps.containsKey("backgroundColor")) {
            setBackgroundColor(PropertyReader.getBackgroundColor(tileProps, 0));
        }
                // A limit of zero or less is ignored, which leaves hasLimit false and maxRows at
                // 200. A limit of 50 sets maxRows to 50 and hasLimit to true.
                if (tileProps.containsKey("limit")) {
                    int limit = Integer.valueOf(tileProps.get("limit").toString());
                    if(limit>0){
                        maxRows=limit;
                        hasLimit = true;
                    }
                }
                else
                {
                    hasLimit = false;
                }
        // Brackets are stripped, so a value such as [dept] becomes dept, the field whose value
        // keys each group.
        if (tileProps.containsKey("Groupby")) {
             groupBy = tileProps.get("Groupby").toString();
             groupBy = groupBy.replace("[","");
             groupBy = groupBy.replace("]","");
        }
        if (tileProps.containsKey("isAccordian")) {
            NumberValue value=(NumberValue)tileProps.get("isAccordian");
            isAccordian=value.boolValue();
        }
         // The dataarray list is kept so that updateGroupHeight can read a row height from its
         // first entry.
         if (tileProps.containsKey("dataarray")) {
              ActionList actionList=(ActionList)tileProps.get("dataarray");
              dataArrays.add(actionList);
        }
        if(!isAccordian) {
            // Only a direction of Vertical, ignoring case, builds the vertical grid. Any other
            // value, including no direction, goes to the horizontal branch.
            if (direction != null && direction.equalsIgnoreCase("Vertical")) {
                recyclerView = new RecyclerView(this.context);
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                recyclerView.setLayoutParams(layoutParams);
                // Each list gets its own view pool. Nested scrolling stays on in the vertical
                // grid.
                recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(true);
                // The touch listener makes the parent stop intercepting as soon as the grid is
                // touched.
                recyclerView.setOnTouchListener(new MyGestureDetector());
                // Here the span count is columns, so tiles fill rows that are columns wide and the
                // grid scrolls downward.
                layoutManager = new GridLayoutManager(this.context, columns, GridLayoutManager.VERTICAL, false);
                addView(recyclerView);
                // Without ServiceName, rows are read from the local table synchronously, before
                // the adapter is set.
                if (!tileProps.containsKey("ServiceName")) {
                    this.items.clear();
                    DataMap map = null;
                    // The table schema gives a map from field name to database type. The field
                    // flagged primary becomes the key passed to readCursorRow, and rowid is added
                    // so it is read as well. When the table is unknown, map stays null and the
                    // adapter gets an empty list.
                    if (DbManager.getInstance().findTable(tableName) != null) {
                        Value[] dataMaparray = DbManager.getInstance().findTable(tableName).toArray();
                        map = new DataMap();
                        String primaryKey = "";
                        for (Value value : dataMaparray) {
                            DataMap temp = new DataMap((JsonObject) value);
                            map.putString(temp.getString("fieldname"), temp.getString("dbType"));
                            if (((NumberValue) temp.get("primary")).boolValue()) {
                                primaryKey = temp.getString("fieldname");
                            }
                        }
                        map.putString("rowid", "rowid");
                        Cursor cursor = null;
                        try {
                            // If the query throws, cursor stays null; the empty branch below then
                            // only logs.
                            cursor = DbManager.getInstance().query((tableName != null) ? tableName : null, null, remoteWhere, null, null, null, sortOrder);
                        } catch (IllegalStateException e) {

                        } catch (SQLException e) {

                        }

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            JsonObject jsonObject = null;
                            // Rows are read until the cursor ends or, when a limit is set, until
                            // items holds maxRows. With maxRows 5 over 8 rows, reading stops after
                            // the fifth row.
                            do {
                                jsonObject = MobListUtils.readCursorRow(cursor, map, primaryKey);
                                items.add(jsonObject);
                            } while ((!hasLimit || items.size() < maxRows) && cursor.moveToNext());

                            // Fill the last page with placeholder tiles so circular paging stays aligned
                            int missingItems = items.size() % tilesPerPage;
                            // Worked example: 14 rows at 6 tiles per page leave 14 % 6 = 2, so 4
                            // placeholders marked extra=true are added, giving 18 items and three
                            // full pages. When the count is already a multiple of tilesPerPage,
                            // nothing is added.
                            if(missingItems > 0) {
                                if(circular) {
                                    int supposedItems = tilesPerPage - missingItems;
                                    for(int i=0; i< supposedItems; i++) {
                                        JsonObject jsonObject1 = new JsonObject();
                                        StringValue stringValue = new StringValue("true");
                                        jsonObject1.put("extra", stringValue);
                                        items.add(jsonObject1);
                                    }
                                }
                            }
                        } else {
                            LogUtil.debug("localdb", "localDatabase in tileList " + "Select " + "SELECT * FROM " + tableName + " HERE " + " cursor is null");

                        }
                        // The cursor is closed on every path that opened one; a failure while
                        // closing is only logged.
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                LogUtil.exception(e);
                            }
                        }
                    }
                    // The adapter receives the items list, the schema map (null when the table was
                    // not found) and the circular flag.
                    textAdapter = new TextRecyclerAdapter(items, tileProps, this.page, this.context, map, circular);
                    recyclerView.setAdapter(textAdapter);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.invalidate();
                    // Both dots and arrows read items.size(), so an empty list shows neither.
                    if (paging)
                        if (items.size() > 0) {
                            updatePageDots(0);
                        }
                    if (items.size() > 0) {
                        addArrowButtons();
                    }
                } else {
                    // Remote branch: the overlay is added first. Unless the hidden property is
                    // true, the spinner is then shown and a select is sent. Release version 4.0 or
                    // later uses the pinned POST call; older releases use the GET first-page call.
                    serviceName = tileProps.get("ServiceName").toString();
                    showLoadingOverlay();
                    // For a hidden list this returns with an empty grid, and no request is sent
                    // from the constructor.
                    if (tileProps.get("hidden").toString().equalsIgnoreCase("true")) {
                        return;
                    }
                    toggleLoading(true);
                    if (!(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") < 0)) {
                        String token = null;
                        if (AppExeMain.hasExternalStorage)
                            token = TokenFetcher.getToken();
                        fetchRemoteRows(token);
                    } else {
                        fetchFirstPage();
                    }
                }
            } else {

                recyclerView = new RecyclerView(this.context);
                SnapHelper pagerSnap;
                // shownext true uses the stock pager snap, which moves one item per fling.
                // Otherwise the custom helper below moves a whole page of tiles per fling.
                if (tileProps.containsKey("shownext") && tileProps.get("shownext").toString().equalsIgnoreCase("true")) {
                    pagerSnap = new PagerSnapHelper();
                } else {
                    // Snaps a whole page of tiles at a time and keeps the page indicator in step
                    pagerSnap = new LinearSnapHelper() {
                        @Override
                        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {

                            // Returns NO_POSITION when there is no view to snap to, so the fling
                            // does not snap.
                            if (findSnapView(layoutManager) == null) {
                                return RecyclerView.NO_POSITION;
                            }
                            // Each fling moves position by tilesPerPage. A negative velocityX goes
                            // back one page, clamped at 0; any other velocity goes forward. With 6
                            // tiles per page, a back fling from position 12 gives 6.
                            if (layoutManager.canScrollHorizontally()) {
                                if (velocityX < 0) {
                                    position = position - tilesPerPage;
                                    if (position < 0) {
                                        position = 0;
                                    }
                                    // In circular mode, when the dot is already on page 0, it
                                    // stays there only if position is also 0; otherwise it wraps
                                    // to the last page, pageCount - 1.
                                    if (circular) {
                                        if (currentPage > 0) currentPage = --currentPage;
                                        else
                                            currentPage = position == 0 ? 0 : pageCount - 1;
                                    } else {
                                        if (currentPage > 0) currentPage = --currentPage;
                                    }

                                } else {
                                    position = position + tilesPerPage;
                                    if (circular) {
                                        // Circular forward wrap: with 18 items and 6 per page, a
                                        // fling from currentPage 2 gives 3 × 6 = 18 > 17, so the
                                        // dot returns to page 0. From page 1, 12 > 17 is false, so
                                        // the dot moves to page 2.
                                        if (((currentPage + 1) * tilesPerPage) > items.size() - 1) {
                                            currentPage = 0;
                                        } else if (currentPage < pageCount -1) {
                                            currentPage = ++currentPage;
                                        }
                                    } else {
                                        // Without circular mode, the dot stops at the last page.
                                        // pageCount comes from updatePageDots, so it is 0 when
                                        // paging is off and currentPage does not rise.
                                        if (currentPage < pageCount - 1) {
                                            currentPage = ++currentPage;
                                        }
                                    }
                                }

                                // The dots are rebuilt on every fling, which also recomputes
                                // pageCount.
                                if (paging) {
                                    if (items.size() > 0) {
                                        updatePageDots(currentPage);
                                    }
                                }

                                if (items.size() > 0) {
                                    addArrowButtons();
                                }

                            }
                            layoutManager.getItemCount();
                            // Non-circular lists do not snap past the end. With 14 items and 6 per
                            // page, a forward fling from 12 gives 18 > 13, which steps back to 12.
                            if (!circular) {
                                if (position > items.size() -1) {
                                    position = position - tilesPerPage;
                                }
                            }
                            return position;
                        }
                    };
                }
                // The snap helper is attached before the layout manager is set on this
                // RecyclerView.
                pagerSnap.attachToRecyclerView(recyclerView);
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                recyclerView.setLayoutParams(layoutParams);
                recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
                recyclerView.setHasFixedSize(true);
                // Nested scrolling is off for the horizontal list, unlike the vertical grid.
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                    }

                    @Override
                    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                    }

                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        // On a move event on a ScrollView page, the horizontal scroller of the
                        // MobScrollView found under id 241 is told not to intercept, so the swipe
                        // reaches this horizontal list. Returning false leaves the event to the
                        // RecyclerView's own handling.
                        if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            if (page.getPageType().equalsIgnoreCase("ScrollView")) {
                                MobScrollView mobScrollView = (MobScrollView) page.findViewById(241);
                                mobScrollView.getHorizontalScrollView().requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        return false;
                    }
                });
                // In the horizontal grid the span count is rows, so each column holds rows tiles
                // and the list scrolls sideways. rows × columns tiles make up one page.
                layoutManager = new GridLayoutManager(this.context, rows, GridLayoutManager.HORIZONTAL, false);
                addView(recyclerView);
                if (!tileProps.containsKey("ServiceName")) {
                    this.items.clear();
                    DataMap map = null;
                    if (DbManager.getInstance().findTable(tableName) != null) {
                        Value[] dataMaparray = DbManager.getInstance().findTable(tableName).toArray();
                        map = new DataMap();
                        String primaryKey = "";
                        for (Value value : dataMaparray) {
                            DataMap temp = new DataMap((JsonObject) value);
                            map.putString(temp.getString("fieldname"), temp.getString("dbType"));
                            if (((NumberValue) temp.get("primary")).boolValue()) {
                                primaryKey = temp.getString("fieldname");
                            }
                        }
                        map.putString("rowid", "rowid");
                        Cursor cursor = null;
                        try {
                            cursor = DbManager.getInstance().query((tableName != null) ? tableName : null, null, remoteWhere, null, null, null, sortOrder);
                        } catch (IllegalStateException e) {
                            // Unlike the vertical branch, an IllegalStateException here
                            // reinitialises DbManager with the app context and runs the query once
                            // more.
                            DbManager.getInstance().init(AppMgr.getInstance().getContext());
                            cursor =  DbManager.getInstance().query((tableName != null) ? tableName : null, null, remoteWhere, null, null, null, sortOrder);
                        } catch (SQLException e) {

                        }

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            JsonObject jsonObject = null;
                            // i counts the rows taken. With a limit, reading the row after maxRows
                            // ends the loop through break; for example, maxRows 3 keeps rows 1 to
                            // 3 and stops on the fourth.
                            int i = 1;
                            do {
                                jsonObject = new JsonObject();
                                if (hasLimit) {
                                    if (i <= maxRows) {
                                        jsonObject = MobListUtils.readCursorRow(cursor, map, primaryKey);
                                        items.add(jsonObject);
                                        i++;
                                    } else {
                                        break;
                                    }
                                } else {
                                    jsonObject = MobListUtils.readCursorRow(cursor, map, primaryKey);
                                    items.add(jsonObject);
                                }
                            } while (cursor.moveToNext());

                            // Same circular padding as the vertical branch, keeping the item count
                            // a whole multiple of tilesPerPage.
                            int missingItems = items.size() % tilesPerPage;
                            if(missingItems > 0) {
                                if(circular) {
                                    int supposedItems = tilesPerPage - missingItems;
                                    for(int i1=0; i1< supposedItems; i1++) {
                                        JsonObject jsonObject1 = new JsonObject();
                                        StringValue stringValue = new StringValue("true");
                                        jsonObject1.put("extra", stringValue);
                                        items.add(jsonObject1);
                                    }
                                }
                            }
                        } else {
                            LogUtil.debug("localdb", "localDatabase in tileList " + "Select " + "SELECT * FROM " + tableName + " HERE " + " cursor is null");

                        }
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                LogUtil.exception(e);
                            }
                        }
                    }
                    textAdapter = new TextRecyclerAdapter(items, tileProps, this.page, this.context, map,circular);
                    recyclerView.setAdapter(textAdapter);
                    recyclerView.setLayoutManager(layoutManager);
                    // TOUCH_SLOP_PAGING sets the larger slop the platform uses for paging, so a
                    // drag must travel further before the list starts to scroll.
                    recyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
                    if (paging)
                        if (items.size() > 0) {
                            updatePageDots(0);
                        }
                    if (items.size() > 0) {
                        addArrowButtons();
                    }
                } else {
                    // Same remote start as in the vertical branch: overlay first, then the hidden
                    // check, then a version-dependent request.
                    serviceName = tileProps.get("ServiceName").toString();
                    showLoadingOverlay();
                    if (tileProps.get("hidden").toString().equalsIgnoreCase("true")) {
                        return;
                    }
                    toggleLoading(true);
                    if (!(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") < 0)) {
                        String token = null;
                        if (AppExeMain.hasExternalStorage)
                            token = TokenFetcher.getToken();
                        fetchRemoteRows(token);
                    } else {
                        fetchFirstPage();
                    }
                }
            }
        }
        else
        {

            // The accordion container is inflated once; buildAccordion later replaces its children
            // each time the groups are rebuilt.
            View child = AppExeMain.getInstance().getLayoutInflater().inflate(R.layout.accordianlist, null);
            accordionLayout = (LinearLayout) child.findViewById(R.id.accordianlist);
            addView(child);
            child.setNestedScrollingEnabled(true);
            accordionLayout.setNestedScrollingEnabled(true);
            if (!tileProps.containsKey("ServiceName")) {
                this.items.clear();
                Value[] dataMaparray;
                DataMap  map = null;
                if (DbManager.getInstance().findTable(tableName) != null) {
                    dataMaparray = DbManager.getInstance().findTable(tableName).toArray();
                    map = new DataMap();
                    String primaryKey = "";

                    for (Value value : dataMaparray) {
                        DataMap temp = new DataMap((JsonObject) value);
                        map.putString(temp.getString("fieldname"), temp.getString("dbType"));
                        if (((NumberValue) temp.get("primary")).boolValue()) {
                            primaryKey = temp.getString("fieldname");
                        }
                    }
                    map.putString("rowid", "rowid");

                    Cursor cursor = null;
                    try {
                        cursor = DbManager.getInstance().query((tableName != null) ? tableName : null, null, remoteWhere, null, null, null, sortOrder);
                    } catch (IllegalStateException e) {

                    } catch (SQLException e) {

                    }

                    // Reads rows with the same limit rule as the horizontal branch, then pads them
                    // when circular.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        JsonObject jsonObject = null;
                        int i = 1;
                        do {
                            jsonObject = new JsonObject();
                            if (hasLimit) {
                                if (i <= maxRows) {
                                    jsonObject = MobListUtils.readCursorRow(cursor, map, primaryKey);
                                    items.add(jsonObject);
                                    i++;
                                } else {
                                    break;
                                }
                            } else {
                                jsonObject = MobListUtils.readCursorRow(cursor, map, primaryKey);
                                items.add(jsonObject);
                            }
                        } while (cursor.moveToNext());

                        int missingItems = items.size() % tilesPerPage;
                        if(missingItems > 0) {
                            if(circular) {
                                int supposedItems = tilesPerPage - missingItems;
                                for(int i1=0; i1< supposedItems; i1++) {
                                    JsonObject jsonObject1 = new JsonObject();
                                    StringValue stringValue = new StringValue("true");
                                    jsonObject1.put("extra", stringValue);
                                    items.add(jsonObject1);
                                }
                            }
                        }
                    } else {
                        LogUtil.debug("localdb", "localDatabase in tileList " + "Select " + "SELECT * FROM " + tableName + " HERE " + " cursor is null");

                    }
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            LogUtil.exception(e);
                        }
                    }
                }

                // Rows are grouped by the string value of their groupBy field. A row whose lookup
                // fails is logged and left out of every group.
                groupedItems = ArrayListMultimap.create();
                for (int i = 0; i < items.size(); i++) {
                    try {
                        groupedItems.put(items.get(i).get(groupBy).toString(), items.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The schema map is null here when the table was not found; buildAccordion passes
                // it to the adapter unchanged.
                buildAccordion(context, tileProps, page, groupedItems, map);

            } else {
                serviceName = tileProps.get("ServiceName").toString();
                showLoadingOverlay();
                if (tileProps.get("hidden").toString().equalsIgnoreCase("true")) {
                    return;
                }
                toggleLoading(true);
                if (!(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") < 0)) {
                    String token = null;
                    if (AppExeMain.hasExternalStorage)
                        token = TokenFetcher.getToken();
                    fetchRemoteRows(token);
                } else {
                    fetchFirstPage();
                }
            }
        }
    }

    /**
     * When showarrow is true, adds left and right arrow images over the list, once per instance.
     * Every load calls this, and arrowsAdded makes the later calls return early. Each arrow
     * scrolls one item past the edge of the fully visible range and moves the page dots with it.
     */
    private void addArrowButtons() {
        if (tileProps.get("showarrow") != null) {
            if (tileProps.get("showarrow").toString().trim().equalsIgnoreCase("true")) {
                if (arrowsAdded) {
                    return;
                }
                arrowsAdded = true;
                // Each arrow image is 70 × 70 pixels, centred vertically against its side of the
                // frame.
                int size =70;
                FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(size, size);
                rightParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                ImageView rightArrow = new ImageView(AppExeMain.getInstance());
                rightArrow.setLayoutParams(rightParams);
                rightArrow.setBackground(AppExeMain.getInstance().getDrawable(R.drawable.tilelistrightarrow));
                addView(rightArrow);

                FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(size, size);
                leftParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                ImageView leftArrow = new ImageView(AppExeMain.getInstance());
                leftArrow.setLayoutParams(leftParams);
                leftArrow.setBackground(AppExeMain.getInstance().getDrawable(R.drawable.tilelistleftarrow));
                addView(leftArrow);

                rightArrow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if(paging) {
                                // The dot index passed here is an item position: the one after the
                                // last fully visible tile. An index past the last dot is caught
                                // inside updatePageDots. Nothing is updated when the last item is
                                // already fully visible.
                                if (layoutManager.findLastCompletelyVisibleItemPosition() != items.size() - 1) {
                                    updatePageDots(layoutManager.findLastCompletelyVisibleItemPosition() + 1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Scrolls toward the item after the last fully visible one, whether or not
                        // paging is on.
                        recyclerView.smoothScrollToPosition(layoutManager.findLastCompletelyVisibleItemPosition() + 1);
                    }
                });

                leftArrow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At the start, which means index 0 or NO_POSITION (-1) when no item is
                        // fully visible, the left arrow resets to the first dot and item 0.
                        // Otherwise it steps back one item.
                        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if(index > 0) {
                            try {
                                if(paging){
                                    updatePageDots(layoutManager.findLastCompletelyVisibleItemPosition() - 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            recyclerView.smoothScrollToPosition(layoutManager.findFirstCompletelyVisibleItemPosition() - 1);
                        } else {
                            try {
                                // Resets to the first dot, rebuilding the dot row through
                                // updatePageDots.
                                updatePageDots(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            recyclerView.smoothScrollToPosition(0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the dot row from scratch on each call. pageCount is the ceiling of items.size() /
     * tilesPerPage; every dot is black, and the one at index turns grey. The row itself is created
     * and added at the bottom of the frame on first use, then reused.
     */
    private void updatePageDots(int index) {
        // Calculate number of pages
        int pages = items.size() / tilesPerPage;
        // For example, 14 items at 6 per page give 14 / 6 = 2, plus 1 for the remainder, making 3
        // pages. 12 items give exactly 2.
        if (items.size() % tilesPerPage > 0) {
            pages++; // Add one more page if there's a remainder
        }
        // pageCount is shared with the snap helper, which uses it to stop the current page at the
        // last one.
        pageCount = pages;
        pageDots = new TextView[pageCount];

        if(dotsLayout == null) {
            dotsLayout = new LinearLayout(context);
            // A full-width band 70 pixels tall, pinned to the bottom of the frame with its dots
            // centred horizontally.
            FrameLayout.LayoutParams dotsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 70);
            dotsParams.gravity = Gravity.BOTTOM;
            dotsParams.topMargin = 70;
            dotsLayout.setLayoutParams(dotsParams);
            dotsLayout.setBackgroundColor(Color.TRANSPARENT);
            dotsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(dotsLayout);
        }

        // Clear existing dots
        dotsLayout.removeAllViews();

        // Create new dots based on page count
        for (int i = 0; i < pageDots.length; i++) {
            pageDots[i] = new MAMTextView(context);
            pageDots[i].setText(Html.fromHtml("&#8226;"));
            int screenWidth = ScreenAdapter.getInstance().getScreenWidth();
            int screenHeight = ScreenAdapter.getInstance().getScreenHeight();
                 // Dot size depends on the screen: width ≤ 720 with height > 1100 uses 35, and
                 // width ≤ 1080 with height > 1700 uses 25. Other screens keep the default text
                 // size. The first test wins, so a 720 × 1280 screen gets 35.
                 if(screenWidth <= 720  && screenHeight > 1100){
                     pageDots[i].setTextSize(35);
                 }else if (screenWidth <= 1080 && screenHeight > 1700){
                     pageDots[i].setTextSize(25);
                 }
            pageDots[i].setTextColor(Color.BLACK);
            dotsLayout.addView(pageDots[i]);
        }

        // Highlight the selected page
        try {
            // An index outside the dots, such as an item position from the arrows, throws here and
            // is swallowed, leaving all dots black. With no items there are no dots, so nothing is
            // highlighted.
            if(pageDots.length>0){
                pageDots[index].setTextColor(Color.GRAY);}
        }catch (Exception e){

        }
    }


    /**
     * Builds a greyed overlay with a centred 100 × 100 small indeterminate spinner and adds it
     * hidden, but only for remote lists, where serviceName is set. It must run after serviceName
     * is assigned. It is added after the list view, so it draws above it while toggleLoading shows
     * it.
     */
    private void showLoadingOverlay() {

        if (serviceName != null) {
            loadingLayout = new MAMRelativeLayout(context);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.progress_greyed_out));
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            progressBar.setIndeterminate(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(progressBar, params);
            toggleLoading(false);
            addView(loadingLayout);
        }
    }

    /**
     * Does nothing until showLoadingOverlay has built the overlay, so calls made on local lists
     * have no effect.
     */
    private void toggleLoading(boolean isLoading) {
        if (loadingLayout != null && progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks through the top-level keys for one that matches groupFields ignoring case and holds an
     * ActionList, and returns that list as an array. Returns null when no key matches. When
     * several keys match, the last one in key order wins.
     */
    private Value[] findGroupFields(Value tileProps, String groupFields) {
        JsonObject prop = (JsonObject) tileProps;
        String[] keys = prop.keys();
        Value[] groupFieldsData = null;
        for (String s : keys) {
            Class dClass = prop.get(s).getClass();
            if (dClass.equals(ActionList.class) && s.equalsIgnoreCase(groupFields.toString())) {
                ActionList list = (ActionList) prop.get(s);
                groupFieldsData = list.toArray();
            }
        }
        return groupFieldsData;
    }

    /**
     * Resets groupNames and groupData and fills them from the multimap. groupNames takes the key
     * set in the multimap's order, and each name maps to its rows. A name's index in groupNames is
     * the group position that the expandable list, collapsedGroups and updateGroupHeight use. A
     * null multimap leaves both empty.
     */
    private void loadGroups(ListMultimap<String, Object> groups) {
        groupNames = new ArrayList<String>();
        groupData = new HashMap<String, List<Object>>();
        if (groups == null)
            return;
        try {
            Set<String> keyList = groups.keySet();
            groupNames.addAll(keyList);
            for (String key : keyList) {
                groupData.put(key, groups.get(key));
            }

        } catch (Exception ex) {
            LogUtil.debug("Accordian View prepare Data ", ex.getMessage());
        }
    }

    /**
     * Loads rows into a RecyclerView supplied by the caller and marks the list as loaded, so later
     * remote responses notify an adapter that already exists. With ServiceName, it adopts target
     * as recyclerView and starts the remote select unless tileProps is hidden. Without it, it
     * reads the whole local table using remoteWhere, with no sort and no limit, then sets a new
     * adapter and this list's layout manager on target.
     */
    public void bindRecyclerView(RecyclerView target, JsonObject props, PageContext targetPage, Context ctx) {
        hasLoaded = true;
        tableName = props.get("tablename").toString();
        if (props.containsKey("ServiceName")) {
            serviceName = props.get("ServiceName").toString();
            recyclerView = target;
            // The hidden check reads this list's own tileProps, not props.
            if (!tileProps.get("hidden").toString().equalsIgnoreCase("true")) {
                toggleLoading(true);
                if (!(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") < 0)) {
                    fetchRemoteRows(AppExeMain.hasExternalStorage ? TokenFetcher.getToken() : null);
                } else {
                    fetchFirstPage();
                }
            }
        } else {
            this.items.clear();
            DataMap map = null;
            if (DbManager.getInstance().findTable(tableName) != null) {
                Value[] dataMaparray = DbManager.getInstance().findTable(tableName).toArray();
                map = new DataMap();
                String primaryKey = "";
                for (Value value : dataMaparray) {
                    DataMap temp = new DataMap((JsonObject) value);
                    map.putString(temp.getString("fieldname"), temp.getString("dbType"));
                    if (((NumberValue) temp.get("primary")).boolValue()) {
                        primaryKey = temp.getString("fieldname");
                    }
                }
                map.putString("rowid", "rowid");
                Cursor cursor = null;
                try {
                    // Unlike the constructor, this query passes no sort order, and the loop below
                    // takes every row.
                    cursor = DbManager.getInstance().query(tableName, null, remoteWhere, null, null, null, null);
                } catch (IllegalStateException e) {

                } catch (SQLException e) {

                }

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        JsonObject jsonObject = MobListUtils.readCursorRow(cursor, map, primaryKey);
                        items.add(jsonObject);
                    } while (cursor.moveToNext());

                    int missingItems = items.size() % tilesPerPage;
                    if (missingItems > 0) {
                        if (circular) {
                            int supposedItems = tilesPerPage - missingItems;
                            for (int i = 0; i < supposedItems; i++) {
                                JsonObject jsonObject1 = new JsonObject();
                                StringValue stringValue = new StringValue("true");
                                jsonObject1.put("extra", stringValue);
                                items.add(jsonObject1);
                            }
                        }
                    }
                } else {
                    LogUtil.debug("localdb", "localDatabase in tileList " + "Select " + "SELECT * FROM " + tableName + " WHERE " + " cursor is null");
                }
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }
                }
            }
            // Dots and arrows are refreshed before target receives its adapter; both read only
            // items.
            if (paging)
                if (items.size() > 0) {
                    updatePageDots(0);
                }
            if (items.size() > 0) {
                addArrowButtons();
            }
            target.setAdapter(new TextRecyclerAdapter(items, tileProps, page, context, map, circular));
            target.setLayoutManager(layoutManager);
            target.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
            target.invalidate();
        }
    }

    /**
     * Remote select for releases below 4.0. Clears items, then sends a GET with every field in the
     * query string, asking for the first 35 rows from offset 0. The response appends the rows,
     * pads them, and either notifies the existing adapter or installs a new one. The loading
     * overlay is hidden after any response or error.
     */
    void fetchFirstPage()
{
    // Cleared before sending, so the list is empty while the request is in flight.
    items.clear();

    JsonObject command = new JsonObject();
    StringValue remoteSelect = new StringValue("remoteselect");
    command.put("command", remoteSelect);
    CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
    commMgrUtil.setContext(AppExeMain.getInstance());
    JsonObject dataset = new JsonObject();
    StringValue service = new StringValue(serviceName);
    dataset.put("servicename", service);
    StringValue db = new StringValue(commMgrUtil.getDbName());
    dataset.put("database", db);
    StringValue offsetValue = new StringValue(Integer.toString(0));
    dataset.put("offset", offsetValue);
    StringValue table = new StringValue(tableName);
    dataset.put("table", table);
    // Fixed page size of 35 rows, the same size that fetchNextPage asks for.
    NumberValue rows = new NumberValue(35);
    dataset.put("limit", rows);

    if (sortOrder != null) {
        StringValue sort = new StringValue(sortOrder);
        dataset.put("order", sort);
    }
    if (remoteWhere != null) {
        StringValue where = new StringValue(remoteWhere);
        dataset.put("where", where);
    }
    String query = "";
    ContentValues payload = new ContentValues();
    payload.put("llcommand", "sndmsg");
    SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
    payload.put("ak", prefs.getString("ak", ""));
    payload.put("command", command.get("command").toString());
    payload.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
    payload.put("os", "android");
    try {
        payload.put("dataset", commMgrUtil.toJson(dataset).toString());
    } catch (JSONException e) {
        LogUtil.exception(e);
    }
    payload.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
    // Each payload entry becomes &key=value, with both sides URL-encoded as UTF-8. The leading &
    // is dropped when the URL is built, so &a=1&b=2 becomes a=1&b=2 after the ?.
    Set<String> keys = payload.keySet();
    for (Object key : keys) {
        try {
            query = query + "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(payload.get(key.toString()).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

    }
    try {
        // If the URL cannot be built, the exception is logged and requestUrl keeps its earlier
        // value.
        requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + query.substring(1, query.length()));
    } catch (MalformedURLException e) {
        LogUtil.exception(e);
    }
    // GET requests go through the shared queue, which has no pinning.
    RequestQueue queue = getPlainQueue();
    // Method 0 is GET
    Request<String> request = new StringRequest(0, requestUrl.toString(),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogUtil.debug("Answer Of RemoteSelect", response);
                    String ret = null;
                    try {
                        JSONObject json = new JSONObject(response);
                        ret = json.getString("ret");
                        JSONObject jsonObject = json.getJSONObject("retdic");
                        JsonObject jsonObject1 = null;

                        // This is a substring test on the raw text, so rows is read whenever that
                        // word appears. If retdic has no rows array, getJSONArray throws, and the
                        // catch below logs it and skips the ACK and NACK handling.
                        if (response.contains("rows")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                                jsonObject1 = CommMgrUtil.toValueMap(jsonItem);
                                items.add(jsonObject1);
                            }

                            int missingItems = items.size() % tilesPerPage;
                            if(missingItems > 0) {
                                if(circular) {
                                    int supposedItems = tilesPerPage - missingItems;
                                    for(int i1=0; i1< supposedItems; i1++) {
                                        JsonObject jsonObject2 = new JsonObject();
                                        StringValue stringValue = new StringValue("true");
                                        jsonObject2.put("extra", stringValue);
                                        items.add(jsonObject2);
                                    }
                                }
                            }
                        }

                        // On ACK, a schema map is built from the local table when one exists;
                        // otherwise it stays null. The map is used only when a new adapter has to
                        // be created.
                        if (ret.equalsIgnoreCase("ACK")) {
                            DataMap dataMap = null;
                            if (DbManager.getInstance().findTable(tableName) != null) {
                                Value[] dataMaparray = DbManager.getInstance().findTable(tableName).toArray();
                                dataMap = new DataMap();
                                for (Value value : dataMaparray) {
                                    DataMap temp = new DataMap((JsonObject) value);
                                    dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                    if (((NumberValue) temp.get("primary")).boolValue()) {
                                        String primaryKey = temp.getString("fieldname");
                                    }
                                }
                                dataMap.putString("rowid", "rowid");
                            }

                            // An adapter is reused only after a load has set hasLoaded; it is then
                            // notified so it reads the refilled list. Otherwise a new adapter and
                            // the layout manager are installed.
                            if (hasLoaded && recyclerView.getAdapter() != null) {
                                 recyclerView.getAdapter().notifyDataSetChanged();

                                 if (paging) {
                                     if (items.size() > 0) {
                                         updatePageDots(0);
                                     }
                                 }
                                 if (items.size() > 0) {
                                     addArrowButtons();
                                 }

                                recyclerView.invalidate();
                            } else {
                                textAdapter = new TextRecyclerAdapter(items, tileProps, page, context, dataMap, circular);
                                recyclerView.setAdapter(textAdapter);
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
                                if (paging)
                                    if (items.size() > 0) {
                                        updatePageDots(0);
                                    }
                                if (items.size() > 0) {
                                    addArrowButtons();
                                }
                            }

                        } else if (ret.equalsIgnoreCase("NACK")) {
                            // NACK handling: DOWNTIME_ERROR shows the server message in an alert,
                            // and AK_Error starts the session-expiry flow. Any other code, or no
                            // code at all, stores error_message in PlaceholderResolver.lastValue
                            // when the server sent one.
                            if (jsonObject.has("code")) {
                                //NACK received for specific client's network status.
                                String code = jsonObject.getString("code");
                                if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                    // Get Message to show on alert box to client.
                                    String msg = jsonObject.getString("msg");
                                    (new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg)).show();
                                } else if (code.equalsIgnoreCase("AK_Error")) {
                                    PageUtils.sendSessionExpire();
                                } else if (jsonObject.has("error_message")) {
                                    String errorMsg = jsonObject.getString("error_message");
                                    PlaceholderResolver.lastValue = errorMsg;
                                }
                            } else if (jsonObject.has("error_message")) {
                                String errorMsg = jsonObject.getString("error_message");
                                PlaceholderResolver.lastValue = errorMsg;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }
                    // Hides the overlay whether parsing succeeded or not.
                    toggleLoading(false);
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            // With no network response, timeouts and connection failures get their own messages
            // and every other error stays Unknown error. With a response, the body is parsed as
            // JSON with status and message, and status codes 404, 401, 400 and 500 set a message.
            // A body that is not such JSON is logged and leaves Unknown error. The message is only
            // logged, and the overlay is hidden.
            String errorMessage = "Unknown error";
            NetworkResponse networkResponse = error.networkResponse;

            if (networkResponse == null) {
                if (error.getClass().equals(TimeoutError.class)) {
                    errorMessage = "Request timeout";
                } else if (error.getClass().equals(NoConnectionError.class)) {
                    errorMessage = "Failed to connect server";
                }
            } else {
                // new String(bytes) decodes the body with the platform's default charset.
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
                    LogUtil.exception(e);
                }

            }

            LogUtil.error("Volley Error", errorMessage);

            error.printStackTrace();
            toggleLoading(false);

        }

    });
    // Responses are not cached, so each call reaches the server.
    request.setShouldCache(false);
    int socketTimeout = 55000;//55 seconds
    // Zero retries with a backoff multiplier of 1.0 mean one attempt, which waits up to the
    // timeout and is not resent.
    DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
            0,
            1.0f);
    request.setRetryPolicy(policy);
    queue.add(request);

}
    /**
     * Remote select for release 4.0 and later. POSTs a form body to llcommUrl + post, adding the
     * JWT as a jwt-token query parameter when a token is given, over a queue whose socket factory
     * uses the pinned trust manager. The dataset carries servicename, database and table, plus
     * limit, order and where when they are set. A response with rows replaces items and pads them,
     * then either refreshes the grid or regroups the accordion; the overlay is hidden at the end.
     */
    public void fetchRemoteRows(final String token) {

    JsonObject command = new JsonObject();
    StringValue remoteSelect = new StringValue("remoteselect");
    command.put("command", remoteSelect);
    CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
    commMgrUtil.setContext(AppExeMain.getInstance());
    final JsonObject dataset = new JsonObject();
    StringValue service = new StringValue(serviceName);
    dataset.put("servicename", service);
    StringValue db = new StringValue(commMgrUtil.getDbName());
    dataset.put("database", db);
    StringValue table = new StringValue(tableName);
    dataset.put("table", table);
    // limit is sent only when a positive limit property was given; otherwise the dataset has no
    // limit field.
    if(hasLimit) {
        NumberValue rows = new NumberValue(maxRows);
        dataset.put("limit", rows);
    }
    if (sortOrder != null) {
        StringValue sort = new StringValue(sortOrder);
        dataset.put("order", sort);
    }
    if (remoteWhere != null) {
        StringValue where = new StringValue(remoteWhere);
        dataset.put("where", where);
    }
    // Resolving rewrites the remoteWhere field itself, so later calls start from the resolved
    // text.
    if (remoteWhere != null && PlaceholderResolver.isSubstitutable(remoteWhere)) {
        remoteWhere = PlaceholderResolver.resolve(remoteWhere, page.getPageData());
        StringValue where = new StringValue(remoteWhere);
        dataset.put("where", where);
    }
    try {
        // On a page titled Profile, a where of exactly userid=null (ignoring case) is replaced
        // with the userid form value and stored in remoteWhere. Any exception here, such as no
        // current page or a null where, is swallowed, and the dataset keeps its earlier where.
        if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile")) {
            if (remoteWhere.equalsIgnoreCase("userid=null")) {
                remoteWhere = "userid=" + PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "userid");
                StringValue where = new StringValue(remoteWhere);
                dataset.put("where", where);
            }
        }
    } catch (Exception e) {
    }

    // Certificate pinning
    TrustManager[] trustAllCerts = {
            new PinnedTrustManager(EncodedTables.keyChunks)
    };

    SSLContext sc = null;
    SSLSocketFactory sf = null;
    try {
        // A TLS 1.2 context initialised with the pinned trust manager supplies the socket factory.
        // If either step fails, the error is logged and sf is still null when it is passed to
        // pinnedQueue.
        sc = SSLContext.getInstance("TLSv1.2");
        sc.init(null, trustAllCerts, null);
        sf = sc.getSocketFactory();
    } catch (NoSuchAlgorithmException e) {
        LogUtil.exception(e);
    } catch (KeyManagementException e) {
        LogUtil.exception(e);
    }

    RequestQueue queue = CommMgrUtil.getInstance().pinnedQueue(sf);
    // The token, when present, goes in the URL; the form fields go in the body that getParams
    // builds.
    String extraParams = token != null ? "?jwt-token=" + token : "";
    // Method 1 is POST
    Request<String> request = new StringRequest(1, CommMgr.getInstance().llcommUrl + "post" +extraParams,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogUtil.debug("Answer Of RemoteSelect", response);
                    String ret = null;
                    try {
                        JSONObject json = new JSONObject(response);
                        ret = json.getString("ret");
                        JSONObject jsonObject = json.getJSONObject("retdic");
                        JsonObject jsonObject1 = null;

                        if (response.contains("rows")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                            int length = jsonArray.length();
                            // items is cleared only when rows arrive, so a response without rows
                            // leaves the rows already shown in place.
                            items.clear();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                                jsonObject1 = CommMgrUtil.toValueMap(jsonItem);
                                items.add(jsonObject1);

                            }

                            int missingItems = items.size() % tilesPerPage;
                            if(missingItems > 0) {
                                if(circular) {
                                    int supposedItems = tilesPerPage - missingItems;
                                    for(int i1=0; i1< supposedItems; i1++) {
                                        JsonObject jsonObject2 = new JsonObject();
                                        StringValue stringValue = new StringValue("true");
                                        jsonObject2.put("extra", stringValue);
                                        items.add(jsonObject2);
                                    }
                                }
                            }
                        }

                        if (ret.equalsIgnoreCase("ACK")) {

                            DataMap dataMap = null;

                            // The schema comes from a table of that name, or failing that from a
                            // view of that name. With neither, dataMap stays null.
                            if (DbManager.getInstance().findTable(tableName) != null) {

                                Value[] dataMaparray = DbManager.getInstance().findTable(tableName).toArray();
                                dataMap = new DataMap();

                                for (Value value : dataMaparray) {
                                    DataMap temp = new DataMap((JsonObject) value);
                                    dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                    if (((NumberValue) temp.get("primary")).boolValue()) {
                                        String primaryKey = temp.getString("fieldname");
                                    }
                                }
                                dataMap.putString("rowid", "rowid");


                            } else if(DbManager.getInstance().findView(tableName)!=null){

                                Value[] dataMaparray = DbManager.getInstance().findView(tableName).toArray();
                                dataMap = new DataMap();

                                for (Value value : dataMaparray) {
                                    DataMap temp = new DataMap((JsonObject) value);
                                    dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                    if (((NumberValue) temp.get("primary")).boolValue()) {
                                        String primaryKey = temp.getString("fieldname");
                                    }
                                }
                                dataMap.putString("rowid", "rowid");

                            }
                            // Accordion lists are rebuilt through buildAccordion, which replaces
                            // the previous accordion inside accordionLayout.
                            if (!isAccordian) {
                                if (hasLoaded && recyclerView.getAdapter() != null) {
                                    recyclerView.getAdapter().notifyDataSetChanged();

                                    if (paging) {
                                        if (items.size() > 0) {
                                            updatePageDots(0);
                                        }
                                    }

                                    if (items.size() > 0) {
                                        addArrowButtons();
                                    }
                                    recyclerView.invalidate();
                                } else {
                                    textAdapter = new TextRecyclerAdapter(items, tileProps, page, context, dataMap, circular);
                                    recyclerView.setAdapter(textAdapter);
                                    recyclerView.setLayoutManager(layoutManager);
                                    recyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
                                    if (paging)
                                        if (items.size() > 0) {
                                            updatePageDots(0);
                                        }

                                    if (items.size() > 0) {
                                        addArrowButtons();
                                    }
                                }
                            } else {
                                groupedItems = ArrayListMultimap.create();
                                for (int i = 0; i < items.size(); i++) {
                                    try {
                                        groupedItems.put(items.get(i).get(groupBy).toString(), items.get(i));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                buildAccordion(context, tileProps, page, groupedItems, dataMap);
                            }
                        } else if (ret.equalsIgnoreCase("NACK")) {
                            if (jsonObject.has("code")) {
                                //NACK received for specific client's network status.
                                String code = jsonObject.getString("code");
                                if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                    // Get Message to show on alert box to client.
                                    String msg = jsonObject.getString("msg");
                                    (new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg)).show();
                                } else if (code.equalsIgnoreCase("AK_Error")) {
                                    PageUtils.sendSessionExpire();
                                } else if (jsonObject.has("error_message")) {
                                    String errorMsg = jsonObject.getString("error_message");
                                    PlaceholderResolver.lastValue = errorMsg;
                                }
                            } else if (jsonObject.has("error_message")) {
                                String errorMsg = jsonObject.getString("error_message");
                                PlaceholderResolver.lastValue = errorMsg;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }
                    toggleLoading(false);
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMessage = "Unknown error";
             NetworkResponse networkResponse = error.networkResponse;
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
                }catch (JSONException e) {
                    LogUtil.exception(e);
                }

            }
            LogUtil.error("Volley Error", errorMessage);
            error.printStackTrace();
            toggleLoading(false);
        }
    }) {
        // getBodyContentType and getParams together make Volley send the fields as a URL-encoded
        // form body.
        @Override
        public String getBodyContentType() {
            return "application/x-www-form-urlencoded";
        }

        @Override
        protected java.util.Map<String, String> getParams() throws AuthFailureError {
           // Volley calls getParams when it builds the body, so the preferences are read at send
           // time and the dataset captured above is serialised then. encryptParams transforms the
           // whole map before it is returned, and only the key names are logged.
           Map<String, String> payload = new HashMap<>();
            payload.put("llcommand", "sndmsg");
            SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
            payload.put("ak", prefs.getString("ak", ""));
            payload.put("command", command.get("command").toString());
            payload.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
            payload.put("os", "android");
            try {
                payload.put("dataset", commMgrUtil.toJson(dataset).toString());
            } catch (JSONException e) {
                LogUtil.exception(e);
            }
            payload.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
            payload = HttpClient.getInstance().encryptParams(payload);
            LogUtil.debug("Remote select payload", "" + payload.keySet());
            return payload;
        }

    };
    request.setShouldCache(false);
    int socketTimeout = 55000;//55 seconds
    DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
            0,
            1.0f);
    request.setRetryPolicy(policy);
    queue.add(request);
}

    /**
     * Re-runs the remote select with queryIn as the where clause instead of remoteWhere, resetting
     * offset to 0 and showing the overlay; the response path matches fetchRemoteRows. It returns
     * resultCode as it stands when the request is queued: -2 unless reloadLocal has already run,
     * in which case 1. The network result never changes it.
     */
    public int reloadRemote(String queryIn, final String token) {

        toggleLoading(true);
        offset = 0;
        String query = queryIn;

        JsonObject command = new JsonObject();
        StringValue remoteSelect = new StringValue("remoteselect");
        command.put("command", remoteSelect);
        CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
        commMgrUtil.setContext(AppExeMain.getInstance());
        final JsonObject dataset = new JsonObject();
        StringValue service = new StringValue(serviceName);
        dataset.put("servicename", service);
        StringValue db = new StringValue(commMgrUtil.getDbName());
        dataset.put("database", db);
        StringValue table = new StringValue(tableName);
        dataset.put("table", table);
        if (hasLimit) {
            NumberValue rows = new NumberValue(maxRows);
            dataset.put("limit", rows);
        }
        if (sortOrder != null) {
            StringValue sort = new StringValue(sortOrder);
            dataset.put("order", sort);
        }
        // queryIn is resolved here but not stored, so remoteWhere keeps its own value. Date
        // placeholders are resolved with this list's page data, other placeholders with the
        // current page's data. A null queryIn means no where is sent.
        if (query != null) {
            if (PageUtils.containsDatePlaceholder(query)) {
                query = PageUtils.resolveValue(page.getPageData(), query, null);
            }
            if (PlaceholderResolver.isSubstitutable(query)) {
                query =
                        PlaceholderResolver.resolve(query,
                                PageUtils.getCurrentPage().getPageData());
            }

            StringValue where = new StringValue(query);
            dataset.put("where", where);
        }
        // The Profile rule still checks remoteWhere, so it can overwrite the where taken from
        // queryIn.
        try {
            if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile")) {
                if (remoteWhere.equalsIgnoreCase("userid=null")) {
                    remoteWhere = "userid=" + PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "userid");
                    StringValue where = new StringValue(remoteWhere);
                    dataset.put("where", where);
                }
            }
        } catch (Exception e) {
        }

        // Certificate pinning
        TrustManager[] trustAllCerts = {
                new PinnedTrustManager(EncodedTables.keyChunks)
        };

        SSLContext sc = null;
        SSLSocketFactory sf=null;
        try {
            sc = SSLContext.getInstance("TLSv1.2");
             sc.init(null, trustAllCerts, null);
             sf = sc.getSocketFactory();


        } catch (NoSuchAlgorithmException e ) {
           LogUtil.exception(e);
        }catch (KeyManagementException e){
            LogUtil.exception(e);
        }

        RequestQueue queue = CommMgrUtil.getInstance().pinnedQueue(sf);
        String extraParams = token != null ? "?jwt-token=" + token : "";
        // Method 1 is POST
        Request<String> request = new StringRequest(1, CommMgr.getInstance().llcommUrl + "post" + extraParams,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.debug("Answer Of RemoteSelect", response);
                            String ret = null;
                            try {
                                JSONObject json = new JSONObject(response);
                                ret = json.getString("ret");
                                JSONObject jsonObject = json.getJSONObject("retdic");
                                JsonObject jsonObject1 = null;

                                if (response.contains("rows")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    int length = jsonArray.length();
                                    items.clear();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                                        jsonObject1 = CommMgrUtil.toValueMap(jsonItem);
                                        items.add(jsonObject1);

                                    }

                                    int missingItems = items.size() % tilesPerPage;
                                    if(missingItems > 0) {
                                        if(circular) {
                                            int supposedItems = tilesPerPage - missingItems;
                                            for(int i1=0; i1< supposedItems; i1++) {
                                                JsonObject jsonObject2 = new JsonObject();
                                                StringValue stringValue = new StringValue("true");
                                                jsonObject2.put("extra", stringValue);
                                                items.add(jsonObject2);
                                            }
                                        }
                                    }
                                }

                                if (ret.equalsIgnoreCase("ACK")) {

                                    DataMap dataMap = null;

                                    if (DbManager.getInstance().findTable(tableName) != null) {

                                        Value[] dataMaparray = DbManager.getInstance().findTable(tableName).toArray();
                                        dataMap = new DataMap();

                                        for (Value value : dataMaparray) {
                                            DataMap temp = new DataMap((JsonObject) value);
                                            dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                            if (((NumberValue) temp.get("primary")).boolValue()) {
                                                String primaryKey = temp.getString("fieldname");
                                            }
                                        }
                                        dataMap.putString("rowid", "rowid");


                                    } else if(DbManager.getInstance().findView(tableName)!=null){

                                        Value[] dataMaparray = DbManager.getInstance().findView(tableName).toArray();
                                        dataMap = new DataMap();

                                        for (Value value : dataMaparray) {
                                            DataMap temp = new DataMap((JsonObject) value);
                                            dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                            if (((NumberValue) temp.get("primary")).boolValue()) {
                                                String primaryKey = temp.getString("fieldname");
                                            }
                                        }
                                        dataMap.putString("rowid", "rowid");

                                    }
                                    if (!isAccordian) {
                                        if (hasLoaded && recyclerView.getAdapter() != null) {
                                            recyclerView.getAdapter().notifyDataSetChanged();

                                            if (paging) {
                                                if (items.size() > 0) {
                                                    updatePageDots(0);
                                                }
                                            }

                                            if (items.size() > 0) {
                                                addArrowButtons();
                                            }
                                            recyclerView.invalidate();
                                        } else {
                                            textAdapter = new TextRecyclerAdapter(items, tileProps, page, context, dataMap, circular);
                                            recyclerView.setAdapter(textAdapter);
                                            recyclerView.setLayoutManager(layoutManager);
                                            recyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
                                            if (paging)
                                                if (items.size() > 0) {
                                                    updatePageDots(0);
                                                }

                                            if (items.size() > 0) {
                                                addArrowButtons();
                                            }
                                        }
                                    } else {
                                        groupedItems = ArrayListMultimap.create();
                                        for (int i = 0; i < items.size(); i++) {
                                            try {
                                                groupedItems.put(items.get(i).get(groupBy).toString(), items.get(i));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        buildAccordion(context, tileProps, page, groupedItems, dataMap);
                                    }
                                } else if (ret.equalsIgnoreCase("NACK")) {
                                    if (jsonObject.has("code")) {
                                        //NACK received for specific client's network status.
                                        String code = jsonObject.getString("code");
                                        if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                            // Get Message to show on alert box to client.
                                            String msg = jsonObject.getString("msg");
                                            (new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg)).show();
                                        } else if (code.equalsIgnoreCase("AK_Error")) {
                                            PageUtils.sendSessionExpire();
                                        } else if (jsonObject.has("error_message")) {
                                            String errorMsg = jsonObject.getString("error_message");
                                            PlaceholderResolver.lastValue = errorMsg;
                                        }
                                    } else if (jsonObject.has("error_message")) {
                                        String errorMsg = jsonObject.getString("error_message");
                                        PlaceholderResolver.lastValue = errorMsg;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.exception(e);
                            }
                            toggleLoading(false);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Same error mapping as the other listeners. It only logs and hides the
                    // overlay; resultCode is not touched.
                    String errorMessage = "Unknown error";
                    NetworkResponse networkResponse = error.networkResponse;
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
                        }catch (JSONException e) {
                            LogUtil.exception(e);
                        }

                    }
                    LogUtil.error("Volley Error", errorMessage);
                    error.printStackTrace();
                    toggleLoading(false);
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected java.util.Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> payload = new HashMap<>();
                    payload.put("llcommand", "sndmsg");
                    SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                    payload.put("ak", prefs.getString("ak", ""));
                    payload.put("command", command.get("command").toString());
                    payload.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
                    payload.put("os", "android");
                    try {
                        payload.put("dataset", commMgrUtil.toJson(dataset).toString());
                    } catch (JSONException e) {
                        LogUtil.exception(e);
                    }
                    payload.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
                    payload = HttpClient.getInstance().encryptParams(payload);
                    LogUtil.debug("Remote select payload", "" + payload.keySet());
                    return payload;
                }

            };
            request.setShouldCache(false);
            int socketTimeout = 55000;//55 seconds
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    0,
                    1.0f);
            request.setRetryPolicy(policy);
            queue.add(request);
        return resultCode;
    }

    /**
     * Appends the next 35 rows, starting at offsetIn, to the items of the grid driven by
     * gridScrollListener. canLoadMore is cleared before sending and set again after the response
     * or error, so only one such request runs at a time and calls made meanwhile do nothing. On
     * success, offset grows by the number of rows received, and the scroll listener passes it back
     * in as the next offsetIn.
     */
    public void fetchNextPage(int  offsetIn, final String token){
        if(canLoadMore) {
            canLoadMore = false;
            JsonObject command = new JsonObject();
            StringValue remoteSelect = new StringValue("remoteselect");
            command.put("command", remoteSelect);
            CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
            commMgrUtil.setContext(AppExeMain.getInstance());
            final JsonObject dataset = new JsonObject();
            StringValue service = new StringValue(serviceName);
            dataset.put("servicename", service);
            StringValue db = new StringValue(commMgrUtil.getDbName());
            dataset.put("database", db);
            StringValue offsetValue = new StringValue(Integer.toString(offsetIn));
            dataset.put("offset", offsetValue);
            StringValue table = new StringValue(tableName);
            dataset.put("table", table);
            NumberValue rows = new NumberValue(35);
            dataset.put("limit", rows);

            if (sortOrder != null) {
                StringValue sort = new StringValue(sortOrder);
                dataset.put("order", sort);
            }
            if (remoteWhere != null) {
                StringValue where = new StringValue(remoteWhere);
                dataset.put("where", where);
            }
            try {
                if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile")) {
                    if (remoteWhere.equalsIgnoreCase("userid=null")) {
                        remoteWhere = "userid=" + PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "userid");
                        StringValue where = new StringValue(remoteWhere);
                        dataset.put("where", where);
                    }
                }
            } catch (Exception e) {
            }

            // Certificate pinning
            TrustManager[] trustAllCerts = {
                    new PinnedTrustManager(EncodedTables.keyChunks)
            };

            SSLContext sc = null;
            SSLSocketFactory sf = null;
            try {
                sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, trustAllCerts, null);
                sf = sc.getSocketFactory();


            } catch (NoSuchAlgorithmException e) {
                LogUtil.exception(e);
            } catch (KeyManagementException e) {
                LogUtil.exception(e);
            }

            RequestQueue queue = CommMgrUtil.getInstance().pinnedQueue(sf);
            String extraParams = token != null ? "?jwt-token=" + token : "";
            // Method 1 is POST
            Request<String> request = new StringRequest(1, CommMgr.getInstance().llcommUrl + "post" +extraParams,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.debug("Answer Of RemoteSelect", response);
                            String ret = null;
                            int length = 0;
                            try {
                                JSONObject json = new JSONObject(response);
                                ret = json.getString("ret");
                                JSONObject jsonObject = json.getJSONObject("retdic");
                                JsonObject jsonObject1 = null;

                                if (response.contains("rows")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    length = jsonArray.length();
                                    // For example, an offset of 35 plus 35 more rows gives 70, the
                                    // start of the following page.
                                    offset = offset + length;
                                    LogUtil.debug("Offset images.....", "" + offset);
                                    for (int i = 0; i < length; i++) {
                                        JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                                        jsonObject1 = CommMgrUtil.toValueMap(jsonItem);
                                        items.add(jsonObject1);

                                    }

                                    int missingItems = items.size() % tilesPerPage;
                                    if (missingItems > 0) {
                                        if (circular) {
                                            int supposedItems = tilesPerPage - missingItems;
                                            for (int i1 = 0; i1 < supposedItems; i1++) {
                                                JsonObject jsonObject2 = new JsonObject();
                                                StringValue stringValue = new StringValue("true");
                                                jsonObject2.put("extra", stringValue);
                                                items.add(jsonObject2);
                                            }
                                        }
                                    }
                                }

                                // An empty page leaves the grid untouched and also skips NACK
                                // handling.
                                if (length != 0) {
                                    if (ret.equalsIgnoreCase("ACK")) {
                                        // When no user scroll is pending, the existing grid
                                        // adapter is notified. Otherwise, and only when exactly 35
                                        // rows have arrived in total, a new GridAdapter built from
                                        // the current items and column count is set on gridView.
                                        if (!userScrolled) {
                                            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                                            gridView.invalidate();
                                        } else if (offset == 35) {
                                            gridView.setAdapter(new GridAdapter(items, tileProps, page, context, columns));
                                        }
                                    } else if (ret.equalsIgnoreCase("NACK")) {
                                        if (jsonObject.has("code")) {
                                            //NACK received for specific client's network status.
                                            String code = jsonObject.getString("code");
                                            if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                                // Get Message to show on alert box to client.
                                                String msg = jsonObject.getString("msg");
                                                (new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg)).show();
                                            } else if (code.equalsIgnoreCase("AK_Error")) {
                                                PageUtils.sendSessionExpire();
                                            } else if (jsonObject.has("error_message")) {
                                                String errorMsg = jsonObject.getString("error_message");
                                                PlaceholderResolver.lastValue = errorMsg;
                                            }
                                        } else if (jsonObject.has("error_message")) {
                                            String errorMsg = jsonObject.getString("error_message");
                                            PlaceholderResolver.lastValue = errorMsg;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.exception(e);
                            }
                            // Loading is re-enabled whether or not the response parsed.
                            canLoadMore = true;
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This error path re-enables loading; it does not touch the overlay.
                    String errorMessage = "Unknown error";
                    NetworkResponse networkResponse = error.networkResponse;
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
                        }catch (JSONException e) {
                            LogUtil.exception(e);
                        }

                    }
                    LogUtil.error("Volley Error", errorMessage);
                    error.printStackTrace();
                    canLoadMore = true;
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected java.util.Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> payload = new HashMap<>();
                    payload.put("llcommand", "sndmsg");
                    SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                    payload.put("ak", prefs.getString("ak", ""));
                    payload.put("command", command.get("command").toString());
                    payload.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
                    payload.put("os", "android");
                    try {
                        payload.put("dataset", commMgrUtil.toJson(dataset).toString());
                    } catch (JSONException e) {
                        LogUtil.exception(e);
                    }
                    payload.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
                    payload = HttpClient.getInstance().encryptParams(payload);
                    LogUtil.debug("Remote select payload", "" + payload.keySet());
                    return payload;
                }

            };
            request.setShouldCache(false);
            int socketTimeout = 55000;//55 seconds
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    0,
                    1.0f);
            request.setRetryPolicy(policy);
            queue.add(request);
        }
    }

    /**
     * Sets the ExpandableListView to a fixed height computed from the row height, the header
     * height and the number of rows hidden in collapsed groups, and stores it in listHeight. It
     * needs collapsedGroups, groupNames, groupData and accordionList to exist, which
     * buildAccordion arranges before its first call.
     */
    void updateGroupHeight(JsonObject arrayData,PageContext page, ListMultimap<String, Object> groups){
        int height=0;
        int rowHeight=0;
        // The row height comes from the height key of the first entry of the first dataarray, and
        // stays 0 when that key is absent.
        if(dataArrays!=null && dataArrays.size()>0){
            Value[] allFields=dataArrays.get(0).toArray();
           LogUtil.verbose(" ",""+allFields.length);
            DataMap schema = new DataMap((JsonObject) allFields[0]);
            if(schema.containsKey("height")){
                rowHeight=((NumberValue)schema.get("height")).intValue();
            }
        }
        int items=0;
        // Counts the rows inside collapsed groups. collapsedGroups holds group positions, which
        // groupNames maps to names.
        if(collapsedGroups.size()>0){
           for(int group: collapsedGroups){
              String groupName=groupNames.get(group);
              items=items+groupData.get(groupName).size();
           }
        }
        String rowCount=String.valueOf(rowHeight);
        // accHeaderHeight must be a numeric string, because it is parsed below.
        String groupHeight=arrayData.get("accHeaderHeight").toString();

           if(rowHeight<=0){
               rowHeight=Integer.parseInt(rowCount);
           }
           int groupheight= Integer.parseInt(groupHeight);
           if(groupData!=null && groupNames!=null){
            // groups.size() is the total number of rows across all groups. Example: row height 50,
            // 10 rows of which 2 are in collapsed groups, header height 40 and 3 groups give 50 ×
            // 8 + 40 × 3 = 520. That is scaled to the page frame, then 8 is added, one per visible
            // row.
            height=((rowHeight)*(groups.size() - items))+(groupheight*(groupNames.size()));

            int totalHeight = ScreenAdapter.getInstance().scaleHeightByFrame(height, page.getFrame());
            height=totalHeight+(groups.size()-items);

        }else{
            // Fallback: every row is counted at the row height plus the header height together,
            // without scaling.
            height=rowHeight+groupheight;
            height=height*groups.size();

        }

        listHeight=height;
        // The width is the full screen width from ScreenAdapter.
        accordionList.setLayoutParams(new LinearLayout.LayoutParams(ScreenAdapter.getInstance().getScreenWidth(), height));
        accordionList.invalidate();
        accordionLayout.invalidate();
    }

    /**
     * For grid lists, finds the first field in the first dataarray entry whose first uiPart is
     * named s (ignoring case), writes hidden = flag into that uiPart, and notifies the adapter so
     * the tiles redraw with it. Only the first uiPart of each field is checked, and the search
     * stops at the first match. Accordion lists are left unchanged.
     */
    public void setUiPartHidden(boolean flag, String s) {
        if(!isAccordian) {
            System.out.println("MobTileList.isNamePartOfUi");
            JsonObject dataArr = null;
            Value[] dataArray = null;
            if (tileProps.containsKey("dataarray"))
                dataArray = ((ActionList) tileProps.get("dataarray")).toArray();
            dataArr = (JsonObject) dataArray[0];
            Value[] fields = null;
            if (dataArr.containsKey("Fields")) {
                fields = ((ActionList) dataArr.get("Fields")).toArray();
            }
            try {
                int length = fields.length;
                for (int i = 0; i < length; i++) {
                    JsonObject field = (JsonObject) fields[i];
                    if (field.containsKey("uiParts")) {
                        ActionList uiParts = (ActionList) field.get("uiParts");
                        if (uiParts.size() > 0) {
                            String uiName = "";
                            try {
                                // A uiPart without a name leaves uiName empty, so it cannot match
                                // a non-empty s.
                                uiName = ((JsonObject) uiParts.toArray()[0]).get("name").toString();
                            } catch (Exception e) {
                            }
                            if (uiName.equalsIgnoreCase(s)) {
                                ((JsonObject) uiParts.toArray()[0]).put("hidden", new NumberValue(flag));
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (textAdapter != null)
                textAdapter.notifyDataSetChanged();

            System.out.println("MobTileList.setVisisbilityOfAViewInRow");
        }

    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Plain style, tableStyle 0, which is also the value when no TableStyle was given, fills the
     * parent height. Grouped and other styles wrap their content.
     */
    protected LinearLayout.LayoutParams getListLayoutParam() {

        if(tableStyle == 0)
        {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else
        {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    /**
     * Returns the grid adapter, or null for accordion lists, which have no TextRecyclerAdapter.
     */
    public Object getTileAdaptor() {
        if(!isAccordian) {
            return textAdapter;
        }
        return null;
    }

    /**
     * Builds a fresh ExpandableListView of the grouped rows inside accordionLayout, replacing
     * whatever was there. It resets collapsedGroups, loads groupNames and groupData, sizes the
     * list, reads TableStyle and Group, then sets an AccordionListAdapter and expands every group.
     * The expand and collapse listeners keep collapsedGroups current and recompute the height
     * after each change.
     */
    public void buildAccordion(Context context, JsonObject arrayData, PageContext page, ListMultimap<String, Object> groups, DataMap map) {


        LinearLayout accordianLayout = new LinearLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        accordianLayout.setLayoutParams(params);
        accordianLayout.setOrientation(LinearLayout.VERTICAL);
        accordianLayout.setBackgroundColor(Color.WHITE);
        collapsedGroups = new ArrayList<Integer>();

        loadGroups(groups);

        accordionList = new ExpandableListView(context);

        // Called before any group is expanded, while collapsedGroups is still empty, so the first
        // height counts every row as visible.
        updateGroupHeight(arrayData,page,groups);
        // TableStyle plain gives 0, grouped gives 1 and any other value gives -1. Without the key,
        // tableStyle keeps its previous value, which starts at 0.
        if (arrayData.containsKey("TableStyle")) {
            if (PageUtils.getFormValue(arrayData, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getFormValue(arrayData, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;

            } else {
                tableStyle = -1;

            }
        }

        accordianLayout.addView(accordionList);
        // removeAllViewsInLayout drops the previous accordion before the new one is added, with
        // layout params chosen from tableStyle.
        accordionLayout.removeAllViewsInLayout();
        accordionLayout.addView(accordianLayout, getListLayoutParam());

        if (arrayData.containsKey("Group")) {
            groupFields = findGroupFields(arrayData, "Group");
        }

        accordionAdapter = new AccordionListAdapter(context, groupNames, null, groupData, page, arrayData, map);
        accordionList.setAdapter(accordionAdapter);
        accordionList.setGroupIndicator(null);
        int groupCount = groupNames.size();

        // Expands every group, positions 0 to groupCount - 1. The expand listener is set only
        // after this loop, so these expansions do not recompute the height.
        for (int j = 1; j <= groupCount; j++) {
            accordionList.expandGroup(j - 1);
        }


        accordionList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false lets the list toggle the group itself, which then fires the
                // listeners below.
                return false;
            }
        });

        accordionList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // collapsedGroups.remove(groupPosition) with an int would remove by index, not by
                // value, so the value's index is looked up first.
                if (collapsedGroups.contains(groupPosition)) {
                    int index = collapsedGroups.indexOf(groupPosition);
                    collapsedGroups.remove(index);
                }
                updateGroupHeight(arrayData,page,groups);

            }
        });

        accordionList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                // A position is added only once, so no group's rows are counted twice as hidden.
                if (!collapsedGroups.contains(groupPosition)) {
                    collapsedGroups.add(groupPosition);
                }
                updateGroupHeight(arrayData,page,groups);

            }
        });

        accordionList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Child clicks are not consumed.
                return false;
            }
        });


    }

    /**
     * Re-runs the last local query with hasLoaded and updatingData set, so reloadLocal hands the
     * new items to the existing adapter through setItems. pendingWhere starts as null, which reads
     * the whole table. updatingData is true only for the length of that call.
     */
    public void refreshGroups() {
        hasLoaded = true;
        updatingData = true;
        reloadLocal(pendingWhere);
        updatingData = false;
    }

    /**
     * Only stores the value. The constructor has already chosen the view from direction, so
     * calling this later does not rebuild the list.
     */
    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * Pads the frame from the padding object's left, top, right and bottom strings. Entries in
     * MobGadget's parallel lists (objectNames, objectProperties and objectValues at the same
     * index) can override single sides. Values are scaled by screen size: width ≥ 1000 with height
     * ≥ 1700 multiplies them by 3, width ≥ 600 with height ≥ 1000 by 2, and smaller screens use
     * them as given, so 5 on a 1080 × 1920 screen becomes 15. Every side must parse as an integer.
     */
    public void setpadding(JsonObject tileProps) {
        if (tileProps.containsKey("padding")) {
            JsonObject paddingValues = (JsonObject) tileProps.get("padding");

            String top, left, right, bottom;
            right = PageUtils.getFormValue(paddingValues, "right");
            left = PageUtils.getFormValue(paddingValues, "left");
            top = PageUtils.getFormValue(paddingValues, "top");
            bottom = PageUtils.getFormValue(paddingValues, "bottom");
            int width = ScreenAdapter.getInstance().getScreenWidth();
            int height = ScreenAdapter.getInstance().getScreenHeight();

            if (MobGadget.objectNames != null) {
                for (int i = 0; i < MobGadget.objectNames.size(); i++) {
                    String uiPartName = MobGadget.objectNames.get(i);
                    // Names holding a date placeholder are resolved before they are compared,
                    // ignoring case, with this part's name.
                    if (PageUtils.containsDatePlaceholder(uiPartName)) {
                        uiPartName =
                                PageUtils.resolveValue(page.getPageData(), uiPartName, null);
                    }
                    if (this.uiPartName.equalsIgnoreCase(uiPartName)) {
                        // The lists are scanned in order, so a later override for the same side
                        // replaces an earlier one.
                        if ("padding.top".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                            top = MobGadget.objectValues.get(i);
                        }

                        if ("padding.left".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                            left =MobGadget.objectValues.get(i);
                        }

                        if ("padding.right".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                            right = MobGadget.objectValues.get(i);
                        }

                        if ("padding.bottom".equalsIgnoreCase(MobGadget.objectProperties.get(i))) {
                            bottom = MobGadget.objectValues.get(i);
                        }
                    }
                }
            }

            if (width >= 1000 && height >= 1700) {
                setPadding(Integer.parseInt(left) * 3, Integer.parseInt(top) * 3, Integer.parseInt(right) * 3, Integer.parseInt(bottom) * 3);
            } else if (width >= 600 && height >= 1000) {
                setPadding(Integer.parseInt(left) * 2, Integer.parseInt(top) * 2, Integer.parseInt(right) * 2, Integer.parseInt(bottom) * 2);
            } else {


                setPadding(Integer.parseInt(left), Integer.parseInt(top), Integer.parseInt(right), Integer.parseInt(bottom));
            }
        }
    }

    /**
     * Reports whether any field in the first dataarray entry has a first uiPart named s (ignoring
     * case). It is the same search setUiPartHidden uses, but changes nothing. Errors inside the
     * scan are printed and give false.
     */
    public boolean hasUiPart(String s) {
        System.out.println("MobTileList.isNamePartOfUi");
        JsonObject dataArr = null;
        Value[] dataArray = null;
        if(tileProps.containsKey("dataarray"))
            dataArray = ((ActionList) tileProps.get("dataarray")).toArray();
        dataArr = (JsonObject) dataArray[0];
        Value[] fields = null;
        if(dataArr.containsKey("Fields")) {
            fields = ((ActionList) dataArr.get("Fields")).toArray();
        }
        try {
            int length = fields.length;
            for (int i = 0; i < length; i++) {
                JsonObject field = (JsonObject) fields[i];
                if (field.containsKey("uiParts")) {
                    ActionList uiParts = (ActionList) field.get("uiParts");
                    if (uiParts.size() > 0) {
                        String uiName = "";
                        try {
                            uiName = ((JsonObject) uiParts.toArray()[0]).get("name").toString();
                        } catch (Exception e) {
                        }
                        if(uiName.equalsIgnoreCase(s)){
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Touch listener for the vertical grid. On every touch it asks the parent not to intercept
     * later events, and it returns false so the RecyclerView still receives the event. None of the
     * gesture listener methods are overridden.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MobTileList.this.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }


    /**
     * Re-reads the local table with whereClause and sortOrder, remembers the clause in
     * pendingWhere, and returns 1, or -1 when the query fails even after DbManager is
     * reinitialised. Rows are read with DbManager's column map for the table, and no row limit
     * applies. With hasLoaded, the existing adapter is notified, after setItems when updatingData
     * is set; otherwise a new adapter is created and set along with the layout manager.
     */
    public int reloadLocal(String whereClause){
        pendingWhere = whereClause;
        DataMap dataMap = null;
        // When the table is unknown, nothing is queried and items stays as it was, but the adapter
        // step below still runs.
        if (DbManager.getInstance().findTable(tableName) != null) {
            String primaryKey = "";
            Value[] fields = DbManager.getInstance().findTable(tableName).toArray();
            dataMap = new DataMap();
            for (Value value : fields) {
                DataMap temp = new DataMap((JsonObject) value);
                dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                if (((NumberValue) temp.get("primary")).boolValue()) {
                    primaryKey = temp.getString("fieldname");
                }
            }
            dataMap.putString("rowid", "rowid");
            Cursor cursor = null;
            try{
                cursor = DbManager.getInstance().query((tableName!=null) ? tableName:null, null, whereClause, null, null, null, sortOrder);
            } catch (IllegalStateException e){
                try {
                    DbManager.getInstance().init(AppMgr.getInstance().getContext());
                    cursor = DbManager.getInstance().query((tableName != null) ? tableName : null, null, whereClause, null, null, null, sortOrder);
                } catch (Exception exception){
                    return - 1;
                }
            }
            // items is cleared only once a query has returned, so a failed query keeps the old
            // rows.
            items.clear();
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are mapped with DbManager.getColumnMap here; dataMap goes only
                        // to a newly created adapter.
                        JsonObject jsonObject = MobListUtils.readCursorRow(cursor, DbManager.getInstance().getColumnMap(tableName), primaryKey);
                        items.add(jsonObject);
                    } while (cursor.moveToNext());

                }

                int missingItems = items.size() % tilesPerPage;
                if (missingItems > 0) {
                    if (circular) {
                        int supposedItems = tilesPerPage - missingItems;
                        for (int i = 0; i < supposedItems; i++) {
                            JsonObject jsonObject1 = new JsonObject();
                            StringValue stringValue = new StringValue("true");
                            jsonObject1.put("extra", stringValue);
                            items.add(jsonObject1);
                        }
                    }
                }
            }
            cursor.close();
        }
        // hasLoaded decides between reusing recyclerView's adapter and creating one;
        // bindRecyclerView and refreshGroups set it.
        if(hasLoaded) {
            if (updatingData) {
                ((TextRecyclerAdapter)recyclerView.getAdapter()).setItems(items);
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.invalidate();
            }
        } else {
            textAdapter = new TextRecyclerAdapter(items, tileProps, page, context, dataMap,circular);
            recyclerView.setAdapter(textAdapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
            recyclerView.getAdapter().notifyDataSetChanged();
            recyclerView.invalidate();
        }

        // The stored 1 is what reloadRemote returns from then on.
        resultCode = 1;
        return 1;
    }

    /**
     * Creates the shared unpinned queue on the first call and returns the same queue afterwards.
     * It is synchronized so two threads cannot both create one, and it is built on the application
     * context, so it is not tied to any one activity.
     */
    private static synchronized RequestQueue getPlainQueue() {
        if (plainQueue == null) {
            plainQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
        }
        return plainQueue;
    }

    /**
     * Package-level access to a list's layout manager, which is null for accordion lists because
     * their branch never builds one.
     */
    static GridLayoutManager getLayoutManager(MobTileList tileList) {
        return tileList.layoutManager;
    }
}
