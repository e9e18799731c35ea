// Stand-in for the platform's android.content.pm.IPackageInstallObserver (removed after API 28):
// the callback a package install reports its result to.
package android.content.pm;

import android.os.RemoteException;

public interface IPackageInstallObserver {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /** Base class of an observer, as the platform's generated Stub was. */
    abstract class Stub implements IPackageInstallObserver {
    }
}
