/*
 * Runs one Linphone SIP core for the app and routes its call events to the ringer, the call screen
 * and a wake lock. startLinphone copies packaged config and ring files into the app's files
 * directory, creates and starts the core, and ticks core.iterate every 20 ms on the main thread.
 * Once the core reports it is on, call settings are applied; login and logout replace the single
 * account. Call callbacks handle one incoming call at a time, and lifecycle callbacks track live
 * activities so call screens can be finished. releaseLinphone tears all of this down.
 */
package com.lorvalio.linphone.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import com.lorvalio.linphone.R;
import com.lorvalio.linphone.activity.CallActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.GlobalState;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;

public class LinphoneManager implements BaseCoreListener {

    private static LinphoneManager instance;
    /**
     * The call now ringing: set on the first incoming state of a call, cleared on any other state
     * of that call.
     */
    private Call mRingingCall;
    /**
     * Set by callers through the setter; while non-null, incoming states of any other call are
     * rejected. Cleared when the call ends.
     */
    private Call mCurrentIncomingCall;
    private Context mServiceContext;
    private Application mApplication;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;
    private PowerManager mPowerManager;
    private ConnectivityManager mConnectivityManager;
    /**
     * Created lazily on the first StreamsRunning and reused for later calls.
     */
    private PowerManager.WakeLock mIncallWakeLock;

    private Core mCore;
    /**
     * Activities added on create and removed on destroy; the end of a call walks it to finish call
     * screens.
     */
    private List<Activity> mActivityStack;
    //路径初始化
    private final String mBasePath;
    /**
     * Each path sits in the app's private files directory, the same place copyFromPackage writes
     * by bare file name through openFileOutput.
     */
    private final String mConfigFile;
    private final String mConfigXsd;
    private final String mUserCertsPath;
    private final String mFactoryConfigFile;
    private final String mFriendsDatabaseFile;
    private final String mCallLogDatabaseFile;
    private final String mDynamicConfigFile;
    private final String mDefaultDynamicConfigFile;
    private final String mRingSoundFile;

    public static final String DEFAULT_SERVER_ADDRESS = "203.0.113.10:7004";

    /** The SIP server's address: the setting that points runs and tests at another server. */
    public static volatile String serverAddress = DEFAULT_SERVER_ADDRESS;

    /**
     * Holds the iterate ticker; releaseLinphone disposes it.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Each call builds a new manager and replaces the static instance, releasing the previous one
     * first so its core, ticker and lifecycle callback do not outlive it.
     */
    public static LinphoneManager startLinphone(Context context) {
        // The old manager is fully released before the new one replaces it, so two cores never
        // tick at once.
        if (instance != null) {
            instance.releaseLinphone();
        }
        instance = new LinphoneManager(context);
        return instance;
    }

    /**
     * Null before the first start and after releaseLinphone.
     */
    public static LinphoneManager getInstance() {
        return instance;
    }

    @SuppressLint("CheckResult")
    private LinphoneManager(Context applicationContext) {
        //初始化Context环境
        mServiceContext = applicationContext.getApplicationContext();
        mApplication = (Application) mServiceContext;
        mActivityStack = new LinkedList<>();
        // Needed so the activity list stays current for the end-of-call cleanup.
        mApplication.registerActivityLifecycleCallbacks(activityLifecycle);
        //初始化路径配置参数
        mBasePath = mServiceContext.getFilesDir().getAbsolutePath();
        mConfigFile = mBasePath + "/.linphonerc";
        mConfigXsd = mBasePath + "/lpconfig.xsd";
        mUserCertsPath = mBasePath + "/user-certs";
        mFactoryConfigFile = mBasePath + "/linphonerc";
        mFriendsDatabaseFile = mBasePath + "/linphone-friends.db";
        mCallLogDatabaseFile = mBasePath + "/linphone-log-history.db";
        mDynamicConfigFile = mBasePath + "/linphone_assistant_create.rc";
        mDefaultDynamicConfigFile = mBasePath + "/default_assistant_create.rc";
        mRingSoundFile = mBasePath + "/notes_of_the_optimistic.mkv";

        mVibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        mPowerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        mConnectivityManager = (ConnectivityManager) mServiceContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        //拷贝资源文件并创建Linphone引擎
        copyAssetsFromPackage();
        mCore = Factory.instance().createCore(mConfigFile, mFactoryConfigFile, mServiceContext);
        //定时刷新事件
        mCompositeDisposable.add(Observable.interval(20,TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> mCore.iterate()));
        // The listener is added before start so the core's switch to the On state reaches
        // onGlobalStateChanged and runs initCallLib.
        mCore.addListener(LinphoneManager.this);
        mCore.enterBackground();
        mCore.start();
    }

    public Core getCore(){
        return mCore;
    }

