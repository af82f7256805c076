/*
 * 资源服务器的替身（stand-in）：真正的资源服务器在这里无法使用。
 * 本机上的小型HTTP服务，提供给定文件夹里的文件：
 *   GET /cc/versions.json  每次请求时按文件当前内容生成版本表（版本、地址、大小、MD5）
 *   GET /cc/<路径>          该文件的字节
 * 用法: java stubs/ResourceServer.java [端口] [文件夹]，应用以 -Dsssr.resourceBaseUrl=http://127.0.0.1:端口/ 指向它。
 */
package com.bellebex.sssr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResourceServer {

    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cc/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/cc/".length());
            Path file = root.resolve(path).normalize();
            if (path.equals("versions.json")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/cc/";
                send(exchange, 200, versions(root, base).getBytes(StandardCharsets.UTF_8));
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static String versions(Path root, String base) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder json = new StringBuilder("{\"resources\":{");
        long newest = 0;
        for (Path file : files) {
            String path = root.relativize(file).toString().replace('\\', '/').replace("\"", "\\\"");
            byte[] bytes = Files.readAllBytes(file);
            String md5 = md5(bytes);
            newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append('"').append(path).append("\":{\"version\":\"").append(md5, 0, 8)
                    .append("\",\"url\":\"").append(base).append(path)
                    .append("\",\"size\":").append(bytes.length)
                    .append(",\"md5\":\"").append(md5).append("\"}");
        }
        return json.append("},\"last_updated\":\"").append(Instant.ofEpochMilli(newest))
                .append("\",\"update_required\":false}").toString();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8781;
        Path folder = Paths.get(args.length > 1 ? args[1] : "src/main/assets");
        start(port, folder);
        System.out.println("资源替身已启动: http://127.0.0.1:" + port + "/cc/versions.json 提供 " + folder);
    }
}
