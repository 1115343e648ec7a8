/*
 * Drives a driver-selection list. Clicking the bound button switches the ViewPager to this page
 * and rebuilds the ListView from the client list that a bound Communication service reports, keyed
 * by IP. Clicking a row shows that client's nickname, sends it a PHONE_RECORD request, joins the
 * reply chunks, stores the reported phone and IP through ContactUtils and posts message 100 to the
 * handler. context, pager and contact_lv are static, so every instance, the shared INSTANCE
 * included, uses whatever views the most recent full constructor supplied. handler, txtDriver and
 * index are kept per object.
 */
package com.lannoro.telephone.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannoro.telephone.adapter.DrivingAdapter;
import com.lannoro.telephone.utils.ContactUtils;
import com.lannoro.telephone.widget.ChangeDrivigList;
import com.lannoro.vis.common.BindCallBack;
import com.lannoro.vis.common.Communication;
import com.lannoro.vis.common.IResponseCallback;
import com.lannoro.vis.global.classes.EagvisApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * @Description: 驾驶员按钮的点击事件
 */
public class DrivingListener implements View.OnClickListener  {

    private static Context context = null;
    private static ViewPager pager = null;
    private static ListView contact_lv = null;
    private int index;
    private Handler handler =null;

    List<String> nickname_lv = new ArrayList<String>();
    private String nickName;
    private String ip_address;
    private String driving;
    private List<String> drivingList;
    /**
     * Rebuilt on every service connection in setListViewAdapter, so a reference kept from an
     * earlier call points at an adapter no longer set on the list.
     */
    public DrivingAdapter drivingAdapter;
    private List<String> drivingIp = new ArrayList<String>();
    private TextView txtDriver;
    private String nickoffline =null;
    private  String phone;
    private List<String> allIp;

    private List<String> nickofflienlv = new ArrayList<>();
    private String phoneIp;
    private List<String> jsonArray = new ArrayList<>();
    private String driverName = "";
    private String driverIp = null;

    public DrivingListener(){
    }

    /**
     * Writing the static fields through this makes the context, pager and list visible to every
     * DrivingListener, including INSTANCE, until the next call of this constructor.
     */
    public DrivingListener(Context context, int index, ViewPager pager, ListView contact_lv, Handler handler,TextView driver_name){

        this.context = context;
        this.index = index;
        this.pager =pager;
        this.contact_lv =contact_lv;
        this.handler = handler;
        this.txtDriver = driver_name;
    }
    /**
     * Built with the empty constructor, so its handler, txtDriver and index stay unset and only
     * the static fields carry state into it.
     */
    public static DrivingListener INSTANCE = new DrivingListener();

    public static DrivingListener getINSTANCE() {
        // INSTANCE is public and not final, so this guard recreates it if it was set to null from
        // outside.
        if(INSTANCE == null){
            INSTANCE = new DrivingListener();
        }
        return INSTANCE;
    }

    private Communication myCommunication;

    /**
     * An empty ip is ignored. Otherwise the ip is appended and the list is deduplicated keeping
     * the first occurrence, so ["a","b"] plus "a" gives ["a","b","a"] and then ["a","b"]. The list
     * shown afterwards is rebuilt from the service's client list, not from drivingIp.
     */
    public void showDrivingpager(String ip){
        if(!"".equals(ip)){
            drivingIp.add(ip);
            // HashSet.add returns false for an element already seen, which is what drops the
            // repeats while news keeps the original order.
            Set set  = new HashSet();
            List news = new ArrayList();
            for (Iterator iterator = drivingIp.iterator(); iterator.hasNext();) {
                Object element = iterator.next();
                if (set.add(element))
                    news.add(element);
            }
            drivingIp.clear();
            drivingIp.addAll(news);
            setListViewAdapter();
        }
    }

    @Override
    public void onClick(View v) {

        Log.e(EagvisApplication.TAG,"驾驶员点击了");

        // The records display is refreshed even when v is null; only the page switch and list
        // rebuild depend on a real view.
        ContactOrRecordsDataDisplay.getINSTANCE().getRefresh();
        if (v != null){
            pager.setCurrentItem(index);
            setListViewAdapter();
        }
    }

