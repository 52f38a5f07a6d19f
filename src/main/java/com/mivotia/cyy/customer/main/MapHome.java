/*
 * Runs the customer home screen: a Baidu map that follows the device location, a left sliding menu
 * with the user's avatar and links, and a right sliding list of merchants in the visible map area.
 * Each location fix updates the map's location layer and the cached projection. The first fix also
 * centres the map and builds the merchant list menu. Each finished map movement or keyboard search
 * calls initMercList, which sends the visible box to the merchantList endpoint on a worker thread.
 * MyHandler then fills the list, clears the map and has initMark place the markers. Avatar
 * download and upload also run on worker threads and report back through MyHandler, sharing jarr,
 * nowmarker, bm, imgdata and rv.
 */
package com.mivotia.cyy.customer.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.car.CarList;
import com.mivotia.cyy.customer.common.BaseActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.TitleCommon;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.common.UploadBitMap;
import com.mivotia.cyy.customer.controls.CircleImageView;
import com.mivotia.cyy.customer.merclist.MercDetail;
import com.mivotia.cyy.customer.merclist.MercListAdapter;
import com.mivotia.cyy.customer.order.OrderEdit;
import com.mivotia.cyy.customer.order.OrderList;
import com.mivotia.cyy.customer.personalcenter.Account;
import com.mivotia.cyy.customer.personalcenter.Setting;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen with a Baidu map, a left user menu and a right merchant list. Worker threads fetch
 * data and post int codes to MyHandler, which updates the views on the main thread. Codes: 0 =
 * merchant list loaded, -1 = show msg.obj, 399/400 = avatar ready, 299/300 = upload
 * failed/succeeded, 700 = build merchant list menu, 800 = show info window.
 */
public class MapHome extends BaseActivity implements View.OnClickListener {
	
	MapView mMapView;
	BaiduMap mBaiduMap;
	MyHandler handler;
	ListView lv_merclist_merclist;
	/**
	 * Marker whose info window the next code 800 shows; initMark sets it to the first merchant and
	 * a marker click sets it to the clicked one.
	 */
	Marker nowmarker;
	/**
	 * Projection cached by the location listener; it is null until the first fix, and both corner
	 * methods wait for it.
	 */
	Projection projc;
	double[] rblo,lulo;
	/**
	 * Response text or message from the avatar upload thread, read by MyHandler after the matching
	 * sendMsg. The merchant list hands its reply over with its message instead.
	 */
	String rv;
	/**
	 * Merchant array from the latest reply; marker extra info and info window view tags hold
	 * indexes into it.
	 */
	JSONArray jarr;
	BitmapDescriptor mCurrentMarker;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	private UiSettings mUiSettings;
	/**
	 * Only the first fix is kept here; the locate button returns to this point, not to the latest
	 * fix.
	 */
	BDLocation firstlocation;
	boolean ismenushown = false;
	boolean isFirstLoc = true;
	/**
	 * Latest fix, sent as userLong/userLat; both stay 0.0 until a fix arrives.
	 */
	double nowlongitude,nowlatitude;
	boolean ismenumerclistshown = false;
	/**
	 * Final with constant initializers, so MyHandler can use these and their value minus one as
	 * case labels; the minus-one codes mark the fallback or failure path.
	 */
	final int bitmaprequestTAG = 400;//获取图片tag
	final int uploadTAG = 300;//上传图片tag
	boolean isimageshown = false;
	/**
	 * True for about three seconds after the first top-level back press; a second press in that
	 * window leaves the activity.
	 */
	boolean isexiting = false;
	
	SlidingMenu menu;
	SlidingMenu menu_merclist;
	/**
	 * Written by the download thread before it posts 399 or 400; MyHandler reads it for those
	 * codes.
	 */
	Bitmap bm;
	TextView tv_locate_maphome;//定位键
	TextView tv_logo_minemenu;//标题
	TextView tv_myorder_minemenu;//我的预约
	TextView tv_account_minemenu;//我的账户
	TextView tv_car_minemenu;//爱车
	TextView tv_menu_name;//用户名
	Button btn_setting_minemenu;//设置
	CircleImageView profile_image;
	RelativeLayout pop_layout;
	