    /**
     * Runs each time the core reports GlobalState.On. It points the core at the copied ring file
     * and the database files, and sets incoming-call and no-RTP timeouts of 120 seconds.
     */
    private void initCallLib(){
        mCore.migrateLogsFromRcToDb();
        mCore.setRing(mRingSoundFile);
        mCore.setUserCertificatesPath(mUserCertsPath);
        mCore.setCallLogsDatabasePath(mCallLogDatabaseFile);
        mCore.setFriendsDatabasePath(mFriendsDatabaseFile);
        mCore.setZrtpSecretsFile(mBasePath + "/zrtp_secrets");
        mCore.setUserAgent("ScanAccess","Linphone-" + mCore.getVersion());
        mCore.enableEchoCancellation(true);
        mCore.enableAdaptiveRateControl(true);
        mCore.setIncTimeout(120);
        mCore.setNortpTimeout(120);
        mCore.setMicGainDb(0.6f);
    }

    /**
     * Marks the call the app is handling; onCallStateChanged then rejects incoming calls from
     * others and clears this at the end.
     */
    public void setCurrentIncomingCall(Call currentIncomingCall) {
        mCurrentIncomingCall = currentIncomingCall;
    }

    public Call getCurrentIncomingCall() {
        return mCurrentIncomingCall;
    }

    public Call getRingingCall(){
        return mRingingCall;
    }

