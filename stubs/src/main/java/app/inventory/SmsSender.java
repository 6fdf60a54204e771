package app.inventory;

/**
 * 短信发送的替身（stand-in），不会真的发送短信。
 * <p>
 * 计费是外部服务：这里每次发送都回答未付费（失败），除非测试自己调用 {@link #setPaid(boolean)}。
 */
public final class SmsSender {

    /** 已成功发送的短信条数 */
    public static int sentCount;

    private static SmsSender instance;
    private static boolean paid;

    private SmsSender() {
    }

    public static SmsSender init(Utils canvas, GameWorld world) {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    /** 仅供测试：让之后的发送成功（已付费）或失败（未付费） */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** 发送 count 条计费短信；未付费时返回 false */
    public boolean send(int kind, String address, String text, int count, int product, int product2) {
        if (!paid) {
            return false;
        }
        sentCount += count;
        return true;
    }
}
