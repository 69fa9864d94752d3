/*
 * Runs one waiting request three ways against a local socket that accepts connections and never
 * answers. The request is cancelled with the fire key, then timed out by setting
 * ServerSync.startTime back, then failed after the socket is closed. Each run must end on message
 * screen 105 with its own text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A request waits on the info screen; cancel, time-out and a stopped server. */
public class CancelTest extends GameHarness {

	/** A server that takes the connection and never answers. */
	static ServerSocket silent;
	/**
	 * Keeps a reference to each accepted socket; none is ever read or written.
	 */
	static final List<Socket> held = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		silent = new ServerSocket(0);
		// Loops on accept until it throws, which closing silent in stop or the test causes; as a
		// daemon, the thread never holds the JVM open.
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					held.add(silent.accept());
				}
			} catch (Exception e) {
			}
		});
		accept.setDaemon(true);
		accept.start();
		writeConfig("server_url=http://localhost:" + silent.getLocalPort() + "/aquarium");
		startGame();
	}

	@AfterClass
	public static void stop() throws Exception {
		silent.close();
	}

	static void topList() {
		online(5);
		waitFor(() -> Game.screenState == 104, 5000);
	}

	@Test
	public void waitingRequestCancelsTimesOutOrFails() throws Exception {
		topList();
		press(GAME_FIRE);
		waitFor(() -> Game.screenState == 105, 5000);
		assertSame(text(128), currentMessage());

		topList();
		// Setting the start 121 s back makes the request look timed out without waiting that long.
		ServerSync.startTime = System.currentTimeMillis() - 121000;
		waitFor(() -> Game.screenState == 105, 5000);
		assertSame(text(21), currentMessage());

		// With the socket closed, the next request's connection fails, which needs the longer 10 s
		// wait and shows the same text 21 as the time-out.
		silent.close();
		online(5);
		waitFor(() -> Game.screenState == 105, 10000);
		assertSame(text(21), currentMessage());
	}
}
