// Stand-in for the file depot server, which can't be had here: it keeps uploaded archives in a
// repository folder and serves them back. Start: java stubs/FileDepotServer.java PORT REPOSITORY_DIR
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FileDepotServer {

	public static void
	main(String[] args)
	throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	/**
	 * Serve the repository folder on 127.0.0.1 at the given port (0 picks a free one).
	 */
	public static HttpServer
	start(int port, File repository)
	throws IOException {
		repository.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/FileDepot/servlet/FileDepot", exchange -> store(exchange, repository));
		server.createContext("/FileDepot/Repository/", exchange -> retrieve(exchange, repository));
		server.start();
		return server;
	}

	// Save the one file part of a multipart/form-data POST as <location>/<file name>
	private static void
	store(HttpExchange exchange, File repository)
	throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
		byte[] body = readAll(exchange.getRequestBody());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int nameStart = text.indexOf("filename=\"") + 10;
		String fileName = text.substring(nameStart, text.indexOf('"', nameStart));
		int dataStart = text.indexOf("\r\n\r\n", nameStart) + 4;
		int dataEnd = text.indexOf(boundary, dataStart);

		String location = null;
		String query = exchange.getRequestURI().getRawQuery();
		if ( null != query ) {
			for ( String pair : query.split("&") ) {
				if ( pair.startsWith("uniqueId=") ) {
					location = URLDecoder.decode(pair.substring(9), "UTF-8");
				}
			}
		}
		if ( null == location ) {
			location = Files.createTempDirectory(repository.toPath(), "pkg").getFileName().toString();
		}
		File folder = new File(repository, location);
		folder.mkdirs();
		Files.write(new File(folder, fileName).toPath(), Arrays.copyOfRange(body, dataStart, dataEnd));

		String url = "http://" + exchange.getRequestHeaders().getFirst("Host")
				+ "/FileDepot/Repository/" + location + "/" + fileName;
		send(exchange, 200, url.getBytes(StandardCharsets.UTF_8));
	}

	// Answer GET /FileDepot/Repository/<location>/<file name> with the stored bytes, or 404
	private static void
	retrieve(HttpExchange exchange, File repository)
	throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/FileDepot/Repository/".length());
		File f = new File(repository, path);
		if ( f.isFile() ) {
			send(exchange, 200, Files.readAllBytes(f.toPath()));
		}
		else {
			send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[]
	readAll(InputStream in)
	throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[10000];
		int len;
		while ( (len = in.read(buffer)) > 0 ) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void
	send(HttpExchange exchange, int status, byte[] body)
	throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
