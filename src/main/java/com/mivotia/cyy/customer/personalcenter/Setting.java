/*
 * Settings screen for the signed-in customer: it loads and edits the profile (nickname and
 * gender), toggles a reminder, logs out, and checks for, downloads and installs an app update.
 * Every network call runs on its own short-lived thread and reports back through MyHandler, with
 * msg.what naming the result and msg.obj carrying the reply or message text. The download worker
 * and the UI share fileSize, downLoadFileSize, filename and flag_isdownloading. Clearing that flag
 * is how a running download is stopped.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.Config;
import com.mivotia.cyy.customer.common.FileUtils;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.SpinnerTextView;
import com.mivotia.cyy.customer.main.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 * 
 */
public class Setting extends BaseSubmitActivity implements
		SpinnerTextView.IafterSelectedCallBack
{
	private String path = Config.SOFT_PATH;
	RelativeLayout pop_layout_more;
	TextView tv_progressdownload;
	TextView tv_more_oldversion;
	TextView tv_more_newversion;
	LinearLayout rl_progressdownload;
	TextView tv_more_download;
	/**
	 * Set from the server's appVersion; names both the partial file (filename plus .tmp under
	 * path) and the finished file that installUpdate opens.
	 */
	private String filename;
	MyHandler handler;
	/**
	 * Profile version from the last getCustomerInfo reply; updateCustomerInfo sends it back with
	 * every change.
	 */
	int customerversion;
	/**
	 * True while the update panel is showing; the download loops check it before each chunk, so
	 * setting it false (message 1003) stops the transfer.
	 */
	boolean flag_isdownloading=false;

	TextView tv_name_setting, tv_namevalue_setting, tv_updatepwd_setting,
			tv_feedback_setting,tv_appversion_setting;
	RelativeLayout rl_quit_setting, rl_version_setting;
	SpinnerTextView stv_gender_setting;
	ToggleButton tb_xiaohaotixing_setting;

	/**
	 * 获取用户信息
	 */
	private final int getCustomerInfoTAG = 100;
	/**
	 * 更新用户信息
	 */
	private final int updateCustomerInfoTAG = 200;

	// 文件大小
	private int fileSize;
	// 已下载文件多大
	private int downLoadFileSize;

	@Override
	protected void onResume()
	{
		super.onResume();
		// Restores the toggle from the shared flag; if this changes the state, the listener in
		// initControl runs again and repeats its file change and toast.
		tb_xiaohaotixing_setting.setChecked(PublicComm.isxianhao);
		// Refetched on every resume so the nickname, gender and customerversion match the server
		// after returning from other screens.
		getCustomerInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.setting,R.string.setting);
	}

	public void onBackPressed() {
		// While an update is downloading, Back only cancels it: message 1003 hides the panel and
		// clears the flag, and the download loop sees this on its next chunk.
		if(flag_isdownloading)
		{
			sendMsg(1003);
		}
		else
		{
		   super.onBackPressed();
		}
		
	}
	/**
	 * 向界面线程发送消息
	 * @param flag 消息类型
	 */
	private void sendMsg(int flag)
	{
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_CANCELED)
		{

		}
		else
		{
		// selectmodel 1 is the nickname editor's reply; the new name is shown, stored in
		// PublicComm and then saved, and updateCustomerInfo reads it back from
		// tv_namevalue_setting.
		int selectmodel=data.getIntExtra("selectmodel", -1);
		switch (selectmodel) {
		case 1:
			tv_namevalue_setting.setText(data.getStringExtra("nickname"));
			PublicComm.nickName=data.getStringExtra("nickname");
			updateCustomerInfo();
			break;
		default:
			break;
		}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_name_setting://修改昵称
			Intent it_updatename = new Intent(this, NickNameEdit.class);
			startActivityForResult( it_updatename,1);
			break;
		case R.id.tv_updatepwd_setting:// 修改密码
			Intent it_upwd = new Intent(this, UpdatePassword.class);
			startActivity(it_upwd);
			break;
		case R.id.tv_feedback_setting:// 意见反馈
			Intent it_fdback = new Intent(this, Feedback.class);
			startActivity(it_fdback);
			break;
		case R.id.rl_version_setting:// 版本更新

		{
			// The reply's code is used as msg.what directly: 0 opens the update dialog and -1
			// shows the info text. A failed request posts -1 with a plain network error message.
			Thread tr = new Thread() {
				public void run() {
					String url = getResources().getString(
							R.string.interfacebase)
							+ "version";
					Map<String, String> params = new HashMap<String, String>();
					params.put("appVersion", PublicComm.getVersion(Setting.this));
					try {
						String rv = RequestByHttpPost.doPost(params, url,
								Setting.this);
						JSONObject jso = new JSONObject(rv);
						handler.obtainMessage(jso.getInt("code"), rv).sendToTarget();
					} catch (Exception e) {

						e.printStackTrace();
						handler.obtainMessage(-1, getString(R.string.networkerror)).sendToTarget();
					}
				}
			};
			tr.start();
		}
			break;
		case R.id.rl_quit_setting:// 退出
			// Logout finishes every activity listed in PublicComm.la and clears the stored user,
			// car list, head icon, and push alias and tags. It then opens Main with the database
			// location cleared.
			for(Activity tmp:PublicComm.la)
			{
				tmp.finish();
			}
			PublicComm.updateUserInfo("");
			JPushInterface.setAliasAndTags(getApplicationContext(), "",null,null);
			PublicComm.limitedcarinfo=getString(R.string.nologincarlimitedinfo);
			PublicComm.deleteHeadIcon();
			PublicComm.updateCarListInfo("");
			Set<String> tagSet = new LinkedHashSet<String>();
			JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet,
					null);
			Intent it_quit=new Intent(Setting.this,Main.class);
			startActivity(it_quit);
			Config.DATABASE_PATH = null;
			Config.DATABASE_FULL_NAME=null;
			break;
		case R.id.tv_back://返回
			finish();
			break;
		}
	}

	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			// each worker hands its own reply or message text along with the message
			String rv = (String) msg.obj;
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					JSONObject jso;
					try {
						jso = new JSONObject(rv).getJSONObject("data");
						// 版本号
						final String serverversion = jso.getString("appVersion");
						// The server's appVersion string becomes the local file name, so each
						// version downloads to its own file.
						filename=serverversion;
						final String s_url=jso.getString("url");
						tv_more_oldversion.setText(getString(R.string.upnowversion)
								+ "：" + PublicComm.getVersion(Setting.this));
						tv_more_newversion.setText(getString(R.string.upnewversion)
								+ "：" + jso.getString("version"));
						AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
						builder.setMessage(getString(R.string.checkdata_foundnewversion));
						builder.setTitle(getString(R.string.tips));
						builder.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) 
									{
										dialog.dismiss();
										flag_isdownloading=true;
										// The empty click listener makes the panel consume taps,
										// so they do not reach the settings rows beneath it.
										pop_layout_more.setVisibility(View.VISIBLE);
										pop_layout_more.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												
											}
										});
										Thread tr = new Thread() {
											public void run() 
											{
												try {
													down_file(s_url);
												} catch (ClientProtocolException e) {
													e.printStackTrace();
												} catch (IOException e) {
													// Any IOException from down_file, including a rename
													// failure, is reported as a -1 message with the same
													// cannot-get-file-size text.
													handler.obtainMessage(-1, getString(R.string.checkdata_cannotgetfilesize)).sendToTarget();
													e.printStackTrace();
												}
											}
										};
										tr.start();

									}
								});
						builder.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					} catch (JSONException e) {

						e.printStackTrace();
					}
					break;
				// Reached when getCustomerInfo got code 0 (0 plus 100). The whole data object is
				// saved via updateUserInfo before its fields are copied into PublicComm and the
				// gender spinner.
				case getCustomerInfoTAG:// 获取用户信息
					JSONObject jso_cinfo;
					try {
						jso_cinfo = new JSONObject(rv);
						String userinfo=jso_cinfo.getString("data");
						PublicComm.updateUserInfo(userinfo);
						
						JSONObject jso_userinfo=jso_cinfo.getJSONObject("data");
						PublicComm.appUserId=jso_userinfo.getInt("customerId");
						PublicComm.nickName=jso_userinfo.getString("nickName");
						PublicComm.tel=jso_userinfo.getString("tel");
						PublicComm.genderTxt=jso_userinfo.getString("genderTxt");
						stv_gender_setting.setText(jso_userinfo.getString("genderTxt"));
						stv_gender_setting.setReturntext(jso_userinfo.getString("genderTxt"));
						stv_gender_setting.setReturnvalue(jso_userinfo.getString("gender"));
						tv_namevalue_setting.setText(PublicComm.nickName);
						customerversion=jso_userinfo.getInt("version");
					} catch (JSONException e) {

						e.printStackTrace();
					}

					break;
				// Code 0 from updateCustomerInfo (0 plus 200); refetching afterwards picks up the
				// server's new version for the next update.
				case updateCustomerInfoTAG:// 更新性别信息
					ToastUtil.show(Setting.this, getString(R.string.gendersuc));
					getCustomerInfo();
					break;
				case 1001:// 下载文件
					// The bar is a weighted LinearLayout measured in KB: weightSum is the total
					// size, and the filled view's weight is the downloaded size, never less than a
					// tenth of the total. For a 2,048,000-byte file after 51,200 bytes, weightSum
					// is 2000 and dlfs is 50, which is raised to 200. The bar therefore shows 10
					// percent while the text reads 50 KB/2000 KB.
					if (rl_progressdownload.getWeightSum() != fileSize / 1024.0F) {
						rl_progressdownload.setWeightSum(fileSize / 1024.0F);
						flag_isdownloading = true;
					}
					float dlfs=downLoadFileSize / 1024.0F;
					tv_progressdownload
							.setLayoutParams(new LinearLayout.LayoutParams(
									0,LinearLayout.LayoutParams.MATCH_PARENT
									,
									dlfs<(float)fileSize/1024/10?(float)fileSize/1024/10:dlfs));
					tv_more_download.setText((downLoadFileSize / 1024) + " KB"
							+ "/" + (fileSize / 1024) + " KB");
					break;
				case 1002: // 下载完毕提示
					// The message depends only on whether filename ends in .zip; installUpdate
					// runs in both cases.
					if(filename.endsWith(".zip"))
					{
					ToastUtil.show(
							Setting.this,
							Setting.this.getResources().getString(
									R.string.checkdata_upgradedone));
					}
					else
					{
						ToastUtil.show(
								Setting.this,
								Setting.this.getResources().getString(
										R.string.checkdata_downloaddone));
					}
					installUpdate();
					pop_layout_more.setVisibility(View.GONE);
					flag_isdownloading = false;
					break;
		
				case 1003: // 取消下载
					pop_layout_more.setVisibility(View.GONE);
					flag_isdownloading=false;
					break;
				// The text is either a JSON reply with an info field or a plain message; a
				// JSONException means it is plain, so it is shown as it is.
				case -1:
					try {
						jso = new JSONObject(rv);
						if (jso != null) {
							ToastUtil.show(Setting.this, jso.getString("info"));
						}
					} catch (JSONException e1) {
						// a plain message, not the server's reply
						ToastUtil.show(Setting.this, rv);
					}
					break;
				// Catches the other codes offset by getCustomerInfo or updateCustomerInfo. For
				// code -1 they post 99 or 199 with rv already replaced by the info text, so
				// parsing fails and that text is shown directly.
				default:
					try {
						jso = new JSONObject(rv);
						if (jso != null) {
							ToastUtil.show(Setting.this, jso.getString("info"));
						}
					} catch (JSONException e1) {
						ToastUtil.show(Setting.this, rv);
					}
				}
				super.handleMessage(msg);
			}
		}
	}

	private void installUpdate() {
			// Hands the finished file in path to the system package installer, using the APK MIME
			// type.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path,
					filename)), "application/vnd.android.package-archive");
			startActivity(intent);
	}

	/**
	 * Runs on a worker thread. It downloads url into filename plus .tmp, resuming from an existing
	 * partial file, and posts 1001 after every chunk. It then renames the .tmp file to filename
	 * and posts 1002, or returns early with 1003 once flag_isdownloading is cleared.
	 */
	public void down_file(String url) throws IOException {
		// 下载函数
		// 取得相应的文件
		File tmpfile = new File(path + filename+ ".tmp");
		int localFileSize = 0;
		if (tmpfile.exists()) {
			localFileSize = (int) tmpfile.length();
		}
		URL myURL = new URL(url);

		URLConnection conn = myURL.openConnection();

		if (localFileSize > 0) {
			// Asks only for the bytes after what is already on disk; with 300,000 bytes stored
			// locally, the header is bytes=300000-.
			conn.setRequestProperty("RANGE", "bytes=" + localFileSize + "-");
		}
		InputStream is = conn.getInputStream();

		if (localFileSize > 0) {
			// Content length now counts only the remaining bytes, so the local part is added to
			// get the whole size; continuing the example, a 1,700,000-byte reply gives a fileSize
			// of 2,000,000.
			fileSize = conn.getContentLength() + localFileSize;
			if (fileSize <= 0)
				throw new IOException(
						getResources().getString(R.string.checkdata_cannotgetfilesize));

			if (is == null)
				throw new RuntimeException("stream is null");
			RandomAccessFile oSavedFile = new RandomAccessFile(path + filename+ ".tmp", "rw");
			long nPos = localFileSize;
			// Writing starts at the end of the partial data, so the new bytes are appended after
			// it.
			oSavedFile.seek(nPos);
			byte[] b = new byte[1024];
			int nRead;
			// Counting starts from the local size, so the progress bar begins where the earlier
			// attempt stopped.
			downLoadFileSize = localFileSize;
			while ((nRead = is.read(b, 0, 1024)) > 0) {
				if(!flag_isdownloading)
				{
					oSavedFile.close();
					is.close();
					sendMsg(1003);
					return;
				}
				oSavedFile.write(b, 0, nRead);

				// 已下载大小（单位是 B）
				downLoadFileSize += nRead;
				sendMsg(1001);

			}
			oSavedFile.close();
		} else {
			fileSize = conn.getContentLength();

			// A missing or zero length aborts, since the progress bar needs a nonzero total.
			if (fileSize <= 0)
				throw new IOException(
						getResources().getString(R.string.checkdata_cannotgetfilesize));

			if (is == null)
				throw new RuntimeException("stream is null");

			FileOutputStream fos = new FileOutputStream(path + filename+ ".tmp");
			byte[] buf = new byte[1024];

			downLoadFileSize = 0;
			while (true) {
				// Checked before each read, so cancelling takes effect within one 1024-byte chunk;
				// the partial .tmp file is kept, so a later attempt resumes from it.
				if(!flag_isdownloading)
				{
					fos.close();
					is.close();
					sendMsg(1003);
					return;
				}
				int numread = is.read(buf);
				if (numread != -1) {
					fos.write(buf, 0, numread);
					// 已下载大小（单位是 B）
					downLoadFileSize += numread;
					sendMsg(1001);
					
				} else {
					break;
				}
			}
			fos.close();
		}

		try {
			// 如果成功，rename

			File oldfile = new File(path + filename);
			// Any earlier file with the same name is removed so the rename can take its place; a
			// failure here is thrown as an IOException with the text file err.
			if (oldfile.exists())
				oldfile.delete();
			if (!tmpfile.renameTo(oldfile))
				throw new IOException("file err");
		} catch (Exception e) {
			throw new IOException("file err");

		} 

		// Posted only after the rename, so installUpdate opens the completed file under its final
		// name.
		sendMsg(1002);

		// 关闭输入流
		try {
			is.close();
		} catch (Exception ex) {
			Log.e("tag", "error: " + ex.getMessage(), ex);
		}

	}

	@Override
	public void initControl()
	{
		tv_updatepwd_setting = (TextView) findViewById(R.id.tv_updatepwd_setting);//修改密码
		tv_updatepwd_setting.setOnClickListener(this);
		tv_feedback_setting = (TextView) findViewById(R.id.tv_feedback_setting);
		tv_feedback_setting.setOnClickListener(this);
		rl_quit_setting = (RelativeLayout) findViewById(R.id.rl_quit_setting);
		rl_quit_setting.setOnClickListener(this);
		rl_version_setting = (RelativeLayout) findViewById(R.id.rl_version_setting);
		rl_version_setting.setOnClickListener(this);
		tv_namevalue_setting = (TextView) findViewById(R.id.tv_namevalue_setting);
		tv_name_setting = (TextView) findViewById(R.id.tv_name_setting);
		stv_gender_setting = (SpinnerTextView) findViewById(R.id.stv_gender_setting);
		stv_gender_setting.setAfterSelected(this);
		tv_name_setting.setOnClickListener(this);

		// Built on the thread running initControl, the same thread that looks up the views, so
		// worker replies are handled there and can update views.
		handler = new MyHandler();
		
		pop_layout_more=(RelativeLayout) findViewById(R.id.pop_layout_more);
		rl_progressdownload=(LinearLayout) findViewById(R.id.rl_progressdownload);
		tv_progressdownload=(TextView) findViewById(R.id.tv_progressdownload);
		tv_more_oldversion=(TextView) findViewById(R.id.tv_more_oldversion);
		tv_more_newversion=(TextView) findViewById(R.id.tv_more_newversion);
		tv_more_download=(TextView) findViewById(R.id.tv_more_download);
		tv_appversion_setting=(TextView) findViewById(R.id.tv_appversion_setting);
		tb_xiaohaotixing_setting=(ToggleButton) findViewById(R.id.tb_xiaohaotixing_setting);
		tv_appversion_setting.setText(PublicComm.getVersion(this));
		// The reminder setting is kept as a marker file named isreminderxianhao in
		// Config.SOFT_DIR, present when on and deleted when off, with PublicComm.isxianhao
		// mirroring it.
		tb_xiaohaotixing_setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					buttonView.setBackgroundDrawable(getResources().getDrawable(R.drawable.on));
					FileUtils.createFile(Config.SOFT_DIR, "isreminderxianhao");
					ToastUtil.show(Setting.this, getString(R.string.xianhaotixingon));
				}
				else
				{
					buttonView.setBackgroundDrawable(getResources().getDrawable(R.drawable.off));
					FileUtils.deleteFile(Config.SOFT_DIR, "isreminderxianhao");
					ToastUtil.show(Setting.this, getString(R.string.xianhaotixingoff));
				}
				PublicComm.isxianhao=isChecked;
			}
		});
	}

	@Override
	public void afterSelected(View v) {
		switch (v.getId()) {
		case R.id.stv_gender_setting:
			// Picking a gender saves at once; the chosen value and text are read back from the
			// spinner.
			updateCustomerInfo();
			break;
		}

	}

	/**
	 * 获取用户信息
	 */
	private void getCustomerInfo() {
		Thread tr = new Thread() {
			public void run() {
				String url = getResources().getString(R.string.interfacebase)
						+ "getCustomerInfo";
				Map<String, String> params = new HashMap<String, String>();
				// 客户ID
				params.put("customerId", PublicComm.appUserId + "");
				try {
					String rv = RequestByHttpPost.doPost(params, url, Setting.this);
					JSONObject jso = new JSONObject(rv);
					// On code -1 the reply is replaced by its info text. msg.what is code plus
					// 100, so 0 lands on getCustomerInfoTAG and other codes fall to the default
					// branch.
					if (jso.getInt("code") == -1) {
						rv = jso.getString("info");
					}
					handler.obtainMessage(jso.getInt("code") + getCustomerInfoTAG, rv).sendToTarget();
				} catch (Exception e) {

					e.printStackTrace();
					handler.obtainMessage(-1, getString(R.string.networkerror)).sendToTarget();
				}
			}
		};
		tr.start();
	}

	/**
	 * 更新用户信息
	 */
	private void updateCustomerInfo() {
		Thread tr = new Thread() {
			public void run() {
				String url = getResources().getString(R.string.interfacebase)
						+ "updateCustomerInfo";
				Map<String, String> params = new HashMap<String, String>();
				// 客户ID
				params.put("customerId", PublicComm.appUserId + "");
				// 昵称
				params.put("nickName", tv_namevalue_setting.getText().toString());
				// 性别
				params.put("gender", stv_gender_setting.getReturnvalue());
				// 性别名称
				params.put("genderTxt", stv_gender_setting.getReturntext());
				// 版本
				params.put("version", customerversion+"");
				try {
					String rv = RequestByHttpPost.doPost(params, url, Setting.this);
					JSONObject jso = new JSONObject(rv);
					if (jso.getInt("code") == -1) {
						rv = jso.getString("info");
					}
					// Same offset scheme with 200: success becomes updateCustomerInfoTAG, and code
					// -1 becomes 199 carrying the plain info text.
					handler.obtainMessage(jso.getInt("code") + updateCustomerInfoTAG, rv).sendToTarget();
				} catch (Exception e) {

					e.printStackTrace();
					handler.obtainMessage(-1, getString(R.string.networkerror)).sendToTarget();
				}
			}
		};
		tr.start();
	}
}
