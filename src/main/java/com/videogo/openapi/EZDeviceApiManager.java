/*
 * Static facade over the device API: a static initializer fetches one EZDeviceApi from
 * EZDeviceiImp, and each public method forwards its arguments to that shared instance and returns
 * its result. No method validates, caches or catches, so any BaseException the delegate throws
 * reaches the caller. The class holds no state beyond the single delegate reference. Most methods
 * pass parameters in the order received, but the two DDNS list methods swap them to match the
 * delegate.
 */
package com.videogo.openapi;

import com.oblatix.opensdk.deviceapi.EZDeviceApi;
import com.oblatix.opensdk.deviceapi.EZDeviceiImp;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAlarmInfo;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.bean.EZDeviceUpgradeStatus;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZHiddnsDeviceInfo;
import com.videogo.openapi.bean.EZLeaveMessage;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZUserInfo;

import java.util.Calendar;
import java.util.List;

public class EZDeviceApiManager {


    /**
     * Set once during class initialisation and shared by every call; if
     * EZDeviceiImp.getEZDeviceApi() returned null, each method below would throw a
     * NullPointerException.
     */
    private static EZDeviceApi s_EZDeviceApi;

    static{

        // The field is still null when the static block runs, so this check passes and the
        // delegate is fetched once per class load.
        if (s_EZDeviceApi == null){
            s_EZDeviceApi = EZDeviceiImp.getEZDeviceApi();
        }
    }


    /**
     * pageStart and pageSize keep their order here, unlike getDDNSDeviceList, which swaps them for
     * its delegate.
     */
    public static List<EZDeviceInfo> getDeviceList(int pageStart, int pageSize) throws BaseException
    {
        return s_EZDeviceApi.getDeviceList(pageStart,pageSize);
    }


    /**
     * Returns the delegate's boolean as-is; neither deviceSerial nor verifyCode is checked before
     * the call.
     */
    public static boolean addDevice(String deviceSerial, String verifyCode) throws BaseException {
        return s_EZDeviceApi.addDevice(deviceSerial,verifyCode);
    }

    public static String captureCamera(String deviceSerial, int channelNo) throws BaseException {
        return s_EZDeviceApi.captureCamera(deviceSerial,channelNo);
    }


    /**
     * command, action and speed go through unchanged, so any limit on speed is left to the
     * delegate.
     */
    public static  boolean controlPTZ(String deviceSerial, int channelNo, EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, int speed) throws BaseException {
        return s_EZDeviceApi.controlPTZ(deviceSerial, channelNo, command, action,  speed);
    }

    /**
     * The id list is handed over as given, whether it is empty or null.
     */
    public static boolean deleteAlarm(List<String> alarmIDs)throws BaseException
    {
        return s_EZDeviceApi.deleteAlarm(alarmIDs);
    }

    public static boolean deleteDevice(String deviceSerial) throws BaseException
    {
        return s_EZDeviceApi.deleteDevice(deviceSerial);
    }


    public static  boolean deleteLeaveMessages(List<String>messageIds) throws BaseException
    {
        return s_EZDeviceApi.deleteLeaveMessages(messageIds);
    }

    public static  boolean formatStorage(String deviceSerial, int diskNo) throws BaseException
    {
        return s_EZDeviceApi.formatStorage(deviceSerial,diskNo);
    }

    /**
     * Paging and the time window are forwarded without checking that startTime comes before
     * endTime.
     */
    public static List<EZAlarmInfo> getAlarmList(String deviceSerial, int startPos, int pageSize, Calendar startTime,Calendar endTime) throws BaseException
    {
        return s_EZDeviceApi.getAlarmList(deviceSerial, startPos,  pageSize, startTime, endTime);
    }

    /**
     * Returns the delegate's int count unchanged; deviceSerial and messageType are not checked
     * here.
     */
    public static int getUnreadMessageCount(String deviceSerial, EZConstants.EZMessageType messageType) throws BaseException
    {
        return s_EZDeviceApi.getUnreadMessageCount(deviceSerial, messageType);
    }


