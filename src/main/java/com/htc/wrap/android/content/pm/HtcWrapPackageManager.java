/*
 * Installs an APK for callers that expect an observer-style callback: the work runs on a
 * PackageInstaller session, and the session's broadcast result is turned into an
 * IPackageInstallObserver.packageInstalled call. installPackage parses the file, copies it into a
 * new session, and registers a one-shot receiver for a session-specific action. It then commits
 * with a PendingIntent for that action. Failures before the commit go through reportLater on the
 * main looper. Both paths end in report, which logs and swallows observer exceptions. The inner
 * PackageInstallObserver wraps another observer so a thread can block until the result arrives.
 */
package com.htc.wrap.android.content.pm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class HtcWrapPackageManager {

    private static final String TAG = "HtcWrapPackageManager";
    /**
     * The session id is appended to this prefix, giving each install its own action so a receiver
     * only sees its own session's result.
     */
    private static final String ACTION_INSTALL_RESULT = "com.htc.updater.INSTALL_RESULT.";

    public static final String HTC_INSTALLER = "HTCInstaller";
    
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_REPLACE_EXISTING = 2;
    
    /**
     * Installs the APK at packageURI (a file URI) through a PackageInstaller session. The result
     * arrives as a broadcast from the session's IntentSender and goes to
     * observer.packageInstalled: INSTALL_SUCCEEDED, or the installer's legacy failure code. A
     * failure before the commit is reported the same way. The installer name has no counterpart
     * in a session, and the session replaces an installed package without a flag.
     */
    public static void installPackage(Context context, Uri packageURI, final IPackageInstallObserver observer, int flags, String installerPackageName)
    {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // -1 means no session was created yet; the catch block abandons a session only when this
        // has changed.
        int sessionId = -1;
        try {
            // Parsing the file yields the package name for the session params and the version code
            // compared later; null means the file could not be read as an APK.
            final PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(packageURI.getPath(), 0);
            if (archive == null) {
                Log.e(TAG, "installPackage: not a readable apk: " + packageURI);
                reportLater(observer, PackageManager.INSTALL_FAILED_INVALID_APK);
                return;
            }
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(archive.packageName);
            sessionId = installer.createSession(params);
            // The session is closed after commit by try-with-resources. The file and write streams
            // close before commit so all bytes are flushed first.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(packageURI.getPath());
                        OutputStream out = session.openWrite("base.apk", 0, -1)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // fsync forces the written bytes to storage before the commit reads them.
                    session.fsync(out);
                }
                String action = ACTION_INSTALL_RESULT + sessionId;
                // The receiver requires the sender to hold the named permission.
                context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Unregistering on first delivery makes the receiver one-shot, so each
                        // session leaves no receiver behind.
                        context.unregisterReceiver(this);
                        // An installer that sends no status is judged by the package manager.
                        boolean success = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, isInstalled(context, archive)
                                ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS;
                        // With no status extra and an installed version equal to the archive's,
                        // success is true and INSTALL_SUCCEEDED is sent; any failure sends the
                        // legacy code, defaulting to INSTALL_FAILED_INTERNAL_ERROR.
                        report(observer, archive.packageName,
                                success ? INSTALL_SUCCEEDED : intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS,
                                        PackageManager.INSTALL_FAILED_INTERNAL_ERROR));
                    }
                }, new IntentFilter(action), "com.htc.permission.APP_PLATFORM", null);
                // Using sessionId as request code keeps PendingIntents of different sessions
                // distinct. setPackage limits delivery to this app, and FLAG_MUTABLE lets the
                // installer add status extras.
                PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                        new Intent(action).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // commit returns before the install finishes; the outcome arrives later through
                // the registered receiver.
                session.commit(result.getIntentSender());
            }
        } catch (Exception e) {
            Log.e(TAG, "installPackage failed: " + packageURI, e);
            if (sessionId != -1) {
                // A failing abandon is ignored so the observer still receives the failure report.
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
            }
            reportLater(observer, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        }
    }

    /** A failure before the commit arrives as the installer's would, after the caller waits for it. */
    private static void reportLater(final IPackageInstallObserver observer, final int returnCode) {
        // Reports sent this way carry a null package name.
        new Handler(Looper.getMainLooper()).post(() -> report(observer, null, returnCode));
    }

    private static boolean isInstalled(Context context, PackageInfo archive) {
        try {
            // A package present at a different version code counts as not installed.
            return context.getPackageManager().getPackageInfo(archive.packageName, 0).getLongVersionCode() == archive.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void report(IPackageInstallObserver observer, String packageName, int returnCode) {
        try {
            observer.packageInstalled(packageName, returnCode);
        } catch (Exception e) {
            Log.e(TAG, "packageInstalled failed", e);
        }
    }
    
    /**
     * Each install needs reset first, since packageInstalled calls the stored observer
     * unconditionally.
     */
    class PackageInstallObserver extends IPackageInstallObserver.Stub {
        IPackageInstallObserver   mOberver;
        final AtomicBoolean       mDone = new AtomicBoolean();
        int                       mResult;
        String                    mPackageName;

        public void reset(IPackageInstallObserver observer) {
            synchronized (mDone) {
                mDone.set(false);
                mOberver = observer;
            }
        }

        public void waitForCompletion() {
            synchronized (mDone) {
                // The loop re-checks mDone after every wake-up and keeps waiting after an
                // interrupt. A thread waiting here on the main looper would block the failure
                // reports that reportLater posts there.
                while (mDone.get() == false) {
                    try {
                        mDone.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Read after waitForCompletion returns; mResult was written under the same lock that the
         * wait held.
         */
        int getResult() {
            return mResult;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            // The wrapped observer is called first, outside the lock. Even if it throws, mDone is
            // set and waiters are woken.
            try {
                mOberver.packageInstalled(packageName, returnCode);
            } finally {
                synchronized (mDone) {
                    mResult = returnCode;
                    mPackageName = packageName;
                    mDone.set(true);
                    mDone.notifyAll();
                }
            }
        }
    }
}
