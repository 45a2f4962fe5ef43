// Stand-in for the Android platform's "AndroidCAStore" KeyStore (the system's trusted CA
// certificates), which the JVM under Robolectric lacks: a security provider whose store of that
// type reads the JDK's own CA certificates. The host registers it before the app's service starts.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class AndroidCAStoreProvider extends Provider {
    public AndroidCAStoreProvider() {
        super("AndroidCAStoreStandIn", "1.0", "The JDK's CA certificates as AndroidCAStore");
        putService(new Service(this, "KeyStore", "AndroidCAStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
    }

    /** Adds the provider once. */
    public static void register() {
        if (Security.getProvider("AndroidCAStoreStandIn") == null)
            Security.addProvider(new AndroidCAStoreProvider());
    }

    /** A read-only store holding the JDK's cacerts. */
    public static class Store extends KeyStoreSpi {
        private KeyStore certs;

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The stream and password are ignored: the JDK's lib/security/cacerts under java.home
            // is read, so the store holds the JDK's CA certificates under the JDK's aliases, not
            // Android's system certificates, whose aliases start with "system:" on a device.
            try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
                certs = KeyStore.getInstance(KeyStore.getDefaultType());
                certs.load(in, null);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the JDK's cacerts", e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try { return certs.aliases(); } catch (Exception e) { throw new IllegalStateException(e); }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try { return certs.getCertificate(alias); } catch (Exception e) { throw new IllegalStateException(e); }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            try { return certs.containsAlias(alias); } catch (Exception e) { throw new IllegalStateException(e); }
        }

        @Override
        public int engineSize() {
            try { return certs.size(); } catch (Exception e) { throw new IllegalStateException(e); }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) { return engineContainsAlias(alias); }

        @Override
        public boolean engineIsKeyEntry(String alias) { return false; }

        @Override
        public Key engineGetKey(String alias, char[] password) { return null; }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override
        public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try { return certs.getCertificateAlias(cert); } catch (Exception e) { throw new IllegalStateException(e); }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }

        @Override
        public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
