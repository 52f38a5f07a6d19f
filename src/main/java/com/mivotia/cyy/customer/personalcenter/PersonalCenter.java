/*
 * Shows the signed-in customer's profile screen and lets the user replace the head icon with a
 * camera shot or a gallery pick. Each server call runs on its own thread, stores the reply or an
 * error text in rv, and posts a code to MyHandler on the UI thread. That code is a per-request tag
 * plus the server's "code" field, so the tag itself means success and the tag minus one means
 * failure. On resume it fetches customer info and, by comparing versions, shows either the saved
 * icon or a freshly downloaded one. An upload's returned image path is passed to
 * updateCustomerInfo, and that call's success triggers another customer-info fetch.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.car.CarList;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.common.UploadBitMap;
import com.mivotia.cyy.customer.controls.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenter extends BaseSubmitActivity {

	TextView tv_account_pcenter;
	TextView tv_setting_pcenter;
	TextView tv_car_pcenter;
	TextView tv_name_pcenter;
	RelativeLayout rl_pcenter_pcenter;

	/**
	 * Looked up in setUserInfo, not initControl; every handler case that uses it follows
	 * setUserInfo, because the avatar's click listener is also set there.
	 */
	CircleImageView civ_touxiang_pcenter;

	MyHandler handler;
	/**
	 * Written by the icon threads before they post a bitmap tag; the handler then displays it.
	 */
	Bitmap bm;
	RelativeLayout pop_layout;

	/**
	 * Shared by every request thread and the handler; the handler reads whatever rv holds when the
	 * message runs.
	 */
	String rv;
	int version;
	/**
	 * Server copy of the user data, kept only when it differs from the stored one; cleared before
	 * each resume fetch and saved after an icon download.
	 */
	String nowuserinfo;

	/**
	 * Tag bases are kept apart so that base plus server code stays distinct, e.g. an upload with
	 * code 0 posts 300 and a failure posts 299.
	 */
	private final int bitmaprequestTAG = 400;
	private final int bitmapfileTAG = 700;
	private final int uploadTAG = 300;
	private final int updateCustomerInfoTAG = 600;
	private final int getCustomerInfoTAG = 500;
	/**
	 * True while the picker popup is attached; also stops onResume from refetching when the camera
	 * or gallery returns.
	 */
	boolean isimageshown = false;
	/**
	 * Set in onActivityResult before uploadImg starts; read by the upload thread and shown on
	 * update success.
	 */
	Bitmap imgdata;

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the camera or gallery resumes with the popup still open, so no reload
		// happens then.
		if (!isimageshown) {
			nowuserinfo = "";
			getCustomerInfo();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.personalcenter,
				R.string.personalcenter);
	}

	/**
	 * Any exception, including a reply that is not JSON, posts updateCustomerInfoTAG - 1 with a
	 * network error text.
	 */
	private void updateCustomerInfo(final String icon) {
		final Thread tr;
		tr = new Thread() {
			@Override
			public void run() {
				String uri = PersonalCenter.this.getResources().getString(
						R.string.interfacebase)
						+ "updateCustomerInfo";
				Map<String, String> params = new HashMap<String, String>();
				params.put("icon", icon);
				params.put("version", "" + version);
				try {
					rv = RequestByHttpPost.doPost(params, uri,
							PersonalCenter.this);
					JSONObject jso = new JSONObject(rv);
					if (jso.getInt("code") == 0) {

					} else {
						rv = jso.getString("info");
					}
					// Code 0 gives 600 and the success branch; e.g. code 2 gives 602, which
					// reaches the default case and toasts the "info" text.
					sendMsg(jso.getInt("code") + updateCustomerInfoTAG);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(updateCustomerInfoTAG - 1);
				}

			}
		};
		tr.start();
	}

	/**
	 * Only code -1 swaps rv for the "info" text; on code 0 the raw reply stays in rv so the
	 * handler can parse its "data".
	 */
	private void getCustomerInfo() {
		final Thread tr;
		tr = new Thread() {
			@Override
			public void run() {
				String uri = PersonalCenter.this.getResources().getString(
						R.string.interfacebase)
						+ "getCustomerInfo";
				Map<String, String> params = new HashMap<String, String>();
				params.put("customerId", PublicComm.appUserId + "");
				try {
					rv = RequestByHttpPost.doPost(params, uri,
							PersonalCenter.this);
					JSONObject jso = new JSONObject(rv);
					if (jso.getInt("code") == -1) {
						rv = jso.getString("info");
					}
					sendMsg(jso.getInt("code") + getCustomerInfoTAG);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(getCustomerInfoTAG - 1);
				}

			}
		};
		tr.start();
	}

	/**
	 * The handler is created here, so this must run before any request thread calls sendMsg.
	 */
	@Override
	public void initControl() {
		tv_account_pcenter = (TextView) findViewById(R.id.tv_account_pcenter);
		tv_setting_pcenter = (TextView) findViewById(R.id.tv_setting_pcenter);
		tv_car_pcenter = (TextView) findViewById(R.id.tv_car_pcenter);
		tv_name_pcenter = (TextView) findViewById(R.id.tv_name_pcenter);
		rl_pcenter_pcenter = (RelativeLayout) findViewById(R.id.rl_pcenter_pcenter);
		handler = new MyHandler();

		tv_account_pcenter.setOnClickListener(this);
		tv_car_pcenter.setOnClickListener(this);
		tv_setting_pcenter.setOnClickListener(this);
	}

	/**
	 * The stored user info is used unless the server copy is newer, in which case nowuserinfo is
	 * used. The icon URL is "domain" followed by "icon".
	 */
	private void setUserInfo(boolean isupdateuserinfo) {
		// The stored copy is the default; the handler passes true when the server version differs
		// or no saved head icon exists.
		String userinfo = PublicComm.getUserInfo();
		if (isupdateuserinfo) {
			userinfo = nowuserinfo;
		}
		try {
			JSONObject jobj_uinfo = new JSONObject(userinfo);
			tv_name_pcenter.setText(PublicComm.nickName);
			civ_touxiang_pcenter = (CircleImageView) this
					.findViewById(R.id.civ_touxiang_pcenter);
			// The icon URL is the two strings joined with nothing between them; a missing key
			// throws and skips the icon load, listener and version steps below.
			String imgurl = jobj_uinfo.getString("domain")
					+ jobj_uinfo.getString("icon");
			getHttpBitmap(imgurl, isupdateuserinfo);
			civ_touxiang_pcenter.setOnClickListener(this);
			// Version is read last, so it keeps its old value if either icon key is missing.
			version = jobj_uinfo.getInt("version");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the picker popup and only leaves the screen when no popup is shown.
		if (isimageshown) {
			rl_pcenter_pcenter.removeView(pop_layout);
			isimageshown = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_account_pcenter:
			Intent it_account = new Intent(this, Account.class);
			startActivity(it_account);
			break;
		case R.id.tv_setting_pcenter:
			Intent it_setting = new Intent(this, Setting.class);
			startActivity(it_setting);
			break;
		case R.id.tv_car_pcenter:
			Intent it_car = new Intent(this, CarList.class);
			startActivity(it_car);
			break;
		case R.id.tv_back:
			this.finish();
			break;
		// Both the cancel button and a tap on the popup's background dismiss it.
		case R.id.btn_cancel_uploadimg:
		case R.id.pop_layout:
			rl_pcenter_pcenter.removeView(pop_layout);
			isimageshown = false;
			break;
		case R.id.civ_touxiang_pcenter:
			// The popup is built once and reused; its listeners are set again each time it is
			// shown.
			if (null == pop_layout) {
				pop_layout = getUploadImageLayout();
			}
			Button btn_take_photo_uploadimg = (Button) pop_layout
					.findViewById(R.id.btn_take_photo_uploadimg);
			Button btn_pick_photo_uploadimg = (Button) pop_layout
					.findViewById(R.id.btn_pick_photo_uploadimg);
			Button btn_cancel_uploadimg = (Button) pop_layout
					.findViewById(R.id.btn_cancel_uploadimg);
			btn_take_photo_uploadimg.setOnClickListener(this);
			btn_pick_photo_uploadimg.setOnClickListener(this);
			btn_cancel_uploadimg.setOnClickListener(this);
			pop_layout.setOnClickListener(this);

			rl_pcenter_pcenter.addView(pop_layout);
			isimageshown = true;
			break;
		case R.id.btn_take_photo_uploadimg:
			try {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

				// Request codes 1 (camera) and 2 (gallery) are handled the same way in
				// onActivityResult.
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
				startActivityForResult(intent, 2);
			} catch (ActivityNotFoundException e) {
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored and the popup stays open.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 2:
				if (data != null) {
					// A returned URI is resolved to a file path and decoded, and uploadImg gets
					// false; the thumbnail branch passes true.
					Uri mImageCaptureUri = data.getData();
					if (mImageCaptureUri != null) {
						try {
							Bitmap image = PublicComm
									.getBitmapFromAbsoPath(getURIPath(mImageCaptureUri));

							if (image != null) {
								imgdata = image;
								uploadImg(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// camera apps without an output URI return a thumbnail in the extras
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap image = extras.getParcelable("data");

							if (image != null) {
								imgdata = image;
								uploadImg(true);
							}
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs on a new thread, uploading the bitmap in imgdata under the name "aaa.png"; isPhotograph
	 * is passed through to UploadBitMap.
	 */
	void uploadImg(final boolean isPhotograph) {
		final Thread tr;
		tr = new Thread() {
			@Override
			public void run() {
				String uri = PersonalCenter.this.getResources().getString(
						R.string.interfacebase)
						+ "uploadImage";
				try {
					rv = UploadBitMap.uploadFile(imgdata, uri, "aaa.png",
							PersonalCenter.this, isPhotograph);
					JSONObject jso = new JSONObject(rv);
					// Any non-zero code is sent as uploadTAG - 1, so the error is shown and the
					// popup closes.
					if (jso.getInt("code") == 0) {

					} else {
						rv = jso.getString("info");
						sendMsg(uploadTAG - 1);
						return;
					}
					// Only code 0 reaches here, so this always posts uploadTAG.
					sendMsg(jso.getInt("code") + uploadTAG);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.networkerror);
					sendMsg(uploadTAG - 1);
				}
			}
		};
		tr.start();
	}

	/**
	 * A "file" URI gives its path directly; any other scheme is queried for the MediaStore DATA
	 * column, and the first row's value is returned.
	 */
	private String getURIPath(Uri uri) {
		String scheme = uri.getScheme();
		String path = "";
		if ("file".toLowerCase().equals(scheme.toLowerCase())) {
			path = uri.getPath();
		} else {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor actualimagecursor = this.managedQuery(uri, proj, null, null,
					null);

			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			path = actualimagecursor.getString(actual_image_column_index);
		}

		return path;
	}

	/**
	 * Created on the UI thread in initControl, so messages are handled on the main thread where
	 * views may be changed.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Example: stored version 3 and server version 4 mean the icon is downloaded and
				// nowuserinfo is stored; matching versions with a saved icon mean the cached icon
				// is used.
				case getCustomerInfoTAG:
					boolean isupdateuserinfo = false;
					try {
						JSONObject jso_nowuserinfo = new JSONObject(rv)
								.getJSONObject("data");
						if (!(new JSONObject(PublicComm.getUserInfo())
								.getInt("version") == jso_nowuserinfo
								.getInt("version"))) {
							isupdateuserinfo = true;
						} else if (!PublicComm.checkHeadIcon()) {
							isupdateuserinfo = true;
						}
						if (isupdateuserinfo) {
							nowuserinfo = jso_nowuserinfo.toString();
						}
						setUserInfo(isupdateuserinfo);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Tag minus one means the download failed and bm holds the default image. Both
				// cases show bm, save it as the head icon and store nowuserinfo.
				case bitmaprequestTAG - 1:
				case bitmaprequestTAG:
					// get icon & save & update userinfo
					civ_touxiang_pcenter.setImageBitmap(bm);
					PublicComm.saveHeadIcon(bm);
					PublicComm.updateUserInfo(nowuserinfo);
					break;
				// The saved icon, or the default image if none exists; nothing is stored.
				case bitmapfileTAG - 1:
				case bitmapfileTAG:
					civ_touxiang_pcenter.setImageBitmap(bm);
					break;
				// The uploaded bitmap is shown at once, and the refetch brings the new version, so
				// the new icon URL is downloaded and saved.
				case updateCustomerInfoTAG:
					// upload suc
					rv = getString(R.string.uploadheadiconsuc);
					ToastUtil.show(PersonalCenter.this, rv);

					civ_touxiang_pcenter.setImageBitmap(imgdata);
					// update userinfo
					getCustomerInfo();

					rl_pcenter_pcenter.removeView(pop_layout);
					isimageshown = false;

					break;
				// The returned imgPath becomes the customer's icon; if the JSON lacks it, the
				// error is only logged and the popup stays open.
				case uploadTAG:
					// get img url
					try {
						JSONObject jso = new JSONObject(rv)
								.getJSONObject("data");
						String icon = jso.getString("imgPath");

						updateCustomerInfo(icon);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				case uploadTAG -1:
					ToastUtil.show(PersonalCenter.this, rv);
					rl_pcenter_pcenter.removeView(pop_layout);
					isimageshown = false;
					break;
				// Covers other server codes and getCustomerInfoTAG - 1, showing rv as a toast.
				default:
					ToastUtil.show(PersonalCenter.this, rv);
					break;
				}

				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Called from worker threads; it queues the code on the handler so all view work happens on
	 * the UI thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * With false it reads the saved head icon and ignores url; with true it downloads from url.
	 * Either way a null result falls back to the bundled default image and posts the tag minus
	 * one.
	 */
	private void getHttpBitmap(final String url, final boolean isupdateuserinfo) {
		if (!isupdateuserinfo) {
			final Thread tr = new Thread() {
				@Override
				public void run() {
					bm = PublicComm.getHeadIcon();
					if (bm == null) {
						Resources res = getResources();
						bm = BitmapFactory.decodeResource(res, R.drawable.headsample);
						sendMsg(bitmapfileTAG - 1);
					} else {
						sendMsg(bitmapfileTAG);
					}
				}
			};
			tr.start();
		} else {
			final Thread tr = new Thread() {
				@Override
				public void run() {
					bm = RequestByHttpPost.getHttpBitmap(url,
							PersonalCenter.this);
					if (bm == null) {
						Resources res = getResources();
						bm = BitmapFactory.decodeResource(res, R.drawable.headsample);
						sendMsg(bitmaprequestTAG - 1);
					} else {
						sendMsg(bitmaprequestTAG);
					}
				}
			};
			tr.start();
		}
	}
}
