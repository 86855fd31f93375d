/*
 * Shows rows from a remote "remoteselect" service either as a paged, swipe-to-refresh RecyclerView
 * list or as a grouped ExpandableListView accordion. The "isAccordian" parameter picks the mode
 * once, in the constructor. The constructor inflates the matching layout and runs applyConfig,
 * which also runs applyFieldDefinitions over the Group entries. It then records each field's
 * dbType from the table's view definition and starts the first fetch. fetchRecords, used for
 * release 4.0 and later, posts encrypted form parameters with limit/offset paging, and the
 * requesting flag and pendingPages queue let only one such request run at a time.
 * fetchRecordsLegacy sends a single GET with the dataset in the URL. Both response paths fill the
 * shared records and rowList lists, then either build the list adapter or group the records by
 * groupBy and rebuild the accordion through showAccordion.
 */
package com.beldevio.android.appexe.UIParts.RecyclerView;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.UIParts.ListFactory.AccordionAdapter;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.EntryCache;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;

import app.state.PlaceholderResolver;

import pages.ScreenAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import http.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

/**
 * Extends LinearLayout so the inflated list or accordion layout becomes this view's own children,
 * with no extra wrapper.
 */
public class MobRecycleView extends LinearLayout{

    /**
     * Set only in accordion mode; each showAccordion call removes its children and adds a new
     * layout holding a new ExpandableListView.
     */
    private LinearLayout accordionContainer;
    /**
     * Title and footer come from the Group entries; the header and footer views show them after an
     * ACK response, and only when the text is non-empty.
     */
    private String title;
    private String footer;
    /**
     * 0 for "plain", 1 for "grouped", -1 for any other style; stays 0 when no TableStyle key is
     * given, which getListLayoutParam treats as plain.
     */
    private int tableStyle;

    private int rowHeight = 30;
    /**
     * Section header and footer heights start at 30 and applyConfig always replaces them with
     * values scaled by ScreenAdapter, even when the parameters omit them.
     */
    private int sectionHeaderHeight = 30;
    private int sectionFooterHeight = 30;

    /**
     * Both stay null in accordion mode, as do headerView, footerView and swipeRefresh, so the
     * list-only code paths check for null or run only when isAccordion is false.
     */
    public CustomRecyclerview recyclerView;
    public TextView emptyView;

    boolean isAccordion = false;

    private TextView headerView;
    private TextView footerView;

    /**
     * One entry per Group entry that has a RecordCellDef; entry 0 is the one edited by
     * setAccordionFieldVisibility and setTableCellHeight, and the whole list is handed to each new
     * list adapter.
     */
    private ArrayList<JsonObject> recordCellDefs = new ArrayList<>();

    /**
     * updateListHeight reads only the first element of the first rowarray, taking its "height" as
     * the accordion cell height.
     */
    private ArrayList<ActionList> rowArrays = new ArrayList<>();

    private PageContext pageContext;

    /**
     * FIFO polled exactly once per fetchRecords response or error, so the n-th entry pairs with
     * the n-th answer; each non-null entry's "success" ActionList runs only after an ACK.
     */
    public Queue<JsonObject> pendingActions;
    /**
     * Page contexts whose fetch was asked for while a request was in flight; the next answer takes
     * one of them and starts that fetch instead of applying its own rows.
     */
    private Queue<PageContext> pendingPages;

    /**
     * True from the start of a fetchRecords request until its response or error listener runs;
     * fetchRecordsLegacy neither reads nor sets it.
     */
    private boolean requesting;

    /**
     * pageSize is fixed at 30 by the constructor; offset grows by pageSize in loadNextPage and
     * goes back to 0 on swipe refresh and reloadRecords.
     */
    private int pageSize;
    private int offset;

    private ProgressDialog progressDialog;
    RequestQueue requestQueue;

    /**
     * rowList is what the list adapter shows, ending in a null placeholder row in paged mode;
     * records holds only fetched rows and is what the accordion groups.
     */
    private List<JsonObject> rowList;
    public List<JsonObject> records;

    /**
     * Set once the end of the list is reached so scrolling does not fire repeated requests;
     * refresh, reloadRecords and the non-first-page response branch set it back to false.
     */
    private boolean loadingMore = false;
    /**
     * The adapter is rebuilt on every first-page answer, so this flag keeps the divider decoration
     * from being added again each time.
     */
    private boolean adapterAttached = false;
    private Context context;
    private MyRecyclerViewAdapter recyclerAdapter;

    private SwipeRefreshLayout swipeRefresh;

    // properties for accordion's
    private ExpandableListView expandableList;
    /**
     * Rebuilt by prepareAccordionData: groupKeys lists the group values in the multimap's key-set
     * order, and groupData maps each of them to its records.
     */
    private List<String> groupKeys;
    private Map<String, List<Object>> groupData;
    /**
     * Positions of the groups that are collapsed now; updateListHeight subtracts their record
     * counts from the visible row count.
     */
    private List<Integer> collapsedGroups;
    private ExpandableListAdapter accordionAdapter;
    public ListMultimap<String, Object> accordionData;
    /**
     * Pixel height given to the expandable list; it keeps its previous value when the parameters
     * have no rowHeight key.
     */
    private int accordionHeight;
    private Value[] groupFields;
    /**
     * Constructor parameters kept so the accordion can be rebuilt with them after every answer.
     */
    private JsonObject pageParams;

    /**
     * Maps each field name of the table's view definition to its dbType; passed to every list
     * adapter.
     */
    private DataMap dbFieldMap;

    /**
     * Filled in the constructor with the fieldname of each record definition, in definition order.
     */
    protected ArrayList<String> fieldNames = new ArrayList<String>();
    protected ArrayList<String> columnNames = new ArrayList<String>();
    protected ArrayList<JsonObject> columnDefs = new ArrayList<JsonObject>();

    /**
     * Number of rows in the latest paged answer; the scroll listener asks for another page only
     * when it equals 30.
     */
    private int rowCount;

    /**
     * Query settings sent with every fetch; in accordion mode groupBy also replaces the sort
     * order.
     */
    private String tableName;
    private String serviceName;
    private String whereClause;
    private String sortOrder;
    private String groupBy;

    //constructor
    public MobRecycleView(Context context, final JsonObject params, final PageContext pageContext) {
        // The rest of the constructor runs in a required order: inflate the mode's layout, apply
        // configuration (which sets tableName), read the field types of that table, then fetch the
        // first page.
        super(context);
        this.dbFieldMap = new DataMap();
        this.pageContext = pageContext;
        this.context=context;
        this.pageParams=params;
        this.records = new ArrayList<>();
        this.rowList = new ArrayList<>();
        this.setId(255);
        this.setBackgroundColor(Color.WHITE);
        this.pendingPages = new LinkedList<>();
        this.pendingActions = new LinkedList<>();
        // This null entry is polled by the first answer, so the initial load runs no success
        // actions and later entries line up with later answers.
        this.pendingActions.add(null);
        // The socket factory for this view's request queue is built from an SSLContext whose only
        // trust manager is PinnedTrustManager over EncodedTables.keyChunks; if setup throws, the
        // exception is logged and construction goes on.
        TrustManager[] trustManagers = new TrustManager[]{new PinnedTrustManager(EncodedTables.keyChunks)};

        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LogUtil.logException(e);
        }

