/*
 * Opens an archive as a zip file and looks under META-INF for entries ending in .RSA or .DSA, in
 * any case. It parses such an entry's bytes as X.509 certificates and returns the first
 * certificate's public key as a decimal number string: the RSA modulus or the DSA Y value. The
 * String overload only wraps its path in a File. Null comes back when the file can't be opened,
 * when no such entry parses, or when the key is neither RSA nor DSA; failures are printed, not
 * thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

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
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PublicKeyUtil {
  private PublicKeyUtil() {
  }

  public static String getPublickKey(String publickKeyPath){
    return getPublickKey(new File(publickKeyPath));
  }

  public static String getPublickKey(File file){
    InputStream is = null;
    ZipFile zipFile = null;
    try {
      final String META_INF = "META-INF";
      zipFile = new ZipFile(file);
      Enumeration<?> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry ze = (ZipEntry) entries.nextElement();
        String path = ze.getName();
        if (path.startsWith(META_INF)) {
          // The last four characters hold the extension, so META-INF/CERT.RSA gives .RSA.
          String postfix = path.substring(path.length() - 4);
          //对各种签名版本的支持
          if (postfix.equalsIgnoreCase(".RSA")||postfix.equalsIgnoreCase(".DSA")) {
            is = zipFile.getInputStream(ze);
            // The entry is read fully into memory and wrapped again as a byte stream before the
            // certificate factory parses it.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtil.fromTo(is, baos);
            final ByteArrayInputStream bais = new ByteArrayInputStream(
                baos.toByteArray());
            // get the public key of the first certificate
            try {
              final BufferedInputStream bis = new BufferedInputStream(bais);
              final CertificateFactory cf = CertificateFactory
                  .getInstance("X.509");
              // Every path through the loop body returns, so only the first certificate is
              // examined; a key of another type ends the whole search with null instead of trying
              // later entries.
              for (final Iterator<?> itr = cf.generateCertificates(bis)
                  .iterator(); itr.hasNext(); ) {
                final Certificate cert = (Certificate) itr.next();
                PublicKey publickey = cert.getPublicKey();
                if(publickey instanceof RSAPublicKey) {
                  return ((RSAPublicKey) publickey).getModulus().toString();
                }
                if(publickey instanceof DSAPublicKey) {
                  return ((DSAPublicKey) publickey).getY().toString();
                }
                return null;
              }
            } catch (Exception e) {
              // A parse failure is only printed, and the scan then goes on with the next zip
              // entry.
              e.printStackTrace();
            }
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }finally {
      // Runs whether or not a key was returned early; closing the ZipFile also closes any entry
      // streams it opened.
      IOUtil.close(is);
      if(zipFile!=null){
        try {
          zipFile.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }
}
