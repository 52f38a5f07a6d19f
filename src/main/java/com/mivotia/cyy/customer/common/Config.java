/*
 * Central paths and file names for the app's local storage on external storage. Everything lives
 * under one app directory, and the database location is derived from it.
 */
package com.mivotia.cyy.customer.common;

import android.os.Environment;

/**
 * 全局配置：本地文件目录及文件名
 */
public class Config {
	// 软件在SD卡上的目录
	public static final String SOFT_DIR = Environment.getExternalStorageDirectory()
			.getPath() + "/mivotia_customer";
	// 同一目录，以分隔符结尾
	public static final String SOFT_PATH = SOFT_DIR + "/";

	// 加密保存的用户信息、车辆、限行信息、停车位置记录
	public static final String USERINFO_FILENAME = "userinfo.dat";
	public static final String USERCARLIST_FILENAME = "usercarlist.dat";
	public static final String LIMITEDINFO_FILENAME = "limitedinfo.dat";
	public static final String PACKINGEDIT_FILENAME = "packingedit.dat";
	// 头像图片
	public static final String USERHEADICON_FILENAME = "headicon.png";

	// 天气图标在assets中的目录
	public static final String WEATHERICON_BASE_DIR = "weathericon";

	// 本地数据库，退出登录时置空
	public static String DATABASE_PATH = SOFT_PATH;
	/**
	 * Built once from SOFT_PATH when the class loads, so assigning DATABASE_PATH afterwards leaves
	 * this full name unchanged; both fields are non-final and can be reassigned at runtime.
	 */
	public static String DATABASE_FULL_NAME = SOFT_PATH + "customer.db";
}
