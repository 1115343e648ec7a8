package com.lannoro.telephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoro.telephone.service.shoWindowService;
import com.lannoro.telephone.view.ContactOrRecordsDataDisplay;
import com.lannoro.vis.common.Communication;
import com.lannoro.vis.global.classes.EagvisApplication;
import com.lannoro.vis.global.utils.CrashManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class EaxinMainActivityTest {

    private static final String DRIVER_IP = "127.0.0.11";
    private static final String OTHER_IP = "127.0.0.12";

    private Application app;
    private StandInPhone driver;
    private EaxinMainActivity activity;

    /**
     * Each test starts from a fresh driver phone with two contacts and three calls, added in the
     * order 13722223333, 10086, 13911112222.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        driver = new StandInPhone(DRIVER_IP, "张师傅", "13800000001")
                .addContact("李四", "13911112222").addContact("王五", "13722223333")
                .addCall("13722223333").addCall("10086").addCall("13911112222");
    }

    @After
    public void tearDown() {
        // Communication holds phones in static maps, so a phone a test leaves linked would still
        // answer in the next test; both ips are unlinked even when a test linked only one.
        Communication.unlink(app, DRIVER_IP);
        Communication.unlink(app, OTHER_IP);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores the driver under the keys the activity reads; commit writes at once, before the
     * activity is built.
     */
    private void saveDriver() {
        app.getSharedPreferences("LannoroTelSettings", Context.MODE_PRIVATE).edit()
                .putString("DriverName", "张师傅").putString("DriverIp", DRIVER_IP).commit();
    }

    private void start() {
        // setup runs create, start and resume; idle then delivers the service-bound callback that
        // the Communication constructor posts, plus whatever that callback starts.
        activity = Robolectric.buildActivity(EaxinMainActivity.class).setup().get();
        idle();
    }

    /**
     * Reads a TextView's own text, or the texts of a group's children joined by spaces, depth
     * first; for example, a two-line row gives "李四 13911112222".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> all = new ArrayList<>();
        // The instanceof check in the loop condition makes a plain View, which is neither text nor
        // group, give "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.add(texts(((ViewGroup) view).getChildAt(i)));
        }
        return String.join(" ", all);
    }

    private List<String> rows(int listId) {
        ListView list = activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // getView is called with a null convertView, so each row is built afresh; a list with no
        // adapter yields no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Trimmed, because empty children of the toast view still add joining spaces.
        return toast == null ? null : texts(toast.getView()).trim();
    }

    /** The window (activity, popup or overlay) that holds id, or null. */
    private View window(int id) {
        // Searches every window the shadow window manager holds, so popups and the service's
        // overlay are found as well as the activity.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Each key is found by a tag equal to its character, such as "*" or "#", on the activity's
     * root view; a single idle after all presses runs what they posted.
     */
    private void press(String keys) {
        for (char key : keys.toCharArray()) {
            activity.findViewById(R.id.et_show_num).getRootView().findViewWithTag(String.valueOf(key)).performClick();
        }
        idle();
    }

    private EditText field() {
        return activity.findViewById(R.id.et_show_num);
    }

    private ServiceController<shoWindowService> runStartedService() {
        // Robolectric does not run started services by itself, so the test takes the next start
        // intent, fails if there is none, and builds the service from it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        return Robolectric.buildService(shoWindowService.class, intent).create().startCommand(0, 1);
    }

    /**
     * With no phone linked and no saved driver, the screen shows the driver placeholder, two pager
     * pages on page 0 and an empty record list, and a toast asks for a driver. The app has also
     * installed CrashManager as the default handler.
     */
    @Test
    public void startShowsKeypadUnselectedDriverAndTwoPagesAndAsksNobody() {
        start();
        assertTrue(app instanceof EagvisApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashManager);
        assertEquals("未选择驾驶员", activity.txtDriver.getText().toString());
        assertEquals("2  ABC", ((TextView) activity.findViewById(R.id.btn_2)).getText().toString());
        assertEquals(2, activity.listviewPager.getAdapter().getCount());
        assertEquals(0, activity.listviewPager.getCurrentItem());
        assertNotNull(activity.listviewPager.findViewById(R.id.contact_lv));
        assertNotNull(activity.listviewPager.findViewById(R.id.address_list));
        assertEquals("请设置驾驶员", toast());
        assertEquals(Arrays.asList(), rows(R.id.contact_lv));
    }

    /**
     * The saved ip matches a linked phone, so its records are fetched. A number that is not a
     * contact, such as 10086, is shown as its own name, and the rows come in reverse of the
     * addCall order.
     */
    @Test
    public void savedDriverIsAskedForRecordsAndShown() {
        Communication.link(app, driver);
        saveDriver();
        start();
        assertEquals("张师傅", activity.txtDriver.getText().toString());
        assertEquals(Arrays.asList("李四 13911112222", "10086 10086", "王五 13722223333"), rows(R.id.contact_lv));
    }

    /**
     * 60 extra calls plus the three from setUp make 63 rows. The answer is longer than one piece,
     * so the pieces must be joined before parsing. The last call added, "1390000" + 1059 =
     * 13900001059, is the first row.
     */
    @Test
    public void recordsLongerThanOnePieceAreJoined() {
        for (int i = 0; i < 60; i++) {
            driver.addCall("1390000" + (1000 + i));
        }
        Communication.link(app, driver);
        saveDriver();
        start();
        assertEquals(63, rows(R.id.contact_lv).size());
        assertEquals("13900001059 13900001059", rows(R.id.contact_lv).get(0));
    }

    @Test
    public void pickingADriverSavesItAndLoadsItsRecords() {
        Communication.link(app, driver);
        Communication.link(app, new StandInPhone(OTHER_IP, "老王", "13600000002").addCall("110"));
        start();
        // The bottom button opens page 1, which lists the linked phones by nick in link order.
        activity.findViewById(R.id.change_driver_bottom).performClick();
        assertEquals(1, activity.listviewPager.getCurrentItem());
        assertEquals(Arrays.asList("张师傅", "老王"), rows(R.id.address_list));

        ListView drivers = activity.findViewById(R.id.address_list);
        // Position 1 is the second linked phone, OTHER_IP. Choosing it shows its name, toasts,
        // saves its ip, returns to page 0 and loads its single record "110".
        drivers.performItemClick(null, 1, 0);
        idle();
        assertEquals("老王", activity.txtDriver.getText().toString());
        assertEquals("您已设置老王为驾驶员", toast());
        assertEquals(OTHER_IP, app.getSharedPreferences("LannoroTelSettings", Context.MODE_PRIVATE)
                .getString("DriverIp", ""));
        assertEquals(0, activity.listviewPager.getCurrentItem());
        assertEquals(Arrays.asList("110 110"), rows(R.id.contact_lv));
    }

    @Test
    public void refreshEmptiesTheRowsThatWereShown() throws Exception {
        start();
        ListView list = activity.findViewById(R.id.contact_lv);
        // Builds a display directly on the activity's list with type 0 and the driver's ip;
        // showContactOrRecordData fills the list from a JSON array, and getRefresh empties it
        // again.
        ContactOrRecordsDataDisplay display = new ContactOrRecordsDataDisplay(0, activity.listviewPager, list, DRIVER_IP);
        display.showContactOrRecordData(new JSONArray("[{\"phoneName\":\"李四\",\"phoneNumber\":\"13911112222\"}]"));
        assertEquals(Arrays.asList("李四 13911112222"), rows(R.id.contact_lv));
        display.getRefresh();
        assertEquals(Arrays.asList(), rows(R.id.contact_lv));
    }

    /**
     * The driver is saved before any phone links, so the screen starts with the placeholder.
     * Linking the driver's phone later sends the online broadcast, which fills the name and the
     * three records. Unlinking that phone clears both and removes it from the driver list, leaving
     * only the other phone.
     */
    @Test
    public void phonesComingAndGoing() {
        saveDriver();
        start();
        assertEquals("未选择驾驶员", activity.txtDriver.getText().toString());

        Communication.link(app, driver);
        idle();
        assertEquals("张师傅", activity.txtDriver.getText().toString());
        assertEquals(3, rows(R.id.contact_lv).size());

        Communication.link(app, new StandInPhone(OTHER_IP, "老王", "13600000002"));
        idle();
        assertEquals(Arrays.asList("张师傅", "老王"), rows(R.id.address_list));

        Communication.unlink(app, DRIVER_IP);
        idle();
        assertEquals("未选择驾驶员", activity.txtDriver.getText().toString());
        assertEquals(Arrays.asList(), rows(R.id.contact_lv));
        assertEquals(Arrays.asList("老王"), rows(R.id.address_list));
    }

    /**
     * Keys go into the field in order; one click on delete drops the last character, and a long
     * click clears the field.
     */
    @Test
    public void keypadInsertsTagsDeletesAndClears() {
        start();
        press("12*#0");
        assertEquals("12*#0", field().getText().toString());
        activity.findViewById(R.id.bohao_delete).performClick();
        assertEquals("12*#", field().getText().toString());
        activity.findViewById(R.id.bohao_delete).performLongClick();
        assertEquals("", field().getText().toString());
    }

    /**
     * With "1358" and the cursor at 2, a press of 7 inserts at the cursor: "13" + "7" + "58" =
     * "13758", and the cursor moves to 3. Delete at position 0 changes nothing. From position 5,
     * only six of the seven keys 1234567 land, which caps the field at 11 characters.
     */
    @Test
    public void keypadRulesCursorCapAndDeleteAtStart() {
        start();
        press("1358");
        field().setSelection(2);
        press("7");
        assertEquals("13758", field().getText().toString());
        assertEquals(3, field().getSelectionStart());

        field().setSelection(0);
        activity.findViewById(R.id.bohao_delete).performClick();
        assertEquals("13758", field().getText().toString());

        field().setSelection(5);
        press("1234567");
        assertEquals("13758123456", field().getText().toString());
    }

    /**
     * After "13", three rows are shown; "139" narrows them to the contact 13911112222. Clearing
     * the field reloads the three records.
     */
    @Test
    public void searchShowsMatchingContactsAndEmptyingReloadsRecords() {
        Communication.link(app, driver);
        saveDriver();
        start();
        press("13");
        assertEquals(3, rows(R.id.contact_lv).size());
        press("9");
        assertEquals(Arrays.asList("李四 13911112222"), rows(R.id.contact_lv));

        activity.findViewById(R.id.bohao_delete).performLongClick();
        idle();
        assertEquals(3, rows(R.id.contact_lv).size());
    }

    @Test
    public void dialAndRowTapOpenThePopupWhoseButtonCallsThroughThePhone() {
        Communication.link(app, driver);
        saveDriver();
        start();
        // Dialing 10010 opens the popup, and its call button makes the driver's phone call that
        // number and closes the popup. The call log's index 0 holds the newest call.
        press("10010");
        activity.findViewById(R.id.dial).performClick();
        window(R.id.call_btn).findViewById(R.id.call_btn).performClick();
        idle();
        assertNull(window(R.id.call_btn));
        assertEquals("10010", driver.getCallLog().get(0));

        activity.findViewById(R.id.bohao_delete).performLongClick();
        idle();
        ListView records = activity.findViewById(R.id.contact_lv);
        // After the reload, the records are 10010, 13911112222, 10086 and 13722223333, so position
        // 3 calls 13722223333.
        records.performItemClick(null, 3, 0);
        window(R.id.call_btn).findViewById(R.id.call_btn).performClick();
        idle();
        assertEquals("13722223333", driver.getCallLog().get(0));
    }

    /**
     * The back key on the focused popup and a touch at (1, 1) each close the popup without a call,
     * so the log still holds only the three calls from setUp.
     */
    @Test
    public void popupClosesOnBackKeyAndOnTouchOutside() {
        Communication.link(app, driver);
        saveDriver();
        start();
        press("110");
        activity.findViewById(R.id.dial).performClick();
        idle();
        View popup = window(R.id.call_btn);
        popup.requestFocus();
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(window(R.id.call_btn));

        activity.findViewById(R.id.dial).performClick();
        idle();
        popup = window(R.id.call_btn);
        long now = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(window(R.id.call_btn));
        assertEquals(3, driver.getCallLog().size());
    }

    /**
     * A ring from the driver's phone starts the overlay service, which shows the contact name for
     * a known number. Answering takes the phone off hook and shows dial_time. After a hang-up, the
     * next start command removes the overlay.
     */
    @Test
    public void incomingCallOverlayAnswerAndHangUp() {
        Communication.link(app, driver);
        saveDriver();
        start();
        driver.ring("13911112222");
        ServiceController<shoWindowService> service = runStartedService();
        View overlay = window(R.id.but_allow);
        assertEquals("李四", ((TextView) overlay.findViewById(R.id.call_name)).getText().toString());
        assertEquals("13911112222", ((TextView) overlay.findViewById(R.id.tv_request_info)).getText().toString());

        overlay.findViewById(R.id.but_allow).performClick();
        idle();
        assertEquals(StandInPhone.OFFHOOK, driver.getState());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.dial_time).getVisibility());

        driver.hangUp();
        // Each later event reaches the same service through a new start intent with a higher start
        // id.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertNull(window(R.id.but_allow));
    }

    /**
     * An unknown number shows the unknown-contact label. Refusing returns the phone to idle and
     * removes the overlay. A later hang-up still goes through, and the next ring shows the overlay
     * again.
     */
    @Test
    public void refuseRemovesOverlayAndALaterHangUpAndNextCallStillWork() {
        Communication.link(app, driver);
        saveDriver();
        start();
        driver.ring("13500000000");
        ServiceController<shoWindowService> service = runStartedService();
        assertEquals("未知联系人", ((TextView) window(R.id.but_allow).findViewById(R.id.call_name)).getText().toString());
        window(R.id.but_allow).findViewById(R.id.but_refuse).performClick();
        idle();
        assertEquals(StandInPhone.IDLE, driver.getState());
        assertNull(window(R.id.but_allow));

        driver.hangUp();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        driver.ring("13911112222");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertNotNull(window(R.id.but_allow));
    }

    /**
     * A ring from a phone that is not the saved driver starts no service. Once the preferences are
     * cleared, even the driver's ring starts nothing, and a toast is shown instead.
     */
    @Test
    public void commandsFromAnotherPhoneOrWithNoDriverStartNothing() {
        StandInPhone other = new StandInPhone(OTHER_IP, "老王", "13600000002");
        Communication.link(app, driver);
        Communication.link(app, other);
        saveDriver();
        start();
        other.ring("13911112222");
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("LannoroTelSettings", Context.MODE_PRIVATE).edit().clear().commit();
        driver.ring("13911112222");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("当前没有驾驶员上线", toast());
    }
}