    /**
     * Each call binds a new Communication and stores it in myCommunication. The connect callback
     * reads that field, so it talks to whichever Communication was stored last, which an item
     * click can also replace.
     */
    public void setListViewAdapter(){
        myCommunication = new Communication(new BindCallBack() {
            @Override
            public void onServiceConnected() {

                List<JSONObject> clientsList=new ArrayList<>();
                // The clients object maps each IP key to a JSON string. For example key k with
                // value {"Nick":"A"} becomes {"Nick":"A","Ip":"k"} in clientsList.
                JSONObject allClients=myCommunication.getEagvisClients();
                Log.e(EagvisApplication.TAG,"获取手机列表："+allClients);
                Iterator<String> keys=allClients.keys();
                while (keys.hasNext()) {
                    try {
                        //json字段的key
                        String key = keys.next();
                        // The cast and the parse both throw for a value that is not a JSON string;
                        // that entry is skipped and the loop goes on with the next key.
                        String value=(String)allClients.get(key);

                        JSONObject client=new JSONObject(value);
                        client.put("Ip",key);

                        clientsList.add(client);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                drivingAdapter = new DrivingAdapter(context,clientsList);

                // The adapter is built even when no ListView was supplied; it is only attached,
                // filled and given the click listener when contact_lv exists.
                if(contact_lv !=null){
                    contact_lv.setAdapter(drivingAdapter);
                    drivingAdapter.refreshDriverList(clientsList);
                    initListener(contact_lv,clientsList);
                }
            }

            @Override
            public void onServiceDisconnected() {

            }
        });

    }

    /**
     * 点击item的监听事件
     * @param maddress_user_lv 通讯录列表
     * @param drivingList 客户端列表（每项含IP地址）
     */
    private void initListener(final ListView maddress_user_lv, final List<JSONObject> drivingList) {
        maddress_user_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
            // Position i indexes the same list the adapter was built from, so row i maps to client
            // i. A missing "Nick" or "Ip" throws JSONException and is caught at the outer catch.
            if(null!=drivingList && drivingList.size()>0){
                try {  //i即为点击item的位置，这样记录点击item的联系人的IP地址
                    nickName = drivingList.get(i).get("Nick").toString();

                    phoneIp = drivingList.get(i).get("Ip").toString();//获取当前点击的那个ip地址

                    txtDriver.setText(nickName);
                    final JSONObject json = new JSONObject();
                    try {
                        // The request body is {"EAGVIS":"PHONE_RECORD"} and is sent to the clicked
                        // client's IP once the new service binding connects.
                        json.put("EAGVIS","PHONE_RECORD");

                        myCommunication = new Communication(new BindCallBack() {
                            @Override
                            public void onServiceConnected() {
                                try {
                                    // Created per connection and captured by the callback, so
                                    // chunks from separate clicks are buffered separately.
                                    final List<String> jsonArray = new ArrayList<>();
                                    myCommunication.request(drivingList.get(i).getString("Ip"),json.toString(), new IResponseCallback() {
                                        @Override
                                        public String getResponseResult(String string) {
                                            if (null!=string) {
                                                Message msg=handler.obtainMessage();
                                                // Replies can arrive in several chunks. Each one is
                                                // buffered until a chunk ending in "@@#@" marks the
                                                // end, and then all chunks are joined in arrival
                                                // order.
                                                jsonArray.add(string);
                                                String data="";
                                                if(string.endsWith("@@#@")){
                                                    // This loop's i shadows the clicked position i; here
                                                    // it only walks the buffered chunks.
                                                    for(int i=0;i<jsonArray.size();i++){
                                                        data+=jsonArray.get(i);
                                                    }
                                                    try {
                                                        // The joined reply must hold a "phone_ip" object
                                                        // with "userPhone" and "ipadddress". If it does not,
                                                        // the buffer is dropped and nothing is saved or sent
                                                        // to the handler.
                                                        JSONObject userPhone =new JSONObject(data).getJSONObject("phone_ip");
                                                        phone = userPhone.getString("userPhone");
                                                        // Overwrites the IP read from the clicked row with
                                                        // the IP the client reported, and that reported IP
                                                        // is used for every save and for the handler message
                                                        // below.
                                                        phoneIp = userPhone.getString("ipadddress");
                                                        Log.e("VDG","icb中获取到的ip地址:"+phoneIp);
                                                        ContactUtils.getInstace().saveAllIp(phoneIp);
                                                        ContactUtils.getInstace().saveUserIp(phone,phoneIp);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        jsonArray.clear();
                                                        return null;
                                                    }
                                                    Log.e("Tag","userPhone:"+phone);
                                                    ContactUtils.getInstace().sendDriving(phoneIp,phone);

                                                    if(data.length()>0)
                                                        ContactUtils.getInstace().saveContact(phoneIp,data , 1);
                                                    // The handler receives what 100, arg1 1 and the
                                                    // reported IP in obj.
                                                    msg.obj = phoneIp;
                                                    msg.what = 100;
                                                    msg.arg1 = 1;
                                                    handler.sendMessage(msg);
                                                    // Cleared after a full reply so the next reply on
                                                    // the same connection starts from an empty buffer.
                                                    jsonArray.clear();
                                                }
                                            }else {
                                                Log.e("Tag","数据为空");
                                            }
                                            return null;
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onServiceDisconnected() {

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("Tag","用户的ip地址"+drivingList.get(i));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
                // Runs on every row click, even with an empty list or a failed lookup, moving the
                // pager back to page 0.
                if(pager !=null){
                    pager.setCurrentItem(0);
                }
            }
        });


    }


    /**
     * 从已保存的IP中去掉所选择的IP并刷新列表
     */
    public void getCallBack(ChangeDrivigList changeDrivigList) {

        drivingList = new ArrayList<>();
        ip_address = changeDrivigList.changeListData();
       List<String> allUserIp=ContactUtils.getInstace().getAllIp();

        if(allUserIp!=null && allUserIp.size()>0 ){
            // Walking backward keeps the remaining indexes valid while removing, and removes every
            // copy of the chosen IP, not just the first.
            for (int i = allUserIp.size() - 1; i >= 0; i--) {
                if(ip_address.equals(allUserIp.get(i))){
                   allUserIp.remove(i);
                }
            }
            setListViewAdapter();
        }
    }

}
