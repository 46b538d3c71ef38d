/*
 * Each test boots the game on a high-score file written in setUp, opens the table from the main
 * menu and checks its rows, its paging, the Leaderboard intent and the messages Submit shows.
 * Submit's plain-http requests are sent to a local port through the proxy system properties. That
 * port belongs to a ScoreServer, to a JDK HttpServer that answers every request with one status,
 * or to a socket that closes each connection. Each of these is added to m_Servers, and tearDown
 * closes them after stopping the game and clearing the proxy properties.
 */
package com.zalmetra.tanks.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.zalmetra.tanks.android.Launch;
import com.zalmetra.tanks.android.TanksActivity;
import com.zalmetra.tanks.host.ScoreServer;
import com.zalmetra.tanks.ui.TextWindow;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.MemFileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 10: the high-score table, Leaderboard and Submit, driven from the main menu. The game's
 * requests for scores.example go to servers on 127.0.0.1 through Java's standard proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HighScoreTest
{
	/**
	 * Given to the TelephonyManager shadow in openHighScores, and expected as the last query value
	 * of the Leaderboard intent's data string.
	 */
	private static final String DEVICE_ID = "356938035643809";
	private static final String SECRET = "CHANGE_ME";

	private TanksActivity m_Activity;
	/**
	 * Filled by the tests as they open servers and sockets, so that tearDown can close them even
	 * when an assertion fails partway through.
	 */
	private final List<AutoCloseable> m_Servers = new ArrayList<AutoCloseable>();

	@Before
	public void setUp() throws IOException
	{
		// The saved table: two scores for difficulty 3 (the page shown) and one for difficulty 0.
		MemFileWriter file = new MemFileWriter();
		file.writeInt(1);
		file.writeString("Anna");
		String[][] names = { { "Cy D" }, {}, {}, { "Anna", "Bob" } };
		int[][] scores = { { 300 }, {}, {}, { 900, 500 } };
		// The table is four difficulties of five slots, each slot a string then an int, so twenty
		// pairs follow the header whatever the arrays hold.
		for (int difficulty = 0; difficulty < 4; difficulty++)
			for (int slot = 0; slot < 5; slot++)
			{
				// A slot past the end of its row is written as a null name and a -1 score. For
				// example, difficulty 3 gives Anna 900 and Bob 500 for slots 0 and 1, then null
				// and -1 for slots 2 to 4, while difficulties 1 and 2 are empty throughout.
				boolean used = slot < names[difficulty].length;
				file.writeString(used ? names[difficulty][slot] : null);
				file.writeInt(used ? scores[difficulty][slot] : -1);
			}
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Highscores", Context.MODE_PRIVATE);
		out.write(file.toArray());
		out.close();

		// The device's part: an IMEI the game may read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() throws Exception
	{
		Launch.stop();
		// Cleared so that a later test in the same JVM does not send its requests to a port that
		// is already closed.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		for (AutoCloseable server : m_Servers)
			server.close();
	}

	@Test
	public void tableShowsSavedScoresAndSubmitSendsTopScores() throws Exception
	{
		ScoreServer server = new ScoreServer(SECRET);
		proxyTo(server.start(0));
		m_Servers.add(server::stop);

		HighScoreMode mode = openHighScores();
		TextWindow[] rows = (TextWindow[]) Launch.field(mode, "m_wNames");
		assertEquals("Anna", rows[0].getText());
		assertEquals("Bob", rows[1].getText());
		// Only two rows show because difficulty 3 has just two used slots.
		assertTrue(rows[0].isVisible() && rows[1].isVisible() && !rows[2].isVisible());
		Window[] numbers = (Window[]) Launch.field(mode, "m_wScores");
		assertEquals(900, Launch.field(numbers[0], "m_Number"));
		assertEquals(500, Launch.field(numbers[1], "m_Number"));

		// The table opens on page 3 with its label and Prev; Prev pages down to difficulty 0.
		Window[] labels = (Window[]) Launch.field(mode, "m_wDifficulties");
		Window prev = (Window) Launch.field(mode, "m_wPrevButton");
		Window next = (Window) Launch.field(mode, "m_wNextButton");
		assertTrue(labels[3].isVisible() && prev.isVisible() && !next.isVisible());
		// Three taps move the page from 3 down to 0. The first row is polled rather than read at
		// once.
		for (int page = 3; page > 0; --page)
			Launch.tap(prev);
		Launch.waitFor(10, () -> "Cy D".equals(rows[0].getText()));
		assertTrue(labels[0].isVisible() && !labels[3].isVisible() && !prev.isVisible() && next.isVisible());

		Set<String> shown = submit(mode);
		// The LinkedHashSet keeps each message once, however many polls see it, and in first-seen
		// order. Its order therefore shows difficulty 0 sent before difficulty 3, and the empty
		// difficulties 1 and 2 sending nothing.
		assertEquals(new LinkedHashSet<String>(Arrays.asList("Sending Top Scores...",
			"Cy D 300 accepted, rank 1\n", "Anna 900 accepted, rank 1\n")), shown);
		// One score per non-empty difficulty.
		assertEquals(2, server.scores().size());
	}

	@Test
	public void leaderboardOpensTheWebPage() throws Exception
	{
		HighScoreMode mode = openHighScores();
		Launch.tap(Launch.find((Window) Launch.field(mode, "m_wScreen"), "Leaderboard"));
		Launch.waitFor(30, () -> shadowOf(m_Activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.tankgame.example/TankRecon/highscores.php?os=android-5&device=Droid&pin=" + DEVICE_ID,
			intent.getDataString());
	}

	@Test
	public void submitShowsServerErrors() throws Exception
	{
		HighScoreMode mode = openHighScores();

		// A failure ends the submit: difficulty 3 is not sent after difficulty 0 fails.
		AtomicInteger requests = new AtomicInteger();
		// One counter is shared by both answering servers, so a count of 1 and then 2 shows that
		// each failing submit made only its first request.
		proxyTo(answering(404, requests));
		assertTrue(submit(mode).contains("Server down. Try later."));
		assertEquals(1, requests.get());

		proxyTo(answering(500, requests));
		assertTrue(submit(mode).contains("HTTP error ( 500)"));
		assertEquals(2, requests.get());

		// Nothing answers: the connection is taken and closed at once.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		m_Servers.add(silent);
		// The loop ends when tearDown closes the socket and accept throws.
		Thread closer = new Thread(() -> {
			try
			{
				for (;;)
					silent.accept().close();
			}
			catch (IOException e)
			{
			}
		});
		// As a daemon, the closer cannot keep the JVM alive.
		closer.setDaemon(true);
		closer.start();
		proxyTo(silent.getLocalPort());
		assertTrue(submit(mode).contains("Failed to connect!"));
	}

	/** Boots the game and goes Next, Highscore from the main menu; waits for the table. */
	private HighScoreMode openHighScores() throws Exception
	{
		m_Activity = Launch.start().get();
		TelephonyManager phone = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId(DEVICE_ID);
		Launch.runUntil(MainMenuMode.Instance);
		Launch.tap((Window) Launch.field(MainMenuMode.Instance, "m_wNext"));
		Launch.tap(((Window[]) Launch.field(MainMenuMode.Instance, "m_ListSubMenus"))[1]);
		Launch.runUntil(HighScoreMode.Instance);
		Window screen = (Window) Launch.field(HighScoreMode.Instance, "m_wScreen");
		// The screen having a parent is taken as the sign that the mode has put up its table.
		Launch.waitFor(30, () -> screen.getParent() != null);
		return HighScoreMode.Instance;
	}

	/** Taps Submit, then collects every message shown until the submit mode ends. */
	private Set<String> submit(HighScoreMode mode) throws Exception
	{
		Launch.tap(Launch.find((Window) Launch.field(mode, "m_wScreen"), "Submit"));
		Launch.waitFor(30, () -> Launch.runningMode() instanceof SubmitHighScoreMode);
		SubmitHighScoreMode submit = (SubmitHighScoreMode) Launch.runningMode();
		TextWindow message = (TextWindow) Launch.field(submit, "m_wMessage");
		Set<String> shown = new LinkedHashSet<String>();
		// Each poll records the current message. Polling stops once the high-score mode runs
		// again.
		Launch.waitFor(30, () -> {
			if (message.getText() != null)
				shown.add(message.getText());
			return Launch.runningMode() == mode;
		});
		return shown;
	}

	private int answering(int code, AtomicInteger requests) throws IOException
	{
		// Binding to port 0 picks a free port. The address is read back below to give to proxyTo.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		m_Servers.add(() -> server.stop(0));
		return server.getAddress().getPort();
	}

	private static void proxyTo(int port)
	{
		// These are Java's standard proxy properties for http.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}
}
