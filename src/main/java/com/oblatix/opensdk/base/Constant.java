package com.oblatix.opensdk.base;

/**
 * 保存常量
 *
 */
public class Constant {

	/** Vido沃账号文件名*/
	public static final String VIDEOGO_PREFERENCE_NAME = "videoGo";

	/** VideoGo Oauth 更新广播*/
	public static final String OAUTH_SUCCESS_ACTION = "com.videogo.action.OAUTH_SUCCESS_ACTION";


	/** 序列号长度*/
	public static final int SERIAL_NO_LENGTH = 9;

	/** 终端类型*/
	public static final int ANDROID_TYPE = 13;


}
