/*
 * Turns a JSON array of name and number records into rows of a ListView and lets the user place a
 * call from a row through a popup window. showContactOrRecordData parses the array into SortModel
 * entries, builds a fresh RecordAdapter and passes the list to displayContacts, which binds the
 * adapter and a row click handler. A row click opens showWindown, whose call button sends a
 * PHONE_ONE command with the number to clientIp. The list view, client IP and context come from
 * the four-argument constructor; the no-argument constructor behind INSTANCE leaves them null.
 * getRefresh empties the current list in place and pushes it back to the adapter.
 */
package com.lannoro.telephone.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lannoro.telephone.R;
import com.lannoro.telephone.adapter.RecordAdapter;
import com.lannoro.telephone.contacts.SortModel;
import com.lannoro.telephone.utils.CommandUtils;
import com.lannoro.telephone.utils.ContactUtils;
import com.lannoro.vis.common.BindCallBack;
import com.lannoro.vis.common.Communication;
import com.lannoro.vis.common.IResponseCallback;
import com.lannoro.vis.global.classes.EagvisApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机通讯录和通话记录的数据展示
 */
public class ContactOrRecordsDataDisplay {

    /**
     * INSTANCE is created eagerly. Since it is public and non-final, the null check in getINSTANCE
     * matters only if something sets it to null.
     */
    public static ContactOrRecordsDataDisplay INSTANCE = new ContactOrRecordsDataDisplay();
    public int index;
    public Context context;
    public ViewPager pager;
    public ListView contact_lv;
    private Button call_btn,location_btn;
    private String number,clientIp;

    private WindowManager mWindowManager;

    private List<SortModel> contactBeanList;
    private RecordAdapter recordAdapter;

    private Communication myCommunication;
    private ArrayList<String> jsonList;

