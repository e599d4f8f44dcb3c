package org.galdevo.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class that builds a keystore from a trusted PEM file.
 */
public class PemTruststore
{
    private final String m_pemPath;     // PEM file to read
    private final String m_storeType;   // Desired keystore type

    /**
     * Constructor
     */
    private PemTruststore(String pemPath, String type) {
        m_pemPath = pemPath;
        m_storeType = type;
    }

    public static class PemException extends RuntimeException {
        public PemException(String msg, Object... args) {
            // The message is a format string, so a literal '%' in it must be written as '%%'.
            super(String.format(msg,  args));
        }
    }

    private void validatePemFile() {

        // Validate
        File pf = new File(m_pemPath);
        if (!pf.exists()) {
            throw new PemException("Input PEM file '%s' not found", m_pemPath);
        }
        if (!pf.canRead()) {
            throw new PemException("Cannot read input PEM file '%s'", m_pemPath);
        }
        if (!looksLikePem(pf.getAbsolutePath())) {
            throw new PemException("File '%s' does not appear to be in PEM form", m_pemPath);
        }
    }

    /**
     * @param pemPath PEM file to scan
     * @return 'true' if file starts with the marker of a PEM file, otherwise 'false'
     */
    public static boolean looksLikePem(String pemPath) {
        boolean pemmy = false;
        try (InputStream in = Files.newInputStream(Paths.get(pemPath))) {
            byte[] marker = "-----BEGIN".getBytes(StandardCharsets.UTF_8);
            byte[] buff = new byte[marker.length];
            // Only the first 10 bytes are checked. Leading whitespace, a byte-order mark or a file
            // shorter than the marker gives 'false'.
            int len = in.read(buff);
            pemmy = (len == marker.length) && Arrays.equals(buff, marker);
        }
        catch (Exception e) {
            // do nothing
        }
        return pemmy;
    }

    /**
     * @param pemPath Path to PEM file
     * @param storeType The type of keystore to load file into
     * @return KeyStore read from the file
     * @throws PemException
     */
    public static KeyStore loadPemTruststore(String pemPath, String storeType) {
        PemTruststore instance = new PemTruststore(pemPath, storeType);
        return instance.makeTruststore();
    }

    /**
     * @param pemPath Path to PEM file
     * @return KeyStore read from file
     * @throws PemException
     */
    public static KeyStore loadPemTruststore(String pemPath) {
        PemTruststore instance = new PemTruststore(pemPath, KeyStore.getDefaultType());
        return instance.makeTruststore();
    }

    private KeyStore makeTruststore() {
        validatePemFile();
        try {
            KeyStore truststore = KeyStore.getInstance(m_storeType);
            // A KeyStore must be loaded before size() or setCertificateEntry() can be used.
            // Loading from null creates an empty store.
            truststore.load(null, null);

            // Import PEM file
            extractObjectsFromPem("CERTIFICATE", cert -> importCert(cert, truststore));
            // This catches files with no CERTIFICATE blocks, such as a file holding only a private
            // key.
            if (truststore.size() == 0) {
                throw new PemException("No certificates found in PEM file '%s'", m_pemPath);
            }
            return truststore;
        }
        catch (PemException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new PemException("Unable to build trust store from PEM file '%s': %s", m_pemPath, ex.getMessage());
        }
    }

    /**
     * Extract object(s) of the given type ('desiredObjType') from the PEM file and feed the
     * base-64-encoded strings to the function in 'func'.
     * @param desiredObjType PEM object type to find and extract
     * @param func function to call with extracted object
     * @throws IOException
     */
    private void extractObjectsFromPem(String desiredObjType, Consumer<String> func) throws IOException {
        try (BufferedReader in = Files.newBufferedReader(Paths.get(m_pemPath), StandardCharsets.UTF_8)) {
            Pattern begin = Pattern.compile("^-----BEGIN (.+)-----$");
            Pattern end = Pattern.compile("^-----END (.+)-----$");
            // The type is used as a regular expression that must match the whole type name, so
            // "CERTIFICATE" skips "TRUSTED CERTIFICATE" blocks.
            Pattern desired = Pattern.compile(desiredObjType);
            String currObjType = null;
            StringBuilder currObj = null;
            String line = null;
            while ((line = in.readLine()) != null) {
                // Any line starting with five dashes is taken as a delimiter. Lines outside a
                // block are ignored, and blocks of other types are checked for structure but their
                // content is dropped.
                if (line.startsWith("-----")) {
                    if (currObjType == null) {
                        Matcher m = begin.matcher(line);
                        if (! m.matches()) {
                            throw new PemException("Bad PEM structure at '%s' in file '%s'", line, m_pemPath);
                        }
                        currObjType = m.group(1);
                        if (desired.matcher(currObjType).matches()) {
                            currObj = new StringBuilder(4096);
                        }
                    }
                    else {
                        Matcher m = end.matcher(line);
                        // BEGIN and END types must match exactly. Nested BEGINs are rejected here
                        // because END is the only delimiter accepted while a block is open.
                        if (!m.matches() || !currObjType.equals(m.group(1))) {
                            throw new PemException("Bad PEM structure at '%s' in file '%s'", line, m_pemPath);
                        }
                        currObjType = null;
                        if (currObj != null) {
                            func.accept(currObj.toString());
                            currObj = null;
                        }
                    }
                }
                else if (currObj != null) {
                    // Lines are joined without separators because the basic Base64 decoder rejects
                    // line breaks and whitespace. A header line inside a block, or trailing
                    // spaces, makes the later decode fail.
                    currObj.append(line);
                }
            }
            // A block still open at end of file fails rather than being silently dropped.
            if (currObjType != null) {
                throw new PemException("Bad PEM structure at EOF in file '%s'", m_pemPath);
            }
        }
    }

    /**
     * Convert base-64-encoded certificate to instance and add to keystore
     * @param pemCert base-64-encoded certificate
     * @param keystore keystore to add the certificate to
     * @return the imported certificate
     */
    private Certificate importCert(String pemCert, KeyStore keystore) {
        try {
            byte[] derCert = Base64.getDecoder().decode(pemCert);
            ByteArrayInputStream in = new ByteArrayInputStream(derCert);
            CertificateFactory fac = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate) fac.generateCertificate(in);

            // Add new cert to keystore with name like 'cert_2'
            String alias = "cert_" + (keystore.size() + 1);
            keystore.setCertificateEntry(alias, x509Cert);

            return x509Cert;
        }
        catch (Exception ex) {
            throw new PemException("Unable to import certificate into keystore: %s", ex.getMessage());
        }
    }
}
