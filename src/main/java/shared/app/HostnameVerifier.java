/*
 * Checks server certificates in two parts: the chain against the platform's default X509 trust
 * manager, and the leaf certificate's names against the connected host. Names come from DNS and IP
 * subject alternative names plus every CN in the subject, and each is matched as a
 * case-insensitive glob. createSocketFactory ties these together in a TLS trust manager that
 * gathers every problem found. If any problem was found or acceptUntrusted is set, the handshake
 * goes on only when TrustedCertificateStore.isTrusted accepts the host and certificate. The static
 * acceptUntrusted flag is shared by every factory built here.
 */
package shared.app;

import android.net.http.X509TrustManagerExtensions;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.compat.AndroidResources;
import res.StringIds2;
import text.CoreUtils;
import utils.MessageUtils;
import app.shared.persistent.AppConfig;

public abstract class HostnameVerifier {
   /**
    * Read on every server check by factories built here. While true, a certificate that passes
    * every check still has to pass the TrustedCertificateStore lookup.
    */
   public static boolean acceptUntrusted = false;

   /**
    * Checks the chain only; host name matching is separate, in matchesCertificate.
    */
   public static void verifyChain(X509Certificate[] chain, String authType, String hostName) throws
         CertificateException {
      verifyWithTrustManagers(chain, authType, hostName);
   }

   public static boolean matchesCertificate(Certificate cert, String target) {
      return matchesHostname(cert, target);
   }

   /**
    * Works on the RFC 2253 string that X500Principal.getName() returns and adds each CN value
    * found there.
    */
   public static void addCommonNames(Collection<String> list, X509Certificate cert) {

      Principal x500Princ = cert.getSubjectX500Principal();
      if (x500Princ != null) {
         String dn = x500Princ.getName();
         if (dn != null) {
            extractCommonNames(list, dn);
         }
      }
   }

   /**
    * Adds only entries whose type is an Integer and whose value is a String; other kinds of names,
    * such as email or URI entries, are skipped. A parse failure is logged and keeps whatever was
    * added before it.
    */
   public static void addSubjectAltNames(Collection<String> list, X509Certificate cert) {
      try {
         Collection subAltNames = cert.getSubjectAlternativeNames();
         if (subAltNames != null)
            for (Object name1 : subAltNames) {
               List name = (List)name1;
               if (name.size() >= 2) {
                  Object type = name.get(0);
                  Object value = name.get(1);
                  if ((type instanceof Integer) && (value instanceof String)) {
                     int typeInt = (Integer)type;
                     if (typeInt == 7 || // IP Address
                           typeInt == 2) { // DNS
                        list.add(value.toString());
                     }
                  }
               }
            }
      } catch (CertificateParsingException e) {
         MessageUtils.logErrorWithCause("Certificate has an invalid SAN", e);
      }
   }

   /**
    * Throws only when both the plain check and the host-aware retry fail. The thrown message
    * carries the retry's cause message when there is one, and the retry's own message otherwise.
    * Setup errors from the factory are rethrown as CertificateException.
    */
   public static void verifyWithTrustManagers(X509Certificate[] chain, String authType, String hostName) throws CertificateException {
      try {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

         // A null KeyStore makes the factory use the platform's default set of CA certificates.
         tmf.init((KeyStore)null);
         TrustManager[] trustManager = tmf.getTrustManagers();

         if (trustManager == null)
            throw new CertificateException("Missing trust manager");
      int length = trustManager.length;

         for (int i = 0; i < length; i++) {
            TrustManager tm = trustManager[i];

            if (tm instanceof X509TrustManager) {
               X509TrustManager x509tm = (X509TrustManager)tm;
               CertificateException originalException = null;

               try {
                  // authType is passed as the third argument here.
                  checkTrusted(chain, x509tm, authType);
               } catch (CertificateException e) {
                  MessageUtils.logError("checkServerTrusted error: " + e);
                  reportTrustFailure(e, null);
                  originalException = e;
               }

               // only the first X509 trust manager is used; a failed check is retried with the host name
               if (originalException != null) {
                  try {
                     // authType and hostName go to X509TrustManagerExtensions, which checks the
                     // chain with the host in view.
                     checkTrustedWithHost(chain, x509tm, authType, hostName);
                  } catch (CertificateException e1) {
                     MessageUtils.logError("checkServerTrustedWithHost error: " + e1);
                     reportTrustFailure(e1, "fallback");
                     Throwable cause = e1.getCause();
                     String msg = cause != null ? cause.getMessage() : e1.getMessage();

                     throw new CertificateException("Invalid certificate:" + msg, e1);
                  }
               }

               return;
            }
         }
      } catch (KeyStoreException e) {
         throw new CertificateException("SSL KeyStore invalid", e);
      } catch (NoSuchAlgorithmException e) {
         throw new CertificateException("SSL server trust problem", e);
      }
   }

