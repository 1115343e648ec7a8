/*
 * Shows an incoming-call strip over other apps and takes it down when the call ends, driven by
 * start intents. onStartCommand reads the caller IP, number and name, plus an optional stop
 * marker, from the extras. A start without the marker and with no window up builds the overlay in
 * reciveCommadToShowWindow, and a MOBILE_STOP marker calls hideWindow. The accept and reject
 * buttons each send a one-pair JSON command to the caller IP through a Communication link, and
 * reject also removes the window itself. windowManager, popupView, timer and isCloseWindown are
 * shared by these paths, so hideWindow must run before another overlay can appear.
 */
package com.lannoro.telephone.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import com.lannoro.telephone.R;
import com.lannoro.telephone.utils.CommandUtils;
import com.lannoro.vis.common.BindCallBack;
import com.lannoro.vis.common.Communication;
import com.lannoro.vis.common.IResponseCallback;

import org.json.JSONObject;

public class shoWindowService extends Service {

    private Communication communication;
    private WindowManager windowManager;
    private View popupView;
    private Chronometer timer;

    private View.OnClickListener listener;
    public boolean isCloseWindown = false;

    public shoWindowService() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Any extra may be absent and come back null. Only mobileStop is tested; the other
            // extras go straight into the overlay text and the command target.
            String call_ip = intent.getStringExtra("call_ip");
            String incoming_number = intent.getStringExtra("incoming_number");
            String mobile_stop = intent.getStringExtra("mobileStop");
            String incoming_name = intent.getStringExtra("incoming_name");

            // A non-null windowManager means an overlay is already up, so repeat start intents do
            // not add a second window; a stop intent adds none.
            if (windowManager == null && mobile_stop == null){//来电拨打
                reciveCommadToShowWindow(call_ip,incoming_number,incoming_name);
            }

            // A stop extra with any other value matches neither branch and is ignored.
            if (mobile_stop != null && mobile_stop.equals(CommandUtils.MOBILE_STOP)){//来电结束
                hideWindow();
            }
        }

        // The default start result lets the system restart the service with a null intent, which
        // the check above absorbs.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void reciveCommadToShowWindow(final String call_ip, String incoming_number,final String incoming_name){

        // One listener serves both buttons and branches on the clicked view's id, using the
        // captured call_ip as the command target.
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.but_allow) {
                    // The accept command is a single pair, EAGVIS mapped to answerRingingCall,
                    // serialized when the link connects.
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(CommandUtils.EAGVIS, CommandUtils.ANSWERNUMBER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (call_ip != null) {
                        // A new Communication is made on each click, and the request is sent only
                        // from onServiceConnected, with the reply ignored. When call_ip is null
                        // nothing is sent, but the click still carries on.
                        communication = new Communication(new BindCallBack() {
                            @Override
                            public void onServiceConnected() {
                                communication.request(call_ip, jsonObject.toString(), new IResponseCallback() {
                                    @Override
                                    public String getResponseResult(String jsonResult) {
                                        return null;
                                    }
                                });
                            }
                            @Override
                            public void onServiceDisconnected() {

                            }
                        });
                    }

                    // The chronometer is fetched again from the overlay and its base reset to the
                    // current elapsed time, so it counts the call length from the moment of
                    // acceptance.
                    if (timer != null) {
                        timer = ((Chronometer) popupView.findViewById(R.id.dial_time));
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.setVisibility(View.VISIBLE);
                        timer.start();
                    }
                } else if (id == R.id.but_refuse) {
                    // Reject builds the same single pair with rejectCall and sends it the same
                    // way.
                    final JSONObject json = new JSONObject();
                    try {
                        json.put(CommandUtils.EAGVIS, CommandUtils.REJECTCALL);//rejectCall
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (call_ip != null) {
                        communication = new Communication(new BindCallBack() {
                            @Override
                            public void onServiceConnected() {
                                communication.request(call_ip, json.toString(), new IResponseCallback() {
                                    @Override
                                    public String getResponseResult(String jsonResult) {
                                        return null;
                                    }
                                });
                            }

                            @Override
                            public void onServiceDisconnected() {

                            }
                        });
                    }
                    if (timer != null) {
                        timer.stop();
                    }
                    // Reject removes the overlay here and sets isCloseWindown so hideWindow will
                    // not remove the same view twice. windowManager stays set, so no new overlay
                    // appears until a stop intent runs hideWindow.
                    windowManager.removeViewImmediate(popupView);
                    isCloseWindown = true;
                }
            }
        };

        // Assigning windowManager here is what tells onStartCommand that an overlay is showing.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

        // TYPE_SYSTEM_ALERT draws above other apps and needs the overlay permission.
        // FLAG_NOT_FOCUSABLE leaves key input to the window behind. Bottom-centre gravity with
        // zero offsets and full width pins the strip to the bottom edge.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;// 设置图片格式
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//不获取焦点
        wmParams.gravity = Gravity.BOTTOM | Gravity.CENTER;  //屏幕底部的中间
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height =  WindowManager.LayoutParams.WRAP_CONTENT;

        popupView = LayoutInflater.from(this).inflate(R.layout.view_choice_yxtelephone, null);

        // The number and name may be null, and TextView shows a null text as empty.
        windowManager.addView(popupView, wmParams);
        ((TextView)popupView.findViewById(R.id.tv_request_info)).setText(incoming_number);

        // The stop in hideWindow and in the reject branch acts on this timer from the current
        // overlay.
        timer = (Chronometer) popupView.findViewById(R.id.dial_time);

        ((TextView)popupView.findViewById(R.id.call_name)).setText(incoming_name);

        popupView.findViewById(R.id.but_allow).setOnClickListener(listener);
        popupView.findViewById(R.id.but_refuse).setOnClickListener(listener);
    }

    public void hideWindow(){

        // removeViewImmediate throws for a view that is not attached. So removal runs only when a
        // view was shown and reject has not already taken it off.
        if (popupView != null && !isCloseWindown && windowManager != null){
            windowManager.removeViewImmediate(popupView);
        }

        // Clearing windowManager and the flag returns the service to idle, so the next start
        // intent can build a fresh overlay.
        windowManager = null;
        isCloseWindown = false;
        if (timer != null) {
            timer.stop();
        }
    }
}
