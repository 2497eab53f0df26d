// Stand-in for the linphone SDK's CoreListener (the SDK is not served here): the 35 callbacks of the
// 4.x Java wrapper, exactly those that BaseCoreListener gives defaults for.
package org.linphone.core;

public interface CoreListener {
    void onTransferStateChanged(Core core, Call transfered, Call.State callState);
    void onFriendListCreated(Core core, FriendList list);
    void onSubscriptionStateChanged(Core core, Event ev, SubscriptionState state);
    void onCallLogUpdated(Core core, CallLog callLog);
    void onCallStateChanged(Core core, Call call, Call.State state, String message);
    void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method);
    void onNotifyPresenceReceivedForUriOrTel(Core core, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel);
    void onChatRoomStateChanged(Core core, ChatRoom cr, ChatRoom.State state);
    void onBuddyInfoUpdated(Core lc, Friend lf);
    void onNetworkReachable(Core core, boolean reachable);
    void onNotifyReceived(Core core, Event ev, String notifiedEvent, Content body);
    void onNewSubscriptionRequested(Core core, Friend lf, String url);
    void onCallStatsUpdated(Core core, Call call, CallStats stats);
    void onNotifyPresenceReceived(Core core, Friend linphoneFriend);
    void onEcCalibrationAudioInit(Core core);
    void onMessageReceived(Core core, ChatRoom room, ChatMessage message);
    void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs);
    void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content body);
    void onInfoReceived(Core core, Call call, InfoMessage message);
    void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message);
    void onFriendListRemoved(Core core, FriendList list);
    void onReferReceived(Core core, String referTo);
    void onQrcodeFound(Core core, String result);
    void onConfiguringStatus(Core lc, ConfiguringState status, String message);
    void onCallCreated(Core core, Call call);
    void onPublishStateChanged(Core core, Event event, PublishState state);
    void onCallEncryptionChanged(Core core, Call call, boolean mediaEncryptionEnabled, String authenticationToken);
    void onIsComposingReceived(Core core, ChatRoom room);
    void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message);
    void onLogCollectionUploadProgressIndication(Core core, int offset, int total);
    void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url);
    void onEcCalibrationAudioUninit(Core core);
    void onGlobalStateChanged(Core core, GlobalState state, String message);
    void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info);
    void onDtmfReceived(Core core, Call call, int dtmf);
}