   /**
    * The third parameter, though named hostName, receives the auth type from
    * verifyWithTrustManagers.
    */
   public static void checkTrusted(X509Certificate[] chain, X509TrustManager trustManager, String hostName) throws CertificateException {
      trustManager.checkServerTrusted(chain, hostName);
   }

   /**
    * hostName here holds the auth type and suppliedHostName the server's host, in the argument
    * order X509TrustManagerExtensions.checkServerTrusted takes.
    */
   public static void checkTrustedWithHost(X509Certificate[] chain, X509TrustManager trustManager, String hostName, String suppliedHostName) throws CertificateException {
      X509TrustManagerExtensions extensions = new X509TrustManagerExtensions(trustManager);
      extensions.checkServerTrusted(chain, hostName, suppliedHostName);
   }

   /**
    * Turns a host name pattern into a regex. Runs of ordinary characters are wrapped in \Q...\E so
    * they match literally, '.' matches a dot, '?' matches one non-dot character, and '*' matches
    * any run of non-dot characters, including none. For "*.a.b" the result is [^.]*\.\Qa\E\.\Qb\E,
    * which matches "x.a.b" and ".a.b" but not "x.y.a.b".
    */
   public static Pattern hostnamePattern(String pattern) {
      // Tracks whether a \Q quote is open, so literal text and regex fragments can alternate;
      // toString closes a quote still open at the end.
      class GlobPatternBuilder {
         private StringBuilder pattern = new StringBuilder();
         private boolean quoted = false;

         void appendChar(char c) {
            if (!quoted) {
               pattern.append("\\Q");
               quoted=true;
            }
            pattern.append(c);
         }

         void appendLiteral(String literal) {
            if (quoted) {
               pattern.append("\\E");
               quoted=false;
            }
            pattern.append(literal);
         }

         @Override
         public String toString() {
            String result = pattern.toString();
            if (quoted) result += "\\E";
            return result;
         }
      }

      GlobPatternBuilder builder = new GlobPatternBuilder();
      for(char c : pattern.toCharArray())
      {
         switch(c)
         {
         case '.':
            builder.appendLiteral("\\.");
            break;

         case '?':
            builder.appendLiteral("[^.]");
            break;

         case '*':
            // a wildcard covers exactly one label
            builder.appendLiteral("[^.]*");
            break;

         default:
            builder.appendChar(c);
         }
      }

      // Case-insensitive because DNS names compare without regard to case.
      return Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);
   }

   /**
    * Returns true at the first certificate name that matches. A non-X509 certificate yields no
    * names and so never matches.
    */
   public static boolean matchesHostname(Certificate cert, String target) {
      for(String hostName : getHostnames(cert)) {
         MessageUtils.logInfo("Checking "+target+" against "+hostName);
         if(hostnameMatches(hostName, target)) {
            return true;
         }
      }
      return false;
   }

   /**
    * A HashSet drops names that appear as both a SAN and a CN, so the returned order is not
    * defined. Non-X509 certificates give an empty array.
    */
   public static String[] getHostnames(Certificate cert) {
      Collection<String> list = new HashSet<>();
      if (cert instanceof X509Certificate) {
         X509Certificate x509cert = (X509Certificate)cert;
         addSubjectAltNames(list, x509cert);
         addCommonNames(list, x509cert);
         MessageUtils.logInfo("getCertficateHostnameList: " + list);
      }
      return list.toArray(new String[list.size()]);
   }

   /**
    * Walks the DN and adds every CN value. A comma preceded by a backslash does not end the value,
    * but escaped commas are then unescaped and split on, so "CN=a\,b,O=x" adds "a" and "b". When
    * no unescaped comma follows, the value runs to the end and index becomes -1, which ends the
    * loop.
    */
   public static void extractCommonNames(Collection<String> list, String dn) {
      int index = 0;
      while (index != -1) {
         int cnIndex = dn.indexOf("CN=", index);
         if (cnIndex == -1) {
            break;
         }
         int endIndex = cnIndex;
         while (true) {
            endIndex = dn.indexOf(",", endIndex);
            // endIndex - 1 never goes below zero here, because any comma found lies at least three
            // characters past cnIndex.
            if (endIndex == -1 || dn.charAt(endIndex - 1) != '\\')
               break;
            endIndex++;
         }

         String value;
         if (endIndex == -1) {
            value = dn.substring(cnIndex + 3, dn.length());
         } else {
            value = dn.substring(cnIndex + 3, endIndex);
         }

         value = value.trim();
         value = value.replace("\\,", ",");
         String values[] = value.split(",");
         for(int i =0; i < values.length; i++) {
            values[i]=values[i].trim();
         }
         list.addAll(Arrays.asList(values));
         index = endIndex;
      }
   }

   // the pattern is a certificate host name that may contain * and ? wildcards
   public static boolean hostnameMatches(String pattern, String target) {
      // An empty pattern never matches; otherwise the whole target must match, not only part of
      // it.
      return  (CoreUtils.isNotEmpty(pattern) &&
            hostnamePattern(pattern).matcher(target).matches());
   }

   /**
    * Sends an analytics CRASH event only when the lowercased message contains
    * "checkservertrusted". The error text reads "SSL certificate(fallback): <exception>" when
    * phase is non-empty and "SSL certificate: <exception>" when it is null or empty.
    */
   public static void reportTrustFailure(Exception exception, String phase) {
      String eMsg = CoreUtils.sanitize(exception.getMessage()).toLowerCase();
      String kText = "checkServerTrusted".toLowerCase();
      if (eMsg.contains(kText)) {
         Map<String, String> attr = new HashMap<>();
         attr.put(Analytics.Param.METHOD.id(), Analytics.methodValue(AppConfig.instance.getUname()));
         attr.put(Analytics.Param.ERROR.id(), String.format("SSL certificate%s: %s",
               CoreUtils.isNotEmpty(phase) ? "(" + phase + ")" : "", exception));
         Analytics.logEvent(Analytics.Event.CRASH, exception, attr);
      }
   }

   /**
    * Carries the leaf certificate and the list of entries collected by the factory's trust
    * manager. The entries are a chain error message and/or the hostname mismatch text.
    */
   public static class HostnameVerificationException extends CertificateException {
      public final X509Certificate certificate;
      public final List<String> hostnames;

      public HostnameVerificationException(X509Certificate certificate, List<String> hostnames) {
         this.certificate = certificate;
         this.hostnames = hostnames;
      }

      public X509Certificate getCertificate() {
         return certificate;
      }

      /**
       * Joins the entries one per line and numbers them only when there are two or more. ["x","y"]
       * gives "1. x\n2. y", ["x"] gives "x", and an empty list gives an empty string.
       */
      @Override
      public String getMessage() {
         List<String> hostnames1 = new ArrayList<>(hostnames);
         StringBuilder buf = new StringBuilder();
         int counter = 0;
         for (String hostname : hostnames1) {
            if (buf.length() > 0)
               buf.append("\n");
            if (hostnames1.size() > 1) {
               counter++;
               buf.append(counter);
               buf.append(". ");
            }
            buf.append(hostname);
         }
         return buf.toString();
      }
   }
   /**
    * Each factory is bound to one hostName, which its trust manager checks every server chain
    * against. Any setup failure is rethrown as IOException with the cause's text, and
    * ServerConnectionHelper then falls back to the default factory.
    */
   public static SocketFactory createSocketFactory(final String hostName) throws IOException {
      try {
         final X509TrustManager wrappedTrustManager = new X509TrustManager() {

            // Passes only when the store has an accepted entry for this host and leaf certificate;
            // otherwise the handshake fails with the collected problems.
            void verifyUserAccepted(String hostName, X509Certificate chain, List<String> hostnames) throws HostnameVerifier.HostnameVerificationException {
               if (!TrustedCertificateStore.isTrusted(hostName, chain)) {
                  throw new HostnameVerifier.HostnameVerificationException(chain, hostnames);
               } else {
                  MessageUtils.logInfo("Bad certificate, but accepted by user for hostName=" + hostName);
               }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
            }
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws HostnameVerifier.HostnameVerificationException {
               // Collects every problem rather than stopping at the first, so the exception can
               // list both a chain failure and a name mismatch.
               List<String> hostnames = new ArrayList<>();
               try {
                  HostnameVerifier.verifyChain(chain, authType, hostName);
               } catch (CertificateException e) {
                  MessageUtils.logException(e);
                  hostnames.add(e.getMessage());
               }

               // chain[0] is the server's own certificate in TLS order, and only it is compared
               // with the host name.
               X509Certificate cert = chain[0];
               if (!HostnameVerifier.matchesCertificate(cert, hostName)) {
                  MessageUtils.logInfo("certificate does not match hostname=" + hostName);
                  hostnames.add(AndroidResources.getString(StringIds2.hostname_mismatch));
               }

               // There are three outcomes. Problems found means the store must accept the
               // certificate. No problems but acceptUntrusted set means the same store check with
               // an empty list. Otherwise the certificate is valid and any stored acceptance for
               // the host is dropped.
               if (!hostnames.isEmpty()) {
                  verifyUserAccepted(hostName, cert, hostnames);
               } else if (acceptUntrusted) {
                  verifyUserAccepted(hostName, cert, hostnames);
               } else {
                  MessageUtils.logInfo("got valid certificate for hostname=" + hostName);
                  TrustedCertificateStore.forgetHost(hostName);
               }

            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
               return null;
            }
         };

         // Null key managers and a null random source make the context use its defaults, so only
         // the wrapped trust manager is installed.
         SSLContext ctx = SSLContext.getInstance("TLS");
         ctx.init(null, new TrustManager[] { wrappedTrustManager }, null);
         return ctx.getSocketFactory();

      } catch (Exception e) {
         throw new IOException("Unable to initialize SSL Factory: " + e);
      }

   }   

}
