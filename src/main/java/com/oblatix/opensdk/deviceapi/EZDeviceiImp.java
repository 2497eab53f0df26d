/*
 * Implements the device API as a thin synchronous client. Each method packs its arguments into a
 * map of string form fields and posts it through the shared HttpUtils instance to a fixed server
 * path. It then either returns the boolean outcome or takes the "data" field of the JSON reply and
 * maps it with JsonUtils into the bean types. Failed argument checks throw BaseException, built
 * from an ErrorLayer code, before any request is sent. A few successful writes also update the
 * local DeviceManager or CameraManager caches, and decryptData works locally on a hash-checked,
 * AES-encrypted payload.
 */
package com.oblatix.opensdk.deviceapi;

import android.text.TextUtils;

import com.oblatix.opensdk.base.JsonUtils;
import com.oblatix.opensdk.base.LogUtil;
import com.oblatix.opensdk.base.Utils;
import com.oblatix.opensdk.base.data.CameraManager;
import com.oblatix.opensdk.base.data.DeviceManager;
import com.oblatix.opensdk.base.error.layer.ErrorDefine;
import com.oblatix.opensdk.base.error.layer.ErrorInfo;
import com.oblatix.opensdk.base.error.layer.ErrorLayer;
import com.oblatix.opensdk.http.OblatixHttpApi;
import com.oblatix.opensdk.http.HttpUtils;
import com.oblatix.opensdk.http.bean.CameraInfoEx;
import com.google.gson.reflect.TypeToken;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrap HTTP interface and provide the high level device api to access camera,
 * like add camera, delete camera, PTZ control, get device information and so on
 */
public class EZDeviceiImp implements EZDeviceApi {
	/**
	 * Message text shared by every BaseException this class throws for rejected arguments; the
	 * numeric code inside the ErrorInfo tells the cases apart.
	 */
	public static final String STR_NATIVE_PARAM_ERROR = "params error!";

	private static final String TAG = "EZDeviceiImp";

	/**
	 * The one shared instance, created on the first call of getEZDeviceApi and then reused.
	 */
	private static EZDeviceiImp s_EZDeviceApiImp = null;

	/**
	 * Private so that instances come only from getEZDeviceApi.
	 */
	private EZDeviceiImp() {
		// EMPTY
	}

	/**
	 * Creates the instance lazily when the field is still null, and returns that same object on
	 * every later call.
	 */
	public static EZDeviceApi getEZDeviceApi() {
		if (null == s_EZDeviceApiImp) {
			s_EZDeviceApiImp = new EZDeviceiImp();
		}
		return s_EZDeviceApiImp;
	}

	/**
	 * Returns null when the HTTP layer gives no reply or the reply lacks a "data" array. Otherwise
	 * the array is turned back into text and parsed as a list of EZDeviceInfo.
	 */
	@Override
	public List<EZDeviceInfo> getDeviceList(int page, int pageSize)
			throws BaseException {
		LogUtil.d(TAG, "Enter getDeviceList");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("pageStart", String.valueOf(page)); //$NON-NLS-1$
		paramsMap.put("pageSize", String.valueOf(pageSize)); //$NON-NLS-1$
		// String.valueOf(2.0) yields the text "2.0", the same version value that other methods
		// here send as a literal.
		paramsMap.put("version", String.valueOf(2.0)); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/device/list", paramsMap);
		if (null == retJsonObject)
			return null;
		// data is json array
		JSONArray deviceJsonArray = retJsonObject.optJSONArray("data"); //$NON-NLS-1$
		if (null == deviceJsonArray)
			return null;
		List<EZDeviceInfo> deviceList = JsonUtils.fromJson(
				deviceJsonArray.toString(),
				new TypeToken<List<EZDeviceInfo>>() {
				}.getType());
		return deviceList;
	}

	/**
	 * The result is whatever postSynBoolean reports. String.valueOf turns a null serial or code
	 * into the text "null" instead of leaving the field out.
	 */
	@Override
	public boolean addDevice(String deviceSerial, String validateCode)
			throws BaseException {
		LogUtil.d(TAG, "Enter addDevice");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", String.valueOf(deviceSerial)); //$NON-NLS-1$
		paramsMap.put("validateCode", String.valueOf(validateCode)); //$NON-NLS-1$

		// Call HTTP interface.
		return HttpUtils.getInstance().postSynBoolean(
				"/api/device/addDevice", paramsMap);
	}

	/**
	 * Returns null only when there is no reply at all; when the reply has no "data" field,
	 * optString returns an empty string instead.
	 */
	@Override
	public String captureCamera(String deviceSerial, int channel)
			throws BaseException {
		LogUtil.d(TAG, "Enter captureCamera");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", String.valueOf(deviceSerial)); //$NON-NLS-1$
		paramsMap.put("channelNo", String.valueOf(channel)); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/device/capturePicture", paramsMap);
		if (null == retJsonObject)
			return null;

		return retJsonObject.optString("data"); //$NON-NLS-1$
	}

