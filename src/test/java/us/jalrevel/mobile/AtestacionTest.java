/*
 * Drives Atestacion's pipe-separated command interface ("verb|alias|base64") under Robolectric,
 * against the in-memory AlmacenAndroid provider that the @Before step installs. The tests check
 * three kinds of reply: "0"/"1" flags, base64 payloads, and strings starting with "ERR:" for
 * failures. The crear helper turns a creation reply into parsed certificates, which the other
 * tests use as key material. Keys stay in the provider's static maps across tests in one run, so
 * each test uses its own aliases.
 */
package us.jalrevel.mobile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import almacen.AlmacenAndroid;

@RunWith(RobolectricTestRunner.class)
public class AtestacionTest {

    @Before
    public void instalar() {
        Security.addProvider(new AlmacenAndroid());
    }

    private static String b64(final byte[] datos) {
        return Base64.getEncoder().encodeToString(datos);
    }

    /**
     * Splits the comma-separated creation reply and decodes each base64 part as an X.509
     * certificate, keeping the order the reply lists them in.
     */
    private static X509Certificate[] crear(final String alias, final byte[] desafio) throws Exception {
        final String[] partes = Atestacion.orden("crear|" + alias + "|" + b64(desafio)).split(",");
        final X509Certificate[] cadena = new X509Certificate[partes.length];
        for (int i = 0; i < partes.length; i++)
            cadena[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(partes[i])));
        return cadena;
    }

    @Test
    public void crearYTiene() throws Exception {
        assertEquals("0", Atestacion.orden("tiene|c1"));
        final byte[] desafio = {7, 8, 9, 10, 11};
        final X509Certificate[] cadena = crear("c1", desafio);
        assertEquals("1", Atestacion.orden("tiene|c1"));
        assertEquals(2, cadena.length);
        // The leaf's attestation extension is returned DER-wrapped, so the test only checks that
        // the raw challenge bytes appear somewhere inside it.
        final byte[] extension = cadena[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
        assertTrue(new String(extension, ISO_8859_1).contains(new String(desafio, ISO_8859_1)));
        // Creating again under the same alias replaces the key pair, so the new leaf carries a
        // different public key.
        assertNotEquals(cadena[0].getPublicKey(), crear("c1", desafio)[0].getPublicKey());
    }

    @Test
    public void firmar() throws Exception {
        final byte[] datos = "hola".getBytes(ISO_8859_1);
        final X509Certificate certificado = crear("f1", new byte[] {1})[0];
        final Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(certificado.getPublicKey());
        s.update(datos);
        // Verifying with the leaf's public key proves that firmar signed with the private key
        // stored under f1; an unknown alias gives an ERR reply instead.
        assertTrue(s.verify(Base64.getDecoder().decode(Atestacion.orden("firmar|f1|" + b64(datos)))));
        assertTrue(Atestacion.orden("firmar|nadie|" + b64(datos)).startsWith("ERR:"));
    }

    @Test
    public void borrar() throws Exception {
        crear("b1", new byte[] {1});
        assertEquals("1", Atestacion.orden("borrar|b1"));
        assertEquals("0", Atestacion.orden("tiene|b1"));
        // Deleting an alias that never existed still reports "1".
        assertEquals("1", Atestacion.orden("borrar|nunca"));
    }

    @Test
    public void cifrarYDescifrar() {
        final String claro = b64("hola".getBytes(ISO_8859_1));
        final String cifrado = new Atestacion().apply("cifrar|s1|" + claro);
        final byte[] bytes = Base64.getDecoder().decode(cifrado);
        // The expected length for the 4 bytes of "hola" is 33: one leading byte (12), then 12
        // bytes, 4 bytes and 16 trailing bytes.
        assertEquals(1 + 12 + 4 + 16, bytes.length);
        assertEquals(12, bytes[0]);
        assertEquals(claro, Atestacion.ordenTexto("descifrar|s1|" + cifrado));
        // Encrypting the same plaintext twice must give different output; apply and ordenTexto
        // accept the same commands as orden.
        assertNotEquals(cifrado, Atestacion.orden("cifrar|s1|" + claro));

        assertTrue(Atestacion.orden("descifrar|nadie|" + cifrado).startsWith("ERR:"));
        bytes[bytes.length - 1] ^= 1;
        assertTrue(Atestacion.orden("descifrar|s1|" + b64(bytes)).startsWith("ERR:"));
        Atestacion.orden("crear|s2|AA==");
        // s2 holds an EC key made by crear, so encrypting with it fails.
        assertTrue(Atestacion.orden("cifrar|s2|" + claro).startsWith("ERR:"));
    }

    @Test
    public void ordenesMalFormadas() {
        assertEquals("ERR:orden nada", Atestacion.orden("nada|x"));
        // A missing argument and a malformed base64 argument both return ERR replies, but a null
        // command throws instead.
        assertTrue(Atestacion.orden("tiene").startsWith("ERR:"));
        assertTrue(Atestacion.orden("cifrar|m1|A").startsWith("ERR:"));
        assertThrows(NullPointerException.class, () -> Atestacion.ordenTexto(null));
    }
}
