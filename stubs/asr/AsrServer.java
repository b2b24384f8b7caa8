/*
 * Stand-in for the speech-recognition service that TestProvider.post() uploads recordings to
 * (TestProvider.ASR_URL): the real service can't be had here and no served package recognizes
 * speech. It answers a POST of audio with a JSON reply made from what it received, the byte count
 * in a short simplified-Chinese sentence: {"ret_code":0,"result":"收到<n>字节音频"}. It keeps the
 * last bytes received so a run can check them.
 */
package asr;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AsrServer {
    private final HttpServer server;
    private volatile byte[] lastAudio;
    private volatile int status = 200;

    private AsrServer(HttpServer server) {
        this.server = server;
    }

    /** Serves on 127.0.0.1 at the port (0: any free port). */
    public static AsrServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AsrServer asr = new AsrServer(http);
        http.createContext("/", exchange -> {
            byte[] audio;
            try (InputStream in = exchange.getRequestBody()) {
                audio = in.readAllBytes();
            }
            String reply;
            int code;
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                reply = "{\"ret_code\":-1,\"ret_msg\":\"只接受POST\"}";
            } else {
                asr.lastAudio = audio;
                code = asr.status;
                reply = code == 200
                        ? "{\"ret_code\":0,\"result\":\"收到" + audio.length + "字节音频\"}"
                        : "{\"ret_code\":-1,\"ret_msg\":\"服务器错误\"}";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return asr;
    }

    /** The address to set as TestProvider.ASR_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/asr_api";
    }

    /** The body of the last POST, or null. */
    public byte[] lastAudio() {
        return lastAudio;
    }

    /** For tests: the status to answer with (200 by default). */
    public void setStatus(int status) {
        this.status = status;
    }

    public void stop() {
        server.stop(0);
    }

    /** java -cp target/classes asr.AsrServer [port]: serves until stopped, prints its address. */
    public static void main(String[] args) throws IOException {
        AsrServer asr = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("ASR stand-in at " + asr.url());
    }
}
