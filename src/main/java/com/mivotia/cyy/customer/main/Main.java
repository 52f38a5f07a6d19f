/*
 * Shows the home screen: the weather, a car-wash index and the plate digits restricted from
 * driving today or tomorrow. Taps on its entries open the order, account, personal-center and
 * agreement screens. Each resume reloads user info from local storage, then starts background HTTP
 * threads for the weather and for either the car list (logged in) or the restriction digits. Each
 * thread stores the raw response in a field and posts a code through sendMsg to MyHandler, which
 * parses it on the UI thread. The logged-in path chains car list, restriction query, xianxing()
 * and the per-car check, caching its texts in PublicComm so a same-day resume can reuse them.
 */
package com.mivotia.cyy.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseActivity;
import com.mivotia.cyy.customer.common.Config;
import com.mivotia.cyy.customer.common.FileUtils;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.login.Login;
import com.mivotia.cyy.customer.order.OrderEdit;
import com.mivotia.cyy.customer.order.OrderList;
import com.mivotia.cyy.customer.personalcenter.Account;
import com.mivotia.cyy.customer.personalcenter.PersonalCenter;
import com.mivotia.cyy.customer.personalcenter.ShowHTML;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends BaseActivity implements View.OnClickListener {
	RelativeLayout rl_wodezhanghu_mainnew;
	TextView tv_wodezhanghu_mainnew;
	RelativeLayout rl_wodedingdan_mainnew;
	TextView tv_wodedingdan_mainnew;
	RelativeLayout rl_gerenzhongxin_mainnew;
	TextView tv_gerenzhongxin_mainnew;
	RelativeLayout rl_yonghubidu_mainnew;
	TextView tv_neworder_mainnew;
	TextView tv_weathering_mainnew;
	LinearLayout ll_weather_mainnew;
	TextView tv_tmp_mainnew;
	TextView tv_weather_mainnew;
	TextView tv_limitno_mainnew;
	TextView tv_limitcar_mainnew;
	TextView tv_weathericon_mainnew;
	TextView tv_xichezhishucontent_mainnew;
	
	/**
	 * Created in initControl during onCreate, on the UI thread, before onResume starts any worker
	 * thread that posts through it.
	 */
	MyHandler handler;
	Intent it_login;
	
	/**
	 * 再按一次退出的标志
	 */
	boolean isexiting = false;

	/**
	 * Text shown by MyHandler's default toast; worker threads set it before posting -1 or a
	 * failure code.
	 */
	String rv;
	String rv_carlist;
	String rv_carlimited;
	String rv_weather;
	
	/**
	 * Cars from the last car-list response, or an empty array after a car-list error; the per-car
	 * restriction check walks it.
	 */
	JSONArray jarr_carlist;
	
	// 限行数字
	int[] xianxingnumbers;
	
	/**
	 * Posted codes are the server code plus these offsets, so only a code-0 response lands on a
	 * tag: 0 + 100 = 100 for the car list, 0 + 200 = 200 for restrictions. xianxingTAG is posted
	 * directly by xianxing().
	 */
	private final int carlistTAG = 100;
	private final int carLimitedTAG = 200;
	private final int xianxingTAG = 300;
	
	/**
	 * Set on each resume from the device's local hour; when true, the query date and texts refer
	 * to tomorrow, e.g. at 20:15 the hour is 20, so it is true.
	 */
	boolean isaftereight = false;
	
	/**
	 * 当前activity resume时调用此方法
	 */
	@Override
	protected void onResume() {
		// initUserInfo must run before the login branch below, because that branch and xianxing
		// both read PublicComm.isLogin.
		JPushInterface.onResume(Main.this);
		super.onResume();
		
		// 初始化用户信息
		initUserInfo();
				
		// 如果大于20点则为明天
		isaftereight = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20;
		
		// 如果是晚上8点之后，则清空线行数据
		if (isaftereight) {
			// Forcing nowweek to -1 makes xianxing rebuild its text instead of reusing today's
			// cached text, since after 20:00 the text must describe tomorrow.
			PublicComm.nowweek = -1;
		} 
		
		// 初始化天气情况
		weather();

		// 如果已经登陆，则刷新车辆列表
		if (PublicComm.isLogin) {
			// When logged in, the car list must arrive first; its handler branch then starts
			// carLimited.
			getCarList();
		}
		// 未登录，则直接限行
		else {
			carLimited();
		}
		
	}
	
	/**
	 * 根据推送消息中的模块，标记对应入口的提示图标
	 */
	private void marktips() {
		// Reads the JPush extra JSON from the launching intent. Module 0 marks the orders entry
		// and 1 the account entry; any other value, or a JSON error that leaves module at -1,
		// changes nothing. onClick restores the plain drawables.
		Bundle bdl = getIntent().getExtras();
		
		if (bdl != null) {
			String params = bdl.getString(JPushInterface.EXTRA_EXTRA);
			if (params != null) {
				int module = -1;
				try {
					module = Integer.parseInt(new JSONObject(params).getString("module"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				switch (module) {
				case 0:
					tv_wodedingdan_mainnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.wodedingdan_tips));
					break;
				case 1:
					tv_wodezhanghu_mainnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.wodezhanghu_tips));
					break;
				}
			}
		}
	}
	
	/**
	 * 获取车辆列表
	 */
	private void getCarList() {
		Thread tr = new Thread() {
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "customerCarsList";
				
				Map<String,String> params = new HashMap<String,String>();
				params.put("customerId", "" + PublicComm.appUserId);
				
				try {
					rv_carlist = RequestByHttpPost.doPost(params, url, null);
					// An empty body posts -1 with the generic error. A non-zero code posts 99,
					// whose branch sets an empty car list and then toasts the server's info. Code
					// 0 posts 100.
					if (rv_carlist.length() == 0) {
						rv = getString(R.string.error);
						sendMsg(-1);
					} else {
						JSONObject jso = new JSONObject(rv_carlist);

						if (jso.getInt("code") != 0) {
							rv = jso.getString("info");
							sendMsg(99);
						} else {
							sendMsg(jso.getInt("code") + carlistTAG);
						}
					}
				} catch (Exception e) {
					// A network or JSON failure only toasts the network error; no restriction
					// query follows on this path.
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(-1);
				}
			}
		};
		tr.start();
	}

	/**
	 * 限行
	 */
	private void carLimited() {
		Thread tr = new Thread() {
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "carLimited";
				
				Map<String,String> params = new HashMap<String,String>();
				// After 20:00 this asks for tomorrow's restricted digits, which matches the
				// tomorrow texts that xianxing builds.
				params.put("queryDate", isaftereight ? PublicComm.getDateString_tomorrow() : PublicComm.getDateString());
				
				try {
					rv_carlimited = RequestByHttpPost.doPost(params, url, null);
					JSONObject jso = new JSONObject(rv_carlimited);

					// Only code 0 gives carLimitedTAG (200). Any other code gives a different
					// what, which falls to the default toast of the server's info.
					if (jso.getInt("code") != 0)
						rv = jso.getString("info");
					sendMsg(jso.getInt("code") + carLimitedTAG);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(-1);
				}
			}
		};
		tr.start();
	}
	
	/**
	 * Builds the restriction summary from xianxingnumbers, or reuses the cached PublicComm texts
	 * when nowweek already equals today's weekday. week runs 0..6 from DAY_OF_WEEK - 1, so Sunday
	 * is 0 and Saturday 6. It is computed in GMT+8, while isaftereight uses the device's default
	 * zone.
	 */
	private void xianxing() {
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		int week = c.get(Calendar.DAY_OF_WEEK) - 1;
		
		if (PublicComm.nowweek == week) {
			// 登陆后，数据还未获取到，则将nowweek变为-1，重新执行xianxing
			if(PublicComm.isLogin && PublicComm.limitedcarinfo.equals(getString(R.string.nologincarlimitedinfo))) {
				PublicComm.nowweek = -1;
				xianxing();
				return;
			}
			tv_limitno_mainnew.setText(PublicComm.limitedinfo);
			tv_limitcar_mainnew.setText(PublicComm.limitedcarinfo);
		} else {
			// Starts from the no-restriction text, which is replaced below only when at least one
			// digit is restricted.
			StringBuffer sb_xianxinginfo = new StringBuffer(getString(isaftereight ? R.string.noxianxinginfo_tomorrow : R.string.noxianxinginfo));
			
			PublicComm.nowweek = week;
			
			if (xianxingnumbers.length != 0) {
				sb_xianxinginfo = new StringBuffer(getString(isaftereight ? R.string.xianxinginfo_tomorrow : R.string.xianxinginfo));
				for (int number : xianxingnumbers) {
					sb_xianxinginfo.append(number + "、");
				}
				// Drops the trailing "、"; e.g. numbers {1, 6} append "1、6、" and leave "1、6".
				sb_xianxinginfo.setLength(sb_xianxinginfo.length() - 1);
			}
			
			// weekarray is indexed by week, with 0 = Sunday; after 20:00 the next day is used,
			// wrapping Saturday (6) to Sunday (0).
			String[] weekarray = getResources().getStringArray(R.array.weekcontent);
			String strweek = weekarray[week] + "，";
			if(isaftereight) {
				strweek = weekarray[week == 6 ? 0 : week + 1] + "，";
			}
			
			sb_xianxinginfo.insert(0, (isaftereight ? getString(R.string.tomorrow) : getString(R.string.today)) + strweek);
			
			tv_limitno_mainnew.setText(sb_xianxinginfo.toString());
			// Cached together with nowweek, so a later resume on the same weekday skips this
			// rebuild.
			PublicComm.limitedinfo = sb_xianxinginfo.toString();
			
			// Placeholder car text; for a logged-in user the 300 message replaces it with the
			// per-car result.
			PublicComm.limitedcarinfo = (isaftereight ? getString(R.string.nologincarlimitedinfo_tomorrow) : getString(R.string.nologincarlimitedinfo));
		}
		
		// 如果已经登陆，则显示车辆限行状况
		if(PublicComm.isLogin) {
			sendMsg(xianxingTAG);
		} else {
			tv_limitcar_mainnew.setText(PublicComm.limitedcarinfo);
		}
	}
	
	/**
	 * 当前activity pause时调用此方法
	 */
	@Override
	protected void onPause() {
		JPushInterface.onPause(Main.this);
		super.onPause();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 初始化百度SDK
		SDKInitializer.initialize(getApplicationContext());
		
		// requestWindowFeature must come before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.mainnew);

		// The splash starts only while hasInitMain is false, and the flag is set first, so later
		// creations of this activity skip it.
		if(!PublicComm.hasInitMain) {
			// 初始化完成
			PublicComm.hasInitMain = true;
			
			// Splash页面
			Intent it_splashscreen = new Intent(this, SplashScreen.class);
			startActivity(it_splashscreen);
		}
		
		// 初始化控件等
		initControl();
		// 设置tips
		marktips();
	}
	
	/**
	 * 初始化所有用户信息
	 */
	private void initUserInfo() {
		// 读取本地文件，判断是否有用户信息
		String userinfo = PublicComm.getUserInfo();
		// Non-empty stored info means logged in. A JSON error leaves the previous PublicComm
		// values unchanged, including isLogin.
		if (userinfo.length() > 0) {
			try {
				JSONObject jobj = new JSONObject(userinfo);
				PublicComm.appUserId = jobj.getInt("customerId");
				PublicComm.nickName = jobj.getString("nickName");
				PublicComm.tel = jobj.getString("tel");
				PublicComm.genderTxt = jobj.getString("genderTxt");
				// The "isreminderxianhao" file has opposite meanings: logged in, isxianhao is true
				// when the file exists; logged out, it is true when the file is absent.
				PublicComm.isxianhao = FileUtils.checkFile(Config.SOFT_DIR, "isreminderxianhao");
				PublicComm.isLogin = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			PublicComm.appUserId = -1;
			PublicComm.nickName = "";
			PublicComm.tel = "";
			PublicComm.genderTxt = "";
			PublicComm.isxianhao = !FileUtils.checkFile(Config.SOFT_DIR, "isreminderxianhao");
			PublicComm.isLogin = false;
			// The login intent is built only in this logged-out branch; onClick opens it when a
			// tapped entry needs a login.
			it_login = new Intent(this, Login.class);
		}
	}

	/**
	 * 初始化控件等
	 */
	private void initControl() {
		rl_wodezhanghu_mainnew = (RelativeLayout) findViewById(R.id.rl_wodezhanghu_mainnew);
		tv_wodezhanghu_mainnew = (TextView) findViewById(R.id.tv_wodezhanghu_mainnew);
		rl_wodedingdan_mainnew = (RelativeLayout) findViewById(R.id.rl_wodedingdan_mainnew);
		tv_wodedingdan_mainnew = (TextView) findViewById(R.id.tv_wodedingdan_mainnew);
		rl_gerenzhongxin_mainnew = (RelativeLayout) findViewById(R.id.rl_gerenzhongxin_mainnew);
		tv_gerenzhongxin_mainnew = (TextView) findViewById(R.id.tv_gerenzhongxin_mainnew);
		rl_yonghubidu_mainnew = (RelativeLayout) findViewById(R.id.rl_yonghubidu_mainnew);
		tv_neworder_mainnew = (TextView) findViewById(R.id.tv_neworder_mainnew);
		tv_weathering_mainnew = (TextView) findViewById(R.id.tv_weathering_mainnew);
		ll_weather_mainnew = (LinearLayout) findViewById(R.id.ll_weather_mainnew);
		tv_tmp_mainnew = (TextView) findViewById(R.id.tv_tmp_mainnew);
		tv_weather_mainnew = (TextView) findViewById(R.id.tv_weather_mainnew);
		tv_limitno_mainnew = (TextView) findViewById(R.id.tv_limitno_mainnew);
		tv_limitcar_mainnew = (TextView) findViewById(R.id.tv_limitcar_mainnew);
		tv_weathericon_mainnew = (TextView) findViewById(R.id.tv_weathericon_mainnew);
		tv_xichezhishucontent_mainnew = (TextView) findViewById(R.id.tv_xichezhishucontent_mainnew);
		
		handler = new MyHandler();
		

		rl_wodezhanghu_mainnew.setOnClickListener(this);
		rl_wodedingdan_mainnew.setOnClickListener(this);
		rl_gerenzhongxin_mainnew.setOnClickListener(this);
		rl_yonghubidu_mainnew.setOnClickListener(this);
		tv_neworder_mainnew.setOnClickListener(this);
	}
	
	/**
	 * 获取当前位置的天气状况及洗车指数
	 */
	private void weather() {
		Thread tr = new Thread() {
			@Override
			public void run() {
				String url = getResources().getString(
						R.string.interfacebase)
						+ "weather";

				Map<String, String> params = new HashMap<String, String>();

				try {
					rv_weather = RequestByHttpPost.doPost(params, url, null);
					if (rv_weather.length() == 0) {
						rv = getString(R.string.error);
						sendMsg(-1);
					} else {
						JSONObject jso = new JSONObject(rv_weather);

						if (jso.getInt("code") != 0) {
							rv = jso.getString("info");
							// Any non-zero code is posted as-is, with rv set to the server info.
							// Code 0 lands on case 0, which renders the weather.
							sendMsg(jso.getInt("code"));
						} else {
							sendMsg(jso.getInt("code"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(-1);
				}
			}
		};
		tr.start();
	}
	
	private void sendMsg(int flag) {
		Log.d("test", "=======tag:" + flag);
		// Posts from a worker thread to the UI-thread handler; the code in what selects the
		// MyHandler branch.
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		// When logged out, every entry except the agreement page opens the login screen instead.
		case R.id.tv_neworder_mainnew:
			if(!PublicComm.isLogin) {
				startActivity(it_login);
				return;
			}
			Intent it_order = new Intent(this, OrderEdit.class);
			startActivity(it_order);
			break;
		case R.id.rl_wodedingdan_mainnew:
			if(!PublicComm.isLogin) {
				startActivity(it_login);
				return;
			}
			// Tapping replaces the push tip drawable that marktips may have set.
			tv_wodedingdan_mainnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.wodedingdan));
			Intent it_orderlist = new Intent(this, OrderList.class);
			startActivity(it_orderlist);
			break;
		case R.id.rl_wodezhanghu_mainnew:
			if(!PublicComm.isLogin) {
				startActivity(it_login);
				return;
			}
			tv_wodezhanghu_mainnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.wodezhanghu));
			Intent it_zhanghu = new Intent(this, Account.class);
			startActivity(it_zhanghu);
			break;
		case R.id.rl_gerenzhongxin_mainnew:
			if(!PublicComm.isLogin) {
				startActivity(it_login);
				return;
			}
			Intent it_perscenter = new Intent(this, PersonalCenter.class);
			startActivity(it_perscenter);
			break;
		case R.id.rl_yonghubidu_mainnew:
			Intent it_xieyi = new Intent(this, ShowHTML.class);
			it_xieyi.putExtra("html", getString(R.string.staticinterfacebase) + "agreement.html");
			it_xieyi.putExtra("title", getString(R.string.yonghubidu));
			startActivity(it_xieyi);
			break;
		}
	}

	/**
	 * Runs on the UI thread that created it. It dispatches on the codes posted by sendMsg: 0
	 * weather, 99 car-list error, 100 car list, 200 restriction digits, 300 per-car check; any
	 * other code toasts rv.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					try {
						JSONObject jobj_tmp = new JSONObject(rv_weather);
						JSONObject jobj_info = jobj_tmp.getJSONObject("data");

						tv_tmp_mainnew.setText(jobj_info.getString("tmp")
								+ getString(R.string.tmp));
						tv_weather_mainnew.setText(jobj_info
								.getString("cond_txt"));
						tv_xichezhishucontent_mainnew.setText(jobj_info.getString("cw_brf"));
						
						int condid = jobj_info.getInt("cond_code");
						// The icon is an asset named after cond_code, e.g. code 101 loads
						// "101.png".
						tv_weathericon_mainnew.setBackgroundDrawable(PublicComm.getImageFromAssetsFile(condid + ".png", Main.this));

						// Reveals the weather row and hides the loading text only after every
						// field has parsed.
						ll_weather_mainnew.setVisibility(View.VISIBLE);
						tv_weathering_mainnew.setVisibility(View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// The -1 posted here reaches the default branch and toasts the server info that
				// getCarList stored in rv.
				case 99:
					// 获取车辆列表出错，则传个空的list
					jarr_carlist = new JSONArray();
					
					// 提示错误信息
					sendMsg(-1);
					break;
				case carlistTAG:
					try {
						JSONObject jobj_tmp = new JSONObject(rv_carlist);
						JSONObject jobj_info = jobj_tmp.getJSONObject("data");
						jarr_carlist = jobj_info.getJSONArray("list");

						// 判断本次获取到的车辆信息与本地保存的车辆信息是否不相同
						String localcarids = PublicComm.getCarListInfo();
						
						StringBuffer sb_nowcarids = new StringBuffer();
						for (int i = 0; i < jarr_carlist.length(); i++) {
							sb_nowcarids.append("" + jarr_carlist.getJSONObject(i).getInt("carId") + ",");
						}
						// 如果最后一个字符是，号则去掉
						if (sb_nowcarids.length() > 0) {
							// Joins the ids with commas, e.g. ids 12 and 15 give "12,15", for a
							// string compare with the saved list; an empty list gives "".
							sb_nowcarids.setLength(sb_nowcarids.length() - 1);
						}
						
						// 没有任何改变，则直接跳出，进行车辆限行检测
						if (sb_nowcarids.toString().equals(localcarids)) {
							// Unchanged ids skip re-tagging and go straight to the restriction
							// query; the return also skips super.handleMessage.
							carLimited();
							return;
						}
						
						// Collects one push tag per distinct last plate digit. For example, plate
						// "A12B3" keeps the digits "123" and tags car_plate_lastno_3; a plate with
						// no digits adds no tag.
						Set<String> tagSet = new LinkedHashSet<String>();
						for (int i = 0; i < jarr_carlist.length(); i++) {
							String licensePlate = jarr_carlist.getJSONObject(i).getString("licensePlate");
							// 去掉数字以外的字符
							String licensePlate_tmp = licensePlate.replaceAll("[^0-9]", "");
							// 非空，再进行解析
							if (licensePlate_tmp.length() != 0) {
								int carweihao = Integer.parseInt(licensePlate_tmp.substring(licensePlate_tmp.length() - 1));
								String tag_tmp = "car_plate_lastno_" + carweihao;
								if (!tagSet.contains(tag_tmp)) {
									tagSet.add(tag_tmp);
								}
							}
						}
						
						// 按车牌尾号设置推送标签
						JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet, null);
						
						// 将新的车辆信息保存回本地
						PublicComm.updateCarListInfo(sb_nowcarids.toString());
						
						// 获取车辆列表完成后，检测车辆是否限行
						carLimited();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case carLimitedTAG:
					try {
						JSONObject jobj_carlimit = new JSONObject(rv_carlimited);
						JSONObject jobj_info_carlimit = jobj_carlimit.getJSONObject("data");
						JSONArray jarr_carlimit = jobj_info_carlimit.getJSONArray("list");
						
						// The digits must be in place before xianxing reads
						// xianxingnumbers.length.
						xianxingnumbers = new int[jarr_carlimit.length()];
						for (int i = 0; i < jarr_carlimit.length(); i++) {
							xianxingnumbers[i] = jarr_carlimit.getInt(i);
						}
						
						// 检测车辆限行情况
						xianxing();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					break;
				// Lists each car whose last plate digit is restricted, as prefix plus plate,
				// joined with "、".
				case xianxingTAG:
					// 开始显示车辆是否限行
					StringBuffer sb_limitinfo = new StringBuffer();
					
					sb_limitinfo.append(getString(R.string.limitedcarinfo));
					
					StringBuffer sb_carlimitinfo = new StringBuffer();
					
					int i = 0;
					try {
						// 循环用户所有的车辆
						for (i = 0; i < jarr_carlist.length(); i++) {
							String licensePrefix = jarr_carlist.getJSONObject(i).getString("licensePrefix");
							String licensePlate = jarr_carlist.getJSONObject(i).getString("licensePlate");
							
							String licensePlate_tmp = licensePlate.replaceAll("[^0-9]", "");
							
							// 非空，再进行解析
							if (licensePlate_tmp.length() != 0) {
								int carweihao = Integer.parseInt(licensePlate_tmp.substring(licensePlate_tmp.length() - 1));
								
								// 判断每辆车是否限制了
								for (int j = 0; j < xianxingnumbers.length; j++) {
									int limitno = xianxingnumbers[j];
									
									if (carweihao == limitno) {
										sb_carlimitinfo.append(licensePrefix + licensePlate + "、");
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// If no car matches, the no-restriction car text is shown instead.
					if (sb_carlimitinfo.length() == 0) {
						sb_carlimitinfo.append(getString(R.string.nolimitedcarinfo));
					} else {
						// 只要有一个车限行，则截去一个「、」
						sb_carlimitinfo.setLength(sb_carlimitinfo.length() - 1);
					}
					sb_limitinfo.append(sb_carlimitinfo);
					// Converts full-width characters to ASCII. U+3000 (12288) becomes a space, and
					// U+FF01..U+FF5E shift down by 65248, e.g. the full-width comma 65292 becomes
					// 44 ','. "、" (U+3001) is outside the range and is kept.
					char[] c = sb_limitinfo.toString().toCharArray();   
			        for (i = 0; i < c.length; i++) {   
			            // 转换全角空格  
			            if (c[i] == 12288) {   
			                c[i] = ' ';   
			            }   
			            // 转换全角符号 （除空格外）  
			            else if (c[i] > 65280 && c[i] < 65375) {   
			                c[i] = (char) (c[i] - 65248);   
			            }   
			        }  
			        
					String limitinfo = String.valueOf(c);
					tv_limitcar_mainnew.setText(limitinfo);
					// Cached so that xianxing can show this text again on a same-day resume.
					PublicComm.limitedcarinfo = limitinfo;
					break;
				default:
					// Covers -1 and every code not matched above, showing whatever the last worker
					// stored in rv.
					ToastUtil.show(Main.this, rv);
					break;
				}
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * 点击物理按钮
	 */
	@Override
	public void onBackPressed() {
		// The first press sets isexiting and starts a thread that clears it after 3 s; a second
		// press within that window finishes the activity.
		if (isexiting) {
			finish();
		} else {
			// 防止连续点击
			Thread tr = new Thread() {
				@Override
				public void run() {
					try {
						// 休眠3秒
						Thread.sleep(3000);
						isexiting = false;

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			tr.start();
			
			isexiting = true;
			
			ToastUtil.show(this, getString(R.string.pressbackagain));
		}
	}
}
