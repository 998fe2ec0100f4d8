// Stand-in for the release server: serves channel.json and the gzipped blocks of one APK on loopback.
// java stubs/UpdateServer.java PORT RELEASE.json GAME.apk [KEY.pem]
// The payload is the release file's fields plus "schema" and "android" (the APK cut into 4 MiB
// blocks, each at blobs/<first two hex digits>/<sha256>.gz), signed SHA256withRSA with the key.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class UpdateServer {
  static final int BLOCK = 4 * 1024 * 1024;

  static String sha256(byte[] data) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  public static void main(String[] args) throws Exception {
    String release = Files.readString(Path.of(args[1])).trim();
    byte[] apk = Files.readAllBytes(Path.of(args[2]));
    String pem = Files.readString(Path.of(args.length > 3 ? args[3] : "stubs/release-key.pem"));
    if (!release.startsWith("{") || !release.endsWith("}")) throw new IllegalArgumentException("release: a JSON object");

    Map<String, byte[]> files = new HashMap<>();
    StringBuilder chunks = new StringBuilder();
    for (int offset = 0; offset < apk.length; offset += BLOCK) {
      byte[] data = Arrays.copyOfRange(apk, offset, Math.min(apk.length, offset + BLOCK));
      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      try (GZIPOutputStream out = new GZIPOutputStream(packed)) { out.write(data); }
      String sha = sha256(data);
      files.put("/blobs/" + sha.substring(0, 2) + "/" + sha + ".gz", packed.toByteArray());
      chunks.append(chunks.length() == 0 ? "" : ",").append(String.format(
        "{\"sha256\":\"%s\",\"gzip_sha256\":\"%s\",\"size\":%d,\"packed\":%d}",
        sha, sha256(packed.toByteArray()), data.length, packed.size()));
    }
    String payload = release.substring(0, release.length() - 1) + String.format(
      ",\"schema\":1,\"android\":{\"package\":\"com.garvozo.operation\",\"files\":[{\"sha256\":\"%s\",\"size\":%d,\"chunks\":[%s]}]}}",
      sha256(apk), apk.length, chunks);

    String key = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END"));
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
      new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key))));
    byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
    signer.update(bytes);
    files.put("/channel.json", String.format("{\"payload\":\"%s\",\"signature\":\"%s\"}",
      Base64.getEncoder().encodeToString(bytes), Base64.getEncoder().encodeToString(signer.sign()))
      .getBytes(StandardCharsets.UTF_8));

    HttpServer server = HttpServer.create(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body == null ? 404 : 200));
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("Serving " + (files.size() - 1) + " blocks of " + args[2]
      + " on http://localhost:" + args[0] + "/");
  }
}
