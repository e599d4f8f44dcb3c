package org.galdevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PemTruststoreTest {

  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @Test
  public void loadsTheCertificateOfAPemFile() throws Exception {
    final KeyStore store = PemTruststore.loadPemTruststore("src/test/resources/cert.pem");
    assertEquals(1, store.size());
    assertEquals("CN=galdevo-test", ((X509Certificate) store.getCertificate("cert_1")).getSubjectX500Principal().getName());
  }

  @Test
  public void refusesFilesThatHoldNoCertificateInPemForm() throws Exception {
    assertRefused("not a certificate\n", "does not appear to be in PEM form");
    assertRefused("-----BEGIN CERTIFICATE-----\nMIIB\n", "Bad PEM structure at EOF");
    assertRefused("-----BEGIN PRIVATE KEY-----\nMIIB\n-----END PRIVATE KEY-----\n", "No certificates found");
  }

  private void assertRefused(final String content, final String message) throws Exception {
    final File file = this.m_folder.newFile();
    Files.writeString(file.toPath(), content);
    final PemTruststore.PemException e = assertThrows(PemTruststore.PemException.class,
        () -> PemTruststore.loadPemTruststore(file.getPath()));
    assertTrue(e.getMessage(), e.getMessage().contains(message));
  }
}
