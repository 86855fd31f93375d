package com.beldevio.android.appexe.UIParts;

import a6.e_2;
import a6.n_2;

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
import androidx.recyclerview.widget.j_2;
import androidx.recyclerview.widget.m_2;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.DatabaseManager;
import com.beldevio.android.appexe.core.EntryCache;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.CryptoTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;

import app.state.PlaceholderResolver;
import pages.ScreenAdapter;
import n9.DataMap;
import z8.PropertyReader;
import j9.HttpClient;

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

import x0.o_2;
import x0.p_2;
import x0.t_2;
import x0.u_2;

import y0.k_2;

import z1.c_2;
import z1.f_2;
import z1.g_2;
import z1.h_2;
import z1.i_2;

public class MobTileList extends FrameLayout {
    private f_2 tileProps;
    private Context context;
    private BaseProperties baseProperties;
    private String uiPartName;
    public List<f_2> items;
    private int tilesPerPage,columns;
    private String remoteWhere;
    private RecyclerView recyclerView;
    private String sortOrder, serviceName;
    private String tableName = "";
    TextRecyclerAdapter textAdapter;
    private boolean hasLoaded = false, hasLimit;
    Boolean paging = Boolean.FALSE, circular = Boolean.FALSE;
    private PageLayout page;
    private GridLayoutManager layoutManager;
    private String direction =null;
    private String groupBy;
    public n_2<String, Object> groupedItems;
    private List<Integer> collapsedGroups;
    private h_2[] groupFields;
    private ExpandableListView accordionList;
    private LinearLayout accordionLayout;
    private int listHeight;
    private URL requestUrl;
    private int tableStyle;
    private ExpandableListAdapter accordionAdapter;
    private List<String> groupNames;
    private Map<String, List<Object>> groupData;
    RelativeLayout loadingLayout;
    ProgressBar progressBar;
    boolean isAccordian=false;
    private ArrayList<c_2> dataArrays = new ArrayList<>();
    private int maxRows=200;
    public GridView gridView;
    public boolean canLoadMore = true;
    private int offset = 0;
    String pendingWhere = null;
    boolean updatingData = false;
    int resultCode = -2;
    int position = 0, currentPage = 0, pageCount;
    private TextView[] pageDots;
    private LinearLayout dotsLayout;
    private boolean userScrolled = false;

