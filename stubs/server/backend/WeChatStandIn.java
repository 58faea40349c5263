/*
 * Serves only WeChat's code-for-token exchange, and more loosely than WeChat does. Appid, secret
 * and grant_type are never checked. The code is matched against an account's unionid rather than
 * being a one-time code issued by WeChat, so the same code works any number of times and gets new
 * random tokens each time. Every other path answers 404.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The WeChat sign-in service (https://api.weixin.qq.com) for the backend stand-in, a plain stand-in
 * written for this app: LoginActivity trades the code that the WeChat app hands it at
 * sns/oauth2/access_token. The app reaches it through the JVM's HTTPS proxy setting as a CONNECT
 * tunnel; it answers as that host with a certificate made once per JVM, which the JVM's trust store
 * setting (javax.net.ssl.trustStore) holds (okhttp-tls makes it). A code names the WeChat account (data.json
 * "wechatAccounts", by unionid); any other code is refused as WeChat refuses it (errcode 40029).
 */
final class WeChatStandIn {
    private static final String HOST = "api.weixin.qq.com";
    private static SSLContext tls;
    private final BackendStandIn b;
    private final MockWebServer server = new MockWebServer();

    WeChatStandIn(BackendStandIn b) {
        this.b = b;
    }

    void start() throws IOException {
        server.useHttps(tls().getSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return request.getRequestLine().startsWith("CONNECT " + HOST + ":") ? peek()
                            : new MockResponse().setResponseCode(404);
                }
                return answer(HttpUrl.parse("https://" + HOST + request.getPath()));
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }

    /** G sns/oauth2/access_token?appid&secret&code&grant_type: WeixinOauth, or WeChat's refusal. */
    private MockResponse answer(HttpUrl url) {
        if (!"/sns/oauth2/access_token".equals(url.encodedPath())) {
            BackendStandIn.log("GET " + HOST + url.encodedPath() + " -> 404 (not served)");
            return new MockResponse().setResponseCode(404);
        }
        JsonObject account = account(b.data, url.queryParameter("code"));
        JsonObject answer = new JsonObject();
        if (account == null) {
            answer.addProperty("errcode", 40029);
            answer.addProperty("errmsg", "invalid code");
        } else {
            answer.addProperty("access_token", UUID.randomUUID().toString());
            // expires_in is sent as the string "7200", where WeChat sends a number.
            answer.addProperty("expires_in", "7200");
            answer.addProperty("refresh_token", UUID.randomUUID().toString());
            answer.addProperty("openid", account.get("openid").getAsString());
            answer.addProperty("scope", "snsapi_userinfo");
            answer.addProperty("unionid", account.get("unionid").getAsString());
        }
        BackendStandIn.log("GET " + HOST + url.encodedPath() + " -> " + answer.keySet());
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    /** The WeChat account of data.json with this unionid, or null. */
    static JsonObject account(JsonObject data, String unionid) {
        for (JsonElement e : data.getAsJsonArray("wechatAccounts")) {
            if (e.getAsJsonObject().get("unionid").getAsString().equals(unionid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A key and a self-signed certificate for the WeChat host; the trust store setting holds it. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try {
                HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
                char[] password = "standin".toCharArray();
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                trusted.setCertificateEntry(HOST, certificate.certificate());
                File file = File.createTempFile("wechat-trust", ".p12");
                file.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    trusted.store(out, password);
                }
                System.setProperty("javax.net.ssl.trustStore", file.getPath());
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
                tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext();
            } catch (GeneralSecurityException e) {
                throw new IOException("no certificate for " + HOST, e);
            }
        }
        return tls;
    }
}