    public static EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException
    {
        return s_EZDeviceApi.getDeviceInfo(deviceSerial);
    }


    public static EZDeviceUpgradeStatus getDeviceUpgradeStatus(String deviceSerial)throws BaseException
    {
        return s_EZDeviceApi.getDeviceUpgradeStatus(deviceSerial);
    }

    /**
     * 获取设备版本信息
     * @param deviceSerial
     * @return
     * @throws BaseException
     */
    public static EZDeviceVersion getDeviceVersion(String deviceSerial)throws BaseException {
        return s_EZDeviceApi.getDeviceVersion(deviceSerial);
    }



    /**
     * Same argument shape as getAlarmList, with the same lack of checks on paging and time range.
     */
    public static List<EZLeaveMessage> getLeaveMessageList(String deviceSerial, int startPos, int pageSize, Calendar startTime,Calendar endTime) throws BaseException
    {
        return  s_EZDeviceApi.getLeaveMessageList(deviceSerial,startPos,pageSize,startTime,endTime);
    }


    /**
     * Pages by startId rather than the pageStart that getDeviceList uses; both values are
     * forwarded unchanged.
     */
    public static List<EZDeviceInfo> getSharedDeviceList(int startId, int pageSize)throws BaseException
    {
        return s_EZDeviceApi.getSharedDeviceList(startId, pageSize);
    }


    public static List<EZStorageStatus> getStorageStatus(String deviceSerial)throws BaseException
    {
        return  s_EZDeviceApi.getStorageStatus(deviceSerial);
    }

