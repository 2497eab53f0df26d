package com.oblatix.opensdk.base;

/**
 * 本类存储广播等action常量
 * 
 */
public class IntentConsts {

	/** VideoGo Oauth 更新广播*/
	public static final String OAUTH_SUCCESS_ACTION = "com.videogo.action.OAUTH_SUCCESS_ACTION";

}
