/*
 * Stand-in for a driver's phone linked to the head unit by the Eagvis communication service (no
 * phone can be had here). Whoever creates it gives its ip, Nick, own number, contacts and call
 * log; it answers the commands of utils/CommandUtils from that data, and rings and hangs up
 * through Communication.
 */
package standin;

import com.lannoro.vis.common.Communication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInPhone {

    public static final String IDLE = "IDLE";
    public static final String RINGING = "RINGING";
    public static final String OFFHOOK = "OFFHOOK";

    private final String ip;
    private final String nick;
    private final String number;
    /** number -> name */
    private final Map<String, String> contacts = new LinkedHashMap<>();
    /** numbers, newest first */
    private final List<String> callLog = new ArrayList<>();
    private String state = IDLE;

    public StandInPhone(String ip, String nick, String number) {
        this.ip = ip;
        this.nick = nick;
        this.number = number;
    }

    public StandInPhone addContact(String name, String number) {
        contacts.put(number, name);
        return this;
    }

    /** A call to or from number, now the newest in the call log. */
    public synchronized StandInPhone addCall(String number) {
        callLog.add(0, number);
        return this;
    }

    public String getIp() {
        return ip;
    }

    public String getNick() {
        return nick;
    }

    public synchronized List<String> getCallLog() {
        return new ArrayList<>(callLog);
    }

    public synchronized String getState() {
        return state;
    }

    /** Answers one command; "" when the command has no answer. */
    public synchronized String answer(String json) {
        try {
            JSONObject command = new JSONObject(json);
            switch (command.getString("EAGVIS")) {
                case "PHONE_RECORD":
                    return rows(callLog) + "@@#@";
                case "PHONE_SEARCH":
                    String charsequence = command.getString("charsequence");
                    List<String> found = new ArrayList<>();
                    for (String contact : contacts.keySet()) {
                        if (contact.contains(charsequence)) {
                            found.add(contact);
                        }
                    }
                    return rows(found) + "####";
                case "PHONE_ONE":
                    addCall(command.getString("phoneNumber"));
                    state = OFFHOOK;
                    break;
                case "answerRingingCall":
                    if (state.equals(RINGING)) {
                        state = OFFHOOK;
                    }
                    break;
                case "rejectCall":
                    if (state.equals(RINGING)) {
                        state = IDLE;
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** Someone with number calls this phone: it rings and tells the head unit. */
    public void ring(String caller) {
        synchronized (this) {
            state = RINGING;
            addCall(caller);
        }
        Communication.send("{\"EAGVIS\":\"MOBILE_CALL\",\"ring_ip\":" + JSONObject.quote(ip)
                + ",\"incoming_number\":" + JSONObject.quote(caller) + "}");
    }

    /** The call ends on the phone. */
    public void hangUp() {
        synchronized (this) {
            state = IDLE;
        }
        Communication.send("{\"EAGVIS\":\"MOBILE_STOP\",\"ring_ip\":" + JSONObject.quote(ip) + "}");
    }

    /** {"contact":[{phoneName, phoneNumber}, ...], "phone_ip":{ipadddress, userPhone}} */
    private String rows(List<String> numbers) throws JSONException {
        JSONArray contact = new JSONArray();
        for (String each : numbers) {
            String name = contacts.get(each);
            contact.put(new JSONObject().put("phoneName", name != null ? name : each)
                    .put("phoneNumber", each));
        }
        JSONObject phoneIp = new JSONObject().put("ipadddress", ip).put("userPhone", number);
        return new JSONObject().put("contact", contact).put("phone_ip", phoneIp).toString();
    }
}
