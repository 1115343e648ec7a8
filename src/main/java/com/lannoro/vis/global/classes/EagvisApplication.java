/*
 * Application class that stores itself as a process-wide instance, installs CrashManager and
 * starts a background update check when created. The update check sends the app's short process
 * name and version to UPDATE_URL, reads a JSON reply and, if it carries a download link, posts a
 * notification whose intent starts a service with that link. The other methods are helpers that
 * read on demand: the version type from manifest meta-data, a ComponentName built from it, a Wi-Fi
 * MAC based device ID, device and crash details gathered into exceptionInfos for a text report,
 * and a custom toast.
 */
package com.lannoro.vis.global.classes;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoro.telephone.R;
import com.lannoro.vis.global.utils.CrashManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EagvisApplication extends Application {

    public static final String TAG = "newClient";

    /**
     *  取得本进程Application
     * */
    private static EagvisApplication instance;
    public static EagvisApplication getInstance() {
        return instance;
    }


    /**
     *  版本类型
     *
     * 三个可选值 
     *
     *   "system"  多进程版本（默认）
     *
     *   "single"  单进程版本
     *   "launcher" 自绘图标，为launcher打开单进程版本
     * */
    public String getVersionType(){
        String versionType;
        try{
            // If the manifest has no meta-data block, metaData is null and the exception path also
            // yields "system".
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionType=applicationInfo.metaData.getString("eagvis_version_type", "system");
        }catch (Exception exception){
            versionType = "system";
            exception.printStackTrace();
        }
        return versionType;
    }

    /**
     *  根据完整类路径生成ComponentName
     * */
    public ComponentName convertComponetName(String wholeClassPath){

        String strPackageName = "";
        String versionType = EagvisApplication.getInstance().getVersionType();
        // For "system" or empty, the package is the class path without its last segment: "a.b.C"
        // splits into a, b, C, the class suffix ".C" has length 2, and substring(0, 5 - 2) gives
        // "a.b". "single" and "launcher" use this app's own package. Any other value leaves the
        // package empty, while the class name is always the full path.
        if (versionType.equals("") || versionType.equals("system")){
            String []strPackage = wholeClassPath.split("\\.");
            String strClassName = "." + strPackage[strPackage.length - 1];
            strPackageName = wholeClassPath.substring(0,wholeClassPath.length() - strClassName.length());
        }else if(versionType.equals("single") || versionType.equals("launcher")){
            strPackageName = EagvisApplication.getInstance().getPackageName();
        }

        return new ComponentName(strPackageName,wholeClassPath);
    }

    public enum EXTRA_INFO{
        SEARCH_RECORDS ,
        OPPERATION_RECORDS
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before CrashManager and the update thread run so that getInstance already returns
        // this object for any code they start.
        instance = this;
        CrashManager.getInstance(this);
        checkUpdateInfo();
    }


    public String getDeviceID() {
        String localDeviceID="";
        WifiManager wifi = (WifiManager) EagvisApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // When the MAC is null, the ID stays the empty string.
        String mac = info.getMacAddress ();
        if (mac != null) {localDeviceID = mac;}

        return localDeviceID;
    }

    /**
     *  版本更新
     *
     * */
    // 系统属性 eagvis.update_url 可把更新检查指向别的服务器
    static String UPDATE_URL = System.getProperty("eagvis.update_url", "https://update.example/app/index.php?");
    private void checkUpdateInfo() {
        Runnable runOpenUrl = new Runnable() {
            @Override
            public void run() {

                String sVersion = "";
                String sVersionCode = "";
                String sUrlUpdate = "";
                String sAppname = "";
                String sAppLableName = "";

                // Any failure reading package data ends the check before a network request is
                // made.
                try{

                    PackageManager packageManager = EagvisApplication.getInstance().getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(EagvisApplication.getInstance().getPackageName(), 0);
                    //获取相对应的资源ID
                    int labelRes = packageInfo.applicationInfo.labelRes;
                    //获得String资源
                    sAppLableName  = getResources().getString( labelRes );
                    //版本名称
                    Log.i(EagvisApplication.TAG,"versionName："+packageInfo.versionName);
                    //版本号
                    Log.i(EagvisApplication.TAG,"versionCode："+packageInfo.versionCode);
                    //进程名
                    Log.i(EagvisApplication.TAG,"应用名字："+packageInfo.applicationInfo.processName);
                    Log.i(EagvisApplication.TAG,"应用显示名字："+sAppLableName);


                    sVersionCode = Integer.toString(packageInfo.versionCode);
                    sVersion = packageInfo.versionName;
                    sAppname = packageInfo.applicationInfo.processName;
                    // Only the last segment of the process name is sent, so a process "a.b.app" is
                    // reported as "app".
                    String[] sTemp = sAppname.split("\\.");
                    sAppname = sTemp[sTemp.length - 1];


                }
                catch (PackageManager.NameNotFoundException e) {
                    Log.i(EagvisApplication.TAG,"应用信息异常："+e);
                    return;
                }catch (Exception e){
                    Log.i(EagvisApplication.TAG,"应用信息异常："+e);
                    return;
                }

                try {

                    // versionCode always converts to a string, but versionName can be null, in
                    // which case both fall back to "0" and "0.0.1".
                    if(sVersionCode==null ||sVersion==null){
                        sVersionCode="0";
                        sVersion="0.0.1";
                    }

                    URL url = new URL(UPDATE_URL+"APPNAME="+sAppname+"&VERSIONCODE="+sVersionCode+"&VERSIONNAME="+sVersion);

                    URLConnection conn = url.openConnection();
                    conn.setDoInput(true);
                    // Connect and read each give up after 8000 ms. A timeout lands in the catch
                    // below and only logs.
                    conn.setReadTimeout(8000);
                    conn.setConnectTimeout(8000);

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer data = new StringBuffer();
                    String line;
                    // Lines are joined without separators, which is enough for a single JSON
                    // object.
                    while ((line = br.readLine()) != null) {
                        data.append(line);
                    }
                    br.close();

                    JSONObject jsonObject = new JSONObject(data.toString());
                    // The reply must contain "http" and "info". A missing key throws and the check
                    // ends with a log line. An empty "http" after trimming means there is nothing
                    // to offer.
                    sUrlUpdate = jsonObject.getString("http").trim();


                    Log.i(EagvisApplication.TAG,"远程版本："+jsonObject.getString("info"));
                    Log.i(EagvisApplication.TAG,"升级链接："+jsonObject.getString("http"));

                    if(sUrlUpdate.length() > 0) {

                        JSONObject jsForIntent = new JSONObject();
                        jsForIntent.put("UPDATE_URL",sUrlUpdate);
                        jsForIntent.put("APPLABEL_NAME",sAppLableName);

                        NotificationManager manager = (NotificationManager)EagvisApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(EagvisApplication.getInstance());
                        mBuilder.setContentTitle("更新 Eagvis ...")
                                .setContentText(sAppLableName + "有新版本可下载！")
                                .setContentIntent(getDefalutIntent(jsForIntent))
                                .setTicker("更新 Eagvis 应用")//全屏显示的小黄条
                                .setWhen(System.currentTimeMillis())
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setAutoCancel(true)//设置这个标志当用户单击面板就可以让通知将自动取消
                                .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                                .setDefaults(Notification.DEFAULT_VIBRATE)//使用当前的用户默认设置添加振动效果
                                .setSmallIcon(R.mipmap.ic_launcher_yxtelephone);//设置通知小ICON
                        // The fixed ID 2017 makes a later update notice replace an earlier one
                        // instead of stacking.
                        manager.notify(2017, mBuilder.build());
                    }

                }catch (Exception e){
                    Log.i(EagvisApplication.TAG,"异常："+e);
                }
            }
        };

        // Runs on its own thread because Android forbids network access on the main thread;
        // onCreate does not wait for it.
        Thread mThread = new Thread(runOpenUrl);
        mThread.start();
    }



    /**
     * Formats local time into file-name-safe text for crash logs.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private PendingIntent getDefalutIntent(JSONObject jsonObject){
        Intent mIntent = new Intent();
        // The intent starts the service registered for this action, carrying the update JSON (link
        // and app label) as a string extra.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mIntent.setAction("com.lannoro.vis.services.applicationservice");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);

        mIntent.putExtra("UPDATE_JSONSTRING",jsonObject.toString());
        Log.i(EagvisApplication.TAG,"传值："+jsonObject.toString());

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the newest JSON.
        return PendingIntent.getService(EagvisApplication.getInstance(),1,mIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * 用来存储错误信息
     */
    private Map<String, String> exceptionInfos = new HashMap<String, String>();

    public void collectDeviceInfo(){
        try {
            PackageManager pckManager = EagvisApplication.getInstance().getPackageManager();
            PackageInfo pckInfo = pckManager.getPackageInfo(EagvisApplication.getInstance().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pckInfo != null) {
                String versionName = pckInfo.versionName == null ? "null" : pckInfo.versionName;
                String versionCode = pckInfo.versionCode + "";
                exceptionInfos.put("versionName", versionName);
                exceptionInfos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(EagvisApplication.TAG, "an error occured when collect package info", e);
        }

        //反射机制
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                exceptionInfos.put(field.getName(), field.get(null).toString());
                Log.d(EagvisApplication.TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e(EagvisApplication.TAG, "an error occured when collect crash info", e);
            }
        }
    }

    /**
     * Builds a report of one key=value line per collected entry, each ending in CRLF, followed by
     * the stack trace of ex and then of each nested cause in turn.
     */
    public void uploadException(Throwable ex){


        StringBuffer sbException = new StringBuffer();

        //遍历所有的错误信息
        for (Map.Entry<String, String> entry : exceptionInfos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sbException.append(key + "=" + value + "\r\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sbException.append(result);

        try {
            Log.e(EagvisApplication.TAG,"提交异常信息到云端");
        } catch (Exception e) {
            Log.e(EagvisApplication.TAG,"上传云端失败，写入本地");
            saveExceptionInfo(sbException);
        }

    }

    private void saveExceptionInfo(StringBuffer sbExInfos){
        // 使用时间戳来区分文件
        long timesamp = System.currentTimeMillis();
        String time = formatter.format(new Date());
        // The millisecond stamp after the second-level time keeps two crashes within the same
        // second in separate files.
        String fileName = "crash-" + time + "-" + timesamp + ".log";

        try {
            // Nothing is written when external storage is not mounted; the report is then lost.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = "/sdcard/eagvis_crash/";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(path + fileName);
                // getBytes uses the platform default charset for the report text.
                fos.write(sbExInfos.toString().getBytes());
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * timeLength goes straight to Toast.setDuration, so it takes the Toast length constants. The
     * icon is added after the text at index 0, so it appears to the left of the text.
     */
    public static  void EagToast (String strText,int timeLength){

        final Context ctt = EagvisApplication.getInstance().getApplicationContext();

        LinearLayout layout = new LinearLayout(ctt);


        TextView text= new TextView(ctt);
        text.setText(strText);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        text.setGravity(Gravity.CENTER_VERTICAL );
        // The text row is 32 dp high, the same as the 32 dp square icon next to it.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, dip2px(ctt,32));
        text.setLayoutParams(lp);

        ImageView imageView = new ImageView(ctt);
        imageView.setImageResource(R.mipmap.ic_launcher_libraries);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(dip2px(ctt,32),dip2px(ctt,32));
        imageView.setLayoutParams(ll);

        layout.addView(text);
        layout.addView(imageView,0);

        layout.setPadding(dip2px(ctt,4), dip2px(ctt,2), dip2px(ctt,10), dip2px(ctt,2));

        ShapeDrawable shapeDrawable = new ShapeDrawable();
        Shape shape = new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(Color.parseColor("#778899"));
                RectF rectF = new RectF();
                // Uses the layout's size at draw time, so the rounded background follows the
                // toast's laid-out size, with its height extended by 2 dp.
                rectF.set(0,0,layout.getWidth(),layout.getHeight()+dip2px(ctt,2));
                canvas.drawRoundRect(rectF,dip2px(ctt,2),dip2px(ctt,2),paint);
            }
        };
        shapeDrawable.setShape(shape);
        // setBackground exists only from API 16, so older devices show the toast without the
        // rounded background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(shapeDrawable);
        }

        Toast toast =new Toast(ctt);
        toast.setDuration(timeLength);
        toast.setView(layout);
        toast.show();

    }

    /**
     * Multiplies by screen density and adds 0.5 so the int cast rounds to the nearest pixel: at
     * density 1.5, 5 dp gives 7.5 + 0.5 = 8 px.
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }



}
