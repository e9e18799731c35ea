// Stand-in for the phone's per-user packages in the package manager (Robolectric has one package
// list for all users and an installExistingPackage that does nothing): installExistingPackage
// makes a package that is on the phone, but not installed for the foreground user, that user's
// (World.installExisting). Everything else is Robolectric's package manager.
package com.htc.phone;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowUserPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int installExistingPackage(String packageName) throws PackageManager.NameNotFoundException {
        return World.installExisting(packageName);
    }
}
