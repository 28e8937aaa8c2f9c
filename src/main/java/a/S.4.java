package a;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏MIDLET的主类，包含启动游戏引擎
 */
public final class S extends MIDlet {
    /** 主游戏屏幕 */
	private static GameScreen screen;
    /** 游戏显示 */
	private static Display display;

	/** 启动函数 */
	public final void startApp() {
        // 设置主屏幕为当前屏幕
		display.setCurrent(screen);
        // 设置是否暂停
        GameScreen.paused = false;
	}

	/** 暂停函数 */
	public final void pauseApp() {
        // 调用当前屏幕的暂停提示函数
		screen.hideNotify();
        // 告诉母程序暂停运行
		notifyPaused();
        // 设置是否暂停
        GameScreen.paused=true;
	}

	/** 停止运行主函数 */
	public final void destroyApp(boolean isDestroyed) {
        // 如果主屏幕存在
		if (screen != null) {
            // 释放资源
			GameScreen.release();
		}
        // 置空屏幕
		screen = null;
        // 如果显示存在
		if (display != null) {
            // 置空
			display.setCurrent(null);
		}
        // 置空显示
		display = null;
        // 告诉母程序结束运行
		notifyDestroyed();
	}

	/** 游戏构造函数 */
	public S() {
        // 设置显示
		display = Display.getDisplay(this);
		// The game thread starts only after GameScreen is built, so a failing constructor leaves
		// screen null and no thread running. The exception is caught, so the MIDlet is still
		// created, and destroyApp checks screen for null.
		try {
            // 设置主屏幕
			screen = new GameScreen(this);
            // 启动游戏循环线程
            GameScreen.gameThread.start();
		} catch (Exception e) {
            // 异常
			e.printStackTrace();
		}
	}
}