	/**
	 * The direction field comes from the command's code, and the action chooses the start or stop
	 * endpoint.
	 */
	@Override
	public boolean controlPTZ(String deviceSerial, int channelNo,
			EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, int speed)
			throws BaseException {
		LogUtil.d(TAG, "Enter controlPTZ");

		String url = ""; //$NON-NLS-1$
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", String.valueOf(deviceSerial)); //$NON-NLS-1$
		paramsMap.put("channelNo", String.valueOf(channelNo)); //$NON-NLS-1$
		paramsMap.put("direction", String.valueOf(command.getCommand())); //$NON-NLS-1$

		// Sets the URL based on the action.
		if (action == EZConstants.EZPTZAction.EZPTZActionSTART) {
			url = "/api/device/ptz/start";
			paramsMap.put("speed", String.valueOf(speed)); //$NON-NLS-1$
		} else if (action == EZConstants.EZPTZAction.EZPTZActionSTOP) {
			url = "/api/device/ptz/stop";
		}

		// Call HTTP interface.
		return HttpUtils.getInstance().postSynBoolean(url, paramsMap);
	}

	/**
	 * A null or empty list is rejected with code 400002 before any request is made, so the join
	 * below always has at least one id.
	 */
	@Override
	public boolean deleteAlarm(List<String> alarmIdList) throws BaseException {
		LogUtil.d(TAG, "Enter deleteAlarm");

		// Checks if the params are valid.
		if (null == alarmIdList || alarmIdList.size() <= 0) {
			LogUtil.e(TAG, "Enter deleteAlarm: alarmIdList is null or size is 0"); //$NON-NLS-1$

			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400002);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		StringBuilder alarmIds = new StringBuilder();
		// Each id is followed by a comma, which leaves one extra comma at the end for the next
		// step to remove.
		for (String id : alarmIdList) {
			alarmIds.append(id);
			alarmIds.append(","); //$NON-NLS-1$
		}

		// Removes "," at the end of string.
		alarmIds.deleteCharAt(alarmIds.length() - 1);

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("alarmId", alarmIds.toString()); //$NON-NLS-1$

		// Call HTTP interface.
		return HttpUtils.getInstance().postSynBoolean(
				"/api/alarm/sdk/deleteAlarm", paramsMap);
	}

	/**
	 * The cached device is removed only after the server reports success, so a failed request
	 * leaves local state untouched.
	 */
	@Override
	public boolean deleteDevice(String deviceSerial) throws BaseException {
		LogUtil.d(TAG, "Enter deleteDevice");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$

		boolean ret = HttpUtils.getInstance().postSynBoolean(
				"/api/device/deleteDevice", paramsMap);
		if (ret) {
			DeviceManager.getInstance().deleteDevice(deviceSerial);
		}
		return ret;
	}

	/**
	 * Uses the same comma-join as deleteAlarm but rejects an empty list with code 400001. It posts
	 * type "2" to the message operate endpoint, which setLeaveMessageStatus also uses with type
	 * "1".
	 */
	@Override
	public boolean deleteLeaveMessages(List<String> msgIdList)
			throws BaseException {
		LogUtil.d(TAG, "Enter deleteLeaveMessages");

		Map<String, String> paramsMap = new HashMap<String, String>();

		// Checks if the params are valid.
		if (null == msgIdList || msgIdList.size() <= 0) {
			LogUtil.d(TAG, "deleteLeaveMessages"
					+ ", invalid parameters msgIdList"); //$NON-NLS-1$

			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400001);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		StringBuilder msgIds = new StringBuilder();
		for (String id : msgIdList) {
			msgIds.append(id);
			msgIds.append(","); //$NON-NLS-1$
		}
		// Removes "," at the end of string.
		msgIds.deleteCharAt(msgIds.length() - 1);
		paramsMap.put("messageId", msgIds.toString()); //$NON-NLS-1$
		paramsMap.put("type", "2"); //$NON-NLS-1$ //$NON-NLS-2$

		// Call HTTP interface.
		return HttpUtils.getInstance().postSynBoolean(
				"/api/message/leave/operate", paramsMap);
	}

	@Override
	public boolean formatStorage(String deviceSerial, int diskId)
			throws BaseException {
		LogUtil.d(TAG, "Enter formatStorage");

		// Checks if the params are valid.
		if (diskId < 0) {
			LogUtil.d(TAG, "formatStorage" + ", invalid parameters partitionIndex"); //$NON-NLS-1$

			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400002);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("diskIndex", String.valueOf(diskId)); //$NON-NLS-1$

		// Call HTTP interface.
		return HttpUtils.getInstance().postSynBoolean(
				"/api/device/format/disk", paramsMap);
	}

