package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 状态 15 / selection 7 的面板。原代码缺失，且没有任何地方进入状态 15：
// 这里只保留调用方（GameWorld.updateFrame / render）要求的形状，按键即关闭菜单。
public final class ItemPanel extends InventoryMenu {

	public ItemPanel(GameWorld gw) {
		super(gw);
	}

	final void paint(Graphics g) {
		game.dirtyFlags = 0;
	}

	final void handleInput(int key, int pointer) {
		// Any pointer event or one of these key codes clears keys, restores the HUD and closes.
		if(pointer != 0 || key == -7 || key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
			view.clearKeys();
			game.hideHud = false;
			close();
			return;
		}
		// Any other key only keeps selection 7 and sets a redraw bit.
		selection = 7;
		game.dirtyFlags |= 1;
	}
}

// vim: tabstop=4 softtabstop=0 noexpandtab shiftwidth=4 nocindent smartindent autoindent
