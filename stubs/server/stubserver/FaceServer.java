// Stand-in for the face-matching server and the star-picture hosts: see the README.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the face-matching server and the star-picture hosts, which can't be had here.
 * POST /vis-api.fcgi takes the app's form body with a Base64 JPEG, compares it with each star's
 * picture of stubs/stars (listed in stars.txt as "pid name") and answers the stars, best first,
 * as one line of JSON. GET /star/PID answers that star's picture. stubs/hosts sends the app's host
 * names here. Alone: java stubs/server/stubserver/FaceServer.java [port], from the project's root.
 */
public class FaceServer {
	static final File STARS = new File("stubs/stars");

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/vis-api.fcgi", FaceServer::match);
		server.createContext("/star/", FaceServer::picture);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("face-matching stand-in on port " + port);
	}

	static void match(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String name = pair.substring(0, eq);
				String value = pair.substring(eq + 1);
				// The app writes the Base64 picture raw, so its '+' is no space.
				form.put(name, name.equals("image") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		String json;
		BufferedImage photo = null;
		try {
			photo = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(form.getOrDefault("image", ""))));
		} catch (IllegalArgumentException e) {
			// not Base64: no picture
		}
		if (!"st_coupleface".equals(form.get("type"))) {
			json = "{\"errno\":1,\"msg\":\"unknown type\"}";
		} else if (photo == null) {
			json = "{\"errno\":2,\"msg\":\"no picture\"}";
		} else {
			record Match(double simi, String line) {
			}
			List<Match> matches = new ArrayList<>();
			for (String line : Files.readAllLines(new File(STARS, "stars.txt").toPath())) {
				String[] star = line.trim().split(" ", 2);
				if (star.length == 2) {
					BufferedImage picture = ImageIO.read(new File(STARS, star[0] + ".png"));
					double simi = similarity(photo, picture);
					int[] box = faceBox(picture);
					matches.add(new Match(simi, String.format(Locale.US,
							"{\"name\":\"%s\",\"pid\":\"%s\",\"simi\":\"%.4f\",\"face_left\":%d,\"face_top\":%d,"
									+ "\"face_width\":%d,\"face_height\":%d,\"width\":%d,\"height\":%d}",
							star[1], star[0], simi, box[0], box[1], box[2], box[3], picture.getWidth(),
							picture.getHeight())));
				}
			}
			matches.sort((a, b) -> Double.compare(b.simi(), a.simi()));
			String list = matches.stream().map(Match::line).collect(Collectors.joining(","));
			json = "{\"errno\":0,\"ret\":[{\"similarstar\":[" + list + "]}]}";
		}
		send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	static void picture(HttpExchange exchange) throws IOException {
		String pid = exchange.getRequestURI().getPath().substring("/star/".length());
		File file = new File(STARS, pid + ".png");
		if (pid.matches("\\w+") && file.isFile()) {
			send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", "no such star".getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** 1 less the mean difference of the two pictures' grey levels, both shrunk to 16 x 16. */
	static double similarity(BufferedImage a, BufferedImage b) {
		int[] greyA = grey16(a);
		int[] greyB = grey16(b);
		long difference = 0;
		for (int i = 0; i < greyA.length; i++) {
			difference += Math.abs(greyA[i] - greyB[i]);
		}
		return 1 - difference / (255.0 * greyA.length);
	}

	static int[] grey16(BufferedImage image) {
		BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, 16, 16, null);
		g.dispose();
		return small.getRaster().getPixels(0, 0, 16, 16, (int[]) null);
	}

	/** The box of the pixels that differ from the corner's colour: the face of a placeholder picture. */
	static int[] faceBox(BufferedImage image) {
		int background = image.getRGB(0, 0);
		int left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getRGB(x, y) != background) {
					left = Math.min(left, x);
					top = Math.min(top, y);
					right = Math.max(right, x);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			return new int[] { 0, 0, image.getWidth(), image.getHeight() };
		}
		return new int[] { left, top, right - left + 1, bottom - top + 1 };
	}
}
