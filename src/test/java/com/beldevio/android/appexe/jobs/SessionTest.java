package com.beldevio.android.appexe.jobs;

import static com.beldevio.android.appexe.jobs.RemoteTablesTest.tapUntil;
import static com.beldevio.android.appexe.testing.AppStart.AppScreen.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.testing.AppDefinitionRunner;
import com.beldevio.android.appexe.testing.AppStart.AppScreen;

import commserver.CommServer;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Job 17, the server session: app key, registration, login, general login, logout and the expired session. The tests
 * share one app process, as launches on a device do; in name order, the retired key's test runs after those that
 * read the success actions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(AppDefinitionRunner.class)
@AppDefinitionRunner.Definition(RemoteTablesTest.DEFINITION)
public class SessionTest {
    private CommServer server;
    private View root;
    private SharedPreferences comm;

    @Before
    public void start() throws Exception {
        server = AppScreen.startServer(RemoteTablesTest.DEFINITION);
        AppExeMain activity = AppScreen.launch();
        root = activity.getWindow().getDecorView();
        comm = activity.getSharedPreferences("CommSettings", 0);
    }

    @After
    public void stopServer() {
        // replies still on their way reach this test's activity, not the next test's
        AppScreen.settle();
        server.stop();
    }

    /** Each request is judged by its own command: the general login's select on the user table goes first. */
    @Test
    public void afterAGeneralLoginRegisterLoginAndLogoutRunTheirSuccessActions() throws Exception {
        tapUntil(root, "btnGeneralLogin", () -> "ok-glogin".equals(label("lblOut")));
        String before = comm.getString("sk", "");
        tapUntil(root, "btnRegister", () -> "ok-register".equals(label("lblOut")));
        assertEquals(1, AppScreen.rowCount(server, "SELECT 1 FROM comm_users WHERE useremail='a@b.c' AND userpassword='pw'"));
        tapUntil(root, "btnLogin", () -> "ok-login".equals(label("lblOut")));
        String sk = comm.getString("sk", "");
        assertNotEquals(before, sk);
        assertEquals(1, AppScreen.rowCount(server, "SELECT 1 FROM comm_sessions WHERE sk=?", sk));
        tapUntil(root, "btnLogout", () -> "ok-logout".equals(label("lblOut")));
        assertEquals(0, AppScreen.rowCount(server, "SELECT 1 FROM comm_sessions WHERE sk=?", sk));
    }

    @Test
    public void generateAkReplacesTheKeyAndGeneralLoginReadsTheUserRow() throws Exception {
        String first = comm.getString("ak", "");
        tapUntil(root, "btnGenerateAK", () -> !comm.getString("ak", "").equals(first));
        assertEquals(1, AppScreen.rowCount(server, "SELECT 1 FROM comm_devices WHERE ak=?", comm.getString("ak", "")));
        tapUntil(root, "btnGeneralLogin", () -> "Ann Lee".equals(String.valueOf(PageUtils.getCurrentPage().getPageData().get("fullname"))));
    }

    @Test
    public void wrongPasswordLeavesNoSessionAndAnUnknownKeyShowsTheSessionExpiredPage() throws Exception {
        tapUntil(root, "btnRegister", () -> AppScreen.rowCount(server, "SELECT 1 FROM comm_users") == 1);
        root.findViewById(PageUtils.getViewId("btnBadLogin")).performClick();
        AppScreen.settle();
        assertEquals("", comm.getString("sk", ""));
        assertEquals(0, AppScreen.rowCount(server, "SELECT 1 FROM comm_sessions"));
        comm.edit().putString("ak", "stale-key").commit();
        tapUntil(root, "btnInsert", () -> "sessionexpire".equals(PageUtils.getCurrentPage().getPageTitle()));
        assertNotEquals(null, root.findViewById(PageUtils.getViewId("lblExpired")));
        assertEquals(0, AppScreen.rowCount(server, "SELECT 1 FROM items WHERE id=3"));
    }

    /** The register and login requests carry the user's email and password in their bodies, not in their addresses. */
    @Test
    public void registerAndLoginKeepTheCredentialsOutOfTheAddress() throws Exception {
        List<String> addresses = new CopyOnWriteArrayList<>();
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                addresses.add(uri.toString());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            tapUntil(root, "btnRegister", () -> AppScreen.rowCount(server, "SELECT 1 FROM comm_users WHERE useremail='a@b.c'") == 1);
            tapUntil(root, "btnLogin", () -> AppScreen.rowCount(server, "SELECT 1 FROM comm_sessions") == 1);
        } finally {
            ResponseCache.setDefault(null);
        }
        assertTrue(addresses.stream().anyMatch(a -> a.contains("/comaction/llcomm")));
        for (String a : addresses) assertFalse(a, a.contains("userpassword"));
    }

    /** UpdateAK and ClearAk go over https with OkHttp's default trust: the device trusts the stand-in's certificate. */
    @Test
    public void updateAkBindsTheKeyToTheUserAndClearAkRetiresIt() throws Exception {
        AppScreen.trustHttps(server, 8443);
        String ak = comm.getString("ak", "");
        tapUntil(root, "btnUpdateAK", () -> AppScreen.rowCount(server, "SELECT 1 FROM comm_devices WHERE ak=? AND userid='7'", ak) == 1);
        // the reply is read on OkHttp's thread: the key is cleared, then a new one is marked as needed
        tapUntil(root, "btnClearAK", () -> comm.getString("ak", "").isEmpty() && CommMgr.getInstance().isNeedAuthKey());
        assertEquals(0, AppScreen.rowCount(server, "SELECT 1 FROM comm_devices WHERE ak=?", ak));
    }
}
