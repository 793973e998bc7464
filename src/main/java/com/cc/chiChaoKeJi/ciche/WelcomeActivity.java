/*
 * Splash screen that loads a banner, counts down three seconds and then opens the main screen.
 * onStart asks HomePresenter for banner data, and newDatas passes the first item's picture URL to
 * RemoteImagePresenter. newBitmap, an empty result or a load failure each post the first
 * one-second tick to the Handler. The Handler counts ticks, and on a "goNext" message it moves on
 * only when the countdown has stopped and bPermission is true. The countdown end, the skip button,
 * the first onResume and the permission result each post "goNext".
 */
package com.cc.chiChaoKeJi.ciche;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.NetUtils;
import com.cc.chiChaoKeJi.ciche.mvp.entity.BannerResult;
import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.IWelcomePage;
import com.cc.chiChaoKeJi.ciche.mvp.presenter.HomePresenter;
import com.cc.chiChaoKeJi.ciche.mvp.presenter.RemoteImagePresenter;
import com.cc.chiChaoKeJi.ciche.utils.SPUtils;
import com.cc.chiChaoKeJi.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity implements IWelcomePage
{

	@BindView(R.id.banner_image)
	ImageView bannerImage;
	@BindView(R.id.tv_second)
	TextView tvSecond;
	@BindView(R.id.img_info)
	ImageView imgInfo;
	@BindView(R.id.layout_skip)
	LinearLayout layoutSkip;
	private HomePresenter homePresenter;
	private RemoteImagePresenter mRemoteImagePresenter;
	/**
	 * Stays false until the runtime permission check passes or the request gets its answer;
	 * navigation waits on it.
	 */
	private boolean bPermission = false;
	/**
	 * Makes the first onResume the only one that checks permissions, because returning from the
	 * permission dialog resumes the Activity again.
	 */
	private boolean bStarted = false;
	private final int WRITE_PERMISSION_REQ_CODE = 100;

	public static final String GUIDE = "GUIDE";
	/**
	 * Countdown length in one-second ticks. timeCount counts the ticks shown, and continueCount
	 * turns false once the countdown stops for any reason.
	 */
	private int initTimeCount = 3;
	int timeCount = 0;
	boolean continueCount = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_act_layout);
		ButterKnife.bind(this);
		layoutSkip.setVisibility(View.GONE);
		bannerImage.setVisibility(View.GONE);
		// Presenters are created before the root check below, so onDestroy can detach them even
		// when the Activity finishes at once.
		initData();
		//如果当前Activity不是任务栈中的根Activity，直接结束
		if (!this.isTaskRoot()) {
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				// A launcher start into a task that already has another activity beneath this one
				// is dropped, leaving that task as it was.
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
					finish();
					return;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (NetUtils.isConnected(this)) {
			loadData();
		} else {
			// No banner will load, so the countdown starts at once and ends after its first tick.
			showLoadFailMsg();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!bStarted) {
			bStarted = true;
			// Missing permissions are requested here. The goNext posted next does nothing until
			// the countdown has also stopped.
			bPermission = checkPublishPermission();
			sendToNextMessage();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending ticks and goNext messages, so none of them reaches the Handler after the
		// views are gone.
		handler.removeCallbacksAndMessages(null);
		homePresenter.detachView();
		mRemoteImagePresenter.detachView();
	}

	private boolean checkPublishPermission() {
		// Below API 23, permissions are granted at install, so the check passes at once. Otherwise
		// every missing one of the four permissions is asked for in one request and false is
		// returned, which leaves navigation to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissions = new ArrayList<>();

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.CAMERA);
			}
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_PHONE_STATE);
			}

			if (permissions.size() != 0) {
				ActivityCompat
						.requestPermissions(this,
								permissions.toArray(new String[0]),
								WRITE_PERMISSION_REQ_CODE);
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == WRITE_PERMISSION_REQ_CODE) {
			for (int ret : grantResults) {
				if (ret != PackageManager.PERMISSION_GRANTED) {
				}
			}
			// bPermission is set after any answer, denials included. goNext is posted again
			// because the one from onResume may have been ignored while bPermission was false.
			bPermission = true;
			sendToNextMessage();
		}
	}

	@OnClick(R.id.layout_skip)
	public void onViewClicked(View view) {
		if (view.getId() == R.id.layout_skip) {
			// Stopping the count first lets the posted goNext navigate, and any tick already
			// queued returns early from countNum.
			continueCount = false;
			sendToNextMessage();
			layoutSkip.setVisibility(View.GONE);
			bannerImage.setVisibility(View.GONE);
		}
	}

	private void countNum() {
		if (!continueCount) {
			return;
		}

		// With initTimeCount 3, the label reads 2, 1 and 0 on ticks one to three, and the third
		// tick stops the count and posts goNext.
		timeCount++;
		bannerImage.setVisibility(View.VISIBLE);
		layoutSkip.setVisibility(View.VISIBLE);
		tvSecond.setText("" + (initTimeCount - timeCount));
		// Without a network, the count stops on its first tick, about one second after it started.
		if (timeCount == 1 && !NetUtils.isConnected(this)) {
			continueCount = false;
			sendToNextMessage();
		}

		if (timeCount == initTimeCount) {
			continueCount = false;
			sendToNextMessage();
		}
	}


	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String value = bundle.getString("value");
			Log.i("mylog", "请求结果为-->" + value);
			// Only a "goNext" message can lead to toNextActivity. Ticks from obtainMessage(-1)
			// carry no value and take the other branch, which advances the count and schedules the
			// next tick one second later while the count is still running.
			if (!CommonMethodHelper.IsEmptyOrWhite(value) && value.equals("goNext")) {
				if (!continueCount && bPermission) {//停止了倒数，进入主界面
					toNextActivity();
				}
			} else {
				countNum();
				if (continueCount) {
					Message delayMsg = handler.obtainMessage(-1);//自定义WHAT
					handler.sendMessageDelayed(delayMsg, 1000);//延迟1000毫秒发送
				}
			}
		}
	};

	private void sendToNextMessage() {
		// A fresh Message with a data Bundle is used so the Handler can tell goNext apart from the
		// bare ticks.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("value", "goNext");
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void toNextActivity() {

		Log.d("appLog", "到主界面");
		// If the package lookup fails, newVersionCode stays 0. That is never above the stored
		// code, which defaults to 0, so the dialog is skipped.
		int newVersionCode = 0;
		try {
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			newVersionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int oldVersionCode = (Integer) SPUtils.get(this, "versionCode", 0);
		// On first install the stored code is 0, so any installed code of 1 or more shows the
		// agreement dialog. After acceptance the installed code is stored, and later launches open
		// MainActivity directly until the version rises.
		if (newVersionCode > oldVersionCode) {
			AlertDialog.Builder alterDialog = new AlertDialog.Builder(WelcomeActivity.this);
			alterDialog.setView(R.layout.user_agreement_dialog);
			AlertDialog dialog = alterDialog.create();
			// The dialog cannot be dismissed by touch or back, so only accept or reject leaves it.
			// Reject closes the splash without storing the version, so the dialog appears again on
			// the next launch.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
			LinearLayout reject = (LinearLayout) dialog.findViewById(R.id.reject);
			LinearLayout accept = (LinearLayout) dialog.findViewById(R.id.accept);
			TextView userAgreement = (TextView) dialog.findViewById(R.id.user_agreement);
			// An effectively final copy for the anonymous listener, needed because newVersionCode
			// is reassigned in the try block.
			int finalNewVersionCode = newVersionCode;
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					SPUtils.put(WelcomeActivity.this, "versionCode", finalNewVersionCode);
					Intent intent = new Intent();
					intent.setClass(WelcomeActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
			reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
			userAgreement.setText(getClickableSpan());
			userAgreement.setMovementMethod(LinkMovementMethod.getInstance());//不设置 没有点击事件
		} else {
			Intent intent = new Intent();
			// 设置跳转的activity
			intent.setClass(this, MainActivity.class);
			// 跳转
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Four ranges of the text each get an underline, a click handler and blue colour. Each click
	 * opens UserAgreementActivity with action one to four and an extra named link1 to link4. The
	 * offsets are character indices into this exact text, so editing the text means recomputing
	 * them.
	 */
	private SpannableString getClickableSpan() {
		//设置文本
		SpannableString spanStr = new SpannableString("      感谢您信任并使用此车的产品和服务，我们依据最新的法律法规、监管政策要求，更新了《此车用户隐私政策》与《此车用户协议》，特此向您推送提示。\n      请您务必仔细阅读并透彻理解相关条款内容，在确认充分理解并同意后使用此车相关产品或服务，点击同意即代表您已阅读并同意《此车用户隐私政策》与《此车用户协议》，如果您不同意，将可能影响您使用此车的产品和服务。");
		//设置下划线文字
		spanStr.setSpan(new UnderlineSpan(), 46, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置文字的单击事件
		spanStr.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(WelcomeActivity.this, UserAgreementActivity.class);
				intent.setAction("one");
				intent.putExtra("link1","https://shop.vendor.example/?0200000053171100_97");
				startActivity(intent);
			}
		}, 46, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置文字的前景色
		spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), 46, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		spanStr.setSpan(new UnderlineSpan(), 57, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置文字的单击事件
		spanStr.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(WelcomeActivity.this, UserAgreementActivity.class);
				intent.setAction("two");
				intent.putExtra("link2","https://shop.vendor.example/?0200000053167600_97");
				startActivity(intent);
			}
		}, 57, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置文字的前景色
		spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), 57, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置下划线文字
		spanStr.setSpan(new UnderlineSpan(), 139, 147, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置文字的单击事件
		spanStr.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(WelcomeActivity.this, UserAgreementActivity.class);
				intent.setAction("three");
				intent.putExtra("link3","https://shop.vendor.example/?0200000053171100_97");
				startActivity(intent);
			}
		}, 139, 147, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置文字的前景色
		spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), 139, 147, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		spanStr.setSpan(new UnderlineSpan(), 150, 156, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置文字的单击事件
		spanStr.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(WelcomeActivity.this, UserAgreementActivity.class);
				intent.setAction("four");
				intent.putExtra("link4","https://shop.vendor.example/?0200000053167600_97");
				startActivity(intent);
			}
		}, 150, 156, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置文字的前景色
		spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), 150, 156, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}

	protected void initData() {
		homePresenter = new HomePresenter(this);
		homePresenter.attachView(this);
		mRemoteImagePresenter = new RemoteImagePresenter(this);
		mRemoteImagePresenter.attachView(this);
	}

	protected void loadData() {
		// On the first launch the stored flag is false, so true is saved but false is still passed
		// to getDataResults; every later launch passes true.
		boolean isFirst = (Boolean) SPUtils.get(this, "isFirst", false);
		if (isFirst == false) {
			SPUtils.put(this, "isFirst", true);
		}
		homePresenter.getDataResults(isFirst);
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {

	}

	@Override
	public void newDatas(BannerResult data) {
		// With no banner items, the image is cleared and the countdown starts anyway. Otherwise
		// only the first item's picture is fetched, and newBitmap starts the countdown once it
		// arrives.
		if (data == null || data.getStories() == null || data.getStories().size() == 0) {
			bannerImage.setImageBitmap(null);
			Message msg = handler.obtainMessage(-1);//自定义WHAT
			handler.sendMessageDelayed(msg, 1000);//延迟1000毫秒发送
			return;
		}
		mRemoteImagePresenter.getRemoteImage(((BannerResult.BannerItemResult) data.getStories().get(0)).getPicUrl());
	}

	@Override
	public void showLoadFailMsg() {
		bannerImage.setImageBitmap(null);
		Message msg = handler.obtainMessage(-1);//自定义WHAT
		handler.sendMessageDelayed(msg, 1000);//延迟1000毫秒发送
	}

	@Override
	public void newBitmap(Bitmap data) {
		// The first tick is posted a second after the picture arrives, so the banner stays on
		// screen while the label counts down.
		bannerImage.setImageBitmap(data);
		Message msg = handler.obtainMessage(-1);//自定义WHAT
		handler.sendMessageDelayed(msg, 1000);//延迟1000毫秒发送
	}
}
