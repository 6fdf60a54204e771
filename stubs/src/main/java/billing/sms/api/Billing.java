package billing.sms.api;

import javax.microedition.midlet.MIDlet;

/**
 * 短信计费服务的替身（stand-in），不是真正的计费 SDK。
 * <p>
 * 只提供游戏调用到的成员：短信指令前缀与号码、设备与渠道标识、按价格查询产品。
 * 标识取自 JAD/系统属性，未设置时为空串；它本身从不扣费，发送由 SmsSender 替身负责并回答未付费。
 */
public class Billing {

    private static MIDlet midlet;

    public Billing(MIDlet owner) {
        midlet = owner;
    }

    /** 0 = 短信指令模式（游戏按指令拼短信），1 = 按价格查询产品，其它 = 跳过 */
    public static int getMode() {
        return 0;
    }

    /** [0] 指令前缀，[1] 发送号码 */
    public static String[] getCommand(int kind) {
        return new String[] { property("Billing-Command"), property("Billing-Address") };
    }

    public static String getDeviceId() {
        return property("Billing-Device");
    }

    public static String getSubscriberId() {
        return property("Billing-Subscriber");
    }

    public static String getChannelId() {
        return property("Billing-Channel");
    }

    public static String getVersion() {
        return property("MIDlet-Version");
    }

    public static String getGameId() {
        return property("MIDlet-Name");
    }

    /** 按价格与运营商查询产品：[0] 产品代码，[1] 发送号码 */
    public String[] getProduct(int price, int operatorId) {
        return new String[] { new StringBuffer().append(operatorId).append(price).toString(), property("Billing-Address") };
    }

    private static String property(String key) {
        String value = midlet == null ? null : midlet.getAppProperty(key);
        return value == null ? "" : value;
    }
}
