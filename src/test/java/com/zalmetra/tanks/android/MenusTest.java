package com.zalmetra.tanks.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.android.ui.OptionsDialog;
import com.zalmetra.tanks.modes.AboutMode;
import com.zalmetra.tanks.modes.HelpMode;
import com.zalmetra.tanks.modes.HighScoreMode;
import com.zalmetra.tanks.modes.LoadLevelMode;
import com.zalmetra.tanks.modes.MainMenuMode;
import com.zalmetra.tanks.modes.Mode;
import com.zalmetra.tanks.modes.OptionsMode;
import com.zalmetra.tanks.ui.Button;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.Vector2i;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Main menu, Options, Help, About and the ad banner, driven from the running main menu by taps and
 * Back as a player gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusTest
{
	private static final String[] MENU = { "Play", "Highscore", "Options", "Help", "About" };

	private TanksActivity m_Activity;

	@After
	public void tearDown()
	{
		Launch.stop();
	}

	@Test
	public void mainMenuCyclesOpensEachScreenAndQuits()
	{
		boot();
		MainMenuMode menu = MainMenuMode.Instance;
		Mode[] screens = { null, HighScoreMode.Instance, null, HelpMode.Instance, AboutMode.Instance };
		for (int step = 1; step <= MENU.length; ++step)
		{
			int index = step % MENU.length;
			tapWidget(menu, "m_wNext");
			waitFor(() -> MENU[index].equals(shownMenu()));
			// Play and Options have their own tests
			if (screens[index] != null)
			{
				tapWidget(menu, "m_ListSubMenus", index);
				Launch.runUntil(screens[index]);
				Launch.back();
				Launch.runUntil(menu);
			}
		}
		tapWidget(menu, "m_wPrev");
		waitFor(() -> "About".equals(shownMenu()));

		Window quit = (Window) get(menu, "m_wQuitMenu");
		Launch.back();
		waitFor(quit::isVisible);
		tapWidget(menu, "m_wQuitNo");
		waitFor(() -> !quit.isVisible());
		Launch.back();
		waitFor(quit::isVisible);
		tapWidget(menu, "m_wQuitYes");
		waitFor(m_Activity::isFinishing);
	}

	@Test
	public void optionsDialogSavesVibrateAndTheNextStartReadsItBack()
	{
		boot();
		OptionsDialog dialog = openOptions(null);
		CheckBox vibrate = (CheckBox) dialog.findViewById(R.id.VibrateEnabled);
		assertTrue(vibrate.isChecked());
		vibrate.performClick();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Launch.runUntil(MainMenuMode.Instance);
		assertFalse(dialog.isShowing());
		assertTrue(m_Activity.getFileStreamPath("Options").exists());

		Launch.stop();
		boot();
		assertFalse(Game.Instance.getOptions().isVibrateEnabled());
		dialog = openOptions(dialog);
		assertFalse(((CheckBox) dialog.findViewById(R.id.VibrateEnabled)).isChecked());
	}

	@Test
	public void helpHasElevenPagesWithPreviewsOnTheUnitPages()
	{
		boot();
		openMenu(3, HelpMode.Instance);
		HelpMode help = HelpMode.Instance;
		waitFor(() -> (Integer) get(help, "m_State") == 1);
		Window units = (Window) get(help, "m_wUnitInfoPage");
		for (int page = 1; page < 11; ++page)
		{
			tapWidget(help, "m_wNextButton");
			int expected = page;
			waitFor(() -> (Integer) get(help, "m_IdxPage") == expected && units.isVisible() == expected >= 3);
			if (page >= 3)
			{
				String count = page >= 9 ? "m_NumTowers" : page >= 7 ? "m_NumModels" : "m_NumTanks";
				waitFor(() -> previewDraws(count));
			}
		}
		waitFor(() -> !((Window) get(help, "m_wNextButton")).isVisible());
		tapWidget(help, "m_wPrevButton");
		waitFor(() -> (Integer) get(help, "m_IdxPage") == 9);
		Launch.back();
		Launch.runUntil(MainMenuMode.Instance);
	}

	@Test
	public void aboutShowsVersionLiteAndCredits()
	{
		boot();
		openMenu(4, AboutMode.Instance);
		AboutMode about = AboutMode.Instance;
		waitFor(() -> (Integer) get(about, "m_State") == 1);
		Window screen = (Window) get(about, "m_wScreen");
		assertSame(UI.Get(), screen.getParent());
		List<String> texts = new ArrayList<>();
		collectTexts(screen, texts);
		assertTrue(texts.toString(), texts.contains("v1.0 lite"));
		assertTrue(texts.contains("By Jordan Pike"));
		assertTrue(texts.contains("Ian Keller"));
	}

	@Test
	public void adBannerShowsOnTheMenusAndLeavesForPlay()
	{
		boot();
		View ad = m_Activity.findViewById(R.id.ad);
		View frame = m_Activity.findViewById(R.id.MainFrame);
		waitFor(() -> ad.getParent() == frame);
		tapWidget(MainMenuMode.Instance, "m_ListSubMenus", 0);
		Launch.runUntil(LoadLevelMode.Instance);
		waitFor(() -> ad.getParent() == null);
	}

	//------------------------------------------------------------------------
	// helpers
	//------------------------------------------------------------------------

	private void boot()
	{
		m_Activity = Launch.start().get();
		Launch.runUntil(MainMenuMode.Instance);
	}

	private static void openMenu(int index, Mode mode)
	{
		for (int step = 0; step < index; ++step)
		{
			tapWidget(MainMenuMode.Instance, "m_wNext");
			int expected = step + 1;
			waitFor(() -> MENU[expected].equals(shownMenu()));
		}
		tapWidget(MainMenuMode.Instance, "m_ListSubMenus", index);
		Launch.runUntil(mode);
	}

	/** Opens Options from the menu and returns its dialog, once shown (another than previous). */
	private static OptionsDialog openOptions(Dialog previous)
	{
		openMenu(2, OptionsMode.Instance);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof OptionsDialog
			&& ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
		return (OptionsDialog) ShadowDialog.getLatestDialog();
	}

	private static String shownMenu()
	{
		for (Button button : (Button[]) get(MainMenuMode.Instance, "m_ListSubMenus"))
			if (button.isVisible())
				return button.getName();
		return null;
	}

	/** A frame drawn into the preview texture holds a unit (counted in the given job field). */
	private static boolean previewDraws(String count)
	{
		for (Object job : (Object[]) get(Game.Instance.getGraphicsDevice(), "m_FreeJobs"))
			if (job != null && (Boolean) get(job, "m_bSceneToTexture") && (Integer) get(job, count) > 0)
				return true;
		return false;
	}

	private static void collectTexts(Window window, List<String> texts)
	{
		Object text = window instanceof com.zalmetra.tanks.ui.TextWindow ? get(window, "m_Text") : null;
		if (text != null)
			texts.add((String) text);
		for (Object child : (List<?>) get(window, "m_Children"))
			collectTexts((Window) child, texts);
	}

	/** Taps the middle of a widget held in a field (an element of it when an index is given). */
	private static void tapWidget(Object owner, String field, int... index)
	{
		Object value = get(owner, field);
		Window widget = (Window) (index.length > 0 ? ((Object[]) value)[index[0]] : value);
		Vector2i pos = widget.getPos();
		Vector2i size = widget.getSize();
		Launch.tap(pos.x + size.x / 2, pos.y + size.y / 2);
	}

	private static Object get(Object owner, String name)
	{
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			}
			catch (NoSuchFieldException e)
			{
				continue;
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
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
}
