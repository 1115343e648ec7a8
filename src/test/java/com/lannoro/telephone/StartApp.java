/*
 * Builds the launcher activity and drains the main looper. It then links one phone with two
 * contacts and three calls and drains again, so the online broadcast and the records request take
 * effect. Finally it prints the driver label, the trimmed key labels and the rows of each pager
 * page.
 */
package com.lannoro.telephone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannoro.vis.common.Communication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPhone;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): runs the launcher activity under
 * Robolectric, the app's host here, links a stand-in phone and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        EaxinMainActivity activity = Robolectric.buildActivity(EaxinMainActivity.class).setup().get();
        // This first drain delivers the bound callback before any phone is linked, so the phone
        // arrives the way a newly linked phone would.
        shadowOf(Looper.getMainLooper()).idle();

        Communication.link(activity, new StandInPhone("127.0.0.21", "张师傅的手机", "13800000001")
                .addContact("李四", "13911112222").addContact("王五", "13722223333")
                .addCall("13911112222").addCall("13722223333").addCall("10086"));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("驾驶员: " + activity.txtDriver.getText());
        StringBuilder keys = new StringBuilder();
        // Labels print in the order of this array, not in order of id value.
        for (int id : new int[] {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6,
                R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_10, R.id.btn_0, R.id.btn_12}) {
            keys.append('[').append(((TextView) activity.findViewById(id)).getText().toString().trim()).append("] ");
        }
        System.out.println("键盘: " + keys);
        System.out.println("第0页 通话记录/联系人:");
        print(activity.listviewPager.getChildAt(0));
        System.out.println("第1页 驾驶员:");
        print(activity.listviewPager.getChildAt(1));
    }

    private static void print(View page) {
        // Each page is taken to be a ListView; a page with no adapter prints nothing.
        ListAdapter adapter = ((ListView) page).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            System.out.println("  " + texts(adapter.getView(i, null, (ViewGroup) page)));
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Each text is followed by a space, so a two-line row prints as "李四 13911112222 " with
            // a trailing space.
            return ((TextView) view).getText() + " ";
        }
        String all = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }
}
