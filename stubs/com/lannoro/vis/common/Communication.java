/*
 * Stand-in for the client of the Eagvis communication service, another program on the head unit
 * that links the drivers' phones on the car's network and is not available here. The service's
 * state (linked phones, command receivers) lives in this process and is shared by every
 * Communication, as the service outlives its clients. Phones are stand-ins too (standin.StandInPhone).
 */
package com.lannoro.vis.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInPhone;

public class Communication {

    /** The service hands an answer on in pieces of at most this many characters. */
    private static final int PIECE = 1024;
    private static final int END_MARKER = 4;

    private static final Map<String, StandInPhone> phones = new LinkedHashMap<>();
    private static final Map<String, ICommandReceiver> receivers = new LinkedHashMap<>();

    /** Binds to the service; as on a device, the callback comes later on the main thread. */
    public Communication(final BindCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onServiceConnected();
            }
        });
    }

    public void registCommandReceiver(String packageName, ICommandReceiver receiver) {
        synchronized (receivers) {
            receivers.put(packageName, receiver);
        }
    }

    /**
     * Sends json to the phone linked at ip and hands its answer to callback in pieces; the last
     * piece holds the whole end marker. With no phone at ip the callback gets null.
     */
    public void request(String ip, String json, IResponseCallback callback) {
        StandInPhone phone;
        synchronized (phones) {
            phone = phones.get(ip);
        }
        if (phone == null) {
            callback.getResponseResult(null);
            return;
        }
        String answer = phone.answer(json);
        int end;
        for (int start = 0; start < answer.length(); start = end) {
            end = Math.min(start + PIECE, answer.length());
            if (answer.length() - end > 0 && answer.length() - end < END_MARKER) {
                end = answer.length() - END_MARKER;
            }
            callback.getResponseResult(answer.substring(start, end));
        }
    }

    /** One key per linked phone, its ip, whose value is the String of {"Nick": ...}. */
    public JSONObject getEagvisClients() {
        JSONObject clients = new JSONObject();
        synchronized (phones) {
            for (StandInPhone phone : phones.values()) {
                try {
                    clients.put(phone.getIp(), new JSONObject().put("Nick", phone.getNick()).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return clients;
    }

    /** A phone joins the car's network: the service broadcasts it online. */
    public static void link(Context context, StandInPhone phone) {
        synchronized (phones) {
            phones.put(phone.getIp(), phone);
        }
        broadcast(context, "online", phone.getIp());
    }

    /** A phone leaves: the service broadcasts it offline. */
    public static void unlink(Context context, String ip) {
        synchronized (phones) {
            phones.remove(ip);
        }
        broadcast(context, "offline", ip);
    }

    /** A linked phone's command reaches every registered receiver. */
    public static void send(String commandText) {
        ArrayList<ICommandReceiver> all;
        synchronized (receivers) {
            all = new ArrayList<>(receivers.values());
        }
        for (ICommandReceiver receiver : all) {
            receiver.getCommandText(commandText);
        }
    }

    private static void broadcast(Context context, String flag, String ip) {
        Intent intent = new Intent("com.lannoro.vis.receiver");
        intent.putExtra("flag", flag);
        intent.putExtra("ip", ip);
        context.sendBroadcast(intent);
    }
}
