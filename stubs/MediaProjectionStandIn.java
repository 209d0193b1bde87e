package app.brinovex;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's screen projection, a device that is not rebuilt: the consent result
 * carries its binder, which MediaProjectionManager.getMediaProjection reads back. stop() calls the
 * client's onStop, as the system does when a projection ends.
 */
public final class MediaProjectionStandIn extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean started, stopped;

    public Intent resultData() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this);
        return new Intent().putExtras(extras);
    }

    @Override public void start(IMediaProjectionCallback callback) { started = true; callbacks.add(callback); }
    @Override public void stop() throws RemoteException {
        stopped = true;
        for (IMediaProjectionCallback callback : callbacks) callback.onStop();
        callbacks.clear();
    }
    @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public int getTaskId() { return -1; }
    @Override public void setTaskId(int taskId) { }
    @Override public boolean isValid() { return started && !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
