package app.brinovex;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

/**
 * Stand-in for the Shizuku server app (API 13), a host that is not rebuilt: installed in this
 * process with Shizuku.onBinderReceived, as the Shizuku app hands its binder over on a device.
 * Permission starts denied and is granted on request; user services are created in this process.
 */
public final class ShizukuServerStandIn extends IShizukuService.Stub {
    public static final String PACKAGE = "moe.shizuku.privileged.api";
    public static final int VERSION = 13;

    private IShizukuApplication application;
    private boolean granted;

    public static void install() {
        Shizuku.onBinderReceived(new ShizukuServerStandIn(), PACKAGE);
    }

    /** The server goes away; the client's static state is reset for the next test. */
    public static void uninstall() throws ReflectiveOperationException {
        Shizuku.onBinderReceived(null, PACKAGE);
        for (String name : new String[] {"binderReady", "permissionGranted", "preV11"}) {
            java.lang.reflect.Field field = Shizuku.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, VERSION);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        app.bindApplication(reply);
    }

    @Override public int getVersion() { return VERSION; }
    @Override public boolean checkSelfPermission() { return granted; }

    @Override
    public void requestPermission(int requestCode) {
        new Handler(Looper.getMainLooper()).post(() -> {
            granted = true;
            Bundle result = new Bundle();
            result.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
            try {
                application.dispatchRequestPermissionResult(requestCode, result);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public int addUserService(IShizukuServiceConnection conn, Bundle args) throws RemoteException {
        ComponentName component = args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        try {
            conn.connected((IBinder) Class.forName(component.getClassName()).getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return 0;
    }

    /** The real server ends the service's process; here the instance is only let go. */
    @Override public int removeUserService(IShizukuServiceConnection conn, Bundle args) { return 0; }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in the Shizuku stand-in");
    }

    @Override public int getUid() { throw unsupported(); }
    @Override public boolean shouldShowRequestPermissionRationale() { throw unsupported(); }
    @Override public int checkPermission(String permission) { throw unsupported(); }
    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) { throw unsupported(); }
    @Override public String getSELinuxContext() { throw unsupported(); }
    @Override public String getSystemProperty(String name, String defaultValue) { throw unsupported(); }
    @Override public void setSystemProperty(String name, String value) { throw unsupported(); }
    @Override public void exit() { throw unsupported(); }
    @Override public void attachUserService(IBinder binder, Bundle options) { throw unsupported(); }
    @Override public void dispatchPackageChanged(android.content.Intent intent) { throw unsupported(); }
    @Override public boolean isHidden(int uid) { throw unsupported(); }
    @Override public void dispatchPermissionConfirmationResult(int uid, int code, int result, Bundle data) { throw unsupported(); }
    @Override public int getFlagsForUid(int uid, int mask) { throw unsupported(); }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { throw unsupported(); }
}