	/**
	 * Page may be 0, but pageSize must be positive. Either time may be null and is then sent as an
	 * empty string, and the order of the two times is checked only when both are present.
	 */
	@Override
	public List<EZAlarmInfo> getAlarmList(String deviceSerial, int page,
			int pageSize, Calendar beginTime, Calendar endTime)
			throws BaseException {
		LogUtil.d(TAG, "Enter getAlarmList");

		// Checks if the params are valid.
		if (page < 0 || pageSize <= 0) {
			LogUtil.d(TAG, "getAlarmList" + ", invalid parameters page"); //$NON-NLS-1$

			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400002);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		// For example, a begin of 10:00 and an end of 09:00 on the same day makes after() true and
		// throws 400002; equal times pass.
		if (null != beginTime && null != endTime
				&& beginTime.after(endTime)) {
			LogUtil.d(TAG,
					"getAlarmList" + ", invalid parameters, begin after end time"); //$NON-NLS-1$

			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400002);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		// Formats with 24-hour hours. Calendar.getTime() gives an instant, and the formatter
		// renders it in its own default time zone, not in the Calendar's zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

		// Sets the begin and end time to "" if they are null.
		String strBeginTime = (beginTime == null ? "" : sdf.format(beginTime //$NON-NLS-1$
				.getTime()));
		String strEndTime = (endTime == null ? "" : sdf.format(endTime //$NON-NLS-1$
				.getTime()));

		Map<String, String> paramsMap = new HashMap<String, String>();
		// When the serial is null or empty, the field is left out of the request entirely rather
		// than sent empty.
		if (!TextUtils.isEmpty(deviceSerial)) {
			paramsMap.put("deviceSerial", deviceSerial);
		}
		paramsMap.put("pageStart", String.valueOf(page)); //$NON-NLS-1$
		paramsMap.put("pageSize", String.valueOf(pageSize)); //$NON-NLS-1$
		paramsMap.put("startTime", strBeginTime); //$NON-NLS-1$
		paramsMap.put("endTime", strEndTime); //$NON-NLS-1$
		// Every call sends these fixed alarmType and status values; the method has no parameters
		// for them.
		paramsMap.put("alarmType", String.valueOf(-1)); //$NON-NLS-1$
		paramsMap.put("status", String.valueOf(2)); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/alarm/getList", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		// data is json array
		JSONArray alarmJsonArray = retJsonObject.optJSONArray("data"); //$NON-NLS-1$
		if (null == alarmJsonArray)
			return null;
		List<EZAlarmInfo> alarmList = JsonUtils.fromJson(
				alarmJsonArray.toString(),
				new TypeToken<List<EZAlarmInfo>>() {
				}.getType());
		return alarmList;
	}

	/**
	 * Maps the single "data" object to EZDeviceInfo, and returns null when the reply or that
	 * object is missing.
	 */
	@Override
	public EZDeviceInfo getDeviceInfo(String deviceSerial)
			throws BaseException {
		LogUtil.d(TAG, "Enter getDeviceInfo");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/sdk/device/info", paramsMap);
		if (null == retJsonObject) {
			return null;
		}

		JSONObject deviceJsonObject = retJsonObject.optJSONObject("data"); //$NON-NLS-1$
		if (null == deviceJsonObject) {
			return null;
		}
		EZDeviceInfo device = JsonUtils.fromJson(deviceJsonObject.toString(),
				EZDeviceInfo.class);
		return device;
	}

	/**
	 * Returns null when there is no reply or no "data" object; otherwise that object is parsed as
	 * the upgrade status.
	 */
	@Override
	public EZDeviceUpgradeStatus getDeviceUpgradeStatus(
			String deviceSerial) throws BaseException {
		LogUtil.d(TAG, "Enter getDeviceUpgradeStatus");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/device/upgrade/status", paramsMap);
		if (null == retJsonObject) {
			return null;
		}

		// The status is the "data" object of the reply.
		JSONObject dataJsonObject = retJsonObject.optJSONObject("data"); //$NON-NLS-1$
		if (null == dataJsonObject) {
			return null;
		}
		EZDeviceUpgradeStatus deviceUpgrade = JsonUtils.fromJson(
				dataJsonObject.toString(), EZDeviceUpgradeStatus.class);
		return deviceUpgrade;
	}

	/**
	 * Same pattern as getDeviceInfo: the "data" object of the reply is parsed as EZDeviceVersion,
	 * or null is returned.
	 */
	@Override
	public EZDeviceVersion getDeviceVersion(String deviceSerial) throws BaseException {
		LogUtil.d(TAG, "Enter getDeviceVersion");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial);

