/*
 * Collects the fixed strings the telephone code exchanges: JSON keys and command values for
 * requests, separators, intent markers and action names. Each is matched as an exact string, so a
 * changed value must change everywhere it is matched.
 */
package com.lannoro.telephone.utils;

/**
 * 车机和手机相互发送、接受指令
 */
public class CommandUtils {
    /** 分隔符 */
    public static final String FILTERCONTACT = "####";
    public static final String FILTERRECORD = "@@#@";
    public static final String CHARSEQUENCE= "charsequence";
    public static final String PHONE_ONE = "PHONE_ONE";
    public static final String PHONE_RECORD = "PHONE_RECORD";
    public static final String PHONE_SEARCH = "PHONE_SEARCH";
    public static final String LOCATION = "LOCATION";
    /**
     * EAGVIS is the key under which each outgoing command names its action, such as ANSWERNUMBER,
     * REJECTCALL, PHONE_ONE or LOCATION.
     */
    public static final String EAGVIS = "EAGVIS";
    public static final String ANSWERNUMBER = "answerRingingCall";
    public static final String REJECTCALL = "rejectCall";
    /**
     * These keys carry the target number alongside a PHONE_ONE or LOCATION command.
     */
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String LOCATION_NUMBER = "LocationNumber";
    /** 在线的用户IP */
    public static final String ONLINE = "online";
    /** 下线的用户IP */
    public static final String OFFLINE = "offline";
    /** 来电IP */
    public static final String COMCALLING_IP = "ring_ip";
    /** 手机来电 */
    public static final String MOBILE_CALL = "MOBILE_CALL";
    /**
     * Compared with the mobileStop intent extra to close the incoming-call overlay.
     */
    public static final String MOBILE_STOP = "MOBILE_STOP";


    /** 注册广播接受者 */
    public static final String REGISTERACTION = "com.lannoro.telephone";
    public static final String ACTION = "com.lannoro.vis.receiver";

    public static final String SHARED_FILENAME = "LannoroTelSettings";
}
