/*
 * Stand-in for the radar tile server, which can't be had here: a small HTTP server on 127.0.0.1
 * that draws each PNG tile from its path. The code's tile hosts reach it through the JVM settings
 * http.proxyHost / http.proxyPort (see proxy()). See README, "Stand-ins".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {
	/** Base map: .../{mz|hdmz}/zoom/x/y.png */
	private static final Pattern BASE = Pattern.compile(".*/(?:hd)?mz/(\\d+)/(\\d+)/(\\d+)\\.png");
	/** Rain: .../z{zoom}/{x/8}_{y/8}/{x}_{y}[_{HHmm}].png, the newest frame without a time. */
	private static final Pattern RAIN = Pattern.compile(".*/z(\\d+)/\\d+_\\d+/(\\d+)_(\\d+)(?:_(\\d{4}))?\\.png");

	private final HttpServer server;
	/** Requests answered with a tile. */
	public final AtomicInteger served = new AtomicInteger();
	/** While set, every request fails with 503. */
	public volatile boolean down = false;

	public TileServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Sends this JVM's plain HTTP requests through this server. */
	public TileServer proxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).withSecond(0).withNano(0);
		ZonedDateTime modified = now.withMinute(now.getMinute() / 5 * 5);
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		Matcher base = BASE.matcher(path);
		Matcher rain = RAIN.matcher(path);
		if (down || !(base.matches() || rain.matches())) {
			exchange.sendResponseHeaders(down ? 503 : 404, -1);
			exchange.close();
			return;
		}
		if (base.matches()) {
			int x = Integer.parseInt(base.group(2));
			int y = Integer.parseInt(base.group(3));
			// Land in two shades like a chessboard, with a darker tile border.
			g.setColor((x + y) % 2 == 0 ? new Color(0xe8e4d0) : new Color(0xd4e6c8));
			g.fillRect(0, 0, 256, 256);
			g.setColor(new Color(0x9e9e9e));
			g.drawRect(0, 0, 255, 255);
		} else {
			int x = Integer.parseInt(rain.group(2));
			int y = Integer.parseInt(rain.group(3));
			if (rain.group(4) != null) {
				int hhmm = Integer.parseInt(rain.group(4));
				modified = modified.withHour(hhmm / 100).withMinute(hhmm % 100);
			}
			// One rain cell whose place moves with the tile and the time.
			int minutes = modified.getHour() * 60 + modified.getMinute();
			int cx = Math.floorMod(x * 73 + minutes * 7, 192) + 32;
			int cy = Math.floorMod(y * 41 + minutes * 3, 192) + 32;
			g.setColor(new Color(0x1e, 0x64, 0xdc, 200));
			g.fillOval(cx - 40, cy - 30, 80, 60);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified));
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
		served.incrementAndGet();
	}
}
