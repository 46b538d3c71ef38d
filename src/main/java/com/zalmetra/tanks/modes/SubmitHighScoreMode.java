/*
 * Shows a dimmed full-screen panel while a background thread sends each difficulty's top score to
 * a web endpoint as a GET request carrying an MD5 check value. onStart takes the records array,
 * queues a sending notice and starts the thread. The thread pushes one status line per request
 * into a locked queue. onUpdate pops those lines one at a time, showing each for a fixed number of
 * updates, and keeps returning true until the thread has exited and no message is counting down.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.graphics.Colors;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.net.HttpGet;
import com.zalmetra.tanks.ui.Font;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.TextWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.NetUtils;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;

import java.util.Vector;

//-----------------------------------------------------------------------------|
// SubmitHighScoreMode
//-----------------------------------------------------------------------------|
public final class SubmitHighScoreMode extends Mode {
	//-----------------------------------------------------------------------------|
	// Nested types
	//-----------------------------------------------------------------------------|
	private static class Message {
		/**
		 * Remaining updates this text stays on screen; onUpdate decrements it and moves on when it
		 * reaches zero.
		 */
		int duration;
		String text;
	}
	//-----------------------------------------------------------------------------|
	// Definitions
	//-----------------------------------------------------------------------------|
	private static String SUBMIT_URL = "http://scores.example/add_highscore.php";
	/**
	 * Appended last to the hashed string but never placed in the query, so the digest depends on
	 * these characters while the request does not carry them.
	 */
	private static final char [] SECRET = {'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E'};
	/**
	 * Display time per message, converted from seconds to game ticks once when the class loads.
	 */
	private static final int MESSAGE_DURATION_TICKS = Game.Seconds2Ticks(3.0f);
	//-----------------------------------------------------------------------------|
	// Member data
	//-----------------------------------------------------------------------------|
	private final Vector m_vecMessages = new Vector();
	private SubmitThread m_SubmitThread;
	private SpriteWindow m_wScreen;
	private TextWindow m_wMessage;
	/**
	 * Set from the onStart argument; the thread uses each array position as the difficulty number
	 * it sends.
	 */
	private HighScoreMode.DifficultyRecord [] m_Records;
	/**
	 * Message currently on screen, or null when the queue was empty at the last pop; only touched
	 * from onUpdate.
	 */
	private Message m_CurMessage;
	//-----------------------------------------------------------------------------|
	// Constructor
	//-----------------------------------------------------------------------------|
	SubmitHighScoreMode(Game theGame) {
		super(theGame);
		GameWindow gameWindow = m_TheGame.getGameWindow();
		Vector2i vSize = gameWindow.getSize();
		Font fontMessage = m_TheGame.getFont(Game.FONT_H2);
		m_wScreen = new SpriteWindow("HighscoreScreen");
		// The panel covers the whole game window in black, with an alpha byte whose bit pattern is
		// 0x80.
		m_wScreen.setColor((byte)0, (byte)0, (byte)0, (byte)-128);
		m_wScreen.setSize(vSize);
		m_wMessage = new TextWindow();
		m_wMessage.setFont(fontMessage);
		m_wScreen.addChild(m_wMessage);
	}	
	//-----------------------------------------------------------------------------|
	// Inline routine implementation
	//-----------------------------------------------------------------------------|
	private void pushMessage(String text) {
		// pushMessage runs on the submit thread and popMessage on the update side, so both lock
		// the same vector to keep the add and the read-then-remove atomic.
		synchronized (m_vecMessages) {
			Message msg = new Message();
			msg.text = text;
			msg.duration = MESSAGE_DURATION_TICKS;
			m_vecMessages.addElement(msg);
		}
	}
	
	private Message popMessage() {
		Message msg = null;
		synchronized (m_vecMessages) { 
			// An empty queue returns null and leaves the text window showing its last text;
			// onUpdate then tries again on the next update.
			if (!m_vecMessages.isEmpty()) {
				msg = (Message)m_vecMessages.elementAt(0);
				// The text window is set under the lock, so the shown text always matches the
				// message returned.
				setMessage(msg.text);
				m_vecMessages.removeElementAt(0);
			}
		}
		return msg;
	}
	
	private void setMessage(String message) {
		m_wMessage.setText(message);
		// Lines wrap at half the screen width (x >> 1, so an 800-pixel screen wraps at 400), and
		// centering comes after text and wrap width are set.
		m_wMessage.setLineBreak(m_wScreen.getSize().x >> 1);
		m_wMessage.centerTo(m_wScreen);			
	}
	//-----------------------------------------------------------------------------|
	// Mode routines
	//-----------------------------------------------------------------------------|
	public void onStart(Object arg) {
		// The argument must be a DifficultyRecord array; any other type throws ClassCastException
		// here, before the thread is created.
		m_Records = (HighScoreMode.DifficultyRecord[])arg;
		m_SubmitThread = new SubmitThread();
		// Queued before the thread starts, so the notice shows ahead of its result.
		pushMessage("Sending Top Scores...");
		m_SubmitThread.start();
		UI.Get().addChild(m_wScreen);			
	}
	public void onFinish() {
		UI.Get().removeChild(m_wScreen);
	}
	public boolean onUpdate(int tick) {		
		GraphicsDevice gd = m_TheGame.getGraphicsDevice();
		RenderJob rJob = gd.allocateJob();
		Camera camera = Camera.GetActive();
		UI ui = UI.Get();
		camera.onUpdate(tick);
		// Moves on when nothing is shown or the countdown hits zero; with a duration of N, a
		// message popped on one update is replaced on the Nth update after it.
		if (m_CurMessage == null || --m_CurMessage.duration <= 0)
			m_CurMessage = popMessage();		
		// Each update draws a frame: camera, black clear, then the whole UI tree, which includes
		// this panel and its message.
		rJob.begin(tick, true);
		rJob.pushCamera(camera);
		rJob.pushClearColor(Colors.BLACK4f);
		ui.onRender(rJob);
		gd.pushJob(rJob);
		// True while the thread is alive or a message is still counting down.
		return m_SubmitThread.isAlive() || m_CurMessage != null;
	}
	/**
	 * Key presses have no effect on this screen.
	 */
	public void onKeyEvent(KeyEvent event) {
	}
	//-----------------------------------------------------------------------------|
	// Inner Classes
	//-----------------------------------------------------------------------------|
	private class SubmitThread extends Thread
	{
		/**
		 * Sends one difficulty's top score and returns true only for HTTP 200 with a non-null
		 * body; each response or connection failure queues one status message.
		 */
		private boolean submitScore(int difficulty, HighScoreMode.ScoreRecord record) {		
			/* First compute the hash */
			String pin = Platform.Instance.getPIN();
			// The name is encoded once and reused: upper-cased for the digest, as-is for the
			// query.
			String encodeName = NetUtils.EncodeUTF8(record.name);
			String ver = Platform.Instance.getVersion();		
			// The digest input is the fields joined with no separators in a fixed order, ending
			// with the key characters; changing the order, the upper-casing or any field changes
			// the MD5 result. For example, difficulty 2 and score 1500 contribute the text 21500.
			StringBuffer sb = new StringBuffer(512);
			sb.append(Platform.Instance.getOSName());
			sb.append(Platform.Instance.getDeviceName());
			sb.append(ver);
			sb.append(pin);
			sb.append(encodeName.toUpperCase());
			sb.append(difficulty);
			sb.append(record.score);
			sb.append(SECRET);
			String hash = NetUtils.HashMD5(sb.toString());
			/* Prepare request string */
			sb.delete(0, sb.length());
			sb.append(SUBMIT_URL);
			sb.append("?os=");
			sb.append(Platform.Instance.getOSName());
			sb.append("&device=");
			sb.append(Platform.Instance.getDeviceName());
			sb.append("&ver=");
			sb.append(ver);
			sb.append("&pin=");
			sb.append(pin);
			sb.append("&name=");
			sb.append(encodeName);
			sb.append("&difficulty=");
			sb.append(difficulty);
			sb.append("&score=");
			sb.append(record.score);
			sb.append("&hash=");
			sb.append(hash);
			/* Now submit the score */
			boolean bSuccess = false;
			HttpGet http = null;
			try {
				// The send and the reads are both inside the try, so a failure at any of them
				// becomes the single connect-failure message.
				http = Platform.Instance.sendHttpGET(sb.toString());
				int rc = http.getResponseCode();
				switch (rc) {
				// A 200 with no body counts as a failure and stops the remaining submissions.
				case HttpGet.HTPP_OK: {				
					String reply = http.getResponse();
					if (reply != null) {
						pushMessage(reply);	
						bSuccess = true;	
					} else {
						pushMessage("No response from server. Try later.");
					}
					break;
				}
				case HttpGet.HTTP_NOT_FOUND: 
					pushMessage("Server down. Try later.");
					break;
				default:
					// Other codes show their number, for example a 500 reply yields the text HTTP
					// error ( 500).
					pushMessage("HTTP error ( " + rc + ")");
					break;
				}
			} catch(Exception e) {
				pushMessage("Failed to connect!");
				Debug.Println(e.toString());
			} finally {
				// Close runs on every path once the request object exists; an error from close is
				// dropped so it cannot replace the outcome already queued.
				if (http != null)
					try { http.close(); } catch (Exception ignore) {}				
			}
			return bSuccess;
		}
		/**
		 * Goes through difficulties in array order, sends only slot 0 of each, and skips a
		 * difficulty whose top entry has no name. The first failed submission ends the loop, so
		 * later difficulties are not sent, and the thread exits.
		 */
		public void run() {
			for (int index = 0; index < m_Records.length; ++index) {
				HighScoreMode.DifficultyRecord difficulty = m_Records[index];
				if (difficulty.scores[0].name != null) {
					if (!submitScore(index, difficulty.scores[0]))
						break;
				}
			}
		}
	}
}
