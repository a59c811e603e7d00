package shared.app;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import login.AccountInfo;
import org.junit.After;
import org.junit.Test;

/** The connection-drop timer's length: the server's timeout from the logon reply, a local override, the extended case. */
public class AutoLogoutMgrTest {

    @After
    public void resetStatics() {
        AutoLogoutMgr.extendedTimeout = false;
        AutoLogoutMgr.dropConnectionSeconds = null;
        AutoLogoutMgr.active = false;
    }

    @Test
    public void dropTimeoutFollowsTheServerUnlessOverriddenOrExtended() {
        AutoLogoutMgr timer = AutoLogoutMgr.getInstance();
        AutoLogoutMgr.active = false;

        timer.onLoggedIn(logonReplyWithTimeout(120));
        assertEquals(120000L, timer.getTimeoutMillis());

        AutoLogoutMgr.dropConnectionSeconds = 30;
        assertEquals("a local setting overrides the server", 30000L, timer.getTimeoutMillis());
        AutoLogoutMgr.dropConnectionSeconds = null;

        AutoLogoutMgr.enableExtendedTimeout();
        assertEquals("extended: at least 5 minutes", 300000L, timer.getTimeoutMillis());
        AutoLogoutMgr.extendedTimeout = false;

        timer.onLoggedIn(logonReplyWithTimeout(0));
        assertEquals("no server timeout: 4 s", 4000L, timer.getTimeoutMillis());
    }

    private static AccountInfo logonReplyWithTimeout(int seconds) {
        return (AccountInfo) Proxy.newProxyInstance(AccountInfo.class.getClassLoader(), new Class<?>[]{AccountInfo.class},
                (p, m, args) -> {
                    if (m.getName().equals("getTimeoutSeconds")) return seconds;
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == long.class) return 0L;
                    if (r == double.class) return 0d;
                    return null;
                });
    }
}
