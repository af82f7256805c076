/*
 * 授权服务器的替身（stand-in）：真正的授权服务器在这里无法使用。
 * 本机上的小型HTTP服务，读取每个激活请求（激活码和设备ID），并且一律拒绝。
 * 用法: java stubs/LicenceServer.java [端口]，应用以 -Dsssr.baseUrl=http://127.0.0.1:端口/ 指向它。
 */
package com.bellebex.sssr.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String code = "";
            for (String pair : form.split("&")) {
                if (pair.startsWith("code=")) {
                    code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            System.out.println("授权替身: " + exchange.getRequestURI() + " 激活码 " + code + " -> 拒绝");
            byte[] answer = "{\"success\":false,\"message\":\"激活码无效\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        start(port);
        System.out.println("授权替身已启动: http://127.0.0.1:" + port + "/");
    }
}
