/*
 * Reads the signing key of a zip-based package file. It scans the archive's entries for META-INF
 * signature blocks ending in .RSA or .DSA and parses each one as X.509 certificates. The first
 * block that yields a certificate ends the scan, and its key is returned as a decimal string: the
 * RSA modulus or the DSA public value Y. The result is null when the archive cannot be opened or
 * read, when no block yields a certificate, or when the key is of another type.
 */
package com.lenovo.leos.cloud.sync.common.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PublicKeyUtil {
	
	private PublicKeyUtil() {
		
	}
	
	public static String getPublickKey(String path) {
		return getPublickKey(new File(path));
	}
	
	public static String getPublickKey(File sapkFile) {
		String publicKey = null;
		InputStream in = null;
		ZipFile publicKeyZipFile = null;
		try {
			publicKeyZipFile = new ZipFile(sapkFile);

			Enumeration<? extends ZipEntry> entries = publicKeyZipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (entryName.startsWith("META-INF")) {
					// Any name starting with META-INF is at least 8 characters long, so taking the
					// last four cannot run past the start. For example, META-INF/CERT.RSA gives
					// .RSA, which is matched without regard to case.
					String extension = entryName.substring(entryName.length() - 4);
					if (extension.equalsIgnoreCase(".RSA") || extension.equalsIgnoreCase(".DSA")) {
						in = publicKeyZipFile.getInputStream(entry);
						// The whole entry is copied into memory first, so certificate parsing
						// works on a byte array rather than on the zip stream.
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						StreamUtil.fromTo(in, out);
						ByteArrayInputStream buffIn = new ByteArrayInputStream(out.toByteArray());
						try {
							BufferedInputStream bufIn = new BufferedInputStream(buffIn);
							CertificateFactory certFact = CertificateFactory.getInstance("X.509");
							
							Collection<? extends Certificate> certificate = certFact.generateCertificates(bufIn);
							Iterator<? extends Certificate> iters = certificate.iterator();
							// Only the first certificate of the first signature block that has one is used
							if (iters.hasNext()) {
								Certificate cert = iters.next();
						        PublicKey pubKey = cert.getPublicKey();
						        // Both type checks run, but a key is only one of the two types. A
						        // key of any other type leaves publicKey null, and the loop still
						        // stops at the break below.
						        if (pubKey instanceof RSAPublicKey) {
						            RSAPublicKey publickey = (RSAPublicKey) pubKey;
						            publicKey = publickey.getModulus().toString();
										
						        }
						        if (pubKey instanceof DSAPublicKey) {
						            DSAPublicKey dsapublickey = (DSAPublicKey) pubKey;
						            publicKey = (dsapublickey.getY().toString());
						        }
						        break;
							}
						} catch (Exception exception) {
							exception.printStackTrace();
							continue;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally {
			// Runs on both the normal path and the failure path, and releases the zip file even
			// when no entry stream was opened.
			StreamUtil.close(in);
			if (publicKeyZipFile != null) {
				try {
					publicKeyZipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return publicKey;
	}
			

}
