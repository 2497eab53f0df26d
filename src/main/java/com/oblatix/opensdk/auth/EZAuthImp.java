/*
 * Holds the one process-wide access-token record: it is loaded lazily from SharedPreferences,
 * written back on every change and refreshed against the OAuth server. setAccessToken chooses
 * between logging out, switching to a new token and first-time setup; the last two, and the
 * constructor when a token is already stored, run initParams. initParams runs in the background:
 * it checks expiry and may refresh, then starts the stream-token, error-list and server-info
 * fetches. refreshToken lets only one caller reach the server at a time and copies the reply into
 * the existing record. The page methods start the SDK's web view activity from the application
 * context with an action code and extras.
 */
package com.oblatix.opensdk.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.oblatix.opensdk.base.EZBaseConfig;
import com.oblatix.opensdk.base.EZBaseCore;
import com.oblatix.opensdk.base.EZBaseCoreCallBack;
import com.oblatix.opensdk.base.JsonUtils;
import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.base.SharedPreferencesUtils;
import com.oblatix.opensdk.base.ThreadPoolUtils;
import com.oblatix.opensdk.base.Utils;
import com.oblatix.opensdk.base.data.EZInfoManager;
import com.oblatix.opensdk.base.error.EZOpenSDKErrorMamager;
import com.oblatix.opensdk.http.OblatixHttpApi;
import com.videogo.exception.BaseException;
import com.videogo.main.EzvizWebViewActivity;
import com.videogo.openapi.EZAuthManager.EZAuthPlatform;
import com.videogo.openapi.EZAuthManager.EZAuthSDKOpenPage;
import com.videogo.openapi.bean.EZAccessToken;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EZAuthImp implements EZAuthAPI {

	private static final String TAG = "EZOAuthImp";

	/**
	 * The single instance, created on the first call to getAuthImp.
	 */
	private static EZAuthImp authImp;

	public static final String EZACCESSTOKEN_OBJECT_JSON = "EZAccessToken_JSON";

	/**
	 * Null until the first getEZAccessTokenInternal call, which never returns null;
	 * setEZAccessToken(null) resets it so the next read rebuilds it.
	 */
	private EZAccessTokenInternal mEZAccesstoken;
	/**
	 * Set only while loading, from the older separate token and area-domain preference entries.
	 */
	private String mAccessTokenOld;
	private String mAreaDomainOld;
	private OnAuthCallBack mAuthCallBack;

	/**
	 * Makes the same-token branch of setAccessToken run initParams once; the constructor sets it
	 * when a stored token exists, and the token-switch branch runs initParams without reading it.
	 */
	private boolean isInit = false;
	private Object mWaitObject = new Object();
	/**
	 * Number of refreshToken calls currently in progress, raised before the lock is taken.
	 */
	private AtomicInteger refreshTokenCount = new AtomicInteger(0);

	private EZAuthImp() {
		// Runs while getAuthImp holds the class lock; reading the record here loads it from
		// preferences first.
		if (!TextUtils.isEmpty(getEZAccessTokenInternal().getAccessToken()) && !isInit) {
			isInit = true;
			initParams();
		}
	}

	/**
	 * Synchronized: the first calls come from the SDK's worker threads and the caller's thread at
	 * once, and two instances would each hold their own token.
	 */
	public static synchronized EZAuthImp getAuthImp() {
		if (authImp == null) {
			authImp = new EZAuthImp();
		}
		return authImp;
	}

	@Override
	public EZAccessToken getEZAccessToken() {
		// The returned copy carries only the token and expiry, and is null when no token is
		// stored.
		EZAccessToken accessToken = new EZAccessToken();
		if (TextUtils.isEmpty(getEZAccessTokenInternal().getAccessToken())) {
			return null;
		}
		accessToken.setAccessToken(getEZAccessTokenInternal().getAccessToken());
		accessToken.setExpire(getEZAccessTokenInternal().getExpire());
		return accessToken;
	}

	@Override
	public void logout() {
		// An empty token takes the logout branch of setAccessToken, which drops and saves the
		// record and clears cached data.
		setAccessToken("");
	}

	@Override
	public void openChangePasswordPage() {
		LogUtil.i(TAG, "Enter openChangePasswordPage");

		Intent intent = new Intent(EZBaseCore.s_Application, EzvizWebViewActivity.class);
		// Android needs a new task to start an activity from the application context, which every
		// page method uses.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra(EzvizWebViewActivity.EXTRA_WEBVIEW_ACTION, 4);

		EZBaseCore.s_Application.startActivity(intent);
	}

	@Override
	public void openLoginPageWithAreaId(int areaId) {
		openLoginPageWithAreaId(-1, areaId);
	}

	@Override
	public void openLoginPageWithAreaId(int flags, int areaId) {
		LogUtil.i(TAG, "Enter openLoginPageWithAreaId");

		Intent intent = new Intent(EZBaseCore.s_Application, EzvizWebViewActivity.class);

		// Any non-negative value replaces the default entirely, so a caller passing its own flags
		// must include FLAG_ACTIVITY_NEW_TASK itself.
		int defaultFlags = flags < 0 ? Intent.FLAG_ACTIVITY_NEW_TASK : flags;
		intent.setFlags(defaultFlags);

		intent.putExtra("Param", areaId);
		intent.putExtra(EzvizWebViewActivity.EXTRA_WEBVIEW_ACTION, 0);

		EZBaseCore.s_Application.startActivity(intent);
	}

	@Override
	public void openLoginPage() {
		openLoginPage(-1);
	}

	@Override
	public void openLoginPage(int flags) {
		LogUtil.i(TAG, "Enter openLoginPage");

		Intent intent = new Intent(EZBaseCore.s_Application, EzvizWebViewActivity.class);

		int defaultFlags = flags < 0 ? Intent.FLAG_ACTIVITY_NEW_TASK : flags;
		intent.setFlags(defaultFlags);

		intent.putExtra(EzvizWebViewActivity.EXTRA_WEBVIEW_ACTION, 0);

		EZBaseCore.s_Application.startActivity(intent);
	}

	@Override
	public void setAccessToken(String accessToken) {
		LogUtil.d(TAG, "Enter setAccessToken"+": ");

		// Example: stored "a", new "b" takes the switch branch; new "a" runs setup only if isInit
		// is false; any empty value logs out.
		String oldAccessToken = getEZAccessTokenInternal().getAccessToken();
		if (TextUtils.isEmpty(accessToken)) {
			LogUtil.e(TAG, "accessToken is null,logout");
			setEZAccessToken(null);

			EZBaseCore.getInstance().clearCacheData();
		} else if (!TextUtils.equals(oldAccessToken, accessToken)) {
			LogUtil.e(TAG, "accessToken is switch");
			// The new record holds only the access token, so the old refresh token, expiry and
			// domains are dropped and the expiry check in initParams will not refresh it.
			EZAccessTokenInternal newToken = new EZAccessTokenInternal();
			newToken.setAccessToken(accessToken);
			setEZAccessToken(newToken);

			EZBaseCore.getInstance().clearCacheData();

			initParams();

		} else if (!isInit) {
			getEZAccessTokenInternal().setAccessToken(accessToken);
			saveEZAccesstoken();

			isInit = true;
			initParams();

		}
	}

	@Override
	public boolean isLogin() {
		if (getEZAccessToken() != null && !TextUtils.isEmpty(getEZAccessToken().getAccessToken())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setAuthCallBack(OnAuthCallBack authCallBack) {
		this.mAuthCallBack = authCallBack;
	}

	@Override
	public void openCloudPage(String deviceSerial) {
		LogUtil.i(TAG, "Enter openCloudPage");
		int serialValidate = Utils.localValidatDeviceSerial(deviceSerial);
		// A failed local check is only logged; the page opens with the serial anyway.
		if (serialValidate != 0)
			LogUtil.i(TAG, "error deviceSerial serialValidate = " + serialValidate);

		Intent intent = new Intent(EZBaseCore.s_Application, EzvizWebViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra(EzvizWebViewActivity.EXTRA_WEBVIEW_ACTION, 3);
		intent.putExtra("serial", deviceSerial);

		EZBaseCore.s_Application.startActivity(intent);
	}

	public OnAuthCallBack getAuthCallBack() {
		return mAuthCallBack;
	}

	protected void saveEZAccesstoken() {
		SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPreferences(EZBaseCore.s_Application).edit();

		// A null record is stored as an empty string; commit writes synchronously on the calling
		// thread.
		editor.putString(EZACCESSTOKEN_OBJECT_JSON, mEZAccesstoken == null ? "" : JsonUtils.toJson(mEZAccesstoken));
		editor.commit();
	}

	public void setEZAccessToken(EZAccessTokenInternal eZAccesstoken) {
		this.mEZAccesstoken = eZAccesstoken;
		saveEZAccesstoken();
	}

	public EZAccessTokenInternal getEZAccessTokenInternal() {
		if (mEZAccesstoken == null) {
			// Example: with a stored JSON record, the older entries are deleted and the JSON
			// parsed; without one, a record is built from the older token and area-domain entries,
			// which are then deleted, and it reaches the JSON entry only on the next save.
			String tokenJson = SharedPreferencesUtils.getTokenJson(EZBaseCore.s_Application);
			if (!TextUtils.isEmpty(tokenJson)) {

				SharedPreferencesUtils.removeTokenString(EZBaseCore.s_Application);
				SharedPreferencesUtils.removeAreaDomainString(EZBaseCore.s_Application);

				mEZAccesstoken = JsonUtils.fromJson(tokenJson, EZAccessTokenInternal.class);

				LogUtil.d(TAG, "json length = " + tokenJson.length());
				LogUtil.d(TAG, "mEZAccesstoken loaded = " + (mEZAccesstoken != null));
			} else {

				mEZAccesstoken = new EZAccessTokenInternal();
				mAccessTokenOld = SharedPreferencesUtils.getTokenString(EZBaseCore.s_Application);
				mAreaDomainOld = SharedPreferencesUtils.getAreaDomainString(EZBaseCore.s_Application);

				mEZAccesstoken.setAccessToken(mAccessTokenOld);
				mEZAccesstoken.setAreaDomain(mAreaDomainOld);

				SharedPreferencesUtils.removeTokenString(EZBaseCore.s_Application);
				SharedPreferencesUtils.removeAreaDomainString(EZBaseCore.s_Application);
			}
		}
		// Covers JSON that failed to parse, so callers never receive null.
		if (mEZAccesstoken == null) {
			mEZAccesstoken = new EZAccessTokenInternal();
		}
		return mEZAccesstoken;
	}

	private void initParams() {
		// The expiry check runs first, so an already expired token is refreshed on this thread
		// before the stream-token and error-list tasks are queued; the server-info fetch runs
		// last.
		ThreadPoolUtils.getSingleThreadPool().submit(new Runnable() {
			@Override
			public void run() {

				// 检查token是否过期，距过期不足一天或已过期时刷新token
				checkTokenExpire();

				ThreadPoolUtils.getFixedThreadPoolRun().submit(new Runnable() {
					@Override
					public void run() {

						// 刷新取流token
						if (EZBaseCoreCallBack.getEZStreamCallBack() != null) {
							EZBaseCoreCallBack.getEZStreamCallBack().getEZStreamToken();
						}
					}
				});

				ThreadPoolUtils.getFixedThreadPoolRun().submit(new Runnable() {
					@Override
					public void run() {
						EZOpenSDKErrorMamager.getMamager().getEZOpenSDKErrorInfoList();
					}
				});

				// 获取服务器信息
				// One fetch, through EZInfoManager, which caches it and hands the STUN servers on.
				EZInfoManager.getInstance().getServerInfoSyn();
			}
		});
	}

	/**
	 * The count is raised atomically before taking the lock. A caller that finds it above 1
	 * inside the lock returns true without a request. The finally block lowers it on every path
	 * through the request branch.
	 */
	protected boolean refreshToken() {
		refreshTokenCount.incrementAndGet();
		synchronized (mWaitObject) {
			if (refreshTokenCount.get() > 1) {
				refreshTokenCount.decrementAndGet();
				return true;
			} else {
				try {

					// The request sends the record's refresh token, open id and scope.
					JSONObject jsonObject = OblatixHttpApi.refreshToken(EZBaseConfig.getOAuthServAddr(), getEZAccessTokenInternal().getRefresh_token(), getEZAccessTokenInternal().getOpen_id(), getEZAccessTokenInternal().getScope());
					if (jsonObject != null) {
						EZAccessTokenInternal accessTokenInternal = JsonUtils.fromJson(jsonObject.toString(), EZAccessTokenInternal.class);
						if (accessTokenInternal != null) {
							if (!TextUtils.isEmpty(accessTokenInternal.getAccessToken())) {
								// Six fields are copied into the existing record and saved, so the
								// area domains survive the refresh.
								getEZAccessTokenInternal().setAccessToken(accessTokenInternal.getAccessToken());
								getEZAccessTokenInternal().setRefresh_token(accessTokenInternal.getRefresh_token());
								getEZAccessTokenInternal().setExpire(accessTokenInternal.getExpire());

								getEZAccessTokenInternal().setOpen_id(accessTokenInternal.getOpen_id());
								getEZAccessTokenInternal().setScope(accessTokenInternal.getScope());
								getEZAccessTokenInternal().setState(accessTokenInternal.getState());
								saveEZAccesstoken();
								return true;
							}
						}
						// A reply that fails to parse or has no access token returns false; a null
						// reply leaves the try and ends at the final return.
						return false;
					}
				} catch (BaseException e) {
					e.printStackTrace();
					return false;
				} finally {
					refreshTokenCount.decrementAndGet();
				}
			}
		}
		return false;
	}

	private void checkTokenExpire() {
		// Expiry and now are both in milliseconds. Example: 10 hours left gives 36,000,000, within
		// one day (86,400,000), so the refresh is queued and initParams goes on without waiting; a
		// past expiry refreshes synchronously; more than a day left does nothing.
		long diff = getEZAccessTokenInternal().getExpire() - System.currentTimeMillis();
		LogUtil.d(TAG, "Expire = " + getEZAccessTokenInternal().getExpire());
		LogUtil.d(TAG, "currentTimeMillis = " + System.currentTimeMillis());
		LogUtil.d(TAG, "currentTimeMillis - Expire = " + diff);

		if (!TextUtils.isEmpty(getEZAccessTokenInternal().getAccessToken()) && !TextUtils.isEmpty(getEZAccessTokenInternal().getRefresh_token())) {
			if (diff > 0 && diff <= 24 * 60 * 60 * 1000) {
				ThreadPoolUtils.getFixedThreadPoolRun().submit(new Runnable() {
					@Override
					public void run() {
						refreshToken();
					}
				});
			} else if (diff <= 0) {
				refreshToken();
			}
		}
	}

	@Override
	public void sendAuthReq(Context context,EZAuthPlatform platform) {
		EZAuthHelper.getHelper().sendAuthReq(context, platform);
	}

	@Override
	public void sendOpenPage(Context context, EZAuthSDKOpenPage openPage, EZAuthPlatform platform) {
		// Only these two pages are handled; any other value does nothing.
		if (openPage == EZAuthSDKOpenPage.OpenPage_DeviceList) {
			EZAuthHelper.getHelper().sendOpenPageDeviceList(context, platform);
		} else if (openPage == EZAuthSDKOpenPage.OpenPage_AlarmList) {
			EZAuthHelper.getHelper().sendOpenPageAlarmList(context, platform);
		}
	}

	@Override
	public boolean isOblatixAppInstalledWithType(Context context,EZAuthPlatform platform) {
		String scheme = EZAuthHelper.getHelper().getScheme(platform);

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(scheme);//配置跳转协议头

		// The URI has only a scheme; the check is true when any activity can handle ACTION_VIEW
		// for it.
		Intent oblatixIntent = new Intent(Intent.ACTION_VIEW, builder.build());

		PackageManager packageManager = context.getPackageManager();

		List activities = packageManager.queryIntentActivities(oblatixIntent, 0);
		return !activities.isEmpty();
	}


}
