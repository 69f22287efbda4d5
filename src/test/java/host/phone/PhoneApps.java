package host.phone;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test helper: the phone's installed apps. An app is an APK file in the test's folder, installed
 * in the package manager with one of two signing certificates; what the platform's parser would
 * read from an APK file is told to the package manager per file.
 */
public final class PhoneApps {

    /** Two self-signed certificates made for these tests (RSA, "CN=Test Signer one/two"). */
    private static final String[] CERTS = {
        "MIIB1TCCAT6gAwIBAgIJAP0zGcyd+XjeMA0GCSqGSIb3DQEBCwUAMBoxGDAWBgNVBAMTD1Rlc3QgU2lnbmVyIG9uZTAgFw0yNjEy"
            + "MTUyMDU3MjhaGA8yMTI2MTEyMTIwNTcyOFowGjEYMBYGA1UEAxMPVGVzdCBTaWduZXIgb25lMIGfMA0GCSqGSIb3DQEBAQUAA4GN"
            + "ADCBiQKBgQCImZj7dyE8lcsYaecbnAX9yiddiwwPTMwXBwDWA/o4GWbI3sEfHHG1Jc8mLaFU1odxPO0kY8mfRv4GE3PHT+EaQQul"
            + "DFvxh9Qn6HB5EdCRtEqQ9aDH9AZnY51Q+K2FA5ntPU02yaAZ5Fq1W6oEv1LUVQ00DKZnuhDskFmxuqMMewIDAQABoyEwHzAdBgNV"
            + "HQ4EFgQUaclfXHhpbl5iyq+S2WsQrVnYf5swDQYJKoZIhvcNAQELBQADgYEAY+ZU1qUufxy3Y6IjT37zR4aMc2EhQ2iROqu8RRzr"
            + "k05yuOIfPfjXJeOpBd9PcI73i123q2GLdgIkHiABYq3ZciejgMdV65JhsXzF036pDzo8gwMWqFsr+0oatx737oEPwLazOf0wetWA"
            + "5BkiPHo7VzGU/XufIwWEucUCAw9bEkk=",
        "MIIB1DCCAT2gAwIBAgIIEsVauzSDFhQwDQYJKoZIhvcNAQELBQAwGjEYMBYGA1UEAxMPVGVzdCBTaWduZXIgdHdvMCAXDTI2MTIx"
            + "NTIwNTczMFoYDzIxMjYxMTIxMjA1NzMwWjAaMRgwFgYDVQQDEw9UZXN0IFNpZ25lciB0d28wgZ8wDQYJKoZIhvcNAQEBBQADgY0A"
            + "MIGJAoGBAN535y7ZpTnFhsOmR8TlmTDZbsEnKL1KBMSIMRvEoV+Zcg/8tTggNtjvKhd5De2gSgIz+BbxUmM724qvXodwz0h9lQeH"
            + "Y/Szyjc9b6kYW1Y5vVfRLpv307v8UTuQpJEu0AFgpVDrBds4jptCveSP3kbUQgEe/GJJ4sM+txhWp0m5AgMBAAGjITAfMB0GA1Ud"
            + "DgQWBBQGxFK3pqTsGAS9mphNjqORMAJyjjANBgkqhkiG9w0BAQsFAAOBgQDJCEckynsp4PtC/4KDaCdM72Qf8VlxAVimbwgMNJXP"
            + "6SJevQIQ+EHHDiuC1RiCrJWNDeM3HOXixXUEDVmhYwfc6IvtWP+JV9mFxXV4Gn1R1jkACRzJGboEV4WmHVFFINOw5BUYjiakLgkl"
            + "6agyhrXxWRnSq+ummvOp9vRsNxP8ag=="
    };

    private PhoneApps() {
    }

    /** The bytes of an APK of the app: its name and version repeated to about 20 KB. */
    public static byte[] apkBytes(String packageName, int versionCode) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 20000) {
            sb.append(packageName).append(':').append(versionCode).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Installs the app from an APK written into dir, signed with certificate signer (0 or 1). */
    public static File install(Context context, File dir, String packageName, int versionCode, int signer)
            throws IOException {
        File apk = new File(dir, packageName + "-" + versionCode + ".apk");
        OutputStream out = new FileOutputStream(apk);
        try {
            out.write(apkBytes(packageName, versionCode));
        } finally {
            out.close();
        }
        PackageInfo info = describe(apk, packageName, versionCode, signer);
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        return apk;
    }

    public static void uninstall(Context context, String packageName) {
        Shadows.shadowOf(context.getPackageManager()).deletePackage(packageName);
    }

    /**
     * Tells the package manager what the APK file holds, as the platform's parser would read it;
     * answers that package info.
     */
    public static PackageInfo describe(File apk, String packageName, int versionCode, int signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = "1." + versionCode;
        info.signatures = new Signature[] {new Signature(Base64.decode(CERTS[signer], Base64.DEFAULT))};
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.name = packageName;
        app.nonLocalizedLabel = "App " + packageName.substring(packageName.lastIndexOf('.') + 1);
        app.sourceDir = apk.getPath();
        app.publicSourceDir = apk.getPath();
        app.uid = 10000 + Math.abs(packageName.hashCode() % 10000);
        info.applicationInfo = app;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Shadows.shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
        return info;
    }

    /** Tells the package manager that the file is a copy of the installed app's APK. */
    public static void describeCopy(Context context, File copy, String packageName) throws Exception {
        PackageInfo installed = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        String cert = Base64.encodeToString(installed.signatures[0].toByteArray(), Base64.NO_WRAP);
        int signer = cert.equals(CERTS[0]) ? 0 : 1;
        describe(copy, packageName, installed.versionCode, signer);
    }
}
