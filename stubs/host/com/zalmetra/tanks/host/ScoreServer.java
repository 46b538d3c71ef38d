package com.zalmetra.tanks.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the game's high-score server, for this machine only: an HTTP server on
 * 127.0.0.1 that takes GET add_highscore.php?os=&device=&ver=&pin=&name=&difficulty=&score=&hash=
 * (the query SubmitHighScoreMode sends). It rebuilds the hash as that code's comment says the
 * server must, MD5 of os+device+ver+pin+UPPER(name as sent, percent-encoded)+difficulty+score+
 * secret, where the secret is the server's own setting, shared with the game. A valid score is
 * stored in memory and answered with a line made from it ("NAME SCORE accepted, rank R"); a wrong
 * hash or a missing field is answered with 403 or 400.
 *
 * The game asks for http://scores.example/...; point its requests here with Java's standard
 * proxy settings, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, which HttpURLConnection
 * honours: the request then comes here in absolute form and nothing leaves the machine.
 *
 * Start it with: java -cp target/test-classes com.zalmetra.tanks.host.ScoreServer SECRET [PORT]
 */
public class ScoreServer
{
	/** One stored score. */
	public static class Score
	{
		public final String name;
		public final int difficulty;
		public final int score;

		Score(String name, int difficulty, int score)
		{
			this.name = name;
			this.difficulty = difficulty;
			this.score = score;
		}
	}

	private final String m_Secret;
	private final List<Score> m_Scores = new ArrayList<Score>();
	private HttpServer m_Server;

	public ScoreServer(String secret)
	{
		m_Secret = secret;
	}

	/** Listens on 127.0.0.1 at the port (0 for a free one); returns the port. */
	public int start(int port) throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Server.createContext("/add_highscore.php", this::addHighScore);
		m_Server.start();
		return m_Server.getAddress().getPort();
	}

	public void stop()
	{
		m_Server.stop(0);
	}

	/** The scores stored so far. */
	public synchronized List<Score> scores()
	{
		return new ArrayList<Score>(m_Scores);
	}

	private void addHighScore(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}

		String[] fields = { "os", "device", "ver", "pin", "name", "difficulty", "score", "hash" };
		for (String field : fields)
			if (!query.containsKey(field))
			{
				answer(exchange, 400, "Missing " + field);
				return;
			}

		String expected = md5(query.get("os") + query.get("device") + query.get("ver") + query.get("pin")
			+ query.get("name").toUpperCase() + query.get("difficulty") + query.get("score") + m_Secret);
		int difficulty;
		int points;
		try
		{
			difficulty = Integer.parseInt(query.get("difficulty"));
			points = Integer.parseInt(query.get("score"));
		}
		catch (NumberFormatException e)
		{
			answer(exchange, 400, "Bad number");
			return;
		}
		if (!expected.equals(query.get("hash")))
		{
			answer(exchange, 403, "Bad hash");
			return;
		}

		String name = URLDecoder.decode(query.get("name"), StandardCharsets.UTF_8);
		int rank = 1;
		synchronized (this)
		{
			for (Score other : m_Scores)
				if (other.difficulty == difficulty && other.score >= points)
					rank++;
			m_Scores.add(new Score(name, difficulty, points));
		}
		answer(exchange, 200, name + " " + points + " accepted, rank " + rank);
	}

	private static void answer(HttpExchange exchange, int code, String line) throws IOException
	{
		byte[] body = (line + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String md5(String text)
	{
		try
		{
			StringBuilder sb = new StringBuilder(32);
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: ScoreServer SECRET [PORT]");
			System.exit(2);
		}
		ScoreServer server = new ScoreServer(args[0]);
		int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("score server listening on 127.0.0.1:" + port
			+ " (game: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
	}
}