	/**
	 * Picture chosen in onActivityResult; uploadImg sends it and code 300 shows it as the avatar.
	 */
	Bitmap imgdata;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize the map SDK before the layout holding the MapView is inflated.
		SDKInitializer.initialize(getApplicationContext());
		//获取窗口特征
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// requestWindowFeature above must come before this call and setFeatureInt after it, or the
		// custom title is not applied.
		setContentView(R.layout.maphome);
		//自定义标题 
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.yct_title);
		TitleCommon.titleExChange(getWindow(),R.id.ll_editsearch);
		handler = new MyHandler();
		TitleCommon.th.getTv_search_left().setOnClickListener(this);
		TitleCommon.th.getTv_search_right().setOnClickListener(this);
		// A search action from the keyboard reloads merchants with the typed keyword; returning
		// false leaves the default editor handling in place.
		TitleCommon.th.getEt_search().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
					initMercList();
				return false;
			}
		});
		//绑定控件
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		tv_locate_maphome = (TextView) findViewById(R.id.tv_locate_maphome);
		tv_locate_maphome.setOnClickListener(this);
		
		//实例化handler
		handler = new MyHandler();
		//地图初始化
		InitMap();
		//初始化侧滑栏
		InitSlidingMenu();
	}
	
	/**
	 * Configures the map view and gestures, then starts the location client with a 1000 ms scan
	 * span in bd09ll coordinates, the system the gpsType BAIDU parameter names. Location fixes
	 * later call InitMercListSlidingMenu, so the right menu exists only after a fix.
	 */
	private void InitMap(){
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);  
		mBaiduMap = mMapView.getMap();
		mUiSettings = mBaiduMap.getUiSettings();
		mUiSettings.setOverlookingGesturesEnabled(false);//禁止俯视地图
		mUiSettings.setRotateGesturesEnabled(false);//禁止地图旋转
		mBaiduMap.setMyLocationEnabled(true);
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		//定位的参数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);				//打开GPS
		option.setCoorType("bd09ll");		//默认返回国测局经纬度坐标系，我只接受bd09ll所以要更改
		option.setScanSpan(1000);			//扫描时间1s
		mLocClient.setLocOption(option);
		mLocClient.start();					//开始定位
		//地图状态改变监听事件
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			public void onMapStatusChangeStart(MapStatus status) {}
			public void onMapStatusChangeFinish(MapStatus status) {
				initMercList();
			}
			public void onMapStatusChange(MapStatus status) {}
		});
	}

	/**
	 * Converts the map's top-left pixel (0,0) to {latitude, longitude}, the ulcLat/ulcLong corner
	 * of the merchant request.
	 */
	private double[] getUpperLeftCorner(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Point pt = new Point();
		pt.x = 0;
		pt.y = 0;
		// Spins on the calling thread until projc is non-null; initMercList calls this from a
		// worker thread.
		while(projc==null){
			projc =mBaiduMap.getProjection(); 
		}
		LatLng llt = projc.fromScreenLocation(pt);
		return new double[]{llt.latitude,llt.longitude};
	}
	
	/**
	 * Converts the map's bottom-right pixel to {latitude, longitude}. With
	 * getUpperLeftCorner this gives the visible box, sent as brcLat/brcLong.
	 */
	private double[] getBottomRightCorner(){
		Point pty = new Point();
		pty.x = mMapView.getWidth();
		pty.y = mMapView.getHeight();
		while(projc==null){
			projc =mBaiduMap.getProjection(); 
		}
		LatLng lly = projc.fromScreenLocation(pty);
		return new double[]{lly.latitude,lly.longitude};
	}
	/*
	 * 当连续按下两次回退才会退出程序的操作
	 */
	@Override
	public void onBackPressed() {
		// Back closes the innermost open layer first: the avatar picker overlay, then the left
		// menu, then the merchant list. Only when none is open does it reach the exit logic.
		if(isimageshown){
			menu.removeView(pop_layout);
			isimageshown = !isimageshown;
		}else if(ismenushown){
			menu.showContent();
		}else if(ismenumerclistshown){
			menu_merclist.showContent();
			// Restores the list icon on the title button, matching what tv_search_right sets when
			// it closes the list.
			TitleCommon.th.getTv_search_right().setBackgroundDrawable(getResources().getDrawable(R.drawable.list));
		}else{
			// A second press while isexiting is still true leaves; otherwise this press sets
			// isexiting and a background thread clears it after 3000 ms.
			if(isexiting)
				super.onBackPressed();
			Thread tr = new Thread(){
				public void run() {
					try {
						Thread.sleep(3000);
						isexiting=false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
			};
			tr.start();
			isexiting=true;
			ToastUtil.show(this, getString(R.string.pressbackagain));
		}
	}

	/**
	 * Called once, on the first location fix, so the list's first load already has the user's
	 * position.
	 */
	private void InitMercListSlidingMenu(){
		menu_merclist = new SlidingMenu(this);
		//设置模式,MODE_LEFT左侧栏，MODE_RIGHT右侧栏，MODE_LEFT_RIGHT侧栏
		menu_merclist.setMode(SlidingMenu.RIGHT);
		//设置滑动模式,TOUCHMODE_FULLSCREEN全屏幕滑动，TOUCHMODE_MARGIN边缘滑动,TOUCHMODE_NONE不可滑动
		menu_merclist.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu_merclist.setShadowWidthRes(R.dimen.slidingmenumerclist_offset);
        menu_merclist.setShadowDrawable(R.drawable.shadow);
		//设置主视图后面留滑动后剩下空间的大小
		menu_merclist.setBehindOffsetRes(R.dimen.slidingmenumerclist_offset);
		//设置淡入淡出程度
		menu_merclist.setFadeDegree(0.35f);
		//绑定在activity上,SLIDING_WINDOW滑动最上层视图,SLIDING_CONTENT只滑动content的view
		menu_merclist.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		//设置布局
		menu_merclist.setMenu(R.layout.merclist);
		//获取列表，商户数据在地图状态改变时加载
		if(lv_merclist_merclist==null){
			lv_merclist_merclist = (ListView) menu_merclist.findViewById(R.id.lv_merclist_merclist);
		}
		//当sliding菜单被打开时的设置
		menu_merclist.setOnOpenedListener(new SlidingMenu.OnOpenedListener(){
			// The open and closed flags drive onBackPressed and the icon choice in onClick.
			public void onOpened(){
				ismenumerclistshown = true;
			}
		});
		//当sliding菜单被关闭时的设置
		menu_merclist.setOnClosedListener(new SlidingMenu.OnClosedListener(){
			public void onClosed(){
				ismenumerclistshown = false;
			}
		});
	}
	
	/**
	 * Builds the left user menu, shows the nickname and starts the avatar download; with touch
	 * disabled, only the title's left button opens it.
	 */
	private void InitSlidingMenu(){
		menu = new SlidingMenu(this);
		//设置模式,MODE_LEFT左侧栏，MODE_RIGHT右侧栏，MODE_LEFT_RIGHT侧栏
		menu.setMode(SlidingMenu.LEFT);
		//设置滑动模式,TOUCHMODE_FULLSCREEN全屏幕滑动，TOUCHMODE_MARGIN边缘滑动,TOUCHMODE_NONE不可滑动
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		//设置主视图后面留滑动后剩下空间的大小
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		//设置淡入淡出程度
		menu.setFadeDegree(0.35f);
		//绑定在activity上,SLIDING_WINDOW滑动最上层视图,SLIDING_CONTENT只滑动content的view
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		//设置布局
		menu.setMenu(R.layout.maphome_minemenu);
		//初始化侧滑栏控件所需控件
		tv_logo_minemenu = (TextView) menu.findViewById(R.id.tv_logo_minemenu);
		tv_myorder_minemenu = (TextView) menu.findViewById(R.id.tv_myorder_minemenu);
		tv_account_minemenu = (TextView) menu.findViewById(R.id.tv_account_minemenu);
		btn_setting_minemenu = (Button) menu.findViewById(R.id.btn_setting_minemenu);
		tv_car_minemenu = (TextView) menu.findViewById(R.id.tv_car_minemenu);
		tv_menu_name = (TextView) menu.findViewById(R.id.tv_menu_name);
		
		// The stored user info JSON supplies domain and icon, joined with no separator to form the
		// avatar URL. A parse failure or missing key skips the avatar download and click listener.
		String userinfo = PublicComm.getUserInfo();
		JSONObject jobj_uinfo;
		try {
			jobj_uinfo = new JSONObject(userinfo);
			// The shown name comes from PublicComm.nickName, not from the parsed JSON; onResume
			// refreshes it.
			tv_menu_name.setText(PublicComm.nickName);
			profile_image = (CircleImageView) menu.findViewById(R.id.profile_image);
			String imgurl = jobj_uinfo.getString("domain")+jobj_uinfo.getString("icon");
			getHttpBitmap(imgurl);
			profile_image.setOnClickListener(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//设置监听事件
		tv_logo_minemenu.setOnClickListener(this);
		tv_myorder_minemenu.setOnClickListener(this);
		tv_account_minemenu.setOnClickListener(this);
		btn_setting_minemenu.setOnClickListener(this);
		tv_car_minemenu.setOnClickListener(this);
		//当sliding菜单被打开时的设置
		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener(){
			public void onOpened(){
				ismenushown = true;
			}
		});
		//当sliding菜单被关闭时的设置
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener(){
			public void onClosed(){
				ismenushown = false;
			}
		});
	}
	
	/**
	 * Downloads the avatar on a worker thread and stores it in bm before posting. It posts 400
	 * when the download returned a bitmap and 399 after falling back to the bundled headsample
	 * drawable; MyHandler shows bm in both cases.
	 */
	private void getHttpBitmap(final String url){
		//网络请求图片
		Thread tr = new Thread(){
			public void run(){
				bm = RequestByHttpPost.getHttpBitmap(url, MapHome.this);
				if(bm==null){
					Resources res = getResources();
					bm = BitmapFactory.decodeResource(res, R.drawable.headsample);
					sendMsg(bitmaprequestTAG-1);
				}else{
					sendMsg(bitmaprequestTAG);
				}
			}
		};
		tr.start();
	}
	
	/**
	 * Uploads imgdata on a worker thread and reports through rv and a code. A non-zero reply code
	 * stores the reply's info in rv and posts 299, and an exception stores the networkerror text
	 * and posts 299. A reply code of 0 posts 0+300 = 300. isPhotograph is passed through to
	 * UploadBitMap.uploadFile.
	 */
	void uploadImg(final boolean isPhotograph){
		Thread tr = new Thread(){
			public void run(){
				String url = getResources().getString(R.string.interfacebase)+
								"uploadImage"; 
				try{
					rv = UploadBitMap.uploadFile(imgdata, url, "aaa.png", MapHome.this, isPhotograph);
					JSONObject jso = new JSONObject(rv);
					if(jso.getInt("code")!=0){
						rv = jso.getString("info");
						sendMsg(uploadTAG-1);
						return;
					}
					// Only reached with code 0, so this always posts 300.
					sendMsg(jso.getInt("code")+uploadTAG);
				}catch(Exception e){
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(uploadTAG-1);
				}
			}
		};
		tr.start();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 1 (camera) and 2 (gallery) share one path; a cancelled result or a null intent
		// does nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case 1:		//拍照返回
			case 2:{	//相册返回
				if(data==null)
					return;
				// When the result carries a URI, the image is loaded through the content resolver
				// and uploaded with isPhotograph false. Otherwise the bitmap in the "data" extra,
				// which a camera intent without an output target returns, is uploaded with true.
				Uri mImageCaptureUri = data.getData();
				if (mImageCaptureUri != null) {
					try {
						Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(),
								mImageCaptureUri);
						if (image != null) {
							imgdata = image;
							uploadImg(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap image = extras.getParcelable("data");
						if (image != null) {
							imgdata = image;
							uploadImg(true);
						}
					}
				}
				break;
			}
		}
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Forwards the lifecycle to the MapView and refreshes the nickname, picking up any change
		// to PublicComm.nickName made while away.
		mMapView.onResume();
		if(this.tv_menu_name!=null)
			this.tv_menu_name.setText(PublicComm.nickName);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates before destroying the map; setting mMapView to null makes
		// onReceiveLocation ignore any later fix.
		mLocClient.stop();						//关闭定位
		mBaiduMap.setMyLocationEnabled(false);	//关闭定位图层
		mMapView.onDestroy();					//销毁地图
		mMapView = null;						
		super.onDestroy();
	}
	
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		/**
		 * Each fix moves the location dot and updates nowlatitude and nowlongitude. Only the first
		 * fix centres the map at zoom 17, records firstlocation and builds the merchant list menu.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			//map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())		//设置定位数据的精度信息，单位：米	
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100)						
					.latitude(location.getLatitude())	
					.longitude(location.getLongitude())
					.build();
			mBaiduMap.setMyLocationData(locData);
			nowlatitude = location.getLatitude();
			nowlongitude = location.getLongitude();
			// Keeps projc current so getUpperLeftCorner/getBottomRightCorner do not spin.
			projc =mBaiduMap.getProjection(); 
			/*
			 * 如果是第一次定位，需要移动到定位到的位置
			 */
			if (isFirstLoc) {
				isFirstLoc = false;
				firstlocation = location;
				// 第一次定位时，将地图位置移动到当前位置
				LatLng ll = new LatLng(	location.getLatitude(),
										location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 17);
				mBaiduMap.animateMapStatus(u);
				//初始化商户列表侧滑栏
				InitMercListSlidingMenu();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {}
	}

	/**
	 * Posts the search keyword, customer id, latest fix and visible map box to merchantList on a
	 * worker thread. The reply's code becomes the message code, with the reply text as obj: code 0
	 * fills the list and markers. Other codes go to whatever MyHandler case they equal, if any. A
	 * network or parse failure posts -1 with the networkerror text.
	 */
	private void initMercList(){
		Thread tr = new Thread(){
			public void run(){
				String url = getResources().getString(R.string.interfacebase)+
								"merchantList";
				Map<String,String> params = new HashMap<>();
				/*
				 * 获取搜索框中的名称
				 */
				params.put("keyword", TitleCommon.th.getEt_search().getText().toString());
				params.put("customerId", PublicComm.appUserId+"");
				// Before the first fix both values are sent as "0.0".
				params.put("userLong", nowlongitude+"");
				params.put("userLat", nowlatitude+"");
				// getUpperLeftCorner and getBottomRightCorner are each called twice, once per
				// coordinate. Each call projects again from the current map state.
				params.put("ulcLat", getUpperLeftCorner()[0]+"");
				params.put("ulcLong", getUpperLeftCorner()[1]+"");
				params.put("brcLat", getBottomRightCorner()[0]+"");
				params.put("brcLong", getBottomRightCorner()[1]+"");
				params.put("gpsType", "BAIDU");
				// keywords is sent empty; the search text goes in keyword.
				params.put("keywords", "");
				try{
					// the reply goes with its own message: rv may hold another thread's
					String text = RequestByHttpPost.doPost(params, url, null);
					JSONObject jso = new JSONObject(text);
					handler.obtainMessage(jso.getInt("code"), text).sendToTarget();
				}catch(Exception e){
					e.printStackTrace();
					handler.obtainMessage(-1, getString(R.string.networkerror)).sendToTarget();
				}
			}
		};
		tr.start();
	}
	
	/**
	 * Adds one marker per merchant in jarr and stores its array index in the marker's extra
	 * bundle, so setInfoWindow and onClick can look the merchant up again. The first marker
	 * becomes nowmarker and code 800 opens its window. An empty list adds no markers and leaves
	 * nowmarker unchanged.
	 */
	private void initMark(){
		// on the UI thread, the only one that may change the map (the handler calls this after clear())
		Runnable tr = new Runnable(){
			public void run(){
				for(int i=0;i<jarr.length();i++){
					try {
						// A merchant without baiduLat or baiduLong throws JSONException and gets
						// no marker; the loop goes on with the next index, so stored indexes still
						// match jarr.
						LatLng point = new LatLng(jarr.getJSONObject(i).getDouble("baiduLat"), jarr.getJSONObject(i).getDouble("baiduLong"));
						BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker);
						//获得markerOptions
						MarkerOptions markerOptions = new MarkerOptions().icon(bitmap).position(point);
						//增加标记
						Marker marker = (Marker) mBaiduMap.addOverlay(markerOptions);
						//保存mark所在listview的索引值
						Bundle bundle = new Bundle();
						bundle.putInt("index", i);
						marker.setExtraInfo(bundle);
						
						if(i==0){
							nowmarker = marker;
							sendMsg(800);
						}

						// Clicking a marker makes it nowmarker and posts 800; returning true
						// consumes the click.
						mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){
							public boolean onMarkerClick(Marker marker) {
								nowmarker = marker;
								sendMsg(800);
								return true;
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		runOnUiThread(tr);
	}
	
	/**
	 * Posts a message with only its code set; obj stays null, so these codes carry their data in
	 * rv, bm or nowmarker.
	 */
	private void sendMsg(int flag){
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	/**
	 * Builds a marker's info window from its stored index: the merchant name plus two clickable
	 * views. Both views are tagged with the index, so onClick can read merchantId from jarr.
	 */
	private void setInfoWindow(Marker marker){
		int index = marker.getExtraInfo().getInt("index");
		View view = LayoutInflater.from(this).inflate(R.layout.marker, null);
		TextView tv_name_marker = (TextView) view.findViewById(R.id.tv_name_marker);
		TextView tv_yuyue_marker = (TextView) view.findViewById(R.id.tv_yuyue_marker);
		tv_name_marker.setTag(index);
		tv_yuyue_marker.setTag(index);
		try {
			tv_name_marker.setText(this.jarr.getJSONObject(index).getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tv_name_marker.setOnClickListener(this);
		tv_yuyue_marker.setOnClickListener(this);
			
		// Shifts the anchor 47 pixels up on screen and converts it back to a map point, then
		// passes a further y offset of -47 to InfoWindow.
		LatLng ll = marker.getPosition();
		Point p = mBaiduMap.getProjection().toScreenLocation(ll);
		p.y -= 47;
		LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
		InfoWindow mInfoWindow = new InfoWindow(view, llInfo, -47);	
		mBaiduMap.showInfoWindow(mInfoWindow);
	}
	
	/**
	 * Created in onCreate, so it runs on the main thread; every view and map change the workers
	 * post happens there.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(Thread.currentThread().isInterrupted()){
				return;
			}
			switch(msg.what){
			case -1:
				ToastUtil.show(MapHome.this, (String) msg.obj);
				break;
			case 0:
				try{
					JSONObject json = new JSONObject((String) msg.obj);
					// jarr is replaced before clear() and initMark, so list rows, marker indexes
					// and info window tags all point into the same array.
					jarr = json.getJSONObject("data").getJSONArray("list");
					String domain = json.getJSONObject("data").getString("domain");
					MercListAdapter pa = new MercListAdapter(MapHome.this,jarr,domain);
					// 第一次定位前列表还未创建，只更新标记
					if(lv_merclist_merclist!=null)
						lv_merclist_merclist.setAdapter(pa);
					// Removes the previous markers before initMark adds the new set.
					mBaiduMap.clear();
					initMark();
				}catch(JSONException e){
					e.printStackTrace();
				}
				break;
			case 700:
				InitMercListSlidingMenu();
				break;
			case 800:
				setInfoWindow(nowmarker);
				break;
			// Both codes show bm; with 399 it holds the fallback drawable.
			case bitmaprequestTAG-1:
			case bitmaprequestTAG:
				profile_image.setImageBitmap(bm);
				break;
			// Upload failed: rv holds the server's info text or the networkerror text, and the
			// picker overlay is closed either way.
			case uploadTAG-1:
				ToastUtil.show(MapHome.this, rv);
				menu.removeView(pop_layout);
				isimageshown = false;
				break;
			case uploadTAG:{
				// On success rv gets the success text, and the uploaded imgdata becomes the avatar
				// without a new download.
				rv = getString(R.string.uploadheadiconsuc);
				ToastUtil.show(MapHome.this, rv);
				profile_image.setImageBitmap(MapHome.this.imgdata);
				menu.removeView(pop_layout);
				isimageshown = false;
			}
		}
		super.handleMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_locate_maphome://定位按钮
			// 尚未定位成功时无法回到当前位置
			if(firstlocation==null)
				break;
			LatLng ll = new LatLng(	firstlocation.getLatitude(),
					firstlocation.getLongitude());
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 17);
			mBaiduMap.animateMapStatus(u); 
			break;
		// pop_layout is inflated once and reused. Each click binds its buttons again, adds it to
		// the left menu and sets isimageshown, so back, cancel or a tap on the overlay removes it.
		case R.id.profile_image:
			if(pop_layout==null)
				pop_layout = getUploadImageLayout();
			Button btn_take_photo_uploadimg = (Button) pop_layout.findViewById(R.id.btn_take_photo_uploadimg);
			Button btn_pick_photo_uploadimg = (Button) pop_layout.findViewById(R.id.btn_pick_photo_uploadimg);
			Button btn_cancel_uploadimg = (Button) pop_layout.findViewById(R.id.btn_cancel_uploadimg);
			btn_take_photo_uploadimg.setOnClickListener(this);
			btn_pick_photo_uploadimg.setOnClickListener(this);
			btn_cancel_uploadimg.setOnClickListener(this);
			pop_layout.setOnClickListener(this);
			menu.addView(pop_layout);
			isimageshown = true;
			break;
		case R.id.tv_logo_minemenu:
			if(ismenushown)
				menu.showContent();
			break;
		case R.id.tv_myorder_minemenu:
			/*
			 * 进入我的预约
			 */
			Intent it_orderlist = new Intent(this,OrderList.class);
			startActivity(it_orderlist);
			break;
		case R.id.tv_account_minemenu:
			/*
			 * 进入我的账户
			 */
			Intent it_account = new Intent(this,Account.class);
			startActivity(it_account);
			break;
		case R.id.tv_car_minemenu:
			Intent it_car = new Intent(this,CarList.class);
			startActivity(it_car);
			break;
		case R.id.btn_setting_minemenu:
			Intent it_setting = new Intent(this,Setting.class);
			startActivity(it_setting);
			break;
		case R.id.tv_name_marker:
			/*
			 * 进入商户详情界面
			 */
			Intent it_mercdetail = new Intent(this,MercDetail.class);
			// The tag is the merchant's index in jarr set by setInfoWindow; if the lookup fails,
			// the activity starts without a merchantId extra.
			int index_detail = (Integer)v.getTag();
			try {
				/*
				 * 传递商户ID
				 */
				it_mercdetail.putExtra("merchantId", this.jarr.getJSONObject(index_detail).getInt("merchantId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(it_mercdetail);
			break;
		case R.id.tv_yuyue_marker:
			/*
			 * 进入预约界面
			 */
			Intent it_order = new Intent(this,OrderEdit.class);
			int index_order = (Integer)v.getTag();
			try {
				/*
				 * 传递商户ID
				 */
				it_order.putExtra("merchantId", this.jarr.getJSONObject(index_order).getInt("merchantId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(it_order);
			break;
		// Tapping the overlay itself or cancel closes the picker.
		case R.id.pop_layout:
		case R.id.btn_cancel_uploadimg:
			menu.removeView(pop_layout);
			isimageshown = false;
			break;
		// Request code 1 sends the camera result to onActivityResult; an exception while launching
		// is only logged.
		case R.id.btn_take_photo_uploadimg:
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_pick_photo_uploadimg:
			try {
	            Intent intent = new Intent();
	     	    intent.setType("image/*");
	      	    intent.setAction(Intent.ACTION_GET_CONTENT);
	            // Request code 2; if no app can pick an image, nothing happens.
	            startActivityForResult(intent, 2);
			}catch (ActivityNotFoundException anf){       
		    }
			break;
		case R.id.tv_search_left:
			menu.toggle();
			break;
		case R.id.tv_search_right:
			// 商户列表侧滑栏在第一次定位后才创建
			if(menu_merclist==null)
				break;
			// The icon is set for the state after toggle: map while the list is about to open,
			// list while it is about to close.
			if(ismenumerclistshown)
				TitleCommon.th.getTv_search_right().setBackgroundDrawable(getResources().getDrawable(R.drawable.list));
			else
				TitleCommon.th.getTv_search_right().setBackgroundDrawable(getResources().getDrawable(R.drawable.map));
			menu_merclist.toggle();
			break;
		}
	}
}
