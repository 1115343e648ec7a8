/*
 * Keeps data in one process-wide instance so screens can read it after switching: contact names by
 * number, each phone ip once in order of arrival, each phone's ip, and phone answers keyed by type
 * and ip. getInstace creates the instance lazily under the class lock.
 */
package com.lannoro.telephone.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保存联系人、手机ip等数据, 供各界面切换返回时读取; 与应用同生命周期的单例
 */
public class ContactUtils {

    private static ContactUtils instance;

    /** 号码 -> 姓名 */
    private Map<String, String> allContactName = new HashMap<String, String>();
    private List<String> allIp = new ArrayList<String>();
    /** 手机号 -> ip */
    private Map<String, String> userIp = new HashMap<String, String>();
    private String drivingIp;
    private String drivingPhone;
    /** 类型 + ip -> 手机返回的数据 */
    private Map<String, String> contacts = new HashMap<String, String>();

    /**
     * Synchronized so that two first callers cannot each build their own instance.
     */
    public static synchronized ContactUtils getInstace() {
        if (instance == null) {
            instance = new ContactUtils();
        }
        return instance;
    }

    public void saveAllContactName(String number, String name) {
        allContactName.put(number, name);
    }

    /**
     * 根据号码取姓名, 未保存过的号码返回null
     */
    public String getAllContactName(String number) {
        return allContactName.get(number);
    }

    public void saveAllIp(String ip) {
        // The contains check keeps each ip in the list once, in the order it first arrived.
        if (!allIp.contains(ip)) {
            allIp.add(ip);
        }
    }

    public List<String> getAllIp() {
        // Returns the live list, so a caller's changes show up here.
        return allIp;
    }

    public void saveUserIp(String phone, String ip) {
        userIp.put(phone, ip);
    }

    public void sendDriving(String ip, String phone) {
        drivingIp = ip;
        drivingPhone = phone;
    }

    public void saveContact(String ip, String data, int type) {
        contacts.put(type + ":" + ip, data);
    }
}