    /**
     * Example: with no active network, the core is set unreachable. Registers are refreshed either
     * way.
     */
    public void updateNetworkReachability() {
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
            mCore.setNetworkReachable(true);
        } else {
            mCore.setNetworkReachable(false);
        }
        mCore.refreshRegisters();
    }

    /**
     * Returns early once no manager is registered. The ticker is disposed first because it calls
     * iterate on mCore, which the finally block sets to null. The finally block also runs when a
     * step throws, so getInstance returns null afterward.
     */
    public void releaseLinphone(){
        if(instance == null){return;}
        try {
            if(mCompositeDisposable != null && !mCompositeDisposable.isDisposed()){
                mCompositeDisposable.dispose();
            }
            mApplication.unregisterActivityLifecycleCallbacks(activityLifecycle);
            mCore.removeListener(LinphoneManager.this);
            mCore.clearAllAuthInfo();
            mCore.stop();
            stopRinging();
            if(mIncallWakeLock != null && mIncallWakeLock.isHeld()){
                mIncallWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCore = null;
            instance = null;
        }
    }

    /**
     * Empty or null credentials leave the current registration untouched. Otherwise all proxy
     * configs and auth infos are replaced by a single UDP account on serverAddress, expiring
     * every 120 seconds.
     */
    public void login(String accountName,String password){
        // Empty or null credentials are a no-op, so no account is cleared.
        if(accountName == null || accountName.isEmpty() || password == null || password.isEmpty()){
            return;
        }
        String host = serverAddress;
        // A serverAddress of the form host:port gives the URI sip:host:port, carrying the account
        // name as its user.
        Address address = mCore.createAddress(String.format("sip:%s",host));
        address.setTransport(TransportType.Udp);
        address.setUsername(accountName);

        ProxyConfig proxyConfig = mCore.createProxyConfig();
        // Edits between edit and done are applied as one change.
        proxyConfig.edit();
        proxyConfig.enablePublish(true);
        proxyConfig.enableRegister(true);
        proxyConfig.setExpires(120);
        proxyConfig.setIdentityAddress(address);
        proxyConfig.setRoute(address.asStringUriOnly());
        proxyConfig.setServerAddr(address.asStringUriOnly());
        proxyConfig.done();
        // Clearing before adding leaves exactly one account, which also becomes the default.
        mCore.clearProxyConfig();
        mCore.addProxyConfig(proxyConfig);
        mCore.setDefaultProxyConfig(proxyConfig);

        // Built empty and filled in; the domain is the same host string, port included, as the
        // identity.
        AuthInfo authInfo = Factory.instance().createAuthInfo(null,null,null,null,null,null);
        authInfo.setUsername(accountName);
        authInfo.setPassword(password);
        authInfo.setDomain(host);
        mCore.clearAllAuthInfo();
        mCore.addAuthInfo(authInfo);
        mCore.refreshRegisters();
    }

    /**
     * Logging out removes the account, which unregisters it, and its credentials.
     */
    public void logout(){
        mCore.clearProxyConfig();
        mCore.clearAllAuthInfo();
    }

    @Override
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {
        // The core can report On again after a restart, which reapplies the settings.
        if(state == GlobalState.On){
            initCallLib();
        }
    }

    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        // Example: with call A ringing, call B arriving as IncomingReceived is terminated and A is
        // left as is. Any other state of B is ignored.
        if (mRingingCall != null && call != mRingingCall) {
            terminateOther(call,state);
            return;
        }
        // Same guard for the call marked through setCurrentIncomingCall, even once it has stopped
        // ringing.
        if (mCurrentIncomingCall != null && mCurrentIncomingCall != call){
            terminateOther(call,state);
            return;
        }
        // A repeat incoming state for the same call, such as early media after IncomingReceived,
        // does not restart ringing, because mRingingCall is already set.
        if (state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia) {
            if (mRingingCall == null) {
                mRingingCall = call;
                startRinging();
                showCallScreen();
            }
        } else {
            // Any other state of the handled call, such as Connected, ends ringing.
            mRingingCall = null;
            stopRinging();
        }
        // Terminal states reset the manager for the next call: clear the handled call, mute the
        // mic, drop the wake lock and finish open call screens.
        if(state == Call.State.End
                || state == Call.State.Error
                || state == Call.State.Released
                || state == Call.State.Idle){
            mCurrentIncomingCall = null;
            mCore.enableMic(false);
            if(mIncallWakeLock != null && mIncallWakeLock.isHeld()){
                mIncallWakeLock.release();
            }
            for(Activity activity : mActivityStack){
                if(activity instanceof CallActivity && !activity.isFinishing()){
                    activity.finish();
                }
            }
            // Activities destroyed later call remove on the empty list, which does nothing.
            mActivityStack.clear();
            return;
        }
        // Audio is flowing, so a partial wake lock keeps the CPU running while the screen is off.
        if(state == Call.State.StreamsRunning){
            if(mIncallWakeLock == null) {
                mIncallWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK ,"StreamsRunning:StreamsRunning");
            }
            if(!mIncallWakeLock.isHeld()){
                // Held for the whole call: the end-of-call cleanup above releases it.
                mIncallWakeLock.acquire();
            }
        }
    }

    // Rejects a second incoming call while another one is being handled
    private void terminateOther(Call call, Call.State state) {
        // Only incoming states terminate the extra call; its other states pass without effect.
        if(state == Call.State.IncomingReceived
                || state == Call.State.IncomingEarlyMedia){
            call.terminate();
        }
    }

    /**
     * The first three files are kept when present, so an edited .linphonerc survives restarts. The
     * last three are overwritten on every start.
     */
    private void copyAssetsFromPackage(){
        copyIfNotExist(R.raw.lpconfig,mConfigXsd);
        copyIfNotExist(R.raw.linphonerc_default, mConfigFile);
        copyIfNotExist(R.raw.notes_of_the_optimistic, mRingSoundFile);
        copyFromPackage(R.raw.linphonerc_factory, new File(mFactoryConfigFile).getName());
        copyFromPackage(R.raw.linphone_assistant_create, new File(mDynamicConfigFile).getName());
        copyFromPackage(R.raw.default_assistant_create, new File(mDefaultDynamicConfigFile).getName());
    }

    /**
     * The existence check uses the full path, while the copy passes only the file name, which
     * openFileOutput resolves to the same directory.
     */
    private void copyIfNotExist(int ressourceId,String target){
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()){
            copyFromPackage(ressourceId,lFileToCopy.getName());
        }
    }

    /**
     * A failed copy is logged and its partial file removed, so a later copyIfNotExist copies it again.
     */
    private void copyFromPackage(int ressourceId,String target){
        FileOutputStream out = null;
        InputStream in = null;
        try {
            // Private mode truncates any existing file.
            out = mServiceContext.openFileOutput(target, Context.MODE_PRIVATE);
            in = mServiceContext.getResources().openRawResource(ressourceId);
            // Copies in 8 KB chunks until read returns -1 at the end of the resource.
            byte[] buff = new byte[8192];
            int read;
            while ((read = in.read(buff)) != -1){
                out.write(buff,0,read);
            }
            out.flush();
        } catch (Exception e){
            e.printStackTrace();
            mServiceContext.deleteFile(target);
        } finally {
            try {
                if(out != null){
                    out.close();
                }
                if (in != null){
                    in.close();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void startRinging(){
        try {
            // The ringtone audio mode is set whatever the ringer mode; only vibration depends on
            // it.
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            int ringerMode = mAudioManager.getRingerMode();
            // Vibrates in normal and vibrate ringer modes but stays still in silent mode.
            if(ringerMode == AudioManager.RINGER_MODE_NORMAL || ringerMode == AudioManager.RINGER_MODE_VIBRATE){
                // The pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms. Repeat index 1
                // loops from the vibrate step, giving one second on and one second off until
                // cancel.
                long[] patten = new long[]{0,1000,1000};
                mVibrator.vibrate(patten,1);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called on every non-incoming state of the handled call and on release; it resets the audio
     * mode to normal.
     */
    private void stopRinging(){
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mVibrator.cancel();
    }

    // The ringing call opens the call screen; the end-of-call cleanup finishes it.
    private void showCallScreen(){
        Intent intent = new Intent(mServiceContext, CallActivity.class);
        // The new-task flag is required to start an activity from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mServiceContext.startActivity(intent);
    }

    /**
     * Only creation and destruction are tracked; the other lifecycle events are left to the
     * adapter.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycle = new ActivityLifecycleAdapter() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivityStack.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivityStack.remove(activity);
        }
    };
}
