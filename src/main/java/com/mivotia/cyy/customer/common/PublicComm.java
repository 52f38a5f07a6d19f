/*
 * Gathers app-wide helpers: static session fields such as the user id that
 * RequestByHttpPost.doPost adds to every request, date and money formatting, regex checks,
 * EditText length and character limits, image access by file, asset or path, and JSON reads from
 * streams. The stream helpers all go through streamToString, which reads the stream to the end and
 * closes it, so each stream serves one call. Info strings are written through writeFileWithEncode
 * and read back through readFileWithDecode. That pair applies MixCenter.EnData and
 * MixCenter.DecodeData to files under Config.SOFT_DIR.
 */
package com.mivotia.cyy.customer.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.widget.EditText;

import com.mivotia.cyy.customer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class PublicComm {
	// 初始化全局变量--start
	public static String limitedinfo;
	public static String limitedcarinfo;
	/**
	 * Stays -1 until set elsewhere; doPost sends it as customerId on every request, so -1 goes out
	 * when no id has been stored.
	 */
	public static int appUserId = -1;
	public static String nickName = "";
	public static String tel = "";
	public static String genderTxt = "";
	public static boolean isxianhao = false;
	public static boolean isLogin = false;//是否已经登录过了
	public static Activity mainactivity;
	public static List<Activity> la;
	public static int nowweek = -1;
	public static boolean hasInitMain = false;// 标记mainActivity是否加载完成了
	// 初始化全局变量--end

	/**
	 * 获取当前日期的字符串
	 * 
	 * @return
	 */
	public static String getDateString() {
		return getDateStringFormat(new Date(), "yyyy-MM-dd");
	}

	/**
	 * 获取明天日期的字符串
	 * 
	 * @return
	 */
	public static String getDateString_tomorrow() {
		Date date = new Date();//取时间  
		Calendar calendar = Calendar.getInstance();  
		calendar.setTime(date);   
		// Calendar.add rolls over month and year ends, so the last day of a month yields the 1st
		// of the next.
		calendar.add(Calendar.DATE, 1);//把日期往后增加一天.整数往后推,负数往前移动  
		date = calendar.getTime(); //这个时间就是日期往后推一天的结果  
		return getDateStringFormat(date, "yyyy-MM-dd");
	}
	
	private static String getDateStringFormat(
			final Date newDate, final String dateformat) {
		// A new formatter per call keeps SimpleDateFormat's mutable state out of shared use; it
		// formats in the default locale and time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(dateformat);
		String date = sDateFormat.format(newDate);
		return date;
	
	}
	/**
	 * 正则表达式通用判断
	 * 
	 * @param str
	 * @param regstr
	 * @return
	 */
	public static boolean isValRegex(final String str, final String regstr) {
		String strPattern = regstr;
		// The pattern is compiled on every call, and matches() requires the whole string to fit,
		// so a valid prefix alone fails.
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * 判断任意文字名字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValName(
			final String str) {
		// Accepts one or more ASCII letters, digits, underscores or CJK ideographs from U+4E00 to
		// U+9FA5; an empty string fails because of the +.
		String strPattern = "^[_A-Za-z0-9\u4E00-\u9FA5]+$";
		return isValRegex(str, strPattern);
	}
	/**
	 * 判断常用文字+符号文本
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValText(
			final String str) {
		// Same set as isValName plus the U+FE30 to U+FFA0 range, which covers fullwidth forms, and
		// the ASCII + - * signs.
		String strPattern = "^[_A-Za-z0-9\u4E00-\u9FA5|\uFE30-\uFFA0\\+\\-\\*]+$";
		return isValRegex(str, strPattern);
	}
	/**
	 * 设置输入框最大长度
	 * 
	 * @param et
	 * @param count
	 */
	public static void setETMaxLength(
			final EditText et, final int count) {
		InputFilter[] filters = new InputFilter[] {

			new InputFilter.LengthFilter(count) };
		// setFilters replaces every filter already on the field, so any earlier length or
		// character filter is dropped.
		et.setFilters(filters);
	
	}

	/**
	 * 设置字母+数字+中文输入控制
	 * 
	 * @param et
	 */
	public static void setValNameET(final EditText et) {
		// The length is fixed at 10 characters whatever the caller needs; the pattern is the one
		// isValName uses.
		InputFilter[] filters = new InputFilter[] {
				new InputFilter.LengthFilter(10) };
		et.setFilters(filters);
		String strPattern = "^[_A-Za-z0-9\u4E00-\u9FA5]+$";
		// Each call adds another MyTextWatcher, so calling this twice on one field leaves two
		// watchers attached.
		et.addTextChangedListener(new MyTextWatcher(et, strPattern));
	}
	/**
	 * 设置大部分常用符号+数字+中文输入控制
	 * 
	 * @param et
	 * @param count
	 */
	public static void setValTextET(final EditText et, final int count) {
		InputFilter[] filters = new InputFilter[] {
				new InputFilter.LengthFilter(count) };
		et.setFilters(filters);
		// Widens the name set with CJK symbols and punctuation (U+3000 to U+301E), vertical, small
		// and fullwidth form ranges, and ASCII + - * . , " ? ! : '; TitleCommon applies it with a
		// 50-character limit to the search box.
		String strPattern = "^[_A-Za-z0-9\u4E00-\u9FA5\u3000-\u301e\ufe10-\ufe19\ufe30-\ufe44\ufe50-\ufe6b\uff01-\uffee\\+\\-\\*.,\"\\?!:']+$";
		et.addTextChangedListener(new MyTextWatcher(et, strPattern));
	}

	/**
	 * 保存头像
	 * 
	 * @param bm
	 */
	public static void saveHeadIcon(
			Bitmap bm) {
		saveIcon(bm, Config.USERHEADICON_FILENAME);
	}

	/**
	 * 获取头像图片
	 * 
	 * @return
	 */
	public static Bitmap getHeadIcon() {
		return getIcon(Config.USERHEADICON_FILENAME);
	}

	/**
	 * 删除头像图片
	 * 
	 * @return
	 */
	public static boolean deleteHeadIcon() {
		return deleteIcon(Config.USERHEADICON_FILENAME);
	}

	/**
	 * 检查头像情况
	 * 
	 * @return
	 */
	public static boolean checkHeadIcon() {
		return checkIcon(Config.USERHEADICON_FILENAME);
	}

	/**
	 * 通过绝对路径获取图片
	 * 
	 * @param absopath
	 * @return
	 */
	public static Bitmap getBitmapFromAbsoPath(
			final String absopath) {
		return FileUtils.getAbsoPathBitmap(absopath);
	}

	/**
	 * These four helpers fix the directory to Config.SOFT_DIR and take only a file name; the head
	 * icon methods above are their only callers here.
	 */
	private static boolean deleteIcon(
			final String picName) {
		return FileUtils.deleteFile(Config.SOFT_DIR, picName);
	}

	private static boolean checkIcon(
			final String picName) {
		return FileUtils.checkFile(Config.SOFT_DIR, picName);
	}

	private static Bitmap getIcon(
			final String picName) {
		return FileUtils.getBitmap(Config.SOFT_DIR, picName);
	}

	private static void saveIcon(
			final Bitmap bm, final String picName) {
		FileUtils.saveBitmap(bm, Config.SOFT_DIR, picName);
	}

	/**
	 * 天气图片获取
	 * 
	 * @param fileName
	 * @param context
	 * @return
	 */
	public static Drawable getImageFromAssetsFile(
			final String fileName, final Context context) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			// The name is resolved under Config.WEATHERICON_BASE_DIR inside the app's assets, so
			// fileName a.png opens WEATHERICON_BASE_DIR/a.png.
			InputStream is = am.open(Config.WEATHERICON_BASE_DIR + "/" + fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException image stays null, so the returned drawable wraps no bitmap instead of
		// the method returning null.
		return new BitmapDrawable(image);
	}

	private boolean isAPPAvilible(
			final Context context, final String packageName) {
		// Lists every installed package with flags 0 and checks for an exact name match; a null
		// list leaves pName empty and gives false.
		final PackageManager packageManager = context
				.getPackageManager();// 获取packagemanager
		final List<PackageInfo> pinfo = packageManager
				.getInstalledPackages(0);// 获取所有已安装程序的包信息
		final List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
		// 从pinfo中将包名字逐一取出，压入pName list中
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
	}

	/**
	 * 距离显示逻辑处理
	 * 
	 * @param miles
	 * @param context
	 * @return
	 */
	public static String getDistanceString(
			final int miles, final Context context) {
		double kmile = miles;
		DecimalFormat df;
		// Above 1000 the value is divided by 1000 and shown with up to two decimals and the km
		// suffix: 1234 gives 1.23 and 2500 gives 2.5. Exactly 1000 takes the other branch and
		// shows as 1000 with the miles resource suffix.
		if (miles > 1000) {
			df = new DecimalFormat("#0.##"
					+ context.getString(R.string.km));
			kmile = ((double) miles) / 1000;
		} else {
			df = new DecimalFormat(
					"#" + context.getString(R.string.miles));
		}
		String kmiles = df.format(kmile);
		return kmiles;

	}

	/**
	 * 金额显示转换
	 * 
	 * @param d
	 * @return
	 */
	public static String getMoneyString(double d) {
		// Always two decimals with thousands grouping, so 1234567.5 gives 1,234,567.50 and 0 gives
		// 0.00; separators follow the default locale.
		DecimalFormat df = new DecimalFormat("#,##0.00");
		String st = df.format(d);
		return st;
	}
	/**
	 * 完整显示金额
	 * @param d
	 * @param context
	 * @return
	 */
	public static String getCompleteMoneyString(double d, Context context) {
		DecimalFormat df = new DecimalFormat("#,##0.00");
		String st = df.format(d);
		// Same number format as getMoneyString, wrapped between the rmbicon and rmbcontent string
		// resources.
		return context.getString(R.string.rmbicon)+st+context.getString(R.string.rmbcontent);
	}

	/**
	 * 判断手机号是否有效
	 * 
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNO(String mobiles) {
		// Exactly 11 digits with a leading 1; spaces, signs or a country prefix make it fail.
		String telRegex = "[1]\\d{10}";
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 判断密码是否有效
	 * @param pwd
	 * @return
	 */
	public static boolean matchPwd(String pwd) {
		// 6 to 20 ASCII letters or digits only, so 5 characters or any symbol fails.
		String telRegex = "^[A-Za-z0-9]{6,20}$";
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(pwd);
		return m.matches();
	}
	/**
	 * 字符串MD5加密
	 * 
	 * @param string
	 * @return
	 */
	public static String stringToMD5(String string) {
		byte[] hash;
		String outputResult = null;
		try {
			// Hashing the UTF-8 bytes keeps the digest independent of the platform charset; on
			// either exception the method returns null.
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return outputResult;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return outputResult;
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// b & 0xFF maps the signed byte to 0 through 255, so byte -1 prints as ff. Values
			// below 0x10 get a leading 0 because toHexString(10) is just a. MD5's 16 bytes
			// therefore always give 32 lowercase hex digits.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		outputResult = hex.toString();
		return outputResult;
	}
	/**
	 * 流转字符串
	 * 
	 * @param is
	 * @return
	 */
	public static String streamToString(InputStream is) {
		// InputStreamReader decodes with the platform default charset here.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			// readLine drops line terminators, so lines are joined with nothing between them: a,
			// newline, b yields ab.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed even after a read error, and whatever was read before the error
			// is still returned.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * 获取性别标志值
	 * 
	 * @param is
	 * @param isman
	 * @return
	 */
	public static String getGenderKey(InputStream is, boolean isman) {
		String returnv = "";
		JSONArray jarr;
		try {
			jarr = new JSONArray(streamToString(is));
			if (isman) {
				// Index 0 is read for isman and index 1 otherwise. The JSON must be an array of at
				// least two objects carrying itemNo; if it is not, the JSONException leaves the
				// result empty.
				returnv = jarr.getJSONObject(0).getString("itemNo");
			}else {
				returnv = jarr.getJSONObject(1).getString("itemNo");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnv;
	}
	
	/**
	 * 获取性别显示值
	 * 
	 * @param is
	 * @param isman
	 * @return
	 */
	public static String getGenderValue(InputStream is, boolean isman) {
		String returnv = "";
		JSONArray jarr;
		try {
			jarr = new JSONArray(streamToString(is));
			if (isman) {
				// Mirrors getGenderKey but reads itemCm, so getting both key and label takes two
				// separate streams of the same array.
				returnv = jarr.getJSONObject(0).getString("itemCm");
			}else {
				returnv = jarr.getJSONObject(1).getString("itemCm");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnv;
	}
	/**
	 * 流转字符串转换JSONARRAY
	 * 
	 * @param is
	 * @return
	 */
	public static JSONArray getJSON(InputStream is) {
		// Starting from an empty array means a parse failure returns an empty JSONArray rather
		// than null.
		JSONArray returnv = new JSONArray();
		JSONArray jarr;
		try {
			jarr = new JSONArray(streamToString(is));
			returnv = jarr;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnv;
	}
	
	/**
	 * 统一设置不使用触屏的EDITTEXT
	 * @param et
	 * @param isedatable
	 */
	public static void setEditable(EditText et, boolean isedatable) {
		// false hides the cursor and blocks focus from touch and key navigation, so the text shows
		// but cannot be edited; true restores all three.
		et.setCursorVisible(isedatable);
		et.setFocusable(isedatable);
		et.setFocusableInTouchMode(isedatable);
	}
	/**
	 * 获取列表最后一项中指定状态字段的值
	 * 
	 * @param is
	 * @param status
	 * @return
	 */
	public static String getJJRStatusValue(InputStream is, String status) {
		String returnv = "";
		JSONArray jarr;
		try {
			jarr = new JSONArray(streamToString(is));
			// Reads the key from the last object. An empty array gives index -1, which throws
			// JSONException, and so does a missing key; both end in an empty string.
			returnv = jarr.getJSONObject(jarr.length()-1).getString(status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnv;
	}
	
	/**
	 * 更新打包清单
	 */
	public static void updatePackingListInfo(String packinglistinfo) {
		writeFileWithEncode(Config.SOFT_DIR, Config.PACKINGEDIT_FILENAME,
				packinglistinfo);
	}
	/**
	 * 获取打包清单
	 * @return
	 */
	public static String getPackingListInfo() {
		return readFileWithDecode(Config.SOFT_DIR, Config.PACKINGEDIT_FILENAME);
	}
	/**
	 * 更新车辆信息
	 */
	public static void updateCarListInfo(String carlistinfo) {
		writeFileWithEncode(Config.SOFT_DIR, Config.USERCARLIST_FILENAME,
				carlistinfo);
	}

	/**
	 * 加密保存limited信息
	 */
	public static void updateLimitedInfo(String limitedinfo) {
		// The parameter shadows the static field of the same name, so this writes only the file
		// and leaves PublicComm.limitedinfo unchanged.
		writeFileWithEncode(Config.SOFT_DIR, Config.LIMITEDINFO_FILENAME,
				limitedinfo);
	}

	private static void writeFileWithEncode(final String filedir,
			final String filename, final String filecontent) {
		// Content passes through MixCenter.EnData before writing, and readFileWithDecode applies
		// MixCenter.DecodeData when reading, so files the getters read must be written by this
		// method.
		FileUtils.writeSDFile(filedir, filename,
				MixCenter.EnData(filecontent));

	}

	/**
	 * 更新用户信息
	 */
	public static void updateUserInfo(String userinfo) {
		writeFileWithEncode(Config.SOFT_DIR, Config.USERINFO_FILENAME,
				userinfo);
	}

	/**
	 * 获取车辆信息
	 * @return
	 */
	public static String getCarListInfo() {
		return readFileWithDecode(Config.SOFT_DIR, Config.USERCARLIST_FILENAME);
	}

	/**
	 * 读取保存的limited信息
	 * @return
	 */
	public static String getLimitedInfo() {
		return readFileWithDecode(Config.SOFT_DIR, Config.LIMITEDINFO_FILENAME);
	}

	/**
	 * 读取解密文件信息
	 * @param filedir
	 * @param filename
	 * @return
	 */
	private static String readFileWithDecode(final String filedir,
			final String filename) {
		String fis = FileUtils.readSDFile(filedir, filename);// 从文件读取加密内容
		String limitedinfo = MixCenter.DecodeData(fis);
		return limitedinfo;
	}

	/**
	 * 获取用户信息
	 * @return
	 */
	public static String getUserInfo() {
		return readFileWithDecode(Config.SOFT_DIR, Config.USERINFO_FILENAME);
	}

	// date1.getTime()与date2.getTime()返回的是long类型，为时间距1970-1-1 0:0:0的毫秒数，相减后结果除1000*60*60*24就是相差的天数。那剩下不到一天的就是时分秒毫秒，忽略。
	/**
	 * 比较两个时间相差的天数
	 * 
	 * @param endDate
	 *            结束时间
	 * @param nowDate
	 *            开始时间
	 * @return
	 */
	public static long getDatePoor(final Date endDate,
			final Date nowDate) {
		if (null == endDate) {
			return -1;
		}
		// 86,400,000 ms per day. Long division truncates toward zero, so 36 hours ahead gives 1
		// and 36 hours behind gives -1; a null endDate also returns -1.
		final long nd = 1000 * 24 * 60 * 60;
		final long diff = endDate.getTime() - nowDate.getTime();
		final long day = diff / nd;
		return day;
	}
	/**
	 * 获取本地版本号
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		// Returned only when looking up the app's own package throws NameNotFoundException.
		String version = "1.0.0.0";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}


}
