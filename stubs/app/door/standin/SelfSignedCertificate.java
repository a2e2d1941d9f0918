package app.door.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of the stand-ins (Keystore, the door's HTTPS server): a self-signed X.509 v3 certificate
 * for an EC key pair, made at run time (DER written here, signed with SHA256withECDSA).
 */
public final class SelfSignedCertificate {
    private SelfSignedCertificate() {
    }

    public static X509Certificate create(KeyPair pair, String commonName) throws Exception {
        byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2}));
        byte[] name = der(0x30, der(0x31, der(0x30, concat(der(0x06, new byte[] {0x55, 4, 3}),
                der(0x0c, commonName.getBytes(StandardCharsets.UTF_8))))));
        SimpleDateFormat time = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, concat(der(0x17, time.format(new Date(now - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, time.format(new Date(now + 3_650L * 86_400_000L)).getBytes(StandardCharsets.US_ASCII))));
        byte[] tbs = der(0x30, concat(der(0xa0, der(0x02, new byte[] {2})),
                der(0x02, BigInteger.valueOf(now).toByteArray()), algorithm, name, validity, name,
                pair.getPublic().getEncoded()));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = concat(new byte[] {0}, signer.sign());
        byte[] certificate = der(0x30, concat(tbs, algorithm, der(0x03, signature)));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
