/*
 * Holds two groups of integer constants. The first identifies the operation layer where an error
 * arose, where -1 marks one that is not reported. The second gives the base value of each layer's
 * error-code range.
 */
package com.oblatix.opensdk.base.error.layer;

public class ErrorDefine {

    public static final int OPERATION_NO_REPORT = -1;  //不需要上报的操作层级
    public static final int OPERATION_INNER = 2;    //SDK内部错误
    public static final int OPERATION_WEB = 1;     //SDK访问外网出现错误

    /**
     * The stream-layer identifiers 31 to 36 sit in the thirties, one for each stream component,
     * while NPC stands apart at 50.
     */
    public static final int OPERATION_STREAM_STREAMSDK = 31;     //SDK私有流出现错误
    public static final int OPERATION_STREAM_STREAMCLIENT = 32;
    public static final int OPERATION_STREAM_CAS = 33;
    public static final int OPERATION_STREAM_RTSP = 34;
    public static final int OPERATION_STREAM_TTS = 35;
    public static final int OPERATION_STREAM_NEW_TTS = 36;
    public static final int OPERATION_STREAM_NPC = 50;

    /**
     * Most top-level ranges are 100000 wide. The stream-related bases all fall between 300000 and
     * 400000.
     */
    public static final int WEB_ERROR_BASE = 100000;    //外网访问错误号基准值
    public static final int STREAM_ERROR_BASE = 300000;    //流服务错误号基准值
    public static final int STREAMSDK_ERROR_BASE = 320000;    //流服务错误号基准值
    public static final int RTSP_ERROR_BASE = 350000;    //RTSP错误号基准值

    public static final int CAS_ERROR_BASE = 380000;   //私有协议错误号基准值
    public static final int STREAMCLIENT_ERROR_BASE = 390000;
    public static final int TTS_ERROR_BASE = 360000;   //TTS服务器错误号基准值
    public static final int NEW_TTS_ERROR_BASE = 360000;   //TTS服务器错误号基准值
    public static final int INNER_ERROR_BASE = 400000;  //SDK内部错误号基准值
    public static final int NPC_CLIENT_ERROR_BASE = 500000; //NPC服务错误号基准值
}
