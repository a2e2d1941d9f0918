package app.door.standin;

import android.net.nsd.NsdServiceInfo;

import app.door.AutoDoorUnlockSettings;
import app.door.LocalNetworkClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONObject;

/**
 * Stand-in for the door's LAN side (the door is a device; this is not a rebuild of it): an HTTPS
 * server on 127.0.0.1 with a self-signed certificate made at start, and the DNS-SD record the door
 * advertises (service "_refu-door._tcp", a private address, port 443, TXT records). The setting
 * refu.door.lanTarget points the app's socket here. Replies are computed from each request:
 * - POST /api/v1/pairing-codes/lan-pake {clientNonce: 32 hex, codeProof: 64 hex}: codeProof must
 *   be HMAC-SHA256(key = pairing code, "RFLANPAKE-V2" || clientNonce); a wrong proof answers 403
 *   PAIRING_CODE_INVALID, the third one locks the code (429 PAIRING_CODE_LOCKED, retryAfterMs);
 *   a right one answers {pairingId, serverNonce, doorUuid, certificatePin, sealedSecret: {iv, data}}
 *   where data is AES-256-GCM(key = HMAC-SHA256(code, "RFLANPAKE-KEY" || clientNonce ||
 *   serverNonce), aad = pairingId) of the pairing secret (64 hex), which the app's decryptToString
 *   opens.
 * - POST /api/v1/member-credentials/reconcile {credentialId: 32 hex}: {credentialId, status:
 *   "active" when the door knows it, else "revoked"}.
 * - GET /api/v1/status: {doorUuid, requests (count so far), locked}.
 * - PUT or POST /api/v1/firmware (raw body): {receivedBytes, sha256 of the body}.
 * - anything else: 404 {code: "NOT_FOUND"}.
 */
public final class DoorHttpsStandIn implements Runnable {
    public static final String SERVICE_TYPE = "_refu-door._tcp.";

    public final String serviceName;
    public final String address;
    public final byte[] doorUuid;
    public final boolean lanPake;
    public final String pairingCode;
    public final Set<String> memberCredentials;
    public final byte[] certificatePin;
    public final byte[] pairingSecret = new byte[32];
    /** What the door saw: "METHOD path" per request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final SSLServerSocket server;
    private int wrongProofs;

    public DoorHttpsStandIn(String serviceName, String address, byte[] doorUuid, boolean lanPake,
                            String pairingCode, Set<String> memberCredentials) throws Exception {
        this.serviceName = serviceName;
        this.address = address;
        this.doorUuid = doorUuid;
        this.lanPake = lanPake;
        this.pairingCode = pairingCode;
        this.memberCredentials = memberCredentials;
        new SecureRandom().nextBytes(pairingSecret);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        X509Certificate certificate = SelfSignedCertificate.create(pair, "refu-door");
        certificatePin = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("door", pair.getPrivate(), new char[0], new Certificate[] {certificate});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "door-https-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** "127.0.0.1:port", the value for the refu.door.lanTarget setting. */
    public String target() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** The record a discovery finds: name and type. */
    public NsdServiceInfo found() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceType(SERVICE_TYPE);
        return info;
    }

    /** The resolved record: the door's advertised address, port 443 and its TXT records. */
    public NsdServiceInfo resolved() throws Exception {
        NsdServiceInfo info = found();
        info.setHost(InetAddress.getByName(address));
        info.setPort(443);
        info.setAttribute("doorId", LocalNetworkClient.toHex(doorUuid));
        if (lanPake) {
            info.setAttribute("lanPakeVersion", "2");
            info.setAttribute("capabilities", "unlock,lan-pake");
        }
        return info;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10_000);
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (Exception ignored) {
                // A refused handshake (the app's wrong pin) or a closed socket ends that connection.
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws Exception {
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int read = 0; read < body.length; ) {
            int count = in.read(body, read, body.length - read);
            if (count < 0) {
                throw new IOException("short body");
            }
            read += count;
        }
        requests.add(requestLine[0] + " " + requestLine[1]);
        JSONObject reply = new JSONObject();
        int status = answer(requestLine[0], requestLine[1], body, reply);
        byte[] replyBytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: "
                + replyBytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(replyBytes);
        out.flush();
    }

    private synchronized int answer(String method, String path, byte[] body, JSONObject reply) throws Exception {
        if ("POST".equals(method) && "/api/v1/pairing-codes/lan-pake".equals(path)) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            byte[] clientNonce = parseHex(request.optString("clientNonce"));
            byte[] proof = parseHex(request.optString("codeProof"));
            if (!lanPake || clientNonce == null || clientNonce.length != 16 || proof == null) {
                reply.put("code", "INVALID_LAN_PAKE");
                return 400;
            }
            if (wrongProofs >= 3) {
                reply.put("code", "PAIRING_CODE_LOCKED").put("retryAfterMs", 30_000);
                return 429;
            }
            if (!MessageDigest.isEqual(proof, hmac(pairingCode, "RFLANPAKE-V2", clientNonce, new byte[0]))) {
                wrongProofs++;
                reply.put("code", wrongProofs >= 3 ? "PAIRING_CODE_LOCKED" : "PAIRING_CODE_INVALID");
                return 403;
            }
            byte[] pairingId = random(16);
            byte[] serverNonce = random(16);
            byte[] iv = random(12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(hmac(pairingCode, "RFLANPAKE-KEY", clientNonce, serverNonce), "AES"),
                    new GCMParameterSpec(128, iv));
            cipher.updateAAD(pairingId);
            byte[] sealed = cipher.doFinal(LocalNetworkClient.toHex(pairingSecret).getBytes(StandardCharsets.UTF_8));
            reply.put("pairingId", LocalNetworkClient.toHex(pairingId))
                    .put("serverNonce", LocalNetworkClient.toHex(serverNonce))
                    .put("doorUuid", LocalNetworkClient.toHex(doorUuid))
                    .put("certificatePin", LocalNetworkClient.toHex(certificatePin))
                    .put("sealedSecret", new JSONObject().put("iv", LocalNetworkClient.toHex(iv))
                            .put("data", LocalNetworkClient.toHex(sealed)));
            return 200;
        }
        if ("POST".equals(method) && "/api/v1/member-credentials/reconcile".equals(path)) {
            String credentialId = new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .optString("credentialId").toLowerCase(Locale.ROOT);
            reply.put("credentialId", credentialId)
                    .put("status", memberCredentials.contains(credentialId) ? "active" : "revoked");
            return 200;
        }
        if ("GET".equals(method) && "/api/v1/status".equals(path)) {
            reply.put("doorUuid", LocalNetworkClient.toHex(doorUuid)).put("requests", requests.size())
                    .put("locked", wrongProofs >= 3);
            return 200;
        }
        if (("PUT".equals(method) || "POST".equals(method)) && "/api/v1/firmware".equals(path)) {
            reply.put("receivedBytes", body.length)
                    .put("sha256", LocalNetworkClient.toHex(MessageDigest.getInstance("SHA-256").digest(body)));
            return 200;
        }
        reply.put("code", "NOT_FOUND");
        return 404;
    }

    /** HMAC-SHA256 keyed with the pairing code over label || first || second. */
    public static byte[] hmac(String code, String label, byte[] first, byte[] second) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.US_ASCII));
        mac.update(first);
        return mac.doFinal(second);
    }

    private static byte[] parseHex(String hex) {
        try {
            return AutoDoorUnlockSettings.fromHex(hex);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("US-ASCII");
    }
}
