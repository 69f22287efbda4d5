/*
 * Derives a key string from the signing certificates of an installed package or of an archive
 * file, found through PackageManager. Each signature is parsed as an X.509 certificate, and its
 * RSA modulus or DSA Y is taken in decimal. The per-signature strings are sorted and concatenated,
 * so the order of the signatures does not change the result. checkSignature compares two such
 * strings. A CertificateFactory and a PackageManager are cached in static fields and reused by
 * every call.
 */
package com.lenovo.leos.cloud.sync.common.util;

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
	 * Created on first use and shared; creation is not synchronized.
	 */
	private static CertificateFactory mCertFactory;
	/**
	 * Taken from the Context of the first call and reused afterwards.
	 */
	private static PackageManager mPackageManager;
	
	private SignatureUtil () {
		
	}
	
	public static String getAPKPublicKey(Context context, String packageName) throws CertificateException {
		Signature[] signs = getSignatures(context, packageName);
		return findPublicKeyFromCert(signs);
	}
	
	public static String getAPKPublicKey(Context context, File apkfile) throws PackageManager.NameNotFoundException, CertificateException {
		Signature[] signs = getSignatures(context, apkfile);
		return findPublicKeyFromCert(signs);
	}
	
	/**
	 * Null or empty signatures give "", so an unknown package yields "" rather than an error.
	 */
	private static String findPublicKeyFromCert(Signature[] signs) throws CertificateException {
		String publickey = "";
        if (signs == null || signs.length < 1) {
        	return publickey;
        }
		String[] finalKeys = new String[signs.length];
		for(int i = 0; i < signs.length; i++) {
			finalKeys[i] = findPublicKeyFromCert(signs[i]);
		}
		
		publickey = appendKey(finalKeys);
		return publickey;
	}
	
	/**
	 * A key that is neither RSA nor DSA gives "". Bytes that do not parse as a certificate throw
	 * CertificateException.
	 */
	private static String findPublicKeyFromCert(Signature sign) throws CertificateException {
		String publickey = "";
        X509Certificate cert = generateCertificate(sign);
        PublicKey pubKey = cert.getPublicKey();
        
        if (pubKey instanceof RSAPublicKey) {
            RSAPublicKey publickey1 = (RSAPublicKey) pubKey;
            publickey = publickey1.getModulus().toString();
        }
        
        if (pubKey instanceof DSAPublicKey) {
            DSAPublicKey dsapublickey = (DSAPublicKey) pubKey;
            publickey = (dsapublickey.getY().toString());
        }
        return publickey;
	}
	
	/**
	 * Sorts the caller's array in place, by string order rather than by number. For example,
	 * {"9","12"} becomes "129", because "12" sorts before "9".
	 */
	private static String appendKey(String[] keys) {
		StringBuffer buffer = new StringBuffer("");
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			buffer.append(keys[i]);
		}
		return buffer.toString();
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
        return (X509Certificate) getCertFactory().generateCertificate(
                        new ByteArrayInputStream(sign.toByteArray()));
    }
    
    /**
     * An unknown package name is logged and yields null instead of an exception.
     */
    public static Signature[] getSignatures(Context context,String packageName){
        PackageInfo packageInfo = null;
        try {
                packageInfo = getPackageManager(context).getPackageInfo(packageName,
                                PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        }
        return findSignatures(packageInfo);
    }
    
    /**
     * Returns null when the manager cannot read package info from the file.
     */
    private static Signature[] getSignatures(Context context, File filePath) throws PackageManager.NameNotFoundException{
        PackageInfo packageInfo = getPackageManager(context).getPackageArchiveInfo(
                        filePath.getPath(), PackageManager.GET_SIGNATURES);
        return findSignatures(packageInfo);
    }

    private static Signature[] findSignatures(PackageInfo packageInfo){
        if (packageInfo == null) return null;
        return packageInfo.signatures;
    }
    
    /**
     * True only when both keys are non-empty and equal, so two empty keys do not match.
     */
    public static boolean checkSignature(String currentKey, String localKey) {
    	if(!TextUtils.isEmpty(localKey) && !TextUtils.isEmpty(currentKey) && localKey.equals(currentKey)){
    		return true;
    	} else {
    		return false;
    	}
	
    }

}
