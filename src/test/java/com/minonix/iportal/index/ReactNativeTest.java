/*
 * Checks that the React Native modules the server lists are recorded in the ReactNative table with
 * their update stamp and an unpacked bundle file, and that ReactNativeFileOpenActivity downloads a
 * module again only when the server's stamp has changed. recorded() polls the database row for
 * userInfo.bundle and returns its file's text, which each step compares with the server's bundle.
 * The server's downloads counter for the module shows whether a fetch happened.
 */
package com.minonix.iportal.index;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.reactnative.ReactNative;
import com.minonix.iportal.react.ReactNativeFileOpenActivity;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * React Native modules: a new client's home page records the server's modules, unpacked; a module
 * the server changed is taken again by ReactNativeFileOpenActivity when its app is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeTest {
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    /** Waits until the module is recorded at the stamp, and gives its unpacked bundle's text. */
    static String recorded(String stamp) throws Exception {
        // Polls up to 250 rounds of 20 ms until the row exists and its update time equals the
        // stamp, so a row still carrying an older stamp keeps the loop waiting; the assertion
        // afterwards reports a timeout.
        Dao<ReactNative, String> modules = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReactNativeDao();
        for (int i = 0; i < 250 && (modules.queryForId("userInfo.bundle") == null
                || !stamp.equals(modules.queryForId("userInfo.bundle").getUpdateTime())); i++) {
            AppRun.loop(20);
        }
        ReactNative module = modules.queryForId("userInfo.bundle");
        assertEquals(stamp, module.getUpdateTime());
        // Reads the file at the stored bundle path as UTF-8, so the comparison is with the
        // unpacked text.
        return new String(Files.readAllBytes(new File(module.getBundlePath()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void modulesAreRecordedAndAChangedOneTakenWhenOpened() throws Exception {
        JSONObject module = server.data().getJSONArray("reactModules").getJSONObject(0);
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.launch(MainActivity.class, new Intent());
        assertEquals(module.getString("bundle"), recorded(module.getString("lastUpdateTimeStamp")));
        AppRun.loop(500);
        // Taken as the baseline after the first download, so each later fetch adds exactly one.
        int downloads = module.getInt("downloads");

        // The portal publishes a new version; the user opens the module's app.
        synchronized (server.data()) {
            module.put("lastUpdateTimeStamp", "1790000000000").put("bundle", "AppRegistry.registerComponent('userInfo', () => UserInfo2);");
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ReactNativeFileOpenActivity.class).putExtra("rnAppid", "userInfo.bundle");
        AppRun.launch(ReactNativeFileOpenActivity.class, open);
        assertEquals(module.getString("bundle"), recorded("1790000000000"));
        // Exactly one more download: the new stamp made the module be fetched again.
        assertEquals(downloads + 1, module.getInt("downloads"));

        // Unchanged, it is not fetched again.
        AppRun.launch(ReactNativeFileOpenActivity.class, open);
        // The second open, with the stamps now equal, must leave the counter unchanged after a
        // further second of looper time.
        AppRun.loop(1000);
        assertEquals(downloads + 1, module.getInt("downloads"));
    }
}