        // Each instance owns its own Volley queue, made with the application context and an
        // HurlStack over the factory above.
        requestQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(),
                new HurlStack(null, sslSocketFactory));

        this.pageSize = 30;
        this.offset = 0;

        // A missing key leaves list mode; when present the value is read as a NumberValue boolean.
        if (params.containsKey("isAccordian")) {
            isAccordion = ((NumberValue)params.get("isAccordian")).boolValue();
        }

        LayoutInflater inflate;
        if (!isAccordion) {
            inflate = (LayoutInflater) AppMgr.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View inflatedView = inflate.inflate(R.layout.recycler_view, this);

            swipeRefresh = (SwipeRefreshLayout)inflatedView.findViewById(R.id.simpleSwipeRefreshLayout);
            recyclerView = (CustomRecyclerview) inflatedView.findViewById(R.id.recyclerviewlist);
            headerView = (TextView) inflatedView.findViewById(R.id.header);
            footerView = (TextView) inflatedView.findViewById(R.id.footer);
            emptyView = (TextView) inflatedView.findViewById(R.id.empty_view_content);

            // List tuning: scrolling stays with the outer layout, item size changes do not resize
            // the view, and up to 25 off-screen item views are kept.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(25);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // Infinite scroll: once the last row is fully visible, either the next page is fetched
            // or the null placeholder is removed to end the list.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    if (!loadingMore) {
                        // The last position of rowList is the trailing null placeholder added
                        // after an ACK, so this fires when that placeholder row is fully shown.
                        if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == rowList.size() - 1) {


                            // A full page of 30 rows means more may follow; a shorter page means
                            // the end was reached, and the placeholder is dropped instead.
                            if (rowCount == 30) {
                                //bottom of list!
                                loadNextPage();
                            } else {
                                if (rowList == null || rowList.isEmpty()) {
                                    return;
                                }

                                // With 17 rows plus the placeholder (18 items), this removes index
                                // 17 and leaves size 17, which is the position notified below.
                                rowList.remove(rowList.size() - 1);

                                // The notification is posted to run after this scroll callback
                                // rather than changing the adapter while RecyclerView is still
                                // dispatching the scroll.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerAdapter.notifyItemRemoved(rowList.size());
                                    }
                                });

                            }

                            // Set in both branches; after a short last page it stays true until a
                            // refresh or reload, so no further end-of-list work happens.
                            loadingMore = true;
                        }
                    }
                }
            });

            // Pull-to-refresh starts again from the first page; the indicator is turned off right
            // after the request is queued, not when the answer arrives, since Volley works
            // asynchronously.
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {

                            swipeRefresh.setRefreshing(true);
                            // Release 4.0 or later uses the paged POST request; earlier releases
                            // use the single GET request, which has no paging.
                            if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0")>=0) {

                                loadingMore = false;
                                offset = 0;

                                String tokenValue = null;
                                // The token is fetched only when external storage is available;
                                // without it the request URL carries no jwt-token query.
                                if (AppExeMain.hasExternalStorage)
                                    tokenValue = TokenFetcher.getToken();

                                fetchRecords(pageContext, pageSize, offset, tokenValue);

                            } else {
                                fetchRecordsLegacy(pageContext);
                            }
                            swipeRefresh.setRefreshing(false);

                        }
                    });

        } else {
            // Accordion mode keeps only the container and the empty view; the accordion itself is
            // built later by showAccordion after data arrives.
            inflate = (LayoutInflater) AppMgr.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View inflatedView = inflate.inflate(R.layout.accordianlist, this);
            this.accordionContainer = (LinearLayout) inflatedView.findViewById(R.id.accordianlist);
            emptyView = (TextView) inflatedView.findViewById(R.id.empty_view_content);
        }

        // Must run before findView below, because it is what sets tableName from the parameters
        // and Group entries.
        applyConfig(params, pageContext);

        DbManager dBase = DbManager.getInstance();
        // Reads the view definition for the configured table; each entry's fieldname is stored in
        // fieldNames and linked to its dbType in dbFieldMap.
        ActionList recordDefs = dBase.findView(tableName);
        Value[] records = recordDefs.toArray();

        if (records != null) {
            for (Value it : records) {

                JsonObject dbField = (JsonObject) it;

                DataMap fieldMap = new DataMap(dbField);

                this.fieldNames.add(fieldMap.getString("fieldname"));
                final String fieldName = fieldMap.getString("fieldname");
                this.dbFieldMap.putString(fieldName, fieldMap.getString("dbType"));

            }
        }

        // First load, at offset 0, which also shows the progress dialog and, in list mode, builds
        // a fresh adapter when the answer arrives.
        if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0")>=0) {

            String tokenValue = null;
            if (AppExeMain.hasExternalStorage)
                tokenValue = TokenFetcher.getToken();

            fetchRecords(pageContext, pageSize, offset, tokenValue);

        } else {

            fetchRecordsLegacy(pageContext);
        }

        // Only list mode gives the empty view to the recycler; in accordion mode showAccordion
        // toggles the empty view itself.
        if (!isAccordion) {

            // if the emptyView is set then set it to recyclerview
            if (emptyView != null) {
                this.recyclerView.setEmptyView(emptyView);
            }
        }

    }

    /**
     * Scans every key and keeps the ActionList whose key matches fieldName ignoring case; e.g. a
     * "group" key holding two entries gives a two-element array for "Group". Returns null when
     * nothing matches, and the last match in keys() order wins. The class check is exact, so
     * values of other types under a matching key are ignored.
     */
    private Value[] getNestedArray(JsonObject a_recordDef, String fieldName) {
        String[] recordDefKeys = a_recordDef.keys();
        Value[] subParts = null;
        for (String key : recordDefKeys) {
            Object nestedRecord = a_recordDef.get(key);
            Class className = nestedRecord.getClass();
            if (className.equals(ActionList.class)) {
                ActionList listParts = (ActionList) a_recordDef.get(key);
                if (key.equalsIgnoreCase(fieldName.toString())) {
                    subParts = listParts.toArray();
                }
            }
        }

        return subParts;
    }

    /**
     * Advances offset by pageSize (0 to 30 to 60 ...) and always fetches with this view's own
     * pageContext. If a request is still running, fetchRecords queues the context and the queued
     * fetch later reads this updated offset.
     */
    private void loadNextPage() {
        offset = offset + pageSize;
        String tokenValue = null;
        if (AppExeMain.hasExternalStorage)
            tokenValue = TokenFetcher.getToken();

        fetchRecords(pageContext, pageSize, offset, tokenValue);
    }

    /**
     * Applies each Group entry in turn: later entries overwrite title, footer and the query
     * settings, while RecordCellDef and rowarray entries accumulate. This runs after the top-level
     * settings in applyConfig, so Group values win over them.
     */
    private PageContext applyFieldDefinitions(PageContext pageContext) {

        for (Value item : groupFields) {

            JsonObject subRecord = (JsonObject) item;
            if (subRecord.containsKey("Title")) {
                title = PageUtils.getFormValue(subRecord,"Title");
            }

            // The date check runs even when this entry had no Title, so a title kept from an
            // earlier entry or from before is resolved again.
            if (PageUtils.containsDatePlaceholder(title)) {
                title = PageUtils.resolveValue(pageContext.getPageData(), title, null);
            }

            if (subRecord.containsKey("Footer")) {
                footer = PageUtils.getFormValue(subRecord,"Footer");
            }

            if (PageUtils.containsDatePlaceholder(footer)) {
                footer = PageUtils.resolveValue(pageContext.getPageData(), footer, null);
            }

            if (subRecord.containsKey("singleSelect")) {
                boolean selection = PageUtils.getFormValue(subRecord,"singleSelect").equalsIgnoreCase("true");
            }

            if (subRecord.containsKey("multiSelect")) {
                boolean mSelection = PageUtils.getFormValue(subRecord,"multiSelect").equalsIgnoreCase("true");
            }

            // Query settings are taken only when the page has an id; each value resolves date
            // placeholders first and other placeholders second.
            if (pageContext != null && pageContext.getPageID() != null) {
                if (subRecord.containsKey("tablename")) {
                    tableName = PageUtils.getFormValue(subRecord,"tablename");
                    if (PageUtils.containsDatePlaceholder(tableName)) {
                        tableName = PageUtils.resolveValue(pageContext.getPageData(), tableName, null);
                    }

                    if (PlaceholderResolver.isSubstitutable(tableName)) {
                        tableName = PlaceholderResolver.resolve(tableName, pageContext.getPageData());
                    }
                }

                if (subRecord.containsKey("ServiceName")) {
                    serviceName = PageUtils.getFormValue(subRecord,"ServiceName");
                    if (PageUtils.containsDatePlaceholder(serviceName)) {
                        serviceName = PageUtils.resolveValue(pageContext.getPageData(), serviceName, null);
                    }

                    if (PlaceholderResolver.isSubstitutable(serviceName)) {
                        serviceName = PlaceholderResolver.resolve(serviceName, pageContext.getPageData());
                    }
                }

                if (subRecord.containsKey("where")) {
                    whereClause = PageUtils.getFormValue(subRecord,"where");
                    if (PageUtils.containsDatePlaceholder(whereClause)) {
                        whereClause = PageUtils.resolveValue(pageContext.getPageData(), whereClause, null);
                    }

                    if (PlaceholderResolver.isSubstitutable(whereClause)) {
                        whereClause = PlaceholderResolver.resolve(whereClause, pageContext.getPageData());
                    }

                    // fetchRecords reads the where clause from pageContext, not from whereClause,
                    // so this setWhere call is what makes it apply.
                    pageContext.setWhere(whereClause);
                }

                if (subRecord.containsKey("sort")) {
                    sortOrder = PageUtils.getFormValue(subRecord,"sort");
                    if (PageUtils.containsDatePlaceholder(sortOrder)) {
                        sortOrder = PageUtils.resolveValue(pageContext.getPageData(), sortOrder, null);
                    }

                    if (PlaceholderResolver.isSubstitutable(sortOrder)) {
                        sortOrder = PlaceholderResolver.resolve(sortOrder, pageContext.getPageData());
                    }

                    // Unlike the top-level sort in applyConfig, a Group sort is also written to
                    // pageContext.
                    pageContext.setOrder(sortOrder);
                }
            }

            // record cell for this tableview and listview
            if (subRecord.containsKey("RecordCellDef")) {
                this.recordCellDefs.add((JsonObject)subRecord.get("RecordCellDef"));
            }

            // row array definitions of the page
            if (subRecord.containsKey("rowarray")) {
                this.rowArrays.add((ActionList) subRecord.get("rowarray"));
            }
        }

        return pageContext;
    }

    /**
     * Starts from empty collections on every call, so a null multimap leaves no groups; any
     * exception is only logged, which can leave the collections partly filled.
     */
    private void prepareAccordionData(ListMultimap<String, Object> accordionData) {
        groupKeys = new ArrayList<String>();
        groupData = new HashMap<String, List<Object>>();
        try {
            if (accordionData != null) {
                Set<String> keyList = accordionData.keySet();
                groupKeys.addAll(keyList);
                for (String key : keyList) {
                    groupData.put(key, (List) accordionData.get(key));
                }
            }
        } catch (Exception e) {
            LogUtil.debug("Accordian View prepare Data ", e.getMessage());
        }
    }

    /**
     * Writes a "hidden" flag on the first field of the first RecordCellDef whose name matches
     * fieldId ignoring case, then stops; any failure, such as no cell definitions, is printed and
     * ignored.
     */
    private void setAccordionFieldVisibility(boolean isHidden, String fieldId) {
        try {
            JsonObject subPartsDict = recordCellDefs.get(0);
            if (subPartsDict.containsKey("Fields")) {
                ActionList fieldArray = (ActionList) subPartsDict.get("Fields");

                System.out.println("MyRecyclerViewAdapter.setVisibilityOfAView");
                for (int i = 0; i < fieldArray.size(); i++) {
                    JsonObject fieldMap = (JsonObject) fieldArray.get(i);
                    if (fieldMap.containsKey("name")) {
                        String tmpField = fieldMap.get("name").toString();
                        if (tmpField.equalsIgnoreCase(fieldId)) {
                            fieldMap.put("hidden", new NumberValue(isHidden));
                            break;
                        }
                    }
                }

                System.out.println("MyRecyclerViewAdapter.setVisibilityOfAView");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Runs any actions queued in EntryCache under this page's name, skipping their conditions;
     * nothing happens when none are queued.
     */
    private void executeServiceActions(PageContext pageContext) {
        ActionList pendingActions = EntryCache.getInstance().takeQueued(pageContext.getPageName());
        if (pendingActions != null && pendingActions.size() > 0) {
            new ActionExecutor(pendingActions).executeSkippingConditions();
        }
    }

    /**
     * Rebuilds the whole accordion: collapsed state is reset, groups are derived from the data,
     * and a new ExpandableListView is sized, styled and placed in the container.
     * prepareAccordionData must run before updateListHeight, which reads groupKeys, groupData and
     * collapsedGroups.
     */
    public void showAccordion(Context context, final JsonObject params, final PageContext pageContext, final ListMultimap<String, Object> accordionData) {

        LinearLayout layout = new LinearLayout(context);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        layout.setLayoutParams(layoutParams);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        this.collapsedGroups = new ArrayList<>();

        prepareAccordionData(accordionData);

        expandableList = new ExpandableListView(context);

        updateListHeight(params, pageContext, accordionData);

        // tableStyle has to be set here, before getListLayoutParam below decides between full and
        // wrapped height.
        if (params.containsKey("TableStyle")) {
            if (PageUtils.getFormValue(params,"TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getFormValue(params,"TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }
        }

        layout.addView(expandableList);

        accordionContainer.removeAllViewsInLayout();
        accordionContainer.addView(layout, getListLayoutParam());

        if (params.containsKey("Group")) {
            groupFields = getNestedArray(params, "Group");
        }

        accordionAdapter = new AccordionAdapter(context, groupKeys, null,
                groupData, pageContext, params, null);

        expandableList.setAdapter((AccordionAdapter) accordionAdapter);
        expandableList.setGroupIndicator(null);
        int groupItemCount = groupKeys.size();
        // Expands every group, positions 0 to count-1; the expand listener is registered later, so
        // these calls do not recompute the height.
        for (int i = 1; i <= groupItemCount; i++) {
            expandableList.expandGroup(i - 1);
        }

        // Returning false lets ExpandableListView perform its own expand or collapse when a group
        // header is tapped.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                                   @Override
                                                   public boolean onGroupClick(ExpandableListView parent,
                                                                               View v, int groupPosition, long id) {
                                                       return false;
                                                   }
                                               }
        );

        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // indexOf is used first because remove(int) on a List of Integer removes by
                // position, not by value.
                if (collapsedGroups.contains(groupPosition)) {
                    int index = collapsedGroups.indexOf(groupPosition);
                    collapsedGroups.remove(index);
                }
                // Any expand or collapse changes the number of visible rows, so the fixed height
                // is recomputed.
                updateListHeight(params, pageContext, accordionData);
            }
        });

        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (!collapsedGroups.contains(groupPosition)) {
                    collapsedGroups.add(groupPosition);
                }
                updateListHeight(params, pageContext, accordionData);
            }
        });


        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Returning false leaves child taps unhandled here.
                return false;
            }
        });

        // Counts every record across all groups; with none, the empty view is shown instead of the
        // accordion.
        if (accordionData != null && accordionData.size() > 0) {
            accordionContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            accordionContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only one request runs at a time: while requesting is true the call only queues pageContext
     * in pendingPages, and its size, offset and token arguments are dropped. A first-page call
     * (offset 0) detaches the adapter and shows a blocking progress dialog. The dataset carries
     * service, database, table, where, order and, in list mode, limit and offset.
     */
    public void fetchRecords(final PageContext pageContext, final int pageSize, final int offset, final String tokenValue) {

        if (!requesting) {

            requesting = true;

            // Detaching the adapter clears the rows on screen; any dialog still showing is
            // dismissed first, so only one is ever shown.
            if (offset == 0) {
                if (recyclerView != null)
                    recyclerView.setAdapter(null);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                progressDialog = new ProgressDialog(AppExeMain.getInstance());
                progressDialog.setTitle("wait..");
                progressDialog.setCancelable(false);
                progressDialog.show();
                progressDialog.setContentView(R.layout.customizeprogressdialog);

                // The custom layout's image uses an animation-list drawable as background, which
                // is started here as the spinner.
                ImageView iv = (ImageView) progressDialog.findViewById(R.id.main_progress);
                iv.setBackgroundResource(R.drawable.indicator_gray);
                TextView tv = (TextView) progressDialog.findViewById(R.id.textView111);
                tv.setText("");
                AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
                frameAnimation.start();
            }

            // Buiding the Remote-Select command
            final JsonObject command = new JsonObject();
            command.put("command", new StringValue("remoteselect"));
            final CommMgrUtil util = CommMgrUtil.getInstance();
            util.setContext(AppExeMain.getInstance());
            final JsonObject toSend = new JsonObject();
            toSend.put("servicename", new StringValue(serviceName));
            toSend.put("database", new StringValue(util.getDbName()));
            toSend.put("table", new StringValue(tableName));

            // A where clause that is blank after trimming is not sent.
            if (pageContext.getWhere() != null) {
                if (!pageContext.getWhere().trim().equalsIgnoreCase("")) {
                    toSend.put("where", new StringValue(pageContext.getWhere()));
                } else {
                    toSend.remove("where");
                }
            }
            // the accordion view is sorted by its group key
            if (isAccordion) {
                // For groupBy "dept" this sends "dept ASC", so rows arrive ordered by group; the
                // configured sort is overwritten in the field as well.
                sortOrder = groupBy + " ASC";
            }

            if (sortOrder != null) {
                toSend.put("order", new StringValue(sortOrder));
            }

            if (!isAccordion) {
                // paging keys are only sent for the list, not for the accordion
                toSend.put("limit", new NumberValue(pageSize));
                toSend.put("offset", new NumberValue(offset));
            }


            // The URL is llcommUrl followed by "post", plus "?jwt-token=" and the token when a
            // token was given.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, CommMgr.getInstance().llcommUrl +
                    "post" + ((tokenValue != null) ? "?jwt-token=" + tokenValue : ""),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Cleared first so that the queued fetch below is not queued again
                            // itself.
                            requesting = false;

                            // Taken on every answer, ACK or not, so queued success actions stay
                            // matched with their requests.
                            JsonObject peek = pendingActions.poll();

                            // True when no page was queued while this request was in flight. If
                            // one was queued, this response's rows are not applied and the queued
                            // page is fetched instead. That fetch uses the page size of this
                            // finished request and the current offset field set by the queuing caller.
                            boolean hasPending = pendingPages.isEmpty();
                            if (!hasPending) {
                                String tokenValue = null;
                                if (recyclerView != null)
                                    recyclerView.setAdapter(null);

                                if (AppExeMain.hasExternalStorage)
                                    tokenValue = TokenFetcher.getToken();

                                // One queued context is served per answer; any more wait for the
                                // answers after that, in FIFO order.
                                fetchRecords(pendingPages.poll(), pageSize, MobRecycleView.this.offset, tokenValue);
                            } else {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                LogUtil.debug("Answer Of RemoteSelect", response);

                                try {
                                    JSONObject resp = new JSONObject(response);
                                    String strACK = resp.getString("ret");

                                    JSONObject retDic = resp.getJSONObject("retdic");

                                    // Rows are handled only when the raw text contains "rows";
                                    // otherwise the lists are left as they were and the status
                                    // check runs at once.
                                    if (response.contains("rows")) {
                                        JSONArray rows = retDic.getJSONArray("rows");
                                        rowCount = rows.length();

                                        // First page with rows: both lists are cleared. Any other
                                        // case is a later page or an empty first page, and it only
                                        // updates what is already shown.
                                        if ((rowCount > 0) && offset == 0) {
                                            rowList.clear();
                                            records.clear();
                                        } else {
                                            if (rowList != null && !rowList.isEmpty() && !isAccordion) {
                                                if (offset == 0) {
                                                    rowList.clear();
                                                    records.clear();
                                                } else {
                                                    // For a later page, e.g. 30 rows plus the
                                                    // placeholder, this removes index 30 so the new rows
                                                    // are appended right after the last real row.
                                                    rowList.remove(rowList.size() - 1);
                                                    recyclerAdapter.notifyItemRemoved(rowList.size());
                                                }
                                                recyclerAdapter.notifyDataSetChanged();
                                            } else if (isAccordion) {
                                                rowList.clear();
                                                records.clear();
                                            }

                                            // Reset only in this branch, so reaching the end again
                                            // can load the next page.
                                            loadingMore = false;
                                        }

                                        JsonObject item = null;
                                        // Each row is converted to a JsonObject, and the same
                                        // object is added to both lists.
                                        for (int idx = 0; idx < rowCount; idx++) {
                                            item = CommMgrUtil.toValueMap((JSONObject) rows.get(idx));
                                            records.add(item);
                                            rowList.add(item);
                                        }
                                    }

                                    if (strACK.equalsIgnoreCase("ACK")) {
                                        if (isAccordion) {
                                            // Groups all records by the string value of their
                                            // groupBy field, keeping record order within a group;
                                            // rows with dept A, B, A give A holding rows 0 and 2
                                            // and B holding row 1.
                                            accordionData = ArrayListMultimap.create();

                                            for (int i = 0; i < records.size(); i++) {
                                                accordionData.put(records.get(i).get(groupBy).toString(), records.get(i));
                                            }

                                            // The accordion is rebuilt with the current page from
                                            // PageUtils, not with the pageContext of this request.
                                            showAccordion(context, pageParams, PageUtils.getCurrentPage(), accordionData);

                                        } else {

                                            // placeholder row at the end of the list
                                            rowList.add(null);
                                            // A first page builds a new adapter and layout
                                            // manager; later pages hand the grown rowList to
                                            // setRows with the page size and offset.
                                            if (offset == 0) {
                                                recyclerAdapter = new MyRecyclerViewAdapter(rowList, recordCellDefs, context, recyclerView, footer, pageContext, dbFieldMap);
                                                recyclerView.setLayoutManager(new LinearLayoutManager(context));

                                                DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                                                        DividerItemDecoration.VERTICAL);
                                                itemDecoration.setDrawable(ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.horizontal_divider));
                                                if (!adapterAttached)
                                                    recyclerView.addItemDecoration(itemDecoration);

                                                recyclerView.setAdapter(recyclerAdapter);
                                                adapterAttached = true;
                                            } else {
                                                recyclerAdapter.setRows(rowList, pageSize, offset);
                                            }
                                        }

                                        // Header and footer exist only in list mode; each is shown
                                        // only when its text is non-empty.
                                        if (headerView != null && title != null && title.length() > 0) {
                                            headerView.setVisibility(View.VISIBLE);
                                            headerView.setHeight(sectionHeaderHeight);
                                            headerView.setText(title);
                                        }

                                        if (footerView != null && footer != null && footer.length() > 0) {
                                            // Adds 120 px of bottom padding under the refresh
                                            // layout so the footer text has room.
                                            swipeRefresh.setPaddingRelative(0, 0, 0, 120);
                                            footerView.setVisibility(View.VISIBLE);
                                            footerView.setHeight(sectionFooterHeight);
                                            footerView.setBackgroundColor(Color.TRANSPARENT);
                                            footerView.setText(footer);
                                        }

                                        // Runs the "success" actions of the entry paired with this
                                        // answer, when it has one.
                                        if (peek != null) {
                                            new ActionExecutor((ActionList)peek.get("success")).execute();
                                        }

                                        // Actions queued for the current page run after every ACK,
                                        // whichever page was loaded.
                                        executeServiceActions(PageUtils.getCurrentPage());

                                    } else if (strACK.equalsIgnoreCase("NACK")) {
                                        // DOWNTIME_ERROR shows its "msg" in an alert, AK_Error
                                        // ends the session, and otherwise any "error_message" is
                                        // stored in PlaceholderResolver.lastValue; other NACKs
                                        // have no visible effect.
                                        String errorMessage;
                                        if (retDic.has("code")) {
                                            final String errorCode = retDic.getString("code");
                                            if (errorCode.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                                errorMessage = retDic.getString("msg");
                                                new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", errorMessage).show();
                                            } else if (errorCode.equalsIgnoreCase("AK_Error")) {
                                                PageUtils.sendSessionExpire();
                                            } else if (retDic.has("error_message")) {
                                                errorMessage = retDic.getString("error_message");
                                                PlaceholderResolver.lastValue = errorMessage;
                                            }
                                        } else if (retDic.has("error_message")) {
                                            errorMessage = retDic.getString("error_message");
                                            PlaceholderResolver.lastValue = errorMessage;
                                        }
                                    }

                                } catch (Exception exception) {
                                    // A parse failure is only logged; the lists keep whatever
                                    // state they reached before the exception.
                                    LogUtil.logException(exception);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The paired entry is taken and discarded, so success actions never run on
                    // failure but later entries stay aligned.
                    JsonObject peek = pendingActions.poll();
                    requesting = false;

                    // Same handling as a successful answer: a queued page is fetched in place of
                    // reporting this error.
                    boolean hasPending = pendingPages.isEmpty();
                    if (!hasPending) {
                        String tokenValue = null;
                        if (recyclerView != null)
                            recyclerView.setAdapter(null);

                        if (AppExeMain.hasExternalStorage)
                            tokenValue = TokenFetcher.getToken();

                        fetchRecords(pendingPages.poll(), pageSize, MobRecycleView.this.offset, tokenValue);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // The status text is only logged. A 401 whose body message is "Expired"
                        // gives "Expired Please login again", and a body that is not JSON, or
                        // lacks status or message, gives "Unknown error".
                        String errorStatus;
                        NetworkResponse response = volleyError.networkResponse;

                        if (response == null) {
                            if (volleyError.getClass().equals(TimeoutError.class)) {
                                errorStatus = "Request timeout";
                            } else if (volleyError.getClass().equals(NoConnectionError.class)) {
                                errorStatus = "Failed to connect server";
                            } else {
                                errorStatus = "Unknown error";
                            }
                        } else {
                            String result = new String(response.data);
                            try {
                                JSONObject error = new JSONObject(result);
                                String status = error.getString("status");
                                String message = error.getString("message");

                                LogUtil.debug("Error Status", status);
                                LogUtil.debug("Error Message", message);

                                int statusCode = response.statusCode;

                                if (statusCode == 404) {
                                    errorStatus = "Resource not found";
                                } else if (statusCode == 401) {
                                    errorStatus = message + " Please login again";
                                } else if (statusCode == 400) {
                                    errorStatus = message + " Check your inputs";
                                } else if (statusCode == 500) {
                                    errorStatus = message + " Something is getting wrong";
                                } else {
                                    errorStatus = "Unknown error";
                                }

                            } catch (JSONException e) {
                                errorStatus = "Unknown error";
                                LogUtil.logException(e);
                            }
                        }

                        LogUtil.info("Volley Error", errorStatus);
                        volleyError.printStackTrace();
                    }

                }
            }) {

                // The body is sent form-encoded, built from the map returned by getParams.
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley calls this when it builds the body, so the CommSettings values are
                    // read at send time; missing values default to empty strings. The dataset is
                    // the JSON of toSend, and the whole map goes through HttpClient.encryptParams,
                    // whose result is what gets posted.
                    Map<String, String> mapParams = new HashMap<String, String>();

                    mapParams.put("llcommand", "sndmsg");
                    mapParams.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));

                    StringValue retCommand = (StringValue) command.get("command");
                    mapParams.put("command", retCommand.toString());

                    String strAppVersion = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "");
                    mapParams.put("version", strAppVersion);
                    mapParams.put("os", "android");

                    try {
                        mapParams.put("dataset", util.toJson(toSend).toString());
                    } catch (JSONException e) {
                        LogUtil.logException(e);
                    }

                    String projectId = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
                    mapParams.put("project_id", projectId);

                    Map<String, String> params = HttpClient.getInstance().encryptParams(mapParams);
                    // The payload is logged only after encryptParams has run.
                    LogUtil.debug("Remote select payload", "" + params);
                    return params;
                }
            };
            // Never cached, one 55-second timeout and zero retries, so a slow server gives a
            // single TimeoutError.
            stringRequest.setShouldCache(false);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0f));
            requestQueue.add(stringRequest);
        } else {
            // Only the context is kept; the queued fetch later uses the finishing request's page
            // size and the current offset field.
            this.pendingPages.add(pageContext);
        }
    }

    /**
     * Loads all rows in one GET for releases before 4.0. It has no requesting guard, always
     * detaches the adapter and shows the progress dialog, and sends no limit or offset.
     */
    public void fetchRecordsLegacy(final PageContext pageContext) {

        if (recyclerView != null)
            recyclerView.setAdapter(null);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(AppExeMain.getInstance());
        progressDialog.setTitle("wait..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.customizeprogressdialog);

        ImageView iv = (ImageView) progressDialog.findViewById(R.id.main_progress);
        iv.setBackgroundResource(R.drawable.indicator_gray);
        TextView tv = (TextView) progressDialog.findViewById(R.id.textView111);
        tv.setText("");
        AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
        frameAnimation.start();

        // Buiding the Remote-Select command
        final CommMgrUtil util = CommMgrUtil.getInstance();
        util.setContext(AppExeMain.getInstance());
        final JsonObject toSend = new JsonObject();
        toSend.put("servicename", new StringValue(serviceName));
        toSend.put("database", new StringValue(util.getDbName()));
        toSend.put("table", new StringValue(tableName));
        // Only a non-blank where clause is sent.
        if (pageContext.getWhere() != null && !pageContext.getWhere().trim().equalsIgnoreCase("")) {
            toSend.put("where", new StringValue(pageContext.getWhere()));
        }

        // the accordion view is sorted by its group key
        if (isAccordion) {
            sortOrder = groupBy + " ASC";
        }

        if (sortOrder != null) {
            toSend.put("order", new StringValue(sortOrder));
        }

        String JsonString = "";
        try {
            // The dataset JSON is URL-encoded as UTF-8 because it travels as a query value.
            JsonString = util.toJson(toSend).toString();
            JsonString = URLEncoder.encode(JsonString, "UTF-8");

        } catch (JSONException | UnsupportedEncodingException e) {
            LogUtil.logException(e);
        }
        final SharedPreferences sp = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
        String projectid = sp.getString("projectid", "");


        //Building url with command + datasaet
        String getURL = CommMgr.getInstance().getLlcommUrl();
        String target = "?llcommand=sndmsg";

        String commandKey = "&command=";
        StringValue retCommand = new StringValue("remoteselect");
        String cmd = retCommand.toString();

        String ak = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
        final String push_ak = "&ak=";

        String datasetKey = "&dataset=";

        final String project_id = "&project_id=";

        final String strVersion = "&version=";
        String strAppVersion = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "");
        // The result has the shape
        // base?llcommand=sndmsg&command=remoteselect&ak=<ak>&dataset=<json>&project_id=<id>&version=<ver>&os=android.
        getURL = getURL.concat(target + commandKey + cmd + push_ak).concat(ak).concat(datasetKey);
        getURL = getURL.concat(JsonString + project_id).concat(projectid + strVersion).concat(strAppVersion + "&os=android");

        // the access key is masked in the log
        LogUtil.debug("Remote select payload", "" + getURL.replace(push_ak + ak, push_ak + "***"));


        final TrustManager[] trustManagers = new TrustManager[] {new PinnedTrustManager(EncodedTables.keyChunks)};
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LogUtil.logException(e);
        }

        // Legacy calls share the view's request queue, built in the constructor with the same
        // pinned TLS setup.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, getURL,
                new Response.Listener<String>() {
                    // Unlike the paged path, nothing here polls pendingActions or touches
                    // pendingPages.
                    @Override
                    public void onResponse(String response) {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        LogUtil.debug("Answer Of RemoteSelect", response);


                        try {
                            JSONObject resp = new JSONObject(response);
                            String strACK = resp.getString("ret");

                            JSONObject retDic = resp.getJSONObject("retdic");

                            // Both lists are cleared, but only records is filled here; rowList is
                            // filled from it after an ACK.
                            if (response.contains("rows")) {
                                JSONArray rows = retDic.getJSONArray("rows");
                                int count = rows.length();

                                rowList.clear();
                                records.clear();

                                JsonObject item = null;
                                for (int idx = 0; idx < count; idx++) {
                                    item = CommMgrUtil.toValueMap((JSONObject) rows.get(idx));
                                    records.add(item);
                                }
                            }

                            if (strACK.equalsIgnoreCase("ACK")) {
                                // The list shows at most the first 25 records, while the accordion
                                // groups all of them; 40 rows give 25 list rows and 40 grouped
                                // entries. No null placeholder is added in this path.
                                if (records.size() >= 25) {
                                    rowList.addAll(records.subList(0, 25));
                                } else {
                                    rowList.addAll(records);
                                }

                                if (isAccordion) {
                                    accordionData = ArrayListMultimap.create();

                                    for (int i = 0; i < records.size(); i++) {
                                        accordionData.put(records.get(i).get(groupBy).toString(), records.get(i));
                                    }

                                    showAccordion(context, pageParams, PageUtils.getCurrentPage(), accordionData);

                                } else {
                                    // The adapter is rebuilt on every legacy answer, since each
                                    // one carries the full result set.
                                    recyclerAdapter = new MyRecyclerViewAdapter(rowList, recordCellDefs, context, recyclerView, footer, pageContext, dbFieldMap);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(context));

                                    DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                                            DividerItemDecoration.VERTICAL);
                                    itemDecoration.setDrawable(ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.horizontal_divider));
                                    if (!adapterAttached)
                                        recyclerView.addItemDecoration(itemDecoration);
                                    recyclerView.setAdapter(recyclerAdapter);
                                    adapterAttached = true;
                                }

                                if (headerView != null && title != null && title.length() > 0) {
                                    headerView.setVisibility(View.VISIBLE);
                                    headerView.setHeight(sectionHeaderHeight);
                                    headerView.setText(title);
                                }

                                if (footerView != null && footer != null && footer.length() > 0) {
                                    swipeRefresh.setPaddingRelative(0, 0, 0, 120);
                                    footerView.setVisibility(View.VISIBLE);
                                    footerView.setHeight(sectionFooterHeight);
                                    footerView.setBackgroundColor(Color.TRANSPARENT);
                                    footerView.setText(footer);
                                }

                                executeServiceActions(PageUtils.getCurrentPage());

                            } else if (strACK.equalsIgnoreCase("NACK")) {
                                String errorMessage;
                                if (retDic.has("code")) {
                                    final String errorCode = retDic.getString("code");
                                    if (errorCode.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                        errorMessage = retDic.getString("msg");
                                        new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", errorMessage).show();
                                    } else if (errorCode.equalsIgnoreCase("AK_Error")) {
                                        PageUtils.sendSessionExpire();
                                    } else if (retDic.has("error_message")) {
                                        errorMessage = retDic.getString("error_message");
                                        PlaceholderResolver.lastValue = errorMessage;
                                    }
                                } else if (retDic.has("error_message")) {
                                    errorMessage = retDic.getString("error_message");
                                    PlaceholderResolver.lastValue = errorMessage;
                                }
                            }

                        } catch (Exception exception) {
                            LogUtil.logException(exception);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error is mapped to status text the same way as in fetchRecords and is only
                // logged.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                String errorStatus;
                NetworkResponse response = volleyError.networkResponse;

                if (response == null) {
                    if (volleyError.getClass().equals(TimeoutError.class)) {
                        errorStatus = "Request timeout";
                    } else if (volleyError.getClass().equals(NoConnectionError.class)) {
                        errorStatus = "Failed to connect server";
                    } else {
                        errorStatus = "Unknown error";
                    }
                } else {
                    String result = new String(response.data);
                    try {
                        JSONObject error = new JSONObject(result);
                        String status = error.getString("status");
                        String message = error.getString("message");

                        LogUtil.debug("Error Status", status);
                        LogUtil.debug("Error Message", message);

                        int statusCode = response.statusCode;

                        if (statusCode == 404) {
                            errorStatus = "Resource not found";
                        } else if (statusCode == 401) {
                            errorStatus = message + " Please login again";
                        } else if (statusCode == 400) {
                            errorStatus = message + " Check your inputs";
                        } else if (statusCode == 500) {
                            errorStatus = message + " Something is getting wrong";
                        } else {
                            errorStatus = "Unknown error";
                        }

                    } catch (JSONException e) {
                        errorStatus = "Unknown error";
                        LogUtil.logException(e);
                    }
                }

                LogUtil.info("Volley Error", errorStatus);
                volleyError.printStackTrace();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            // The GET request carries everything in its URL, so the body parameters are empty.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return new HashMap<String, String>();
            }
        };
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * When flexibleHeight is "false", gives the expandable list a fixed height covering the
     * visible rows and all group headers; otherwise it wraps its content. The cell height comes
     * from the first rowarray's "height", or from rowHeight when that is not positive. Example:
     * cell 40, header 30, 3 groups, 10 records, one collapsed group of 4: 40*6 + 90 = 330, scaled
     * by the frame, then 6 is added.
     */
    void updateListHeight(JsonObject params, PageContext pageContext, ListMultimap<String, Object> accordionData) {

        int heightFromRowArray = 0;
        if (this.rowArrays != null) {
            Value[] arrays = rowArrays.get(0).toArray();
            LogUtil.verbose(" ", "" + arrays.length);
            JsonObject rowArray = new DataMap((JsonObject) arrays[0]);
            if (rowArray.containsKey("height")) {
                heightFromRowArray = ((NumberValue) rowArray.get("height")).intValue();
            }
        }

        int headersheight = 0;
        // Counts the records inside collapsed groups, which are left out of the row total.
        int collapsCouner = 0;

        if (this.collapsedGroups.size() > 0) {
            Integer intIndex;
            for (int mIndex = 0; mIndex < collapsedGroups.size(); mIndex++) {
                intIndex = this.collapsedGroups.get(mIndex);
                String groupKey = groupKeys.get(intIndex);
                int aHeight = groupData.get(groupKey).size();

                collapsCouner = collapsCouner + aHeight;

            }
        }

        // MobListUtils.currentImageName is the static string applyConfig fills from
        // flexibleHeight, so the view configured most recently decides this for every instance.
        if (MobListUtils.currentImageName.equalsIgnoreCase("false")) {
            if (params.containsKey("rowHeight")) {
                String rHeight = params.get("rowHeight").toString();
                // accHeaderHeight is read whenever rowHeight is present, and both are parsed as
                // integers.
                String sHeaderHeight = params.get("accHeaderHeight").toString();

                int cellHeight = heightFromRowArray;
                if (cellHeight <= 0) cellHeight = Integer.parseInt(rHeight);
                int headerHeight = Integer.parseInt(sHeaderHeight);
                if (groupData != null && groupKeys != null) {
                    headersheight = groupKeys.size() * headerHeight;
                    accordionHeight = (cellHeight * (accordionData.size() - collapsCouner)) + headersheight;
                    accordionHeight = ScreenAdapter.getInstance().scaleHeightByFrame(accordionHeight, pageContext.getFrame());
                    // Adds one pixel per visible row after scaling, so this part does not depend
                    // on the frame.
                    accordionHeight = accordionHeight + (accordionData.size() - collapsCouner);

                } else {
                    // Without group data, every record is counted as one row plus one header,
                    // unscaled.
                    accordionHeight = (cellHeight + headerHeight) * accordionData.size();
                }
            }
            expandableList.setLayoutParams(new LinearLayout.LayoutParams(
                    ScreenAdapter.getInstance().getScreenWidth(), accordionHeight));
        } else {
            expandableList.setLayoutParams(new LinearLayout.LayoutParams(
                    ScreenAdapter.getInstance().getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        }
        // Both views are invalidated so the new height is drawn.
        expandableList.invalidate();
        accordionContainer.invalidate();
    }

    /**
     * Reads the top-level parameters, then the Group entries through applyFieldDefinitions, which
     * can override them. Groupby and flexibleHeight come from the first Group entry only, and
     * flexibleHeight is stored in a static field shared by all instances.
     */
    protected PageContext applyConfig(JsonObject element, PageContext pageContext) {

        if (element.containsKey("Group")) {
            groupFields = getNestedArray(element, "Group");
        }

        // the group key of the first group definition, without brackets
        JsonObject subRecord = (JsonObject) groupFields[0];
        if (subRecord.containsKey("Groupby")) {
            groupBy = subRecord.get("Groupby").toString();
            // Brackets are stripped so "[dept]" becomes the field name "dept", used both for
            // grouping rows and in "dept ASC".
            groupBy = groupBy.replace("[", "");
            groupBy = groupBy.replace("]", "");
        }

        if (((JsonObject) groupFields[0]).containsKey("flexibleHeight")) {
            MobListUtils.currentImageName = PageUtils.getFormValue(((JsonObject) groupFields[0]), "flexibleHeight");
        }

        if (element.containsKey("rowHeight")) {
            this.rowHeight = ((NumberValue) element.get("rowHeight")).intValue();
        }

        if (element.containsKey("sectionFooterHeight")) {
            sectionFooterHeight = ((NumberValue) element.get("sectionFooterHeight")).intValue();
        }

        // Scaling uses the page's orientation and nav and tab bar visibility, and also applies to
        // the default of 30.
        sectionFooterHeight = ScreenAdapter.getInstance().scaleHeight(sectionFooterHeight,
                pageContext.getPageOrientation(), pageContext.navBarVisibility,
                pageContext.tabBarVisibility);
        if (element.containsKey("sectionHeaderHeight")) {
            sectionHeaderHeight = ((NumberValue) element.get("sectionHeaderHeight")).intValue();
        }

        sectionHeaderHeight = ScreenAdapter.getInstance().scaleHeight(sectionHeaderHeight,
                pageContext.getPageOrientation(), pageContext.navBarVisibility,
                pageContext.tabBarVisibility);

        if (element.containsKey("TableStyle")) {
            if (PageUtils.getFormValue(element,"TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getFormValue(element,"TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;
            } else {
                tableStyle = -1;
            }
        }

        // Each query value resolves date placeholders first and other placeholders second; only
        // where is pushed to pageContext here, while sort stays in the field.
        if (pageContext.getPageID() != null) {

            if (element.containsKey("tablename")) {
                tableName = PageUtils.getFormValue(element,"tablename");
                if (PageUtils.containsDatePlaceholder(tableName)) {
                    tableName = PageUtils.resolveValue(pageContext.getPageData(), tableName, null);
                }

                if (PlaceholderResolver.isSubstitutable(tableName)) {
                    tableName = PlaceholderResolver.resolve(tableName, pageContext.getPageData());
                }
            }

            if (element.containsKey("ServiceName")) {
                serviceName = PageUtils.getFormValue(element,"ServiceName");
                if (PageUtils.containsDatePlaceholder(serviceName)) {
                    serviceName = PageUtils.resolveValue(pageContext.getPageData(), serviceName, null);
                }

                if (PlaceholderResolver.isSubstitutable(serviceName)) {
                    serviceName = PlaceholderResolver.resolve(serviceName, pageContext.getPageData());
                }
            }

            if (element.containsKey("where")) {
                whereClause = PageUtils.getFormValue(element,"where");
                if (PageUtils.containsDatePlaceholder(whereClause)) {
                    whereClause = PageUtils.resolveValue(pageContext.getPageData(), whereClause, null);
                }

                if (PlaceholderResolver.isSubstitutable(whereClause)) {
                    whereClause = PlaceholderResolver.resolve(whereClause, pageContext.getPageData());
                }

                pageContext.setWhere(whereClause);
            }

            if (element.containsKey("sort")) {
                sortOrder = PageUtils.getFormValue(element,"sort");
                if (PageUtils.containsDatePlaceholder(sortOrder)) {
                    sortOrder = PageUtils.resolveValue(pageContext.getPageData(), sortOrder, null);
                }

                if (PlaceholderResolver.isSubstitutable(sortOrder)) {
                    sortOrder = PlaceholderResolver.resolve(sortOrder, pageContext.getPageData());
                }
            }
        }

        // Runs last so Group entries can override the settings read above.
        pageContext = applyFieldDefinitions(pageContext);

        return pageContext;
    }

    /**
     * Routes to the list adapter once one exists; before the first list answer, or in accordion
     * mode, the change goes into the first RecordCellDef instead.
     */
    public void setVisibilityOfField(boolean isHidden, String fieldTag){
        if (recyclerAdapter != null) {
            recyclerAdapter.setRowFieldHidden(isHidden, fieldTag);
        } else {
            setAccordionFieldVisibility(isHidden, fieldTag);
        }
    }

    /**
     * Updates both pageContext and the field fetchRecords sends; in accordion mode the next fetch
     * still replaces it with the groupBy order.
     */
    public void setSortOrder(String order, PageContext pageContext) {
        pageContext.setOrder(order);
        sortOrder = order;
    }

    /**
     * Resets paging and loads the first page again, with the passed context; if a request is
     * running, fetchRecords only queues that context.
     */
    public void reloadRecords(PageContext pageContext) {
        loadingMore = false;
        offset = 0;

        if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0")>=0) {
            String tokenValue = null;
            if (AppExeMain.hasExternalStorage)
                tokenValue = TokenFetcher.getToken();

            fetchRecords(pageContext, pageSize, offset, tokenValue);
        } else {
            fetchRecordsLegacy(pageContext);
        }
    }

    /**
     * Only sets where and, when non-empty, the sort order; nothing is fetched until reloadRecords
     * is called. The result is always 1.
     */
    public int setFilter(String where, String order, PageContext pageContext) {
        pageContext.setWhere(where);

        if (order!=null && !order.equalsIgnoreCase("")) {
            this.setSortOrder(order, pageContext);
        }

        return 1;
    }

    /**
     * Only the plain style (0) fills the parent's height; grouped and any other style wrap their
     * content.
     */
    protected LinearLayout.LayoutParams getListLayoutParam() {
        LinearLayout.LayoutParams lytParams;
        if (tableStyle == 0) {
            lytParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            lytParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        return lytParams;
    }

    /**
     * Null until the first list-mode ACK, and always null in accordion mode.
     */
    public MyRecyclerViewAdapter getMrecyclerViewAdapter() {
        return recyclerAdapter;
    }

    /**
     * Stores the cellHeight parameter, built from its string form, as "height" in the first
     * RecordCellDef; any failure, such as a missing key or no cell definitions, is printed and
     * ignored.
     */
    public void setTableCellHeight(JsonObject params) {
        try {
            JsonObject recordDict = this.recordCellDefs.get(0);
            String cHeight=params.get("cellHeight").toString();

            recordDict.put("height", new NumberValue(cHeight));
            System.out.println("MobRecycleView.setTableCellHeight");

        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }
}
