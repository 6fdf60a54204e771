package billing.shop;

/**
 * 计费商城配置的替身（stand-in），不是真正的计费 SDK。
 * <p>
 * feeTexts[0] 每行对应一个产品，是以 '/' 分隔的 feeTexts[1] 行号（'#a'/'#b' 开头的只在已发过短信/有赠送时使用）；
 * feeTexts[1] 是资费提示的文字片段。
 */
public final class ShopConfig {

    public static String[] feeTexts = {
            "0/1/#a2\n3/1\n4/1\n5/1\n6/1\n7/1\n8/1\n9/1\n10/1\n11/1",
            "正版激活：激活后可继续全部剧情。\n确认购买吗？\n（您已发送过短信）\n原地复活：满血满蓝复活，并赠送2次复活。\n飞行：可按0键飞行到已去过的地方。\n升级礼包：立即提升等级。\n金钱礼包：立即获得大量金钱。\n地图武器：获得本地图的神秘武器。\n地图宝箱：打开本地图的宝箱。\n限量苍炎套装：获得全套苍炎装备。\n合成装备：解锁此合成配方。\n惊喜打折：商店购买价格减半。" };

    public static int basePrice = 20;

    public static int giftCount = 0;

    private ShopConfig() {
    }
}