    /**
     * The device and cloud searches take the same four arguments and differ only in the delegate
     * method called and the element type returned.
     */
    public static  List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int channelNo, Calendar startTime, Calendar endTime)throws BaseException
    {
        return s_EZDeviceApi.searchRecordFileFromDevice(deviceSerial,channelNo,startTime,endTime);
    }

    public static List<EZCloudRecordFile> searchRecordFileFromCloud(String deviceSerial, int channelNo, Calendar startTime, Calendar endTime)throws BaseException
    {
        return s_EZDeviceApi.searchRecordFileFromCloud(deviceSerial, channelNo, startTime, endTime);
    }

    public static  boolean setVideoLevel(String deviceSerial, int channelNo, int videoLevel) throws BaseException
    {
        return s_EZDeviceApi.setVideoLevel(deviceSerial, channelNo, videoLevel);
    }

    /**
     * 云台翻转
     * @param deviceSerial
     * @param channelNo
     * @return
     * @throws BaseException
     */
    public static  boolean controlVideoFlip(String deviceSerial, int channelNo) throws BaseException
    {
        return s_EZDeviceApi.controlVideoFlip(deviceSerial, channelNo);
    }

    /**
     * 探测设备信息
     * @param deviceSerial
     * @param probeMsg
     * @return
     */
    public static  EZProbeDeviceInfoResult probeDeviceInfo(String deviceSerial, String probeMsg)
    {
        // This method and decryptData declare no BaseException, so callers need no
        // checked-exception handling for either of them.
        return s_EZDeviceApi.probeDeviceInfo(deviceSerial, probeMsg);
    }

    /**
     * 数据解密
     * @param encryptedData   加密数据
     * @param key             解密密钥
     * @return
     */
    public static byte[] decryptData(byte[] encryptedData, String key) {
        return s_EZDeviceApi.decryptData(encryptedData, key);
    }

    public static boolean setAlarmStatus(List<String> alarmIds,EZConstants.EZAlarmStatus status) throws BaseException
    {
        return s_EZDeviceApi.setAlarmStatus(alarmIds, status);
    }



    public static boolean setDefence(String deviceSerial, EZConstants.EZDefenceStatus status) throws BaseException
    {
        return s_EZDeviceApi.setDefence(deviceSerial, status);
    }



    public static boolean setDeviceEncryptStatus(String deviceSerial, String oldVerifyCode, boolean enable) throws BaseException
    {
        return s_EZDeviceApi.setDeviceEncryptStatus(deviceSerial, oldVerifyCode, enable);
    }


    public static  boolean setDeviceName(String deviceSerial, String newName) throws BaseException
    {
        return s_EZDeviceApi.setDeviceName(deviceSerial,newName);
    }



    /**
     * 指定设备升级
     * @param deviceSerial
     * @throws BaseException
     */
    public static void upgradeDevice(String deviceSerial) throws BaseException
    {
         // Returns nothing, so the caller learns of a problem here only if the delegate throws.
         s_EZDeviceApi.upgradeDevice(deviceSerial);
    }

    public static  boolean setLeaveMessageStatus(List<String> messageIds,EZConstants.EZMessageStatus messageStatus) throws BaseException
    {
        return s_EZDeviceApi.setLeaveMessageStatus(messageIds,messageStatus);
    }


    /**
     * Takes no device argument and returns the delegate's user info unchanged.
     */
    public static EZUserInfo getUserInfo() throws BaseException
    {
        return s_EZDeviceApi.getUserInfo();
    }


    /**
     * 获取DDNS设备列表
     *
     * @param pageStart 分页查询起始位置
     * @param pageSize  每页查询设备数目
     * @throws BaseException
     */
    public static List<EZHiddnsDeviceInfo> getDDNSDeviceList(int pageStart, int pageSize) throws BaseException {
        // The implementation takes (pageSize, page), so the two are passed in that order.
        return s_EZDeviceApi.getDDNSDeviceList(pageSize, pageStart);
    }

    /**
     * 获取DDNS设备信息
     * @param serialNo      设备序列号
     * @param domain        当前域名
     * @throws BaseException
     */
    public static EZHiddnsDeviceInfo getDDNSWithDeviceSerial(String serialNo,String domain) throws BaseException{
        // Forwards the serial number and current domain unchanged and returns the single record
        // the delegate gives back.
        return s_EZDeviceApi.getDDNSWithDeviceSerial(serialNo, domain);
    }

    /**
     * 获取DDNS分享设备列表
     * @param startPos      分页查询起始位置
     * @param pageSize      每页查询设备数目
     * @throws BaseException
     */
    public static List<EZHiddnsDeviceInfo> getShareDDNSDeviceList(int startPos, int pageSize) throws BaseException{
        // The implementation takes (pageSize, page), so the two are passed in that order.
        return s_EZDeviceApi.getShareDDNSDeviceList(pageSize, startPos);
    }

    /**
     * 分享DDNS列表
     * @param deviceSerial
     * @param account
     * @throws BaseException
     */
    public static boolean shareDDNSDeviceList(String deviceSerial, String account) throws BaseException{
        // The local variable only holds the delegate's result for the return; the three DDNS
        // setters below follow the same pattern.
        boolean isSuccess = s_EZDeviceApi.shareDDNSDeviceList(deviceSerial, account);
        return isSuccess;
    }

    /**
     * 设置ddns为自动模式
     * @param deviceSerial
     * @throws BaseException
     */
    public static boolean setDDNSAutomatic(String deviceSerial) throws BaseException{
        boolean isSuccess = s_EZDeviceApi.setDDNSAutomatic(deviceSerial);
        return isSuccess;
    }

    /**
     * 设置ddns为手动模式
     * @param deviceSerial
     * @param cmdPort
     * @param httpPort
     * @return
     * @throws BaseException
     */
    public static boolean setDDNSManual(String deviceSerial, int cmdPort, int httpPort) throws BaseException{
        // cmdPort and httpPort are forwarded without range checks, so a value outside 0 to 65535
        // reaches the delegate as given.
        boolean isSuccess = s_EZDeviceApi.setDDNSManual(deviceSerial, cmdPort, httpPort);
        return isSuccess;
    }

    /**
     * 设置域名
     * @param deviceSerial
     * @param domain
     * @return
     * @throws BaseException
     */
    public static boolean setDeviceDoamin(String deviceSerial, String domain) throws BaseException{
        // deviceSerial and domain are passed through unchanged, and the delegate's boolean is the
        // result.
        boolean isSuccess = s_EZDeviceApi.setDeviceDoamin(deviceSerial, domain);
        return isSuccess;
    }


}
