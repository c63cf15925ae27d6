/*
 * Gives the Robolectric app's own package a signer, which Robolectric does not supply on its own,
 * so code that reads the package's signing certificate finds one. Call install before the activity
 * is built.
 */
package br.tv.ole.oletv;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android host gives an installed app and Robolectric leaves out: the package's signer.
 */
public final class Host {
    private Host() {
    }

    public static void install() {
        final SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature("0102030405")});
        final PackageInfo packageInfo = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The signer is set on the package manager's internal copy of the PackageInfo, so the
        // package manager's later answers for this package carry it.
        packageInfo.signingInfo = signingInfo;
    }
}