    // Loads the next remote page when the grid is scrolled to its end
    AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrolled && firstVisibleItem + visibleItemCount == totalItemCount && offset >= 30) {
                userScrolled = false;
                if (canLoadMore) {
                    String token = AppExeMain.useJwtToken ? TokenFetcher.fetchCommToken() : null;
                    fetchNextPage(offset, token);
                }
            } else {
                userScrolled = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                userScrolled = true;
            }
        }
    };

    public MobTileList(Context ctx, f_2 tileProps, PageLayout page) {
        super(ctx);
        this.tileProps = tileProps;
        context = ctx;
        hasLoaded = false;
        PageNavigator.dataTransferEnabled=true;
        baseProperties = new BaseProperties(page);
        MobUIProperty.initProperties(this.baseProperties, tileProps, 2);
        this.uiPartName = PropertyReader.getName(tileProps);
        this.page = page;
        this.setId(PageUtils.getViewId(uiPartName));
        MobUIProperty.applyProperties(this, tileProps, page);
        baseProperties.applyTo(this, tileProps);
        setpadding(tileProps);
        page.registerUiPart(tileProps, page.getPageName());
        items = new ArrayList<f_2>();
        int rows;
                if (tileProps.e("tablename")) {
                    tableName = tileProps.i("tablename").toString();
                }
        h_2[] dataArray = null;
        if(tileProps.e("dataarray"))
            dataArray = ((c_2) tileProps.i("dataarray")).g();
        f_2 datarowitem = (f_2) dataArray[0];
                rows = Integer.parseInt(datarowitem.i("rows").toString());
                columns = Integer.parseInt(datarowitem.i("columns").toString());
                tilesPerPage = rows * columns;
        c_2 data = EntryCache.getInstance().getQueued(this.page.getPageName());
        if(data != null && data.e()>0){
            for(int i=0; i<data.e();i++){
                f_2 jsonObject = new f_2((f_2)data.h(i));
                h_2 method = jsonObject.i("method");
                String methodname = method.toString();
                if(methodname.equalsIgnoreCase("ChangeRemoteCondition")) {
                    h_2 params = jsonObject.i("params");
                    f_2 paramsdata = (f_2)params;
                    if(paramsdata.e("remotewhere")){
                        remoteWhere = paramsdata.i("remotewhere").toString();
                    }
                }
            }
        }
        if (tileProps.e("direction")) {
            direction = tileProps.i("direction").toString();
            setDirection(direction);
        }
                if (tileProps.e("circular")) {
            if(direction!=null  && direction.equalsIgnoreCase("horizontal")) {
                circular = PropertyReader.getBoolean(tileProps, "circular");
            }
                }
        if (tileProps.e("paging")) {
            paging = PropertyReader.getBoolean(tileProps, "paging");
        }
                if (tileProps.e("sort")) {
                sortOrder = tileProps.i("sort").toString();
                if (PageUtils.containsDatePlaceholder(sortOrder)) {
                    sortOrder = PageUtils.resolveValue(page.getPageData(), sortOrder, null);
                }
            }
                if (tileProps.e("where")) {
                remoteWhere = tileProps.i("where").toString();
                    if (PageUtils.containsDatePlaceholder(remoteWhere)) {
                        remoteWhere = PageUtils.resolveValue(page.getPageData(), remoteWhere, null);
                    }
                if (remoteWhere != null && PlaceholderResolver.isSubstitutable(remoteWhere))
                remoteWhere = PlaceholderResolver.resolve(remoteWhere, page.getPageData());
            }
        if (tileProps.e("backgroundColor")) {
            setBackgroundColor(PropertyReader.getBackgroundColor(tileProps, 0));
        }
                if (tileProps.e("limit")) {
                    int limit = Integer.valueOf(tileProps.i("limit").toString());
                    if(limit>0){
                        maxRows=limit;
                        hasLimit = true;
                    }
                }
                else
                {
                    hasLimit = false;
                }
        if (tileProps.e("Groupby")) {
             groupBy = tileProps.i("Groupby").toString();
             groupBy = groupBy.replace("[","");
             groupBy = groupBy.replace("]","");
        }
        if (tileProps.e("isAccordian")) {
            g_2 value=(g_2)tileProps.i("isAccordian");
            isAccordian=value.d();
        }
         if (tileProps.e("dataarray")) {
              c_2 actionList=(c_2)tileProps.i("dataarray");
              dataArrays.add(actionList);
        }
        if(!isAccordian) {
            if (direction != null && direction.equalsIgnoreCase("Vertical")) {
                recyclerView = new RecyclerView(this.context);
                RecyclerView.p_2 layoutParams = new RecyclerView.p_2(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                recyclerView.setLayoutParams(layoutParams);
                recyclerView.setRecycledViewPool(new RecyclerView.u_2());
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(true);
                recyclerView.setOnTouchListener(new MyGestureDetector());
                layoutManager = new GridLayoutManager(this.context, columns, GridLayoutManager.VERTICAL, false);
                addView(recyclerView);
                if (!tileProps.e("ServiceName")) {
                    this.items.clear();
                    DataMap map = null;
                    if (DatabaseManager.getInstance().findTable(tableName) != null) {
                        h_2[] dataMaparray = DatabaseManager.getInstance().findTable(tableName).g();
                        map = new DataMap();
                        String primaryKey = "";
                        for (h_2 value : dataMaparray) {
                            DataMap temp = new DataMap((f_2) value);
                            map.putString(temp.getString("fieldname"), temp.getString("dbType"));
                            if (((g_2) temp.i("primary")).d()) {
                                primaryKey = temp.getString("fieldname");
                            }
                        }
                        map.putString("rowid", "rowid");
                        Cursor cursor = null;
                        try {
                            cursor = DatabaseManager.getInstance().query((tableName != null) ? tableName : null, null, remoteWhere, null, null, null, sortOrder);
                        } catch (IllegalStateException e) {

                        } catch (SQLException e) {

                        }

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            f_2 jsonObject = null;
                            do {
                                jsonObject = new f_2();
                                jsonObject = MobListUtils.cursorToRow(cursor, map, primaryKey);
                                items.add(jsonObject);
                            } while (cursor.moveToNext());

                            // Fill the last page with placeholder tiles so circular paging stays aligned
                            int missingItems = items.size() % tilesPerPage;
                            if(missingItems > 0) {
                                if(circular) {
                                    int supposedItems = tilesPerPage - missingItems;
                                    for(int i=0; i< supposedItems; i++) {
                                        f_2 jsonObject1 = new f_2();
                                        i_2 stringValue = new i_2("true");
                                        jsonObject1.j("extra", stringValue);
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
                    textAdapter = new TextRecyclerAdapter(items, tileProps, this.page, this.context, map, circular);
                    recyclerView.setAdapter(textAdapter);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.invalidate();
                    if (paging)
                        if (items.size() > 0) {
                            updatePageDots(0);
                        }
                    if (items.size() > 0) {
                        addArrowButtons();
                    }
                } else {
                    serviceName = tileProps.i("ServiceName").toString();
                    showLoadingOverlay();
                    if (tileProps.i("hidden").toString().equalsIgnoreCase("true")) {
                        return;
                    }
                    toggleLoading(true);
                    if (!(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") < 0)) {
                        String token = null;
                        if (AppExeMain.useJwtToken)
                            token = TokenFetcher.fetchCommToken();
                        fetchRemoteRows(token);
                    } else {
                        fetchFirstPage();
                    }
                }
            } else {

                recyclerView = new RecyclerView(this.context);
                j_2 pagerSnap;
                if (tileProps.e("shownext") && tileProps.i("shownext").toString().equalsIgnoreCase("true")) {
                    pagerSnap = new m_2();
                } else {
                    // Snaps a whole page of tiles at a time and keeps the page indicator in step
                    pagerSnap = new j_2() {
                        @Override
                        public int h(RecyclerView.o_2 layoutManager, int velocityX, int velocityY) {

                            if (g(layoutManager) == null) {
                                return RecyclerView.NO_POSITION;
                            }
                            if (layoutManager.k()) {
                                if (velocityX < 0) {
                                    position = position - tilesPerPage;
                                    if (position < 0) {
                                        position = 0;
                                    }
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
                                        if (((currentPage + 1) * tilesPerPage) > items.size() - 1) {
                                            currentPage = 0;
                                        } else if (currentPage < pageCount -1) {
                                            currentPage = ++currentPage;
                                        }
                                    } else {
                                        if (currentPage < pageCount - 1) {
                                            currentPage = ++currentPage;
                                        }
                                    }
                                }

                                if (paging) {
                                    if (items.size() > 0) {
                                        updatePageDots(currentPage);
                                    }
                                }

                                if (items.size() > 0) {
                                    addArrowButtons();
                                }

                            }
                            layoutManager.Y();
                            if (!circular) {
                                if (position > items.size() -1) {
                                    position = position - tilesPerPage;
                                }
                            }
                            return position;
                        }
                    };
                }
                pagerSnap.b(recyclerView);
                RecyclerView.p_2 layoutParams = new RecyclerView.p_2(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                recyclerView.setLayoutParams(layoutParams);
                recyclerView.setRecycledViewPool(new RecyclerView.u_2());
                recyclerView.setHasFixedSize(true);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.E(new RecyclerView.s_2() {
                    @Override
                    public void e(boolean disallowIntercept) {

                    }

                    @Override
                    public void a(RecyclerView rv, MotionEvent e) {

                    }

                    @Override
                    public boolean c(RecyclerView rv, MotionEvent e) {
                        if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            if (page.getPageType().equalsIgnoreCase("ScrollView")) {
                                MobScrollView mobScrollView = (MobScrollView) page.findViewById(241);
                                mobScrollView.getHorizontalScrollView().requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        return false;
                    }
                });
                layoutManager = new GridLayoutManager(this.context, rows, GridLayoutManager.HORIZONTAL, false);
                addView(recyclerView);
                if (!tileProps.e("ServiceName")) {
                    this.items.clear();
                    DataMap map = null;
                    if (DatabaseManager.getInstance().findTable(tableName) != null) {
                        h_2[] dataMaparray = DatabaseManager.getInstance().findTable(tableName).g();
                        map = new DataMap();
                        String primaryKey = "";
                        for (h_2 value : dataMaparray) {
                            DataMap temp = new DataMap((f_2) value);
                            map.putString(temp.getString("fieldname"), temp.getString("dbType"));
                            if (((g_2) temp.i("primary")).d()) {
                                primaryKey = temp.getString("fieldname");
                            }
                        }
                        map.putString("rowid", "rowid");
                        Cursor cursor = null;
                        try {
                            cursor = DatabaseManager.getInstance().query((tableName != null) ? tableName : null, null, remoteWhere, null, null, null, null);
                        } catch (IllegalStateException e) {
                            DatabaseManager.getInstance().init(AppMgr.getInstance().getCurrentActivity());
                            cursor =  DatabaseManager.getInstance().query((tableName != null) ? tableName : null, null, remoteWhere, null, null, null, null);
                        } catch (SQLException e) {

                        }

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            f_2 jsonObject = null;
                            int i = 1;
                            do {
                                jsonObject = new f_2();
                                if (hasLimit) {
                                    if (i <= maxRows) {
                                        jsonObject = MobListUtils.cursorToRow(cursor, map, primaryKey);
                                        items.add(jsonObject);
                                        i++;
                                    } else {
                                        break;
                                    }
                                } else {
                                    jsonObject = MobListUtils.cursorToRow(cursor, map, primaryKey);
                                    items.add(jsonObject);
                                }
                            } while (cursor.moveToNext());

                            int missingItems = items.size() % tilesPerPage;
                            if(missingItems > 0) {
                                if(circular) {
                                    int supposedItems = tilesPerPage - missingItems;
                                    for(int i1=0; i1< supposedItems; i1++) {
                                        f_2 jsonObject1 = new f_2();
                                        i_2 stringValue = new i_2("true");
                                        jsonObject1.j("extra", stringValue);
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
                    recyclerView.setScrollingTouchSlop(1);
                    if (paging)
                        if (items.size() > 0) {
                            updatePageDots(0);
                        }
                    if (items.size() > 0) {
                        addArrowButtons();
                    }
                } else {
                    serviceName = tileProps.i("ServiceName").toString();
                    showLoadingOverlay();
                    if (tileProps.i("hidden").toString().equalsIgnoreCase("true")) {
                        return;
                    }
                    toggleLoading(true);
                    if (!(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") < 0)) {
                        String token = null;
                        if (AppExeMain.useJwtToken)
                            token = TokenFetcher.fetchCommToken();
                        fetchRemoteRows(token);
                    } else {
                        fetchFirstPage();
                    }
                }
            }
        }
        else
        {

            View child = AppExeMain.getInstance().getLayoutInflater().inflate(R.layout.accordianlist, null);
            accordionLayout = (LinearLayout) child.findViewById(R.id.accordianlist);
            addView(child);
            child.setNestedScrollingEnabled(true);
            accordionLayout.setNestedScrollingEnabled(true);
            if (!tileProps.e("ServiceName")) {
                this.items.clear();
                h_2[] dataMaparray;
                DataMap  map = null;
                if (DatabaseManager.getInstance().findTable(tableName) != null) {
                    dataMaparray = DatabaseManager.getInstance().findTable(tableName).g();
                    map = new DataMap();
                    String primaryKey = "";

                    for (h_2 value : dataMaparray) {
                        DataMap temp = new DataMap((f_2) value);
                        map.putString(temp.getString("fieldname"), temp.getString("dbType"));
                        if (((g_2) temp.i("primary")).d()) {
                            primaryKey = temp.getString("fieldname");
                        }
                    }
                    map.putString("rowid", "rowid");

                    Cursor cursor = null;
                    try {
                        cursor = DatabaseManager.getInstance().query((tableName != null) ? tableName : null, null, remoteWhere, null, null, null, sortOrder);
                    } catch (IllegalStateException e) {

                    } catch (SQLException e) {

                    }

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        f_2 jsonObject = null;
                        int i = 1;
                        do {
                            jsonObject = new f_2();
                            if (hasLimit) {
                                if (i <= maxRows) {
                                    jsonObject = MobListUtils.cursorToRow(cursor, map, primaryKey);
                                    items.add(jsonObject);
                                    i++;
                                } else {
                                    break;
                                }
                            } else {
                                jsonObject = MobListUtils.cursorToRow(cursor, map, primaryKey);
                                items.add(jsonObject);
                            }
                        } while (cursor.moveToNext());

                        int missingItems = items.size() % tilesPerPage;
                        if(missingItems > 0) {
                            if(circular) {
                                int supposedItems = tilesPerPage - missingItems;
                                for(int i1=0; i1< supposedItems; i1++) {
                                    f_2 jsonObject1 = new f_2();
                                    i_2 stringValue = new i_2("true");
                                    jsonObject1.j("extra", stringValue);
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

                groupedItems = e_2.A();
                for (int i = 0; i < items.size(); i++) {
                    try {
                        groupedItems.put((String) items.get(i).i(groupBy).toString(), items.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                buildAccordion(context, tileProps, page, groupedItems, map);

            } else {
                serviceName = tileProps.i("ServiceName").toString();
                showLoadingOverlay();
                if (tileProps.i("hidden").toString().equalsIgnoreCase("true")) {
                    return;
                }
                toggleLoading(true);
                if (!(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") < 0)) {
                    String token = null;
                    if (AppExeMain.useJwtToken)
                        token = TokenFetcher.fetchCommToken();
                    fetchRemoteRows(token);
                } else {
                    fetchFirstPage();
                }
            }
        }
    }

    private void addArrowButtons() {
        if (tileProps.i("showarrow") != null) {
            if (tileProps.i("showarrow").toString().trim().equalsIgnoreCase("true")) {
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
                                if (layoutManager.d2() != items.size() - 1) {
                                    updatePageDots(layoutManager.d2() + 1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        recyclerView.L1(layoutManager.d2() + 1);
                    }
                });

                leftArrow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = layoutManager.a2();
                        if(index > 0) {
                            try {
                                if(paging){
                                    updatePageDots(layoutManager.d2() - 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            recyclerView.L1(layoutManager.a2() - 1);
                        } else {
                            try {
                                updatePageDots(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            recyclerView.L1(0);
                        }
                    }
                });
            }
        }
    }

    private void updatePageDots(int index) {
        // Calculate number of pages
        int pages = items.size() / tilesPerPage;
        if (items.size() % tilesPerPage > 0) {
            pages++; // Add one more page if there's a remainder
        }
        pageCount = pages;
        pageDots = new TextView[pageCount];

        if(dotsLayout == null) {
            dotsLayout = new LinearLayout(context);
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
            if(pageDots.length>0){
                pageDots[index].setTextColor(Color.GRAY);}
        }catch (Exception e){

        }
    }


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

    private void toggleLoading(boolean isLoading) {
        if (loadingLayout != null && progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    private h_2[] findGroupFields(h_2 tileProps, String groupFields) {
        f_2 prop = (f_2) tileProps;
        String[] keys = prop.d();
        h_2[] groupFieldsData = null;
        for (String s : keys) {
            Class dClass = prop.i(s).getClass();
            if (dClass.equals(c_2.class) && s.equalsIgnoreCase(groupFields.toString())) {
                c_2 list = (c_2) prop.i(s);
                groupFieldsData = list.g();
            }
        }
        return groupFieldsData;
    }

    private void loadGroups(n_2<String, Object> groups) {
        groupNames = new ArrayList<String>();
        groupData = new HashMap<String, List<Object>>();
        if (groups == null)
            return;
        try {
            Set<String> keyList = groups.keySet();
            groupNames.addAll(keyList);
            for (String key : keyList) {
                groupData.put(key, (List<Object>) groups.get(key));
            }

        } catch (Exception ex) {
            LogUtil.debug("Accordian View prepare Data ", ex.getMessage());
        }
    }

    public void loadIntoRecyclerView(RecyclerView target, f_2 props, PageLayout targetPage, Context ctx) {
        hasLoaded = true;
        tableName = props.i("tablename").toString();
        if (props.e("ServiceName")) {
            serviceName = props.i("ServiceName").toString();
            recyclerView = target;
            if (!tileProps.i("hidden").toString().equalsIgnoreCase("true")) {
                toggleLoading(true);
                if (!(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") < 0)) {
                    fetchRemoteRows(AppExeMain.useJwtToken ? TokenFetcher.fetchCommToken() : null);
                } else {
                    fetchFirstPage();
                }
            }
        } else {
            this.items.clear();
            DataMap map = null;
            if (DatabaseManager.getInstance().findTable(tableName) != null) {
                h_2[] dataMaparray = DatabaseManager.getInstance().findTable(tableName).g();
                map = new DataMap();
                String primaryKey = "";
                for (h_2 value : dataMaparray) {
                    DataMap temp = new DataMap((f_2) value);
                    map.putString(temp.getString("fieldname"), temp.getString("dbType"));
                    if (((g_2) temp.i("primary")).d()) {
                        primaryKey = temp.getString("fieldname");
                    }
                }
                map.putString("rowid", "rowid");
                Cursor cursor = null;
                try {
                    cursor = DatabaseManager.getInstance().query(tableName, null, remoteWhere, null, null, null, null);
                } catch (IllegalStateException e) {

                } catch (SQLException e) {

                }

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        f_2 jsonObject = MobListUtils.cursorToRow(cursor, map, primaryKey);
                        items.add(jsonObject);
                    } while (cursor.moveToNext());

                    int missingItems = items.size() % tilesPerPage;
                    if (missingItems > 0) {
                        if (circular) {
                            int supposedItems = tilesPerPage - missingItems;
                            for (int i = 0; i < supposedItems; i++) {
                                f_2 jsonObject1 = new f_2();
                                i_2 stringValue = new i_2("true");
                                jsonObject1.j("extra", stringValue);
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
            if (paging)
                if (items.size() > 0) {
                    updatePageDots(0);
                }
            if (items.size() > 0) {
                addArrowButtons();
            }
            target.setAdapter(new TextRecyclerAdapter(items, tileProps, page, context, map, circular));
            target.setLayoutManager(layoutManager);
            target.setScrollingTouchSlop(1);
            target.invalidate();
        }
    }

    void fetchFirstPage()
{
    items.clear();

    f_2 command = new f_2();
    i_2 remoteSelect = new i_2("remoteselect");
    command.j("command", remoteSelect);
    CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
    commMgrUtil.setContext(AppExeMain.getInstance());
    f_2 dataset = new f_2();
    i_2 service = new i_2(serviceName);
    dataset.j("servicename", service);
    i_2 db = new i_2(commMgrUtil.getDbName());
    dataset.j("database", db);
    i_2 offsetValue = new i_2(Integer.toString(0));
    dataset.j("offset", offsetValue);
    i_2 table = new i_2(tableName);
    dataset.j("table", table);
    g_2 rows = new g_2(35);
    dataset.j("limit", rows);

    if (sortOrder != null) {
        i_2 sort = new i_2(sortOrder);
        dataset.j("order", sort);
    }
    if (remoteWhere != null) {
        i_2 where = new i_2(remoteWhere);
        dataset.j("where", where);
    }
    String query = "";
    ContentValues payload = new ContentValues();
    payload.put("llcommand", "sndmsg");
    SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0);
    payload.put("ak", prefs.getString("ak", ""));
    payload.put("command", command.i("command").toString());
    payload.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
    payload.put("os", "android");
    try {
        payload.put("dataset", commMgrUtil.toJson(dataset).toString());
    } catch (JSONException e) {
        LogUtil.exception(e);
    }
    payload.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));
    Set<String> keys = payload.keySet();
    for (Object key : keys) {
        try {
            query = query + "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(payload.get(key.toString()).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

    }
    try {
        requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + query.substring(1, query.length()));
    } catch (MalformedURLException e) {
        LogUtil.exception(e);
    }
    o_2 queue = k_2.a(context);
    // Method 0 is GET
    x0.n_2<String> request = new y0.j_2(0, requestUrl.toString(),
            new p_2.b_2<String>() {
                @Override
                public void a(String response) {
                    LogUtil.debug("Answer Of RemoteSelect", response);
                    String ret = null;
                    try {
                        JSONObject json = new JSONObject(response);
                        ret = json.getString("ret");
                        JSONObject jsonObject = json.getJSONObject("retdic");
                        f_2 jsonObject1 = null;

                        if (response.contains("rows")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                                jsonObject1 = CommMgrUtil.toDictionary(jsonItem);
                                items.add(jsonObject1);
                            }

                            int missingItems = items.size() % tilesPerPage;
                            if(missingItems > 0) {
                                if(circular) {
                                    int supposedItems = tilesPerPage - missingItems;
                                    for(int i1=0; i1< supposedItems; i1++) {
                                        f_2 jsonObject2 = new f_2();
                                        i_2 stringValue = new i_2("true");
                                        jsonObject2.j("extra", stringValue);
                                        items.add(jsonObject2);
                                    }
                                }
                            }
                        }

                        if (ret.equalsIgnoreCase("ACK")) {
                            DataMap dataMap = null;
                            if (DatabaseManager.getInstance().findTable(tableName) != null) {
                                h_2[] dataMaparray = DatabaseManager.getInstance().findTable(tableName).g();
                                dataMap = new DataMap();
                                for (h_2 value : dataMaparray) {
                                    DataMap temp = new DataMap((f_2) value);
                                    dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                    if (((g_2) temp.i("primary")).d()) {
                                        String primaryKey = temp.getString("fieldname");
                                    }
                                }
                                dataMap.putString("rowid", "rowid");
                            }

                            if (hasLoaded) {
                                 recyclerView.getAdapter().j();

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
                                recyclerView.setScrollingTouchSlop(1);
                                if (paging)
                                    if (items.size() > 0) {
                                        updatePageDots(0);
                                    }
                                if (items.size() > 0) {
                                    addArrowButtons();
                                }
                            }

                        } else if (ret.equalsIgnoreCase("NACK")) {
                            if (jsonObject.has("code")) {
                                //NACK received for specific client's network status.
                                String code = jsonObject.getString("code");
                                if (code.equalsIgnoreCase("DOWNTIME_ERROR")) {
                                    // Get Message to show on alert box to client.
                                    String msg = jsonObject.getString("msg");
                                    (new MobAlertDialog(AppMgr.getInstance().getCurrentActivity(), "Error!!", msg)).show();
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
                }
            }, new p_2.a_2() {
        @Override
        public void a(u_2 error) {

            String errorMessage = "Unknown error";
            x0.k_2 networkResponse = error.d;

            if (networkResponse == null) {
                if (error.getClass().equals(t_2.class)) {
                    errorMessage = "Request timeout";
                } else if (error.getClass().equals(x0.l_2.class)) {
                    errorMessage = "Failed to connect server";
                }
            } else {
                String result = new String(networkResponse.b);

                try {
                    JSONObject response = new JSONObject(result);
                    String status = response.getString("status");
                    String message = response.getString("message");

                    LogUtil.debug("Error Status", status);
                    LogUtil.debug("Error Message", message);

                    if (networkResponse.a == 404) {
                        errorMessage = "Resource not found";
                    } else if (networkResponse.a == 401) {
                        errorMessage = message + " Please login again";
                    } else if (networkResponse.a == 400) {
                        errorMessage = message + " Check your inputs";
                    } else if (networkResponse.a == 500) {
                        errorMessage = message + " Something is getting wrong";
                    }

                } catch (JSONException e) {
                    LogUtil.exception(e);
                }

            }

            LogUtil.error("Volley Error", errorMessage);

            error.printStackTrace();

        }

    });
    request.X(false);
    int socketTimeout = 55000;//55 seconds
    x0.e_2 policy = new x0. e_2(socketTimeout,
            0,
            1.0f);
    request.V(policy);
    queue.a(request);

}
    public void fetchRemoteRows(final String token) {

    f_2 command = new f_2();
    i_2 remoteSelect = new i_2("remoteselect");
    command.j("command", remoteSelect);
    CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
    commMgrUtil.setContext(AppExeMain.getInstance());
    final f_2 dataset = new f_2();
    i_2 service = new i_2(serviceName);
    dataset.j("servicename", service);
    i_2 db = new i_2(commMgrUtil.getDbName());
    dataset.j("database", db);
    i_2 table = new i_2(tableName);
    dataset.j("table", table);
    if(hasLimit) {
        g_2 rows = new g_2(maxRows);
        dataset.j("limit", rows);
    }
    if (sortOrder != null) {
        i_2 sort = new i_2(sortOrder);
        dataset.j("order", sort);
    }
    if (remoteWhere != null) {
        i_2 where = new i_2(remoteWhere);
        dataset.j("where", where);
    }
    if (remoteWhere != null && PlaceholderResolver.isSubstitutable(remoteWhere)) {
        remoteWhere = PlaceholderResolver.resolve(remoteWhere, page.getPageData());
        i_2 where = new i_2(remoteWhere);
        dataset.j("where", where);
    }
    try {
        if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile")) {
            if (remoteWhere.equalsIgnoreCase("userid=null")) {
                remoteWhere = "userid=" + PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "userid");
                i_2 where = new i_2(remoteWhere);
                dataset.j("where", where);
            }
        }
    } catch (Exception e) {
    }

    // Certificate pinning
    TrustManager[] trustAllCerts = {
            new PinnedTrustManager(CryptoTables.keyChunks)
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

    o_2 queue = k_2.c(AppExeMain.getInstance().getApplicationContext(),
            new y0.h_2(null, sf));
    String extraParams = token != null ? "?jwt-token=" + token : "";
    // Method 1 is POST
    x0.n_2<String> request = new y0.j_2(1, CommMgr.getInstance().llcommUrl + "post" +extraParams,
            new p_2.b_2<String>() {
                @Override
                public void a(String response) {
                    LogUtil.debug("Answer Of RemoteSelect", response);
                    String ret = null;
                    try {
                        JSONObject json = new JSONObject(response);
                        ret = json.getString("ret");
                        JSONObject jsonObject = json.getJSONObject("retdic");
                        f_2 jsonObject1 = null;

                        if (response.contains("rows")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                            int length = jsonArray.length();
                            items.clear();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                                jsonObject1 = CommMgrUtil.toDictionary(jsonItem);
                                items.add(jsonObject1);

                            }

                            int missingItems = items.size() % tilesPerPage;
                            if(missingItems > 0) {
                                if(circular) {
                                    int supposedItems = tilesPerPage - missingItems;
                                    for(int i1=0; i1< supposedItems; i1++) {
                                        f_2 jsonObject2 = new f_2();
                                        i_2 stringValue = new i_2("true");
                                        jsonObject2.j("extra", stringValue);
                                        items.add(jsonObject2);
                                    }
                                }
                            }
                        }

                        if (ret.equalsIgnoreCase("ACK")) {

                            DataMap dataMap = null;

                            if (DatabaseManager.getInstance().findTable(tableName) != null) {

                                h_2[] dataMaparray = DatabaseManager.getInstance().findTable(tableName).g();
                                dataMap = new DataMap();

                                for (h_2 value : dataMaparray) {
                                    DataMap temp = new DataMap((f_2) value);
                                    dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                    if (((g_2) temp.i("primary")).d()) {
                                        String primaryKey = temp.getString("fieldname");
                                    }
                                }
                                dataMap.putString("rowid", "rowid");


                            } else if(DatabaseManager.getInstance().findView(tableName)!=null){

                                h_2[] dataMaparray = DatabaseManager.getInstance().findView(tableName).g();
                                dataMap = new DataMap();

                                for (h_2 value : dataMaparray) {
                                    DataMap temp = new DataMap((f_2) value);
                                    dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                    if (((g_2) temp.i("primary")).d()) {
                                        String primaryKey = temp.getString("fieldname");
                                    }
                                }
                                dataMap.putString("rowid", "rowid");

                            }
                            if (!isAccordian) {
                                if (hasLoaded && recyclerView.getAdapter() != null) {
                                    recyclerView.getAdapter().j();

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
                                    recyclerView.setScrollingTouchSlop(1);
                                    if (paging)
                                        if (items.size() > 0) {
                                            updatePageDots(0);
                                        }

                                    if (items.size() > 0) {
                                        addArrowButtons();
                                    }
                                }
                            } else {
                                groupedItems = e_2.A();
                                for (int i = 0; i < items.size(); i++) {
                                    try {
                                        groupedItems.put((String) items.get(i).i(groupBy).toString(), items.get(i));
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
                                    (new MobAlertDialog(AppMgr.getInstance().getCurrentActivity(), "Error!!", msg)).show();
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
            }, new p_2.a_2() {
        @Override
        public void a(u_2 error) {
            String errorMessage = "Unknown error";
             x0.k_2 networkResponse = error.d;
            if (networkResponse == null) {
                if (error.getClass().equals(t_2.class)) {
                    errorMessage = "Request timeout";
                } else if (error.getClass().equals(x0.l_2.class)) {
                    errorMessage = "Failed to connect server";
                }
            } else {
                String result = new String(networkResponse.b);
                try {
                    JSONObject response = new JSONObject(result);
                    String status = response.getString("status");
                    String message = response.getString("message");
                    LogUtil.debug("Error Status", status);
                    LogUtil.debug("Error Message", message);
                    if (networkResponse.a == 404) {
                        errorMessage = "Resource not found";
                    } else if (networkResponse.a == 401) {
                        errorMessage = message + " Please login again";
                    } else if (networkResponse.a == 400) {
                        errorMessage = message + " Check your inputs";
                    } else if (networkResponse.a == 500) {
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
        public String r() {
            return "application/x-www-form-urlencoded";
        }

        @Override
        protected java.util.Map<String, String> x() throws x0.a_2 {
           Map<String, String> payload = new HashMap<>();
            payload.put("llcommand", "sndmsg");
            SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0);
            payload.put("ak", prefs.getString("ak", ""));
            payload.put("command", command.i("command").toString());
            payload.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
            payload.put("os", "android");
            try {
                payload.put("dataset", commMgrUtil.toJson(dataset).toString());
            } catch (JSONException e) {
                LogUtil.exception(e);
            }
            payload.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));
            payload = HttpClient.getInstance().prepareParams(payload);
            LogUtil.debug("Remote select payload", "" + payload.keySet());
            return payload;
        }

    };
    request.X(false);
    int socketTimeout = 55000;//55 seconds
    x0.e_2 policy = new x0. e_2(socketTimeout,
            0,
            1.0f);
    request.V(policy);
    queue.a(request);
}

    public int reloadRemote(String queryIn, final String token) {

        toggleLoading(true);
        offset = 0;
        String query = queryIn;

        f_2 command = new f_2();
        i_2 remoteSelect = new i_2("remoteselect");
        command.j("command", remoteSelect);
        CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
        commMgrUtil.setContext(AppExeMain.getInstance());
        final f_2 dataset = new f_2();
        i_2 service = new i_2(serviceName);
        dataset.j("servicename", service);
        i_2 db = new i_2(commMgrUtil.getDbName());
        dataset.j("database", db);
        i_2 table = new i_2(tableName);
        dataset.j("table", table);
        if (hasLimit) {
            g_2 rows = new g_2(maxRows);
            dataset.j("limit", rows);
        }
        if (sortOrder != null) {
            i_2 sort = new i_2(sortOrder);
            dataset.j("order", sort);
        }
        if (query != null) {
            if (PageUtils.containsDatePlaceholder(query)) {
                query = PageUtils.resolveValue(page.getPageData(), query, null);
            }
            if (PlaceholderResolver.isSubstitutable(query)) {
                query =
                        PlaceholderResolver.resolve(query,
                                PageUtils.getCurrentPage().getPageData());
            }

            i_2 where = new i_2(query);
            dataset.j("where", where);
        }
        try {
            if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile")) {
                if (remoteWhere.equalsIgnoreCase("userid=null")) {
                    remoteWhere = "userid=" + PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "userid");
                    i_2 where = new i_2(remoteWhere);
                    dataset.j("where", where);
                }
            }
        } catch (Exception e) {
        }

        // Certificate pinning
        TrustManager[] trustAllCerts = {
                new PinnedTrustManager(CryptoTables.keyChunks)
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

        o_2 queue = k_2.c(AppExeMain.getInstance().getApplicationContext(), new y0.h_2(null, sf));
        String extraParams = token != null ? "?jwt-token=" + token : "";
        // Method 1 is POST
        x0.n_2<String> request = new y0.j_2(1, CommMgr.getInstance().llcommUrl + "post" + extraParams,
                    new p_2.b_2<String>() {
                        @Override
                        public void a(String response) {
                            LogUtil.debug("Answer Of RemoteSelect", response);
                            String ret = null;
                            try {
                                JSONObject json = new JSONObject(response);
                                ret = json.getString("ret");
                                JSONObject jsonObject = json.getJSONObject("retdic");
                                f_2 jsonObject1 = null;

                                if (response.contains("rows")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    int length = jsonArray.length();
                                    items.clear();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                                        jsonObject1 = CommMgrUtil.toDictionary(jsonItem);
                                        items.add(jsonObject1);

                                    }

                                    int missingItems = items.size() % tilesPerPage;
                                    if(missingItems > 0) {
                                        if(circular) {
                                            int supposedItems = tilesPerPage - missingItems;
                                            for(int i1=0; i1< supposedItems; i1++) {
                                                f_2 jsonObject2 = new f_2();
                                                i_2 stringValue = new i_2("true");
                                                jsonObject2.j("extra", stringValue);
                                                items.add(jsonObject2);
                                            }
                                        }
                                    }
                                }

                                if (ret.equalsIgnoreCase("ACK")) {

                                    DataMap dataMap = null;

                                    if (DatabaseManager.getInstance().findTable(tableName) != null) {

                                        h_2[] dataMaparray = DatabaseManager.getInstance().findTable(tableName).g();
                                        dataMap = new DataMap();

                                        for (h_2 value : dataMaparray) {
                                            DataMap temp = new DataMap((f_2) value);
                                            dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                            if (((g_2) temp.i("primary")).d()) {
                                                String primaryKey = temp.getString("fieldname");
                                            }
                                        }
                                        dataMap.putString("rowid", "rowid");


                                    } else if(DatabaseManager.getInstance().findView(tableName)!=null){

                                        h_2[] dataMaparray = DatabaseManager.getInstance().findView(tableName).g();
                                        dataMap = new DataMap();

                                        for (h_2 value : dataMaparray) {
                                            DataMap temp = new DataMap((f_2) value);
                                            dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                                            if (((g_2) temp.i("primary")).d()) {
                                                String primaryKey = temp.getString("fieldname");
                                            }
                                        }
                                        dataMap.putString("rowid", "rowid");

                                    }
                                    if (!isAccordian) {
                                        if (hasLoaded && recyclerView.getAdapter() != null) {
                                            recyclerView.getAdapter().j();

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
                                            recyclerView.setScrollingTouchSlop(1);
                                            if (paging)
                                                if (items.size() > 0) {
                                                    updatePageDots(0);
                                                }

                                            if (items.size() > 0) {
                                                addArrowButtons();
                                            }
                                        }
                                    } else {
                                        groupedItems = e_2.A();
                                        for (int i = 0; i < items.size(); i++) {
                                            try {
                                                groupedItems.put((String) items.get(i).i(groupBy).toString(), items.get(i));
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
                                            (new MobAlertDialog(AppMgr.getInstance().getCurrentActivity(), "Error!!", msg)).show();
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
                    }, new p_2.a_2() {
                @Override
                public void a(u_2 error) {
                    String errorMessage = "Unknown error";
                    x0.k_2 networkResponse = error.d;
                    if (networkResponse == null) {
                        if (error.getClass().equals(t_2.class)) {
                            errorMessage = "Request timeout";
                        } else if (error.getClass().equals(x0.l_2.class)) {
                            errorMessage = "Failed to connect server";
                        }
                    } else {
                        String result = new String(networkResponse.b);
                        try {
                            JSONObject response = new JSONObject(result);
                            String status = response.getString("status");
                            String message = response.getString("message");
                            LogUtil.debug("Error Status", status);
                            LogUtil.debug("Error Message", message);
                            if (networkResponse.a == 404) {
                                errorMessage = "Resource not found";
                            } else if (networkResponse.a == 401) {
                                errorMessage = message + " Please login again";
                            } else if (networkResponse.a == 400) {
                                errorMessage = message + " Check your inputs";
                            } else if (networkResponse.a == 500) {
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
                public String r() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected java.util.Map<String, String> x() throws x0.a_2 {

                    Map<String, String> payload = new HashMap<>();
                    payload.put("llcommand", "sndmsg");
                    SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0);
                    payload.put("ak", prefs.getString("ak", ""));
                    payload.put("command", command.i("command").toString());
                    payload.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
                    payload.put("os", "android");
                    try {
                        payload.put("dataset", commMgrUtil.toJson(dataset).toString());
                    } catch (JSONException e) {
                        LogUtil.exception(e);
                    }
                    payload.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));
                    payload = HttpClient.getInstance().prepareParams(payload);
                    LogUtil.debug("Remote select payload", "" + payload.keySet());
                    return payload;
                }

            };
            request.X(false);
            int socketTimeout = 55000;//55 seconds
            x0.e_2 policy = new x0. e_2(socketTimeout,
                    0,
                    1.0f);
            request.V(policy);
            queue.a(request);
        return resultCode;
    }

    public void fetchNextPage(int  offsetIn, final String token){
        if(canLoadMore) {
            canLoadMore = false;
            f_2 command = new f_2();
            i_2 remoteSelect = new i_2("remoteselect");
            command.j("command", remoteSelect);
            CommMgrUtil commMgrUtil = CommMgrUtil.getInstance();
            commMgrUtil.setContext(AppExeMain.getInstance());
            final f_2 dataset = new f_2();
            i_2 service = new i_2(serviceName);
            dataset.j("servicename", service);
            i_2 db = new i_2(commMgrUtil.getDbName());
            dataset.j("database", db);
            i_2 offsetValue = new i_2(Integer.toString(offsetIn));
            dataset.j("offset", offsetValue);
            i_2 table = new i_2(tableName);
            dataset.j("table", table);
            g_2 rows = new g_2(35);
            dataset.j("limit", rows);

            if (sortOrder != null) {
                i_2 sort = new i_2(sortOrder);
                dataset.j("order", sort);
            }
            if (remoteWhere != null) {
                i_2 where = new i_2(remoteWhere);
                dataset.j("where", where);
            }
            try {
                if (PageUtils.getCurrentPage().getPageTitle().equalsIgnoreCase("Profile")) {
                    if (remoteWhere.equalsIgnoreCase("userid=null")) {
                        remoteWhere = "userid=" + PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), "userid");
                        i_2 where = new i_2(remoteWhere);
                        dataset.j("where", where);
                    }
                }
            } catch (Exception e) {
            }

            // Certificate pinning
            TrustManager[] trustAllCerts = {
                    new PinnedTrustManager(CryptoTables.keyChunks)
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

            o_2 queue = k_2.c(AppExeMain.getInstance().getApplicationContext(), new y0.h_2(null, sf));
            String extraParams = token != null ? "?jwt-token=" + token : "";
            // Method 1 is POST
            x0.n_2<String> request = new y0.j_2(1, CommMgr.getInstance().llcommUrl + "post" +extraParams,
                    new p_2.b_2<String>() {
                        @Override
                        public void a(String response) {
                            LogUtil.debug("Answer Of RemoteSelect", response);
                            String ret = null;
                            int length = 0;
                            try {
                                JSONObject json = new JSONObject(response);
                                ret = json.getString("ret");
                                JSONObject jsonObject = json.getJSONObject("retdic");
                                f_2 jsonObject1 = null;

                                if (response.contains("rows")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    length = jsonArray.length();
                                    offset = offset + length;
                                    LogUtil.debug("Offset images.....", "" + offset);
                                    for (int i = 0; i < length; i++) {
                                        JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                                        jsonObject1 = CommMgrUtil.toDictionary(jsonItem);
                                        items.add(jsonObject1);

                                    }

                                    int missingItems = items.size() % tilesPerPage;
                                    if (missingItems > 0) {
                                        if (circular) {
                                            int supposedItems = tilesPerPage - missingItems;
                                            for (int i1 = 0; i1 < supposedItems; i1++) {
                                                f_2 jsonObject2 = new f_2();
                                                i_2 stringValue = new i_2("true");
                                                jsonObject2.j("extra", stringValue);
                                                items.add(jsonObject2);
                                            }
                                        }
                                    }
                                }

                                if (length != 0) {
                                    if (ret.equalsIgnoreCase("ACK")) {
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
                                                (new MobAlertDialog(AppMgr.getInstance().getCurrentActivity(), "Error!!", msg)).show();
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
                            canLoadMore = true;
                        }
                    }, new p_2.a_2() {
                @Override
                public void a(u_2 error) {
                    String errorMessage = "Unknown error";
                    x0.k_2 networkResponse = error.d;
                    if (networkResponse == null) {
                        if (error.getClass().equals(t_2.class)) {
                            errorMessage = "Request timeout";
                        } else if (error.getClass().equals(x0.l_2.class)) {
                            errorMessage = "Failed to connect server";
                        }
                    } else {
                        String result = new String(networkResponse.b);
                        try {
                            JSONObject response = new JSONObject(result);
                            String status = response.getString("status");
                            String message = response.getString("message");
                            LogUtil.debug("Error Status", status);
                            LogUtil.debug("Error Message", message);
                            if (networkResponse.a == 404) {
                                errorMessage = "Resource not found";
                            } else if (networkResponse.a == 401) {
                                errorMessage = message + " Please login again";
                            } else if (networkResponse.a == 400) {
                                errorMessage = message + " Check your inputs";
                            } else if (networkResponse.a == 500) {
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
                public String r() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                protected java.util.Map<String, String> x() throws x0.a_2 {
                    Map<String, String> payload = new HashMap<>();
                    payload.put("llcommand", "sndmsg");
                    SharedPreferences prefs = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0);
                    payload.put("ak", prefs.getString("ak", ""));
                    payload.put("command", command.i("command").toString());
                    payload.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("versionApp", ""));
                    payload.put("os", "android");
                    try {
                        payload.put("dataset", commMgrUtil.toJson(dataset).toString());
                    } catch (JSONException e) {
                        LogUtil.exception(e);
                    }
                    payload.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("projectid", ""));
                    payload = HttpClient.getInstance().prepareParams(payload);
                    LogUtil.debug("Remote select payload", "" + payload.keySet());
                    return payload;
                }

            };
            request.X(false);
            int socketTimeout = 55000;//55 seconds
            x0.e_2 policy = new x0.e_2(socketTimeout,
                    0,
                    1.0f);
            request.V(policy);
            queue.a(request);
        }
    }

    void updateGroupHeight(f_2 arrayData,PageLayout page, n_2<String, Object> groups){
        int height=0;
        int rowHeight=0;
        if(dataArrays!=null && dataArrays.size()>0){
            h_2[] allFields=dataArrays.get(0).g();
           LogUtil.verbose(" ",""+allFields.length);
            DataMap schema = new DataMap((f_2) allFields[0]);
            if(schema.e("height")){
                rowHeight=((g_2)schema.i("height")).g();
            }
        }
        int items=0;
        if(collapsedGroups.size()>0){
           for(int group: collapsedGroups){
              String groupName=groupNames.get(group);
              items=items+groupData.get(groupName).size();
           }
        }
        String rowCount=String.valueOf(rowHeight);
        String groupHeight=arrayData.i("accHeaderHeight").toString();

           if(rowHeight<=0){
               rowHeight=Integer.parseInt(rowCount);
           }
           int groupheight= Integer.parseInt(groupHeight);
           if(groupData!=null && groupNames!=null){
            height=((rowHeight)*(groups.size() - items))+(groupheight*(groupNames.size()));

            int totalHeight = ScreenAdapter.getInstance().scaleToFrame(height, page.getFrame());
            height=totalHeight+(groups.size()-items);

        }else{
            height=rowHeight+groupheight;
            height=height*groups.size();

        }

        listHeight=height;
        accordionList.setLayoutParams(new LinearLayout.LayoutParams(ScreenAdapter.getInstance().getContentWidth(), height));
        accordionList.invalidate();
        accordionLayout.invalidate();
    }

    public void setUiPartHidden(boolean flag, String s) {
        if(!isAccordian) {
            System.out.println("MobTileList.isNamePartOfUi");
            f_2 dataArr = null;
            h_2[] dataArray = null;
            if (tileProps.e("dataarray"))
                dataArray = ((c_2) tileProps.i("dataarray")).g();
            dataArr = (f_2) dataArray[0];
            h_2[] fields = null;
            if (dataArr.e("Fields")) {
                fields = ((c_2) dataArr.i("Fields")).g();
            }
            try {
                int length = fields.length;
                for (int i = 0; i < length; i++) {
                    f_2 field = (f_2) fields[i];
                    if (field.e("uiParts")) {
                        c_2 uiParts = (c_2) field.i("uiParts");
                        if (uiParts.e() > 0) {
                            String uiName = "";
                            try {
                                uiName = ((f_2) uiParts.g()[0]).i("name").toString();
                            } catch (Exception e) {
                            }
                            if (uiName.equalsIgnoreCase(s)) {
                                ((f_2) uiParts.g()[0]).j("hidden", new g_2(flag));
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (textAdapter != null)
                textAdapter.j();

            System.out.println("MobTileList.setVisisbilityOfAViewInRow");
        }

    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public String getDirection() {
        return direction;
    }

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

    public Object getTileAdaptor() {
        if(!isAccordian) {
            return textAdapter;
        }
        return null;
    }

    public void buildAccordion(Context context, f_2 arrayData, PageLayout page, n_2<String, Object> groups, DataMap map) {


        LinearLayout accordianLayout = new LinearLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        accordianLayout.setLayoutParams(params);
        accordianLayout.setOrientation(LinearLayout.VERTICAL);
        accordianLayout.setBackgroundColor(Color.WHITE);
        collapsedGroups = new ArrayList<Integer>();

        loadGroups(groups);

        accordionList = new ExpandableListView(context);

        updateGroupHeight(arrayData,page,groups);
        if (arrayData.e("TableStyle")) {
            if (PageUtils.getFormValue(arrayData, "TableStyle").equalsIgnoreCase("plain")) {
                tableStyle = 0;
            } else if (PageUtils.getFormValue(arrayData, "TableStyle").equalsIgnoreCase("grouped")) {
                tableStyle = 1;

            } else {
                tableStyle = -1;

            }
        }

        accordianLayout.addView(accordionList);
        accordionLayout.removeAllViewsInLayout();
        accordionLayout.addView(accordianLayout, getListLayoutParam());

        if (arrayData.e("Group")) {
            groupFields = findGroupFields(arrayData, "Group");
        }

        accordionAdapter = new ListFactory.AccordionListAdapter(context, groupNames, null, groupData, page, arrayData, map);
        accordionList.setAdapter(accordionAdapter);
        accordionList.setGroupIndicator(null);
        int groupCount = groupNames.size();

        for (int j = 1; j <= groupCount; j++) {
            accordionList.expandGroup(j - 1);
        }


        accordionList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return false;
            }
        });

        accordionList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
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

                return false;
            }
        });


    }

    public void refreshGroups() {
        hasLoaded = true;
        updatingData = true;
        reloadLocal(pendingWhere);
        updatingData = false;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setpadding(f_2 tileProps) {
        if (tileProps.e("padding")) {
            f_2 paddingValues = (f_2) tileProps.i("padding");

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
                    if (PageUtils.containsDatePlaceholder(uiPartName)) {
                        uiPartName =
                                PageUtils.resolveValue(page.getPageData(), uiPartName, null);
                    }
                    if (this.uiPartName.equalsIgnoreCase(uiPartName)) {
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

    public boolean hasUiPart(String s) {
        System.out.println("MobTileList.isNamePartOfUi");
        f_2 dataArr = null;
        h_2[] dataArray = null;
        if(tileProps.e("dataarray"))
            dataArray = ((c_2) tileProps.i("dataarray")).g();
        dataArr = (f_2) dataArray[0];
        h_2[] fields = null;
        if(dataArr.e("Fields")) {
            fields = ((c_2) dataArr.i("Fields")).g();
        }
        try {
            int length = fields.length;
            for (int i = 0; i < length; i++) {
                f_2 field = (f_2) fields[i];
                if (field.e("uiParts")) {
                    c_2 uiParts = (c_2) field.i("uiParts");
                    if (uiParts.e() > 0) {
                        String uiName = "";
                        try {
                            uiName = ((f_2) uiParts.g()[0]).i("name").toString();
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
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            MobTileList.this.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }


    public int reloadLocal(String whereClause){
        pendingWhere = whereClause;
        DataMap dataMap = null;
        if (DatabaseManager.getInstance().findTable(tableName) != null) {
            String primaryKey = "";
            h_2[] fields = DatabaseManager.getInstance().findTable(tableName).g();
            dataMap = new DataMap();
            for (h_2 value : fields) {
                DataMap temp = new DataMap((f_2) value);
                dataMap.putString(temp.getString("fieldname"), temp.getString("dbType"));
                if (((g_2) temp.i("primary")).d()) {
                    primaryKey = temp.getString("fieldname");
                }
            }
            dataMap.putString("rowid", "rowid");
            Cursor cursor = null;
            try{
                cursor = DatabaseManager.getInstance().query((tableName!=null) ? tableName:null, null, whereClause, null, null, null, sortOrder);
            } catch (IllegalStateException e){
                try {
                    DatabaseManager.getInstance().init(AppMgr.getInstance().getCurrentActivity());
                    cursor = DatabaseManager.getInstance().query((tableName != null) ? tableName : null, null, whereClause, null, null, null, sortOrder);
                } catch (Exception exception){
                    return - 1;
                }
            }
            items.clear();
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        f_2 jsonObject = null;
                        jsonObject = MobListUtils.cursorToRow(cursor, DatabaseManager.getInstance().getColumnMap(tableName), primaryKey);
                        items.add(jsonObject);
                    } while (cursor.moveToNext());

                }

                int missingItems = items.size() % tilesPerPage;
                if (missingItems > 0) {
                    if (circular) {
                        int supposedItems = tilesPerPage - missingItems;
                        for (int i = 0; i < supposedItems; i++) {
                            f_2 jsonObject1 = new f_2();
                            i_2 stringValue = new i_2("true");
                            jsonObject1.j("extra", stringValue);
                            items.add(jsonObject1);
                        }
                    }
                }
            }
        }
        if(hasLoaded) {
            if (updatingData) {
                ((TextRecyclerAdapter)recyclerView.getAdapter()).setItems(items);
                recyclerView.getAdapter().j();
            } else {
                recyclerView.getAdapter().j();
                recyclerView.invalidate();
            }
        } else {
            textAdapter = new TextRecyclerAdapter(items, tileProps, page, context, dataMap,circular);
            recyclerView.setAdapter(textAdapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setScrollingTouchSlop(1);
            recyclerView.getAdapter().j();
            recyclerView.invalidate();
        }

        resultCode = 1;
        return 1;
    }
}
