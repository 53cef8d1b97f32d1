/*
 * Log tag constant, used by the adapter's error log.
 */
package com.alvelin.util;

public class AlveLinUtil {
	/**
	 * 日志标签
	 */
	public static final String ALVELIN = "AlveLin";
}
