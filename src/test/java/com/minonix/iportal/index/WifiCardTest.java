/*
 * Runs the app's start from IndexDefaultFragmentTest, fakes a Wi-Fi connection through the
 * WifiManager shadow, and signs in on the home page to check the card's bound and offline labels.
 * It then turns on the saved auto-login preference, starts WifiProcess directly and waits for its
 * success broadcast. After a pull to refresh, the card must show the online label and a login time
 * formatted from the server's acctstarttime.
 */
package com.minonix.iportal.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.service.net.WifiService;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.stub.PortalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The campus network card on the home page: its state from the
 * network's portal, and the automatic login WifiProcess runs with a signed call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class WifiCardTest {
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Test
    public void campusWifiCardAndAutoLogin() throws Exception {
        // The app's start, then on the campus Wi-Fi.
        IndexDefaultFragmentTest.start();
        AppRun.onWifi();
        // The SSID goes on a fresh WifiInfo that is installed as the connection info before
        // sign-in, so it is already in place when the home page builds its card.
        WifiInfo campus = ShadowWifiInfo.newInstance();
        shadowOf(campus).setSSID("NJU-WLAN");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(campus);
        MainActivity main = IndexDefaultFragmentTest.signInOnTheHome();
        assertEquals("已绑定", ((TextView) main.findViewById(R.id.account_bind_state)).getText().toString());
        assertEquals("未上网", ((TextView) main.findViewById(R.id.connect_network_state)).getText().toString());

        // The user turned on the automatic login: the service logs this network in with a signed call.
        PreferenceUtil.getInstance(main).savePersistUser("wifi_self_login", true);
        // Builds and creates the service, then sends it one start command with flags 0 and start
        // id 1.
        Robolectric.buildService(WifiProcess.class).create().startCommand(0, 1);
        // Polls up to 250 rounds of 20 ms; sent() scans every broadcast recorded so far in the
        // application, so one sent earlier would also count.
        for (int i = 0; i < 250 && !sent(WifiService.STATUS_CHANGE_SUCCESS); i++) {
            AppRun.loop(20);
        }
        assertTrue(sent(WifiService.STATUS_CHANGE_SUCCESS));
        // The card's labels are re-read only on a refresh, so this waits up to 5 s of looper time
        // for the online label.
        IndexDefaultFragmentTest.pull(main);
        for (int i = 0; i < 250 && !"已上网".equals(((TextView) main.findViewById(R.id.connect_network_state)).getText().toString()); i++) {
            AppRun.loop(20);
        }
        assertEquals("已上网", ((TextView) main.findViewById(R.id.connect_network_state)).getText().toString());
        // The shown time must equal DateUtil's rendering of the server's acctstarttime value.
        assertEquals(DateUtil.convertLongToDateString(server.data().getJSONObject("campusWifi").getLong("acctstarttime")),
                ((TextView) main.findViewById(R.id.login_time)).getText().toString());
    }

    private static boolean sent(String action) {
        // Returns true as soon as any recorded broadcast has the action, and false when none does.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
