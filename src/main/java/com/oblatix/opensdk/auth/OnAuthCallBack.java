package com.oblatix.opensdk.auth;

import com.videogo.openapi.bean.EZAccessToken;

/**
 * category OblatixAPI授权回调
 */
public interface OnAuthCallBack {
	
	/**
	 * Description 成功回调
	 */
	void onAuthSuccessCallBack(EZAccessToken accessToken);
	
	/**
	 * Description 需要重新登录回调
	 */
	void onNeedAuthAccessToken();
	

}
