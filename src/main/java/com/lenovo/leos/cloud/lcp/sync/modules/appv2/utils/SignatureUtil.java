/*
 * Derives a signer key string for an installed package or an APK file from the signatures
 * Android's PackageManager reports. Each signature is parsed as an X.509 certificate, and its RSA
 * modulus or DSA Y value is taken in decimal. The per-signature strings are then sorted and joined
 * by appendKey. getSignatures feeds findSignatures, whose array goes to findPublicKeyFromCert. The
 * CertificateFactory and PackageManager are created on first use and kept in static fields, so the
 * first Context passed in supplies the manager for all later calls. checkSignature compares two
 * strings built this way.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public final class SignatureUtil {
    /**
     * Shared X.509 factory, filled lazily by getCertFactory.
     */
    private static CertificateFactory mCertFactory = null;

    /**
     * Kept after the first call; the Context argument of later getPackageManager calls is then not
     * used.
     */
    private static PackageManager mPackageManager;

    private SignatureUtil() {
    }

    public static String getAPKPublicKey(Context context, String packageName) throws CertificateException {
        Signature[] signs = getSignatures(context, packageName);
        return findPublicKeyFromCert(signs);
    }

    public static String getAPKPublicKey(Context context, File apk) throws PackageManager.NameNotFoundException, CertificateException {
        Signature[] signs = getSignatures(context, apk);
        return findPublicKeyFromCert(signs);
    }

    private static String findPublicKeyFromCert(Signature[] signs) throws CertificateException {
        String key = "";
        // Missing package info or an empty signature array gives an empty key, never null.
        if (signs != null && signs.length >= 1) {
            String[] keys = new String[signs.length];
            for (int i = 0; i < signs.length; i++) {
                Signature sign = signs[i];
                keys[i] = findPublicKeyFromCert(sign);
            }
            key = appendKey(keys);
        }
        return key;
    }

    /**
     * A key that is neither RSA nor DSA yields an empty string for that signature.
     */
    private static String findPublicKeyFromCert(Signature sign) throws CertificateException {
        String str = "";
        X509Certificate cert = generateCertificate(sign);
        PublicKey publickey = cert.getPublicKey();
        if (publickey instanceof RSAPublicKey) {
            str = ((RSAPublicKey) publickey).getModulus().toString();
        }
        if (publickey instanceof DSAPublicKey) {
            str = ((DSAPublicKey) publickey).getY().toString();
        }
        return str;
    }

    private static String appendKey(String[] keys) {
        StringBuffer sb = new StringBuffer("");
        // Sorting makes the result independent of the order the signatures arrive in; the sort is
        // by text, so keys 5 and 12 join as 125.
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            sb.append(keys[i]);
        }
        return sb.toString();
    }

    private static CertificateFactory getCertFactory() throws CertificateException {
        if (mCertFactory == null) {
            mCertFactory = CertificateFactory.getInstance("X.509");
        }
        return mCertFactory;
    }

    private static PackageManager getPackageManager(Context context) {
        if (mPackageManager == null) {
            mPackageManager = context.getPackageManager();
        }
        return mPackageManager;
    }

    private static X509Certificate generateCertificate(Signature sign) throws CertificateException {
        // The signature bytes are read as one encoded X.509 certificate.
        ByteArrayInputStream input = new ByteArrayInputStream(sign.toByteArray());
        return (X509Certificate) getCertFactory().generateCertificate(input);
    }

    public static Signature[] getSignatures(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager(context).getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return findSignatures(packageInfo);
    }

    private static Signature[] getSignatures(Context context, File apk) throws PackageManager.NameNotFoundException {
        // Reads the signatures from the archive without installing it; Android returns null info
        // when it can't parse the file, and that null passes on through findSignatures.
        PackageInfo pkg = getPackageManager(context).getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        return findSignatures(pkg);
    }

    private static Signature[] findSignatures(PackageInfo packageInfo) {
        return packageInfo == null ? null : packageInfo.signatures;
    }

    /**
     * check signature
     * @param source the local key
     * @param target the apk key
     * @return true when either key is empty or source equals target,
     * false otherwise.
     */
    public static boolean checkSignature(String source,String target){
        if(TextUtils.isEmpty(source)||TextUtils.isEmpty(target)) return true;
        return source.equals(target);
    }
}
