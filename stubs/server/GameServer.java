/*
 * Stand-in for the game's server, which is not rebuilt: a small HTTP server on the JDK's own
 * com.sun.net.httpserver that speaks the protocol fixed by ServerSync.submit, run and
 * parseResponse. It keeps players, pictures, results and saved tanks in memory.
 * Start: java stubs/server/GameServer.java [port] (default 8080, the port config.ini names).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

	/** The picture strip's cells: 16x16, as many as the strip holds. */
	static final int PICTURE_SIZE = 16;
	/** Changes whenever the strip does, so a client with another one gets it sent. */
	static final int PICTURE_SEQUENCE = 1;

	public static class Player {
		public int id;
		public String name;
		public String password;
		public int picture;
		public int rating;
		public int level;
		public int stats;
		public byte[] tank;
	}

	public final Map<String, Player> players = new LinkedHashMap<>();
	/** The action codes of the requests received, in order. */
	public final List<Integer> actions = new ArrayList<>();
	private final byte[] strip;
	private final int pictureCount;
	private final HttpServer http;

	public GameServer(int port) throws IOException {
		strip = Files.readAllBytes(Path.of(System.getProperty("gameserver.strip", "stubs/server/pictures.png")));
		// PNG width and height stand at bytes 16..23 of the IHDR chunk
		DataInputStream header = new DataInputStream(new ByteArrayInputStream(strip, 16, 8));
		pictureCount = (header.readInt() / PICTURE_SIZE) * (header.readInt() / PICTURE_SIZE);
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Game server stand-in on http://localhost:" + server.port() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		try {
			byte[] answer = answer(body);
			out.writeInt(0);
			out.writeInt(answer.length);
			out.write(answer);
		} catch (IOException | RuntimeException e) {
			// An error code the client shows as its error message
			reply.reset();
			out.writeInt(100);
		}
		exchange.sendResponseHeaders(200, reply.size());
		reply.writeTo(exchange.getResponseBody());
		exchange.close();
	}

	private synchronized byte[] answer(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		byte[] request = new byte[in.readInt()];
		in.readFully(request);
		in = new DataInputStream(new ByteArrayInputStream(request));
		in.readInt(); // game id
		int action = in.readInt();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Player player = null;
		boolean sendPicture = false;

		if (action == 10) {
			String name = in.readUTF();
			String password = in.readUTF();
			player = players.get(name);
			if (player == null) {
				player = new Player();
				player.id = players.size() + 1;
				player.name = name;
				player.password = password;
				players.put(name, player);
				out.writeInt(10); // registered
				out.writeInt(player.id);
			} else if (player.password.equals(password)) {
				out.writeInt(0); // logged in
				out.writeInt(player.id);
				sendPicture = true;
			} else {
				out.writeInt(40); // wrong password
				out.writeInt(0);
				player = null;
			}
		} else {
			player = byId(in.readInt());
			if (player == null && action != 80) {
				throw new IOException("unknown player");
			}
			switch (action) {
			case 20:
				player.rating = in.readInt();
				player.level = in.readInt();
				player.stats = in.readInt();
				out.writeInt(20);
				break;
			case 40:
				player.picture = in.readInt();
				out.writeInt(0);
				break;
			case 60:
				player.tank = new byte[in.readInt()];
				in.readFully(player.tank);
				out.writeInt(0);
				break;
			case 70:
				out.writeInt(player.tank != null ? 0 : 210);
				out.writeInt(player.rating);
				out.writeInt(player.level);
				out.writeInt(player.stats);
				if (player.tank != null) {
					out.writeInt(player.tank.length);
					out.write(player.tank);
				}
				break;
			case 80:
			case 90:
				int rows = in.readInt();
				List<Player> ranked = new ArrayList<>(players.values());
				ranked.sort((a, b) -> b.rating - a.rating);
				int first = 0;
				if (action == 90) {
					first = Math.max(0, Math.min(ranked.indexOf(player) - rows / 2, ranked.size() - rows));
				}
				int count = Math.min(rows, ranked.size() - first);
				out.writeInt(0);
				out.writeInt(first);
				out.writeInt(count);
				for (Player p : ranked.subList(first, first + count)) {
					out.writeInt(p.id);
					out.writeInt(p.picture);
					out.writeUTF(p.name);
					out.writeInt(p.rating);
					out.writeInt(p.level);
					out.writeInt(p.stats);
				}
				break;
			default:
				throw new IOException("unknown action " + action);
			}
		}
		in.readInt(); // series id
		in.readInt(); // pictures id
		in.readInt(); // provider code
		in.readUTF(); // version
		int sequence = in.readInt();
		in.readInt(); // top-ups paid since the last answer
		actions.add(action);

		out.writeBoolean(sendPicture);
		if (sendPicture) {
			out.writeInt(player.picture);
		}
		out.writeBoolean(sequence != PICTURE_SEQUENCE);
		if (sequence != PICTURE_SEQUENCE) {
			out.writeInt(PICTURE_SEQUENCE);
			out.writeInt(PICTURE_SIZE);
			out.writeInt(PICTURE_SIZE);
			out.writeInt(pictureCount);
			out.writeInt(strip.length);
			out.write(strip);
		}
		out.writeBoolean(false);
		return bytes.toByteArray();
	}

	private Player byId(int id) {
		for (Player p : players.values()) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}
}
