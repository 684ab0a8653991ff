/*
 * A JDK HttpServer on the loopback address gives download tests a fixed status, content type and
 * body for any path. url builds the address from the port the server was actually given.
 */
package com.fensavan.marimbaringtonesremix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A test's own HTTP server on 127.0.0.1 that answers every request with one response. */
final class LocalServer
{
	private LocalServer()
	{
	}

	static HttpServer serve(int status, String type, byte[] body) throws IOException
	{
		// Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// Sends the body length as a fixed Content-Length; closing the stream ends the
			// exchange.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
