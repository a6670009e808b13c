/*
 * Tests the score upload offered after a game over, against a local HTTP server run as a child
 * Java process from stubs/ScoreServer.java. A reader thread collects the server's printed lines.
 * Before each test the game reaches a game over at 1234 points in state 28, where key 1 opens the
 * name form. The tests then follow a success, a blank name, a refused connection and a server that
 * never answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The score upload after a game over, against the stand-in score server in stubs/. */
public class UploadTest extends Host {

	static Process server;

	static String port;

	/**
	 * A CopyOnWriteArrayList, because the reader thread appends to it while test code reads it.
	 */
	static final List<String> printed = new CopyOnWriteArrayList<String>();

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port. The socket is closed so that the
		// number is left for the server or for a refused connection.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@BeforeClass
	public static void startServerAndMidlet() throws Exception {
		port = String.valueOf(freePort());
		// Launches the server's source file directly with the running JDK's java launcher, merging
		// its error output into the stream read below.
		server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "stubs/ScoreServer.java", port).redirectErrorStream(true)
				.start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(),
				"UTF-8"));
		// Reads until the process ends. The exception is ignored because the stream closes when
		// stopServer destroys the process.
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					printed.add(line);
				}
			} catch (Exception e) {
			}
		}).start();
		// the game's requests go to the stand-in through the standard proxy setting
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The server prints a line once it is listening, so the first line means requests can be
		// served.
		Host.waitFor(() -> !printed.isEmpty());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void gameOver() {
		// Set again before each test, because two tests point the proxy port elsewhere.
		System.setProperty("http.proxyPort", port);
		Host.toPlay();
		Host.run(() -> {
			canvas.lives = 1;
			canvas.score = 1234;
		});
		Host.hitPlane();
		Host.waitForState(28);
	}

	static void confirmName(final String name) {
		// nameField and confirmCommand belong to canvas.form, so the name is set and OK is sent
		// only once that form is shown.
		Host.waitFor(() -> Host.current() == canvas.form);
		Host.run(() -> canvas.nameField.setString(name));
		Host.command(canvas.confirmCommand, canvas.form);
	}

	/** Any key on the error screen gives the name entry again, whose Cancel goes on. */
	static void backFromTheError() {
		Host.key(53);
		Host.waitFor(() -> Host.current() == canvas.form);
		// Cancel on the form goes on to state 17 without sending anything.
		Host.command(canvas.formCancelCommand, canvas.form);
		Host.waitForState(17);
	}

	@Test
	public void key1SendsTheNameAndScoreAndShowsTheUploadedScreen() {
		// Key 1 chooses the upload. On success, serverResponse holds the server's "OK", the game
		// is in state 29, and the server has printed the game name, the decoded name with its
		// space, and the score.
		Host.key(49);
		confirmName("Ann Lee");
		Host.waitForState(29);
		assertSame(canvas, Host.current());
		assertEquals("OK", canvas.serverResponse);
		assertTrue(printed.contains("Accepted: strikers Ann Lee 1234"));
		Host.key(53);
		Host.waitForState(17);
	}

	@Test
	public void anEmptyNameAsksAgainAndAFailedRequestShowsTheError() throws Exception {
		Host.key(49);
		int requests = printed.size();
		// A blank name sends no request: the printed count stays the same, and the form returns in
		// state 30.
		confirmName(" ");
		Host.waitFor(() -> Host.current() == canvas.form && canvas.gameState == 30);
		assertEquals(requests, printed.size());

		// Nothing listens on a fresh free port, so the connection fails and the game shows ERROR!
		// in state 32.
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		confirmName("Ann");
		Host.waitForState(32);
		assertEquals("ERROR!", canvas.serverResponse);
		backFromTheError();
	}

	@Test
	public void theGameKeepsDrawingWhileTheServerIsSlowToAnswer() throws Exception {
		Host.key(49);
		// This socket accepts the request but never answers. The game must reach state 31 and keep
		// taking input while it waits, and closing the socket then ends the request in the error
		// state.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		confirmName("Ann");
		Socket request = silent.accept();
		try {
			Host.waitForState(31);
		} finally {
			request.close();
			silent.close();
		}
		Host.waitForState(32);
		backFromTheError();
	}
}
