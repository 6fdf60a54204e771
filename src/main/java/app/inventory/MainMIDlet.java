/*
 * Loads the channel settings, records in firstInit whether a channel name was found, and shows the
 * shared canvas. The lifecycle callbacks pass show and hide events to that canvas depending on its
 * paused state, and quit shuts the application down through the stored instance.
 */
package app.inventory;

import app.media.ChannelLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口类，管理应用生命周期
 * <p>
 * 构造时加载渠道配置，并将主画布设为当前显示。
 */
public class MainMIDlet extends MIDlet {

    /** 单例实例，供各模块全局访问 */
    public static MainMIDlet instance;
    /** 主渲染画布，承载游戏所有视觉输出与交互 */
    public static Utils canvas = new Utils();
    /** 渠道名非空时为 true */
    public static boolean firstInit;

    /**
     * 构造方法，完成游戏核心对象的初始化
     */
    public MainMIDlet() {
        if (canvas == null) {
            canvas = new Utils();
        }

        instance = this;

        ChannelLoader.loadChannel();
        // loadChannel's result is not checked, so firstInit only tells whether a non-empty name
        // was read, not whether the whole file loaded.
        if (ChannelLoader.channelName.length() == 0) {
            firstInit = false;
        } else {
            firstInit = true;
        }
        canvas.started = true;
        Display.getDisplay(this).setCurrent(canvas);
    }

    /*
     * 应用启动或恢复时触发。
     * 仅当画布状态为 102 时调用画布的显示逻辑。
     */
    public void startApp() {
        if (canvas != null && Utils.appState == Utils.STATE_PAUSED) {
            canvas.showNotify();
        }
    }

    /*
     * 应用退到后台时触发。
     * 仅当画布状态不为 102 时调用画布的隐藏逻辑。
     */
    public void pauseApp() {
        if (canvas != null && Utils.appState != Utils.STATE_PAUSED) {
            canvas.hideNotify();
        }
    }

    /*
     * 游戏销毁事件，此处为空实现。
     */
    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
        // Billing state is cleared only while the canvas has an active game.
        if (canvas != null && canvas.activeGame != null) {
            GameWorld.billing = null;
        }
    }
}
