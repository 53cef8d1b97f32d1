/*
 * Static setting the app sets; tests show it picks the close button size.
 */
package com.alvelin;

public class AlveLinManager {
	/**
	 * 关闭按钮图片尺寸，3 为高密度屏幕用的大图，由应用设置
	 */
	public static int pngSize;
}
