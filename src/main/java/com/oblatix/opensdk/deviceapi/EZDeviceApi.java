package com.oblatix.opensdk.deviceapi;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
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

/**
 * The device calls behind EZDeviceApiManager, implemented by EZDeviceiImp.
 */
public interface EZDeviceApi {
	List<EZDeviceInfo> getDeviceList(int page, int pageSize) throws BaseException;

	boolean addDevice(String deviceSerial, String validateCode) throws BaseException;

	String captureCamera(String deviceSerial, int channel) throws BaseException;

	boolean controlPTZ(String deviceSerial, int channelNo, EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, int speed) throws BaseException;

	boolean deleteAlarm(List<String> alarmIdList) throws BaseException;

	boolean deleteDevice(String deviceSerial) throws BaseException;

	boolean deleteLeaveMessages(List<String> msgIdList) throws BaseException;

	boolean formatStorage(String deviceSerial, int diskId) throws BaseException;

	List<EZAlarmInfo> getAlarmList(String deviceSerial, int page, int pageSize, Calendar beginTime, Calendar endTime) throws BaseException;

	EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException;

	EZDeviceUpgradeStatus getDeviceUpgradeStatus(String deviceSerial) throws BaseException;

	EZDeviceVersion getDeviceVersion(String deviceSerial) throws BaseException;

	List<EZLeaveMessage> getLeaveMessageList(String deviceSerial, int page, int pageSize, Calendar beginTime, Calendar endTime) throws BaseException;

	List<EZDeviceInfo> getSharedDeviceList(int page, int pageSize) throws BaseException;

	List<EZStorageStatus> getStorageStatus(String deviceSerial) throws BaseException;

	List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int channelNo, Calendar beginTime, Calendar endTime) throws BaseException;

	List<EZCloudRecordFile> searchRecordFileFromCloud(String deviceSerial, int channelNo, Calendar beginTime, Calendar endTime) throws BaseException;

	boolean setVideoLevel(String deviceSerial, int channelNo, int videoLevel) throws BaseException;

	boolean controlVideoFlip(String deviceSerial, int channelNo) throws BaseException;

	EZProbeDeviceInfoResult probeDeviceInfo(String deviceSerial, String deviceInfoSerial);

	byte[] decryptData(byte[] aesInfo, String verifyCode);

	int getUnreadMessageCount(String deviceSerial, EZConstants.EZMessageType msgType) throws BaseException;

	boolean setAlarmStatus(List<String> alarmIdList, EZConstants.EZAlarmStatus status) throws BaseException;

	boolean setDefence(String deviceSerial, EZConstants.EZDefenceStatus status) throws BaseException;

	boolean setDeviceEncryptStatus(String deviceSerial, String oldEncryptCode, boolean isEncrypt) throws BaseException;

	boolean setDeviceName(String deviceSerial, String name) throws BaseException;

	void upgradeDevice(String deviceSerial) throws BaseException;

	boolean setLeaveMessageStatus(List<String> msgIdList, EZConstants.EZMessageStatus status) throws BaseException;

	EZUserInfo getUserInfo() throws BaseException;

	List<EZHiddnsDeviceInfo> getDDNSDeviceList(int pageSize, int page) throws BaseException;

	EZHiddnsDeviceInfo getDDNSWithDeviceSerial(String deviceSerial, String domain) throws BaseException;

	List<EZHiddnsDeviceInfo> getShareDDNSDeviceList(int pageSize, int page) throws BaseException;

	boolean shareDDNSDeviceList(String deviceSerial, String account) throws BaseException;

	boolean setDeviceDoamin(String deviceSerial, String domain) throws BaseException;

	boolean setDDNSAutomatic(String deviceSerial) throws BaseException;

	boolean setDDNSManual(String deviceSerial, int cmdPort, int httpPort) throws BaseException;
}
