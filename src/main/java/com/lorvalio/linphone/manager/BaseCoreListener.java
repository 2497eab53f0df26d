/*
 * Gives a Core listener that can be registered as is and extended by overriding single callbacks;
 * each event not overridden still leaves one debug line. No default reads its arguments or calls
 * back into the Core, so the order of events has no effect beyond the log output. The interface
 * has no fields, so nothing is shared between callbacks unless an implementer adds it.
 */
package com.lorvalio.linphone.manager;

import com.orhanobut.logger.Logger;

import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VersionUpdateCheckResult;

/**
 * Each CoreListener callback has a default that passes only its own name to Logger.d and ignores all
 * arguments, so an implementer overrides just the events it handles.
 */
public interface BaseCoreListener extends CoreListener {
    @Override
    default void onTransferStateChanged(Core core, Call transfered, Call.State callState) {
        // Neither call object is logged, so the log does not show which transfer changed or to
        // what state.
        Logger.d("onTransferStateChanged");
    }

    @Override
    default void onFriendListCreated(Core core, FriendList list) {
        Logger.d("onFriendListCreated");
    }

    @Override
    default void onSubscriptionStateChanged(Core core, Event ev, SubscriptionState state) {
        Logger.d("onSubscriptionStateChanged");
    }

    @Override
    default void onCallLogUpdated(Core core, CallLog callLog) {
        Logger.d("onCallLogUpdated");
    }

    @Override
    default void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        // The new state and its message are dropped; an implementer that tracks call progress must
        // override this.
        Logger.d("onCallStateChanged");
    }

    @Override
    default void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {
        // Beyond logging, this default supplies no AuthInfo, so a request reaching it gets no
        // credentials from here.
        Logger.d("onAuthenticationRequested");
    }

    @Override
    default void onNotifyPresenceReceivedForUriOrTel(Core core, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel) {
        Logger.d("onNotifyPresenceReceivedForUriOrTel");
    }

    @Override
    default void onChatRoomStateChanged(Core core, ChatRoom cr, ChatRoom.State state) {
        Logger.d("onChatRoomStateChanged");

    }

    @Override
    default void onBuddyInfoUpdated(Core lc, Friend lf) {
        Logger.d("onBuddyInfoUpdated");
    }

    @Override
    default void onNetworkReachable(Core core, boolean reachable) {
        // The reachable flag is not logged, so a network loss and a network recovery produce the
        // same line.
        Logger.d("onNetworkReachable");
    }

    @Override
    default void onNotifyReceived(Core core, Event ev, String notifiedEvent, Content body) {
        Logger.d("onNotifyReceived");
    }

    @Override
    default void onNewSubscriptionRequested(Core core, Friend lf, String url) {
        Logger.d("onNewSubscriptionRequested");
    }

    @Override
    default void onCallStatsUpdated(Core core, Call call, CallStats stats) {
        // Each statistics update adds a log line, and the stats themselves are discarded.
        Logger.d("onCallStatsUpdated");
    }

    @Override
    default void onNotifyPresenceReceived(Core core, Friend linphoneFriend) {
        Logger.d("onNotifyPresenceReceived");
    }

    @Override
    default void onEcCalibrationAudioInit(Core core) {
        Logger.d("onEcCalibrationAudioInit");
    }

    @Override
    default void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {
        // The message and its room are ignored, so incoming messages are only counted in the log,
        // not shown.
        Logger.d("onMessageReceived");
    }

    @Override
    default void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
        // The calibration status and measured delay in ms are dropped; an override is needed to
        // use the result.
        Logger.d("onEcCalibrationResult");
    }

    @Override
    default void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content body) {
        Logger.d("onSubscribeReceived");
    }

    @Override
    default void onInfoReceived(Core core, Call call, InfoMessage message) {
        Logger.d("onInfoReceived");
    }

    @Override
    default void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
        // The registration state and its message are not logged, so success and failure produce
        // identical lines.
        Logger.d("onRegistrationStateChanged");

    }

    @Override
    default void onFriendListRemoved(Core core, FriendList list) {
        Logger.d("onFriendListRemoved");
    }

    @Override
    default void onReferReceived(Core core, String referTo) {
        // The refer target is discarded, and nothing here acts on the refer request.
        Logger.d("onReferReceived");
    }

    @Override
    default void onQrcodeFound(Core core, String result) {
        Logger.d("onQrcodeFound");
    }

    @Override
    default void onConfiguringStatus(Core lc, ConfiguringState status, String message) {
        Logger.d("onConfiguringStatus");
    }

    @Override
    default void onCallCreated(Core core, Call call) {
        Logger.d("onCallCreated");
    }

    @Override
    default void onPublishStateChanged(Core core, Event event, PublishState state) {
        Logger.d("onPublishStateChanged");
    }

    @Override
    default void onCallEncryptionChanged(Core core, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {
        // The encryption flag and authentication token are not logged, so this line cannot confirm
        // that media is encrypted.
        Logger.d("onCallEncryptionChanged");

    }

    @Override
    default void onIsComposingReceived(Core core, ChatRoom room) {
        Logger.d("onIsComposingReceived");
    }

    @Override
    default void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {
        Logger.d("onMessageReceivedUnableDecrypt");
    }

    @Override
    default void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {
        // Offset and total are ignored, so progress cannot be read from the log; each indication
        // adds one line.
        Logger.d("onLogCollectionUploadProgressIndication");
    }

    @Override
    default void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String
            version, String url) {
        Logger.d("onVersionUpdateCheckResultReceived");
    }

    @Override
    default void onEcCalibrationAudioUninit(Core core) {
        Logger.d("onEcCalibrationAudioUninit");
    }

    @Override
    default void onGlobalStateChanged(Core core, GlobalState state, String message) {
        // The global state and its message are dropped, so startup and shutdown of the core look
        // the same in the log.
        Logger.d("onGlobalStateChanged");
    }

    @Override
    default void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState
            state, String info) {
        Logger.d("onLogCollectionUploadStateChanged");
    }

    @Override
    default void onDtmfReceived(Core core, Call call, int dtmf) {
        // The received DTMF digit is discarded, so no tone value reaches the log.
        Logger.d("onDtmfReceived");
    }
}