    public static ContactOrRecordsDataDisplay getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new ContactOrRecordsDataDisplay();
        }
        return INSTANCE;
    }

    public void showContactOrRecordData(final JSONArray jsnRecords) {

            // A new list is made on each call, so rows from an earlier array are never mixed with
            // the new ones.
            contactBeanList = new ArrayList<>();
            if (jsnRecords.length()==0){
                EagvisApplication.EagToast("当前没有搜索到数据", Toast.LENGTH_SHORT);
                // The view then gets an empty adapter, which clears any old rows.
                Log.e("Tag", "contactBeanList=====" + contactBeanList.size());
            }else {
                for (int i = 0; i < jsnRecords.length(); i++) {
                    Log.e("Tag","==============");
                    try {
                        // Each element needs phoneName and phoneNumber. If either is missing,
                        // getString throws, the element is left out of the list and the loop goes
                        // on with the next one.
                        JSONObject contactJson = jsnRecords.getJSONObject(i);
                        SortModel contactBean = new SortModel();
                        contactBean.setPhoneName(contactJson.getString("phoneName"));
                        contactBean.setPhoneNumber(contactJson.getString("phoneNumber"));
                        contactBeanList.add(contactBean);

                        Log.e("Tag","姓名:" + contactJson.getString("phoneName") + ",电话:"+contactJson.getString("phoneNumber"));
                        //保存切换返回时需要的人名，电话信息
                        ContactUtils.getInstace().saveAllContactName(contactJson.getString("phoneNumber"),contactJson.getString("phoneName"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

        // The adapter is always replaced, even for an empty list.
        recordAdapter = new RecordAdapter(context,contactBeanList);

        // displayContacts binds the recordAdapter field assigned just above, so the adapter must
        // be built first.
        displayContacts(contact_lv, contactBeanList);

    }


    public ContactOrRecordsDataDisplay(){}
    public ContactOrRecordsDataDisplay(int index, ViewPager pager, ListView contact_lv,String clientIp) {
        this.index = index;
        this.pager = pager;
        // The context comes from the application rather than a caller, so it does not depend on
        // the activity holding the list view.
        this.context = EagvisApplication.getInstance().getApplicationContext();
        this.contact_lv = contact_lv;
        this.clientIp = clientIp;

    }
    /**
     * 通讯录联系人加载
     */
    private void displayContacts(ListView maddress_user_lv, final List<SortModel> contactBeanList) {

        // The row position indexes the captured list directly. A row without a number, or an unset
        // clientIp, opens no popup.
        maddress_user_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                number = contactBeanList.get(position).getPhoneNumber();
              if (clientIp != null && number !=null){
                  showWindown(number,clientIp);
              }

            }
        });

        // From showContactOrRecordData the list is never null, so the adapter is always bound on
        // that path.
        if (contactBeanList != null) {
            maddress_user_lv.setAdapter(recordAdapter);
            recordAdapter.updateListView(contactBeanList);
        }

    }

    public void showWindown(final String number, final String ip){

        // The popup is built from the application context and added as a system overlay, so it
        // appears without an activity and must be removed explicitly. The call button, a touch
        // outside the inner panel and the back key each remove it.
        Context mcontext = EagvisApplication.getInstance();
        final View view_layout = LayoutInflater.from(mcontext).inflate(R.layout.popupwindow_yxtelephone, null);
        mWindowManager = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);

        call_btn = (Button) view_layout.findViewById(R.id.call_btn);

        call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(number,ip);
                // call only sets up the link, and the request goes out later from
                // onServiceConnected, so removal does not wait for sending.
                mWindowManager.removeViewImmediate(view_layout);

            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Unlike the service's call strip, this window does not set FLAG_NOT_FOCUSABLE, so it can
        // take key input such as the back key handled below.
        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        params.format = PixelFormat.TRANSLUCENT;

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.gravity = Gravity.CENTER;

        if (mWindowManager != null) {
            mWindowManager.addView(view_layout, params);
        }

        final View inner_window = view_layout.findViewById(R.id.inner_window);

        // 点击边缘取消
        view_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // view_layout is the window's root, so its touch coordinates and the global rect
                // are both in the window's coordinates.
                int x = (int) event.getX();
                int y = (int) event.getY();
                Rect rect = new Rect();
                inner_window.getGlobalVisibleRect(rect);

                // With the inner panel at (0,300)-(800,700), a tap at (400,100) closes the popup
                // while a tap at (400,500) does not. Returning false leaves the event to other
                // handlers.
                if (!rect.contains(x, y)) {
                    mWindowManager.removeViewImmediate(view_layout);
                }
                return false;
            }
        });

        view_layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isConsume = false;// 是否响应按键事件
                switch (keyCode) {
                    // Back closes the popup and reports the key as consumed; every other key
                    // returns false and passes on.
                    case KeyEvent.KEYCODE_BACK:
                        mWindowManager.removeViewImmediate(view_layout);
                        isConsume = true;
                        break;
                    default:
                        break;
                }
                return isConsume;
            }
        });
    }

    private void call(String phoneNumber,String ip){
        Log.e("Tag","phoneNumber=" + phoneNumber +",ip=" + ip );
        try {

            jsonList = new ArrayList<>();
            final JSONObject json = new JSONObject();
            // The command is EAGVIS set to PHONE_ONE plus the number under phoneNumber, sent to ip
            // once the link connects. The reply is ignored and any exception is only printed.
            json.put(CommandUtils.EAGVIS, CommandUtils.PHONE_ONE);
            json.put(CommandUtils.PHONE_NUMBER, phoneNumber);

            myCommunication = new Communication(new BindCallBack() {
                @Override
                public void onServiceConnected() {
                    myCommunication.request(ip,json.toString(), new IResponseCallback() {
                        @Override
                        public String getResponseResult(String s) {
                            return null;
                        }
                    });
                }

                @Override
                public void onServiceDisconnected() {

                }
            });

            Log.e("Tag","执行拨打电话");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void requestLocation(String number,String ip){
        try {

            jsonList = new ArrayList<>();
            final JSONObject json = new JSONObject();
            // Same request shape as call, but with the LOCATION command and the number under
            // LocationNumber.
            json.put(CommandUtils.EAGVIS, CommandUtils.LOCATION);
            json.put(CommandUtils.LOCATION_NUMBER, number);

            Log.e("Tag","json:"+json.toString());
            myCommunication = new Communication(new BindCallBack() {
                @Override
                public void onServiceConnected() {
                    myCommunication.request(ip,json.toString(), new IResponseCallback() {
                        @Override
                        public String getResponseResult(String s) {
                            return null;
                        }
                    });
                }

                @Override
                public void onServiceDisconnected() {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getRefresh(){
        // Clearing runs only when there is a non-empty list and an adapter. removeAll with the
        // list itself empties it in place, so the list the row-click handler indexes is emptied
        // too.
        if (contactBeanList != null && contactBeanList.size() >0 && recordAdapter != null) {
            contactBeanList.removeAll(contactBeanList);
            recordAdapter.updateListView(contactBeanList);
        }
    }


}
