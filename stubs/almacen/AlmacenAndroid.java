/*
 * Stand-in for the device's key store, not the real one: a Provider "AndroidKeyStore" keeping
 * keys in memory for one run, with no StrongBox. An EC key's chain is its certificate, with the
 * attestation challenge, signed by this stand-in's root, then the root's own. The host installs
 * it, as Android does: Security.addProvider(new AlmacenAndroid()).
 */
package almacen;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.*;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Imitates the AndroidKeyStore provider with static in-memory maps shared by every instance, so
 * keys live only for one JVM run and are ordinary software keys, and most KeyStore methods throw
 * UnsupportedOperationException where the real store answers them.
 */
public final class AlmacenAndroid extends Provider {

    private static final String RAIZ_NOMBRE = "CN=Raiz de atestacion";
    private static final Map<String, Key> CLAVES = new ConcurrentHashMap<>();
    private static final Map<String, Certificate[]> CADENAS = new ConcurrentHashMap<>();
    private static final KeyPair RAIZ;
    private static final X509Certificate CERT_RAIZ;

    static {
        try {
            RAIZ = par(new ECGenParameterSpec("secp256r1"));
            CERT_RAIZ = certificado(RAIZ_NOMBRE, RAIZ.getPublic(), null);
        } catch (final Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public AlmacenAndroid() {
        super("AndroidKeyStore", "1.0", "almacen de claves en memoria");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyPairGenerator.EC", GeneradorPar.class.getName());
        put("KeyGenerator.AES", GeneradorAes.class.getName());
    }

    /** The host adds this provider last, so "EC" and "AES" come from the JVM's, never from it. */
    private static KeyPair par(final AlgorithmParameterSpec curva) throws Exception {
        final KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(curva);
        return g.generateKeyPair();
    }

    private static X509Certificate certificado(final String sujeto, final PublicKey publica,
            final byte[] desafio) throws Exception {
        final X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(RAIZ_NOMBRE),
                BigInteger.valueOf(System.nanoTime()), new Date(),
                new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000),
                new X500Name(sujeto), publica);
        if (desafio != null)
            b.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false,
                    new DEROctetString(desafio));
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(RAIZ.getPrivate())));
    }

    private static KeyGenParameterSpec admitir(final AlgorithmParameterSpec params) {
        final KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        // Every StrongBox request fails here, whereas a device that has StrongBox keeps the key in
        // it.
        if (spec.isStrongBoxBacked())
            throw new StrongBoxUnavailableException("sin StrongBox");
        return spec;
    }

    private static UnsupportedOperationException no() {
        return new UnsupportedOperationException("no lo usa Atestacion");
    }

    public static final class Almacen extends KeyStoreSpi {
        /**
         * Both arguments are ignored, whereas the real store rejects a non-null stream or
         * password.
         */
        @Override public void engineLoad(final InputStream flujo, final char[] clave) { }
        @Override public boolean engineContainsAlias(final String alias) { return CLAVES.containsKey(alias); }
        @Override public Key engineGetKey(final String alias, final char[] clave) { return CLAVES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(final String alias) { return CADENAS.get(alias); }
        @Override public void engineDeleteEntry(final String alias) {
            CLAVES.remove(alias);
            CADENAS.remove(alias);
        }
        @Override public Certificate engineGetCertificate(String alias) { throw no(); }
        @Override public Date engineGetCreationDate(String alias) { throw no(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] c, Certificate[] d) { throw no(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] d) { throw no(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw no(); }
        @Override public Enumeration<String> engineAliases() { throw no(); }
        @Override public int engineSize() { throw no(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw no(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw no(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw no(); }
        @Override public void engineStore(OutputStream flujo, char[] clave) { throw no(); }
    }

    public static final class GeneradorPar extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int tamano, SecureRandom azar) { throw no(); }
        @Override public void initialize(final AlgorithmParameterSpec params, final SecureRandom azar) {
            spec = admitir(params);
        }

        @Override public KeyPair generateKeyPair() {
            try {
                final KeyPair p = par(spec.getAlgorithmParameterSpec());
                // The chain has only two certificates and the extension holds the bare challenge,
                // whereas a real device adds intermediate certificates and encodes a full key
                // description there.
                CADENAS.put(spec.getKeystoreAlias(), new Certificate[] {
                        certificado("CN=Clave del almacen", p.getPublic(), spec.getAttestationChallenge()),
                        CERT_RAIZ});
                CLAVES.put(spec.getKeystoreAlias(), p.getPrivate());
                return p;
            } catch (final Exception e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class GeneradorAes extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom azar) { throw no(); }
        @Override protected void engineInit(int tamano, SecureRandom azar) { throw no(); }
        @Override protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom azar) {
            spec = admitir(params);
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                final KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(spec.getKeySize());
                final SecretKey clave = g.generateKey();
                CLAVES.put(spec.getKeystoreAlias(), clave);
                return clave;
            } catch (final Exception e) {
                throw new ProviderException(e);
            }
        }
    }
}
