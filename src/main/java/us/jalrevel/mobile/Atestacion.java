/*
 * Runs text orders of the form "verb|alias|base64" against the Android key store and always
 * answers with a string, never an exception. apply splits the order and dispatches each verb to a
 * helper; every helper opens its own key store through almacen(), so no state is kept between
 * calls. An alias filled by crear holds an EC signing key used by firmar, while cifrar and
 * descifrar use an AES-GCM key under the alias. cifrar must run before descifrar, because only
 * cifrar packs the IV that descifrar reads back.
 */
package us.jalrevel.mobile;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Atiende órdenes en texto sobre el almacén de claves de Android, con los
 * campos separados por '|':
 *
 *   "tiene|<alias>"                 -> "1" o "0"
 *   "crear|<alias>|<desafioB64>"    -> certificados de la clave, en DER, en base64
 *                                      separados por comas
 *   "firmar|<alias>|<datosB64>"     -> firma en DER, en base64
 *   "borrar|<alias>"                -> "1"
 *   "cifrar|<alias>|<datosB64>"     -> longitud del IV, IV y cifrado, en base64
 *   "descifrar|<alias>|<datosB64>"  -> datos en claro, en base64
 *
 * Los errores se devuelven como "ERR:...".
 */
public final class Atestacion implements Function<String, String> {

    private static final String ALMACEN = "AndroidKeyStore";

    /**
     * Static entry points that build a fresh, stateless instance for each order.
     */
    public static String orden(String orden) {
        return new Atestacion().apply(orden);
    }

    public static String ordenTexto(CharSequence orden) {
        return new Atestacion().apply(orden.toString());
    }

    @Override
    public String apply(String orden) {
        try {
            // The limit of -1 keeps trailing empty fields, so "tiene|" yields an empty alias
            // rather than a missing one; a field that is really missing throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into an ERR reply.
            final String[] partes = orden.split("\\|", -1);
            switch (partes[0]) {
                case "tiene":
                    return almacen().containsAlias(partes[1]) ? "1" : "0";
                case "crear":
                    return crear(partes[1], Base64.decode(partes[2], Base64.NO_WRAP));
                case "firmar":
                    return firmar(partes[1], Base64.decode(partes[2], Base64.NO_WRAP));
                case "borrar": {
                    if (almacen().containsAlias(partes[1]))
                        almacen().deleteEntry(partes[1]);
                    // Returns "1" whether or not the alias existed, so deleting twice is not an
                    // error.
                    return "1"; }
                case "cifrar":
                    return cifrar(partes[1], Base64.decode(partes[2], Base64.NO_WRAP));
                case "descifrar":
                    return descifrar(partes[1], Base64.decode(partes[2], Base64.NO_WRAP));
                default:
                    return "ERR:orden " + partes[0];
            }
        } catch (final Throwable t) {
            // Catches Throwable so that a null order, a bad base64 field or a key store failure
            // all come back as "ERR:Class: message".
            return "ERR:" + t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    private static KeyStore almacen() throws Exception {
        final KeyStore a = KeyStore.getInstance(ALMACEN);
        // The Android key store must be loaded, with null parameters, before any lookup; each call
        // builds a new instance.
        a.load(null);
        return a;
    }

    private static String crear(final String alias, final byte[] desafio) throws Exception {
        final KeyStore a = almacen();
        // Una clave anterior con el mismo alias se sustituye
        if (a.containsAlias(alias))
            a.deleteEntry(alias);
        // Holds the failure from the last attempt, so the caller sees why key generation failed.
        Exception error = null;
        // Primero en StrongBox (desde Android P); si falla, sin él.
        for (final boolean enCofre : new boolean[] {true, false}) {
            // On devices below Android P the StrongBox attempt is skipped, and only the plain
            // attempt runs.
            if (enCofre && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                continue;
            try {
                final KeyGenParameterSpec.Builder mp = new KeyGenParameterSpec.Builder(
                        alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(desafio);
                if (enCofre)
                    mp.setIsStrongBoxBacked(true);
                final KeyPairGenerator g = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, ALMACEN);
                g.initialize(mp.build());
                g.generateKeyPair();
                // The first success ends the loop, so the plain attempt runs only when StrongBox
                // failed or was skipped.
                break;
            } catch (final Exception e) {
                error = e;
                // A failed attempt may leave a partial entry, which is removed so the next attempt
                // and the check below start clean.
                if (a.containsAlias(alias))
                    a.deleteEntry(alias);
            }
        }
        if (!almacen().containsAlias(alias))
            throw error != null ? error : new IllegalStateException("sin clave");
        // The chain runs from the key's own certificate to its root; each entry is DER-encoded and
        // joined with commas.
        final Certificate[] cadena = almacen().getCertificateChain(alias);
        if (cadena == null || cadena.length == 0)
            throw new IllegalStateException("sin cadena de certificados");
        final StringBuilder resultado = new StringBuilder();
        for (final Certificate certificado : cadena) {
            if (resultado.length() > 0)
                resultado.append(',');
            resultado.append(Base64.encodeToString(certificado.getEncoded(), Base64.NO_WRAP));
        }
        return resultado.toString();
    }

    /** Clave AES-GCM bajo el alias, en el almacén; se crea si no existe. */
    private static SecretKey claveAes(final String alias) throws Exception {
        final KeyStore a = almacen();
        if (a.containsAlias(alias))
            return (SecretKey) a.getKey(alias, null);
        final KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ALMACEN);
        g.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return g.generateKey();
    }

    /**
     * The key store provider picks a random IV; the output is one length byte, the IV, then the
     * ciphertext with its GCM tag. For example, a 12-byte IV and 5 bytes of data with a 16-byte
     * tag give 1 + 12 + 21 = 34 bytes.
     */
    private static String cifrar(final String alias, final byte[] clar) throws Exception {
        final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, claveAes(alias));
        final byte[] iv = c.getIV();
        final byte[] xifrat = c.doFinal(clar);
        final byte[] out = new byte[1 + iv.length + xifrat.length];
        out[0] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(xifrat, 0, out, 1 + iv.length, xifrat.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String descifrar(final String alias, final byte[] xifrat) throws Exception {
        // Checked first because claveAes would otherwise create a new key, which could never
        // decrypt the data.
        if (!almacen().containsAlias(alias))
            throw new IllegalStateException("no hay clave " + alias);
        // The mask reads the length byte as 0 to 255; empty input throws here and becomes an ERR
        // reply.
        final int n = xifrat[0] & 0xFF;
        final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, claveAes(alias),
                new GCMParameterSpec(128, xifrat, 1, n));
        return Base64.encodeToString(c.doFinal(xifrat, 1 + n, xifrat.length - 1 - n),
                Base64.NO_WRAP);
    }

    private static String firmar(final String alias, final byte[] datos) throws Exception {
        final KeyStore a = almacen();
        // getKey returns null for an unknown alias, which is reported as a missing key rather than
        // a null pointer.
        final PrivateKey privada = (PrivateKey) a.getKey(alias, null);
        if (privada == null)
            throw new IllegalStateException("no hay clave " + alias);
        // SHA-256 matches the only digest allowed for keys made by crear.
        final Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(privada);
        s.update(datos);
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }
}