		JSONObject retJsonObject = HttpUtils.getInstance().postSynData("/api/device/getVersionInfo", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		JSONObject dataJsonObject = retJsonObject.optJSONObject("data");
		if (null == dataJsonObject) {
			return null;
		}
		EZDeviceVersion deviceVersion = JsonUtils.fromJson(dataJsonObject.toString(), EZDeviceVersion.class);
		return deviceVersion;
	}
	
	/**
	 * Checks paging the same way getAlarmList does, but, unlike that method, both times are
	 * required here and a null either one is rejected with 400001.
	 */
	@Override
	public List<EZLeaveMessage> getLeaveMessageList(String deviceSerial,
			int page, int pageSize, Calendar beginTime, Calendar endTime)
			throws BaseException {
		LogUtil.d(TAG, "Enter getLeaveMessageList");

		// Checks if the params are valid.
		if (page < 0 || pageSize <= 0) {
			LogUtil.d(TAG, "getLeaveMessageList" + ", invalid parameters page"); //$NON-NLS-1$

			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400002);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		if (null == beginTime || null == endTime) {
			LogUtil.d(TAG, "getLeaveMessageList"
					+ ", invalid parameters, begin or end time is null"); //$NON-NLS-1$

			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400001);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		// Reached only with both times non-null, so this check reduces to begin not being after
		// end.
		if (null != beginTime && null != endTime
				&& beginTime.after(endTime)) {
			LogUtil.d(TAG,
					"getLeaveMessageList" + ", invalid parameters, begin after end time"); //$NON-NLS-1$

			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400002);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

		// Sets the begin and end time to "" if they are null.
		String strBeginTime = (beginTime == null ? "" : sdf.format(beginTime //$NON-NLS-1$
				.getTime()));
		String strEndTime = (endTime == null ? "" : sdf.format(endTime //$NON-NLS-1$
				.getTime()));

		Map<String, String> paramsMap = new HashMap<String, String>();
		if (!TextUtils.isEmpty(deviceSerial)) {
			paramsMap.put("deviceSerial", deviceSerial);
		}
		paramsMap.put("pageStart", String.valueOf(page)); //$NON-NLS-1$
		paramsMap.put("pageSize", String.valueOf(pageSize)); //$NON-NLS-1$
		paramsMap.put("startTime", strBeginTime); //$NON-NLS-1$
		paramsMap.put("endTime", strEndTime); //$NON-NLS-1$
		// Fixed contentType and status values are sent on every call.
		paramsMap.put("contentType", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		paramsMap.put("status", "0"); //$NON-NLS-1$ //$NON-NLS-2$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/message/leaves/get", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		// data is json array
		JSONArray leaveMessageJsonArray = retJsonObject.optJSONArray("data"); //$NON-NLS-1$
		if (null == leaveMessageJsonArray)
			return null;
		List<EZLeaveMessage> leaveMessageList = JsonUtils.fromJson(
				leaveMessageJsonArray.toString(),
				new TypeToken<List<EZLeaveMessage>>() {
				}.getType());
		return leaveMessageList;
	}

	/**
	 * Pages through the shared-device list with the same parsing as getDeviceList, but the request
	 * carries no version field.
	 */
	@Override
	public List<EZDeviceInfo> getSharedDeviceList(int page,
			int pageSize) throws BaseException {
		LogUtil.d(TAG, "Enter getSharedDeviceList");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("pageStart", String.valueOf(page)); //$NON-NLS-1$
		paramsMap.put("pageSize", String.valueOf(pageSize)); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/device/sharelist", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		// data is json array
		JSONArray deviceJsonArray = retJsonObject.optJSONArray("data"); //$NON-NLS-1$
		if (null == deviceJsonArray) {
			return null;
		}
		List<EZDeviceInfo> deviceList = JsonUtils.fromJson(
				deviceJsonArray.toString(),
				new TypeToken<List<EZDeviceInfo>>() {
				}.getType());
		return deviceList;
	}

	/**
	 * The status array sits one level deeper, under data.storageStatus, and the method returns
	 * null if any level is missing.
	 */
	@Override
	public List<EZStorageStatus> getStorageStatus(
			String deviceSerial) throws BaseException {
		LogUtil.d(TAG, "Enter getStorageStatus");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/device/format/status", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		JSONObject dataJsonObject = retJsonObject.optJSONObject("data"); //$NON-NLS-1$
		if (null == dataJsonObject) {
			return null;
		}
		JSONArray storageStatusJsonArray = dataJsonObject
				.optJSONArray("storageStatus"); //$NON-NLS-1$
		if (null == storageStatusJsonArray) {
			return null;
		}
		List<EZStorageStatus> statusList = JsonUtils.fromJson(
				storageStatusJsonArray.toString(),
				new TypeToken<List<EZStorageStatus>>() {
				}.getType());
		return statusList;
	}

	/**
	 * Uses the key cameraNo where other calls use channelNo. Times go through
	 * Utils.calendar2String rather than the SimpleDateFormat pattern used by the list queries.
	 */
	@Override
	public List<EZDeviceRecordFile> searchRecordFileFromDevice(
			String deviceSerial, int channelNo, Calendar beginTime,
			Calendar endTime) throws BaseException {
		LogUtil.d(TAG, "Enter searchRecordFileFromDevice");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("cameraNo", String.valueOf(channelNo)); //$NON-NLS-1$
		paramsMap.put("startTime", Utils.calendar2String(beginTime)); //$NON-NLS-1$
		paramsMap.put("endTime", Utils.calendar2String(endTime)); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/sdk/device/local/video", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		// data is json array
		JSONArray recordJsonArray = retJsonObject.optJSONArray("data"); //$NON-NLS-1$
		if (null == recordJsonArray) {
			return null;
		}
		List<EZDeviceRecordFile> recordList = JsonUtils.fromJson(
				recordJsonArray.toString(),
				new TypeToken<List<EZDeviceRecordFile>>() {
				}.getType());
		return recordList;
	}

	/**
	 * Same request shape as the device-side search, plus fixed fileType 0 and version "2.0", sent
	 * to the cloud files path.
	 */
	@Override
	public List<EZCloudRecordFile> searchRecordFileFromCloud(
			String deviceSerial, int channelNo, Calendar beginTime,
			Calendar endTime) throws BaseException {
		LogUtil.d(TAG, "Enter searchRecordFileFromCloud");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("cameraNo", String.valueOf(channelNo)); //$NON-NLS-1$
		paramsMap.put("startTime", Utils.calendar2String(beginTime)); //$NON-NLS-1$
		paramsMap.put("endTime", Utils.calendar2String(endTime)); //$NON-NLS-1$
		paramsMap.put("fileType", String.valueOf(0)); //$NON-NLS-1$
		paramsMap.put("version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/cloud/files/get", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		// data is json array
		JSONArray recordJsonArray = retJsonObject.optJSONArray("data"); //$NON-NLS-1$
		if (null == recordJsonArray) {
			return null;
		}
		List<EZCloudRecordFile> recordList = JsonUtils.fromJson(
				recordJsonArray.toString(),
				new TypeToken<List<EZCloudRecordFile>>() {
				}.getType());
		return recordList;
	}

	@Override
	public boolean setVideoLevel(String deviceSerial, int channelNo,
			int videoLevel) throws BaseException {
		LogUtil.d(TAG, "Enter setDeviceVideoLevel");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("cameraNo", String.valueOf(channelNo)); //$NON-NLS-1$
		paramsMap.put("videoLevel", String.valueOf(videoLevel)); //$NON-NLS-1$
		paramsMap.put("version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$

		// Call HTTP interface.
		boolean ret = HttpUtils.getInstance().postSynBoolean(
				"/api/device/setVideoLevel", paramsMap);
		// The cache is changed only when the server succeeds and the camera is already cached with
		// non-null videoQualityInfos; otherwise only the server value changes.
		if (ret) {
			CameraInfoEx cameraInfo = CameraManager.getInstance().getAddedCamera(
					deviceSerial, channelNo);
			if (null != cameraInfo && null != cameraInfo.videoQualityInfos) { // update
																		// the
																		// video
																		// level
				cameraInfo.setVideoLevel(videoLevel);
			}
		}
		return ret;
	}

	/**
	 * Sends the fixed command value 2 to the mirror endpoint, with no other options.
	 */
	@Override
	public boolean controlVideoFlip(String deviceSerial, int channelNo) throws BaseException {
		LogUtil.d(TAG, "Enter controlVideoFlip");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial);
		paramsMap.put("command", String.valueOf(2));
		paramsMap.put("channelNo", String.valueOf(channelNo));

		// Call HTTP interface.
		return HttpUtils.getInstance().postSynBoolean(
				"/api/lapp/device/ptz/mirror", paramsMap);
	}

	/**
	 * Delegates straight to OblatixHttpApi, with no local checks, and declares no BaseException.
	 */
	@Override
	public EZProbeDeviceInfoResult probeDeviceInfo(String deviceSerial, String deviceInfoSerial) {
		LogUtil.d(TAG, "Enter probeDeviceInfo");
		return OblatixHttpApi.probeDeviceInfo(deviceSerial, deviceInfoSerial);
	}

	/** Decrypts the data with the verify code after checking its double MD5 hash. */
	@Override
	public byte[] decryptData(byte[] aesInfo, String verifyCode) {
		// The log only shows whether a verify code is present, masking its value as "***". The
		// layout expected is: bytes 16 to 47 hold the hash text, and bytes 48 onward hold the
		// ciphertext, so a valid input needs more than 48 bytes.
		LogUtil.d(TAG, "Enter decryptData verifyCode = " + (TextUtils.isEmpty(verifyCode) ? "NULL" : "***"));
		// Without a verify code there is neither a hash to check nor a key.
		if (null == aesInfo || aesInfo.length <= 48 || null == verifyCode) {
			return null;
		}
		// bytes 16-48 hold the double MD5 of the verify code
		String verifyCodeMD5 = EZOpenapiUtils.getMD5String(EZOpenapiUtils.getMD5String(verifyCode));
		// The 32 header bytes are decoded with the platform charset and compared to the double
		// hash. A mismatch returns null without throwing, so a wrong code looks the same to
		// callers as malformed input.
		if (!new String(aesInfo, 16, 32).equals(verifyCodeMD5)) {
			return null;
		}

		// Stays null if any step below throws, because the exception is only logged; callers
		// therefore see null for every failure.
		byte[] result = null;
		if (verifyCode != null) {
			try {
				// 48-end is encrypt data
				byte[] encryptData = Arrays.copyOfRange(aesInfo, 48, aesInfo.length);
				// verify code padded or cut to 16 bytes is the aes key
				byte[] aesKey = Arrays.copyOf(verifyCode.getBytes(), 16);
				// For example, a 6-byte code such as "ABC123" becomes a key of those 6 bytes plus
				// ten zero bytes. A code longer than 16 bytes keeps only its first 16, so the key
				// is always AES-128.
				SecretKeySpec key = new SecretKeySpec(aesKey, "AES");

				// CBC with PKCS5 padding needs the ciphertext to be a multiple of 16 bytes with
				// valid padding; otherwise doFinal throws and the method returns null.
				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// fixed iv
				byte[] iv = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

				// init binds the key and IV before doFinal. The same IV array is built on every
				// call, so equal inputs decrypt the same way.
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
				result = cipher.doFinal(encryptData);
			} catch (Exception e) {
				LogUtil.printErrStackTrace(TAG, e.fillInStackTrace());
			}
		}
		return result;
	}

	/**
	 * Returns 0 when there is no reply, no "data" object or no unreadCount field, so a 0 result
	 * cannot tell a failed lookup from no unread messages.
	 */
	@Override
	public int getUnreadMessageCount(String deviceSerial,
			EZConstants.EZMessageType msgType)
			throws BaseException {
		LogUtil.d(TAG, "Enter getUnreadMessageCount");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("type", String.valueOf(msgType.getMessageType())); //$NON-NLS-1$

		// Call HTTP interface.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData(
				"/api/message/unreadCount", paramsMap);
		if (null == retJsonObject)
			return 0;
		JSONObject dataJsonObject = retJsonObject.optJSONObject("data"); //$NON-NLS-1$
		if (null == dataJsonObject)
			return 0;
		int unreadCount = dataJsonObject.optInt("unreadCount", 0); //$NON-NLS-1$
		return unreadCount;
	}

	/**
	 * An empty or null list is rejected with 400002 before the request. The ids are joined with
	 * commas between them, so no trailing comma has to be removed.
	 */
	@Override
	public boolean setAlarmStatus(List<String> alarmIdList,
			EZConstants.EZAlarmStatus status) throws BaseException {
		LogUtil.d(TAG, "Enter setAlarmStatus"); //$NON-NLS-1$

		if (null == alarmIdList || alarmIdList.size() <= 0) {
			LogUtil.e(TAG, "Enter setAlarmStatus"
					+ ", alarmIdList is null " + "size:"); //$NON-NLS-1$
			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400002);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}
		LogUtil.d(TAG, "Enter setAlarmStatus"
				+ ", alarmIdList size:" + alarmIdList.size()); //$NON-NLS-1$

		StringBuilder alarmIds = new StringBuilder();
		// For example, ["7","8","9"] appends "7", then ",8" and ",9", giving "7,8,9"; a single id
		// is sent with no comma.
		if (alarmIdList.size() == 1) {
			alarmIds.append(alarmIdList.get(0));
		} else {
			alarmIds.append(alarmIdList.get(0));
			for (int i = 1; i < alarmIdList.size(); i++) {
				alarmIds.append(","); //$NON-NLS-1$
				alarmIds.append(alarmIdList.get(i));
			}
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		// trim removes whitespace only at the two ends of the joined string, not around the commas
		// inside it.
		paramsMap.put("alarmId", alarmIds.toString().trim()); //$NON-NLS-1$

		// Call HTTP interface
		return HttpUtils.getInstance().postSynBoolean("/api/alarm/sdk/setRead", paramsMap);
	}

	/**
	 * The isDefence field carries the numeric code of the status enum.
	 */
	@Override
	public boolean setDefence(String deviceSerial,
			EZConstants.EZDefenceStatus status) throws BaseException {
		LogUtil.d(TAG, "Enter setDefence"); //$NON-NLS-1$

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("isDefence", String.valueOf(status.getStatus())); //$NON-NLS-1$

		return HttpUtils.getInstance().postSynBoolean(
				"/api/device/updateDefence", paramsMap);
	}

	/**
	 * isEncrypt is sent as "1" or "0", and the old code goes in validateCode. Like deleteDevice,
	 * success drops the device from DeviceManager, so the next read has to fetch it again.
	 */
	@Override
	public boolean setDeviceEncryptStatus(String deviceSerial,
			String oldEncryptCode, boolean isEncrypt)
			throws BaseException {
		LogUtil.d(TAG, "Enter setDeviceEncryptStatus"); //$NON-NLS-1$

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("isEncrypt", String.valueOf((isEncrypt ? 1 : 0))); //$NON-NLS-1$
		paramsMap.put("validateCode", oldEncryptCode); //$NON-NLS-1$

		boolean ret = HttpUtils.getInstance().postSynBoolean(
				"/api/device/encrypt/set", paramsMap);
		if (ret) {
			DeviceManager.getInstance().deleteDevice(deviceSerial);
		}
		return ret;
	}

	@Override
	public boolean setDeviceName(String deviceSerial, String name)
			throws BaseException {
		LogUtil.d(TAG, "Enter setDeviceName"); //$NON-NLS-1$

		// Checks whether the params are valid.
		if (TextUtils.isEmpty(name)) {
			LogUtil.i(TAG, "updateDeviceName" //$NON-NLS-1$
					+ ", invalid parameters" + ":deviceName is null"); //$NON-NLS-1$
			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400002);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("deviceName", name); //$NON-NLS-1$

		// Call HTTP interface.
		return HttpUtils.getInstance().postSynBoolean(
				"/api/device/updateDeviceName", paramsMap);
	}

	/**
	 * The boolean result is discarded, so a caller learns of a failure only through an exception
	 * from the HTTP layer.
	 */
	@Override
	public void upgradeDevice(String deviceSerial) throws BaseException {
		LogUtil.i(TAG, "Enter upgradeDevice"); //$NON-NLS-1$

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$

		// Call the HTTP interface.
		HttpUtils.getInstance().postSynBoolean(
				"/api/device/upgrade", paramsMap);
	}

	@Override
	public boolean setLeaveMessageStatus(List<String> msgIdList,
			EZConstants.EZMessageStatus status) throws BaseException {
		LogUtil.i(TAG, "Enter setLeaveMessageStatus"); //$NON-NLS-1$

		// The comma-separated text comes from the helper. If it returns an empty or null string,
		// the method throws 400001 before any request.
		String msgIdsStr = EZOpenapiUtils.getCommaSeprateStrFromList(msgIdList);
		if (TextUtils.isEmpty(msgIdsStr)) {
			LogUtil.i(TAG, "setLeaveMessageStatus" //$NON-NLS-1$
					+ ", invalid parameters msgIdList"); //$NON-NLS-1$
			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 400001);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("messageId", msgIdsStr); //$NON-NLS-1$
		// Type "1" on the shared operate endpoint, as opposed to the "2" that deleteLeaveMessages
		// sends.
		paramsMap.put("type", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		return HttpUtils.getInstance().postSynBoolean("/api/message/leave/operate", paramsMap);
	}

	@Override
	public EZUserInfo getUserInfo() throws BaseException {
		LogUtil.i(TAG, "Enter getEZUserInfo"); //$NON-NLS-1$

		// Passes a null parameter map because this request needs no form fields; the "data" object
		// is parsed as EZUserInfo.
		JSONObject retJsonObject = HttpUtils.getInstance().postSynData("/api/user/getUserInfo", null);
		if (null == retJsonObject) {
			return null;
		}
		JSONObject data = retJsonObject.optJSONObject("data");
		if (null == data) {
			return null;
		}
		EZUserInfo userInfo = JsonUtils.fromJson(data.toString(), EZUserInfo.class);
		return userInfo;
	}

	/**
	 * The parameter order here is pageSize then page, the reverse of getDeviceList. Neither value
	 * is checked before it is sent.
	 */
	@Override
	public List<EZHiddnsDeviceInfo> getDDNSDeviceList(int pageSize, int page) throws BaseException {
		LogUtil.i(TAG, "Enter getDDNSDeviceList"); //$NON-NLS-1$

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("pageSize", String.valueOf(pageSize)); //$NON-NLS-1$
		paramsMap.put("pageStart", String.valueOf(page)); //$NON-NLS-1$

		JSONObject retJsonObject = HttpUtils.getInstance().postSynData("/api/lapp/ddns/list", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		// data is json array
		JSONArray ddnsJsonArray = retJsonObject.optJSONArray("data");
		if (null == ddnsJsonArray) {
			return null;
		}
		List<EZHiddnsDeviceInfo> ddnsList = JsonUtils.fromJson(ddnsJsonArray.toString(),
				new TypeToken<List<EZHiddnsDeviceInfo>>() {}.getType());
		return ddnsList;
	}

	@Override
	public EZHiddnsDeviceInfo getDDNSWithDeviceSerial(String deviceSerial,
														String domain) throws BaseException {
		LogUtil.i(TAG, "Enter getDDNSWithDeviceSerial"); //$NON-NLS-1$
		// Throws 380168 only when both are empty, so either one alone is enough; the other is
		// still put into the map even if it is null.
		if (TextUtils.isEmpty(deviceSerial) && TextUtils.isEmpty(domain)) {
			LogUtil.i(TAG, "deviceSerial and domain cannot be empty at the same time");
			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 380168);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial);
		paramsMap.put("domain", domain);

		JSONObject retJsonObject = HttpUtils.getInstance().postSynData("/api/lapp/ddns/get", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		JSONObject dataJsonObject = retJsonObject.optJSONObject("data");
		if (null == dataJsonObject) {
			return null;
		}
		// A TypeToken of a plain class resolves to that same class, so this parses like the other
		// single-object lookups.
		EZHiddnsDeviceInfo ddnsDevice = JsonUtils.fromJson(dataJsonObject.toString(),
				new TypeToken<EZHiddnsDeviceInfo>() {}.getType());
		return ddnsDevice;
	}

	/**
	 * Same paging and parsing as getDDNSDeviceList, against the share list path.
	 */
	@Override
	public List<EZHiddnsDeviceInfo> getShareDDNSDeviceList(int pageSize,
															int page) throws BaseException {
		LogUtil.i(TAG, "Enter getShareDDNSDeviceList"); //$NON-NLS-1$

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("pageSize", String.valueOf(pageSize)); //$NON-NLS-1$
		paramsMap.put("pageStart", String.valueOf(page)); //$NON-NLS-1$

		JSONObject retJsonObject = HttpUtils.getInstance().postSynData("/api/lapp/ddns/share/list", paramsMap);
		if (null == retJsonObject) {
			return null;
		}
		// data is json array
		JSONArray ddnsJsonArray = retJsonObject.optJSONArray("data");
		if (null == ddnsJsonArray) {
			return null;
		}
		List<EZHiddnsDeviceInfo> ddnsList = JsonUtils.fromJson(ddnsJsonArray.toString(),
				new TypeToken<List<EZHiddnsDeviceInfo>>() {}.getType());
		return ddnsList;
	}

	/**
	 * No local checks: the serial and account go to the server unchanged, and the result is its
	 * boolean answer.
	 */
	@Override
	public boolean shareDDNSDeviceList(String deviceSerial, String account)
			throws BaseException {
		LogUtil.i(TAG, "Enter shareDDNSDeviceList"); //$NON-NLS-1$

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial);
		paramsMap.put("account", account);

		return HttpUtils.getInstance().postSynBoolean(
				"/api/lapp/ddns/share", paramsMap);
	}

	@Override
	public boolean setDeviceDoamin(String deviceSerial, String domain)
			throws BaseException {

		LogUtil.i(TAG, "Enter setDeviceDoamin"); //$NON-NLS-1$
		// Unlike getDDNSWithDeviceSerial, this requires both values and throws 380168 when either
		// one is empty.
		if (TextUtils.isEmpty(deviceSerial) || TextUtils.isEmpty(domain)) {
			LogUtil.i(TAG, "deviceSerial and domain cannot be empty");
			ErrorInfo error = ErrorLayer.getErrorLayer(ErrorDefine.OPERATION_INNER, 380168);
			throw new BaseException(STR_NATIVE_PARAM_ERROR, error.getErrorCode(), error);
		}

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("domain", domain); //$NON-NLS-1$
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$

		return HttpUtils.getInstance().postSynBoolean("/api/lapp/ddns/setDomain", paramsMap);
	}

	/**
	 * Sends only the serial, with no check, to switch the device to automatic mode.
	 */
	@Override
	public boolean setDDNSAutomatic(String deviceSerial) throws BaseException {

		LogUtil.i(TAG, "Enter setDDNSAutomatic"); //$NON-NLS-1$

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$

		return HttpUtils.getInstance().postSynBoolean("/api/lapp/ddns/mode/setAutomatic", paramsMap);
	}

	/**
	 * Both ports are sent as decimal text without any range check.
	 */
	@Override
	public boolean setDDNSManual(String deviceSerial, int cmdPort,
									int httpPort) throws BaseException {

		LogUtil.i(TAG, "Enter setDDNSManual"); //$NON-NLS-1$

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("deviceSerial", deviceSerial); //$NON-NLS-1$
		paramsMap.put("cmdPort", String.valueOf(cmdPort));
		paramsMap.put("httpPort", String.valueOf(httpPort));

		return HttpUtils.getInstance().postSynBoolean("/api/lapp/ddns/mode/setManual", paramsMap);
	}

}
