package com.htc.wrap.android.content.pm;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicBoolean;

public class HtcWrapPackageManager {

    public static final String HTC_INSTALLER = "HTCInstaller";
    
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_REPLACE_EXISTING = 2;
    
    /**
     * The installer name is compared ignoring case, and only HTC_INSTALLER takes the
     * installPackageWithInstallerFlag path. A null name throws NullPointerException.
     */
    public static void installPackage(PackageManager pm, Uri packageURI, IPackageInstallObserver observer, int flags, String installerPackageName)
    {
        if (installerPackageName.equalsIgnoreCase(HTC_INSTALLER)) {
            pm.installPackageWithInstallerFlag(packageURI, observer, flags, null, installerPackageName);
        } else {
            pm.installPackage(packageURI, observer, flags, null);
        }
            
    }
    
    /**
     * Forwards the install result to the wrapped observer, then wakes threads in
     * waitForCompletion(). reset() must set the wrapped observer before an install reports back.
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
                // Interrupts are swallowed, and the loop waits until packageInstalled() sets
                // mDone.
                while (mDone.get() == false) {
                    try {
                        mDone.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        int getResult() {
            return mResult;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            // The wrapped observer is called first, outside the lock. If it throws, mDone is never
            // set and waiters keep waiting.
            mOberver.packageInstalled(packageName, returnCode);
            synchronized (mDone) {
                mResult = returnCode;
                mPackageName = packageName;
                mDone.set(true);
                mDone.notifyAll();
            }
        }
    }
}
