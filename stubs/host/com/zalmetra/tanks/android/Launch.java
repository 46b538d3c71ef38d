package com.zalmetra.tanks.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.android.ui.GameView;
import com.zalmetra.tanks.modes.MainMenuMode;
import com.zalmetra.tanks.modes.Mode;
import com.zalmetra.tanks.ui.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * The start: does a device's part for the game under Robolectric, on the 800x480 landscape screen
 * that robolectric.properties sets. It launches LicenseActivity, follows the intent it sends to
 * TanksActivity, gives that activity a device's life cycle, reports the game surface as created,
 * then lets the game run, idling the main looper and printing each mode as it becomes the running
 * one, until MainMenuMode runs. Start it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	private static Mode s_Printed;
	private static ActivityController<TanksActivity> s_Game;

	@Test
	public void launch()
	{
		start();
		runUntil(MainMenuMode.Instance);
		stop();
	}

	public static ActivityController<TanksActivity> start()
	{
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		Intent intent = shadowOf(license).getNextStartedActivity();

		ActivityController<TanksActivity> controller = Robolectric.buildActivity(TanksActivity.class, intent);
		controller.create().start().resume().visible();

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gameView(controller.get())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		s_Game = controller;
		return controller;
	}

	/**
	 * Ends the game's activity as a device would (pause, stop, destroy), which unloads the game.
	 */
	public static void stop()
	{
		if (s_Game != null && !s_Game.get().isDestroyed())
			s_Game.pause().stop().destroy();
		s_Game = null;
		s_Printed = null;
	}

	/**
	 * Touches the screen at a point in the game's UI coordinates (origin bottom-left), as a finger
	 * would: action is MotionEvent.ACTION_DOWN, ACTION_MOVE or ACTION_UP.
	 */
	public static void touch(int action, int x, int y)
	{
		GameView view = gameView(s_Game.get());
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() - y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/**
	 * A finger taps a point in UI coordinates: down, then up.
	 */
	public static void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public static void back()
	{
		s_Game.get().onBackPressed();
	}

	public static GameView gameView(TanksActivity activity)
	{
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.MainFrame);
		for (int index = 0; index < frame.getChildCount(); ++index)
			if (frame.getChildAt(index) instanceof GameView)
				return (GameView) frame.getChildAt(index);
		return null;
	}

	/**
	 * The mode on top of the game's mode stack, once the update thread has started it.
	 */
	public static Mode runningMode()
	{
		int index = (Integer) field(Game.Instance, "m_ModeTop");
		if (index < 0)
			return null;
		Mode mode = (Mode) field(((Object[]) field(Game.Instance, "m_ModeStack"))[index], "mode");
		return mode != null && mode.getModeState() == Mode.Running ? mode : null;
	}

	/**
	 * Lets the game run, idling the main looper, until the given mode runs; fails after a minute.
	 */
	public static void runUntil(Mode mode)
	{
		waitFor(60, () -> {
			Mode running = Game.Instance != null ? runningMode() : null;
			if (running != null && running != s_Printed)
			{
				System.out.println("mode: " + running.getClass().getSimpleName());
				s_Printed = running;
			}
			return running == mode;
		});
	}

	/**
	 * Lets the game run, idling the main looper, until the condition holds; fails after the given
	 * seconds.
	 */
	public static void waitFor(int seconds, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in " + (Game.Instance != null ? runningMode() : null));
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Taps the centre of a window of the game's UI.
	 */
	public static void tap(Window window)
	{
		tap(window.getPos().x + window.getSize().x / 2, window.getPos().y + window.getSize().y / 2);
	}

	/**
	 * The visible window of that name in the tree under window (the topmost first), or null.
	 */
	public static Window find(Window window, String name)
	{
		if (window == null || !window.isVisible())
			return null;
		if (name.equals(window.getName()))
			return window;
		// A snapshot, as the update thread may change the tree meanwhile.
		Object[] children = ((Vector<?>) field(window, "m_Children")).toArray();
		for (int index = children.length - 1; index >= 0; --index)
		{
			Window found = find((Window) children[index], name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The value of an object's field, declared in its class or a superclass.
	 */
	public static Object field(Object object, String name)
	{
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			}
			catch (NoSuchFieldException e)
			{
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
