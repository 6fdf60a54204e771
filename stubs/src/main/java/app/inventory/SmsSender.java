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

    /** 最近一次请求所显示的资费提示（GameWorld.buildFeeText），发送前请玩家确认 */
    public static String feeText;

    private GameWorld world;

    private SmsSender() {
    }

    public static SmsSender init(Utils canvas, GameWorld world) {
        if (instance == null) {
            instance = new SmsSender();
        }
        instance.world = world;
        return instance;
    }

    /** 仅供测试：让之后的发送成功（已付费）或失败（未付费） */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** 发送 count 条计费短信；未付费时返回 false */
    public boolean send(int kind, String address, String text, int count, int product, int product2) {
        feeText = world == null ? null : world.buildFeeText(product, 10)[0];
        // 计费 SDK 自己的界面：先显示资费提示，由玩家确认（左软键/确定）或取消（右软键）
        if (world == null || !DialogMenu.getInstance(world).confirm(feeText, 0)) {
            return false;
        }
        if (!paid) {
            DialogMenu.getInstance(world).showMenu("短信发送失败（未付费）", null, 2);
            return false;
        }
        sentCount += count;
        return true;
    }
}
