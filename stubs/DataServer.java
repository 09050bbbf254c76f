/*
 * Stand-in for the data device that EvdevioV reads (not part of the app): a small HTTP server that
 * answers GET /XML/ with the bytes of FILE, read anew on every request, and 404 for any other path.
 * Start: java stubs/DataServer.java FILE [PORT]   (port 80 by default; stop it with Ctrl+C)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DataServer
{
	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("Usage: java stubs/DataServer.java FILE [PORT]");
			System.exit(2);
		}
		Path file = Paths.get(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> answer(exchange, file));
		server.start();
		System.out.println("Serving " + file + " at http://127.0.0.1:" + port + "/XML/");
	}

	private static void answer(HttpExchange exchange, Path file) throws IOException
	{
		int status = 404;
		byte[] body = "Not found".getBytes("UTF-8");
		if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/XML/"))
		{
			status = 200;
			body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
