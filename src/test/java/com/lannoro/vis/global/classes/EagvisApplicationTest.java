/*
 * Tests the application class under Robolectric: update checks against a local UpdateServer, crash
 * handling through CrashManager, the version-type switch of convertComponetName, and the device
 * id. For each test the server's url replaces the static UPDATE_URL. Update checks run off the
 * main thread, so the test polls the log lines the application writes under its TAG, and the
 * notification manager, rather than draining a looper.
 */
package com.lannoro.vis.global.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.lannoro.vis.global.utils.CrashManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.atomic.AtomicReference;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class EagvisApplicationTest {

    private EagvisApplication app;
    private UpdateServer server;
    /**
     * Captured when the test object is built, before setUp replaces it, so tearDown can restore
     * it.
     */
    private final String savedUrl = EagvisApplication.UPDATE_URL;

    @Before
    public void setUp() throws Exception {
        app = (EagvisApplication) RuntimeEnvironment.getApplication();
        server = new UpdateServer();
        EagvisApplication.UPDATE_URL = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
        EagvisApplication.UPDATE_URL = savedUrl;
    }

    /**
     * Counts the log lines under the app's tag whose message starts with prefix.
     */
    private static int logged(String prefix) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EagvisApplication.TAG)) {
            if (item.msg.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts the app's update check again, now against the server, and waits for both checks
     * (this one and the one at the app's creation) to end and for a notification.
     */
    private NotificationManager checkUpdate() throws InterruptedException {
        // onCreate is called again by hand; the check that ran when the app was created used the
        // earlier url, so two check ends are awaited.
        app.onCreate();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 120 times at 25 ms each, about 3 s, until two check ends are logged (one
        // link line or exception line per check) and a notification exists. When nothing newer is
        // released no notification comes, so that case always waits the full time.
        for (int i = 0; i < 120 && (logged("升级链接：") + logged("异常：") < 2 || shadowOf(manager).size() == 0); i++) {
            Thread.sleep(25);
        }
        // The extra 200 ms lets a late notification appear before a caller counts notifications.
        Thread.sleep(200);
        assertTrue(logged("升级链接：") > 0);
        return manager;
    }

    /**
     * Version 2 produces notification 2017, whose content intent names the application service
     * action and carries the release JSON; the apk url in the extra shows which release it
     * describes.
     */
    @Test
    public void newerVersionPostsNotificationToTheApplicationService() throws Exception {
        server.release("telephone", 2, "1.1", "http://127.0.0.1/telephone-1.1.apk");
        NotificationManager manager = checkUpdate();
        Notification notification = shadowOf(manager).getNotification(2017);
        assertEquals("com.lannoro.vis.services.applicationservice",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("UPDATE_JSONSTRING")
                .contains("telephone-1.1.apk"));
    }

    @Test
    public void nothingNewerPostsNoNotification() throws Exception {
        // The same server with version 1 produces no notification, which makes the version code
        // the deciding value.
        server.release("telephone", 1, "1.0", "http://127.0.0.1/telephone-1.0.apk");
        NotificationManager manager = checkUpdate();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void crashIsCollectedUploadedAndHandedOn() {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The handler set first plays the system's handler; CrashManager must record it and hand
        // on the same throwable after logging device info and the upload.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.set(ex));
        CrashManager.getInstance(app);
        Throwable crash = new IllegalStateException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(logged("MODEL : ") > 0);
        assertTrue(logged("提交异常信息到云端") > 0);
        assertSame(crash, handedOn.get());
    }

    @Test
    public void versionTypeBranchesOfConvertComponetName() {
        // Without the meta-data key the type is "system" and the component keeps its package. The
        // values "single" and "launcher" both move it into the app's own package; an empty bundle
        // or null meta-data falls back.
        assertEquals("system", app.getVersionType());
        assertEquals("com.lannoro.vis.services",
                app.convertComponetName("com.lannoro.vis.services.ApplicationService").getPackageName());

        // The mutable PackageInfo is changed in place, so the app sees each change on its next
        // read.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (String type : new String[] {"single", "launcher"}) {
            info.applicationInfo.metaData.putString("eagvis_version_type", type);
            assertEquals("com.lannoro.telephone",
                    app.convertComponetName("com.lannoro.vis.services.ApplicationService").getPackageName());
        }
        info.applicationInfo.metaData = new Bundle();
        assertEquals("com.lannoro.vis.services",
                app.convertComponetName("com.lannoro.vis.services.ApplicationService").getPackageName());
        info.applicationInfo.metaData = null;
        assertEquals("system", app.getVersionType());
    }

    @Test
    public void deviceIdIsTheWifiMacAddress() {
        // The device id comes from the MAC address of the Wi-Fi connection info set on the shadow
        // WifiManager.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("00:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        assertEquals("00:11:22:33:44:55", app.getDeviceID());
    }
}
