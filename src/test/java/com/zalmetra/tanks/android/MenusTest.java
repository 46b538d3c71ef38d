/*
 * Drives the menus of a booted game through taps and Back presses. The widgets to tap are taken
 * from private fields by reflection. Most checks wait through Launch.waitFor instead of asserting
 * at once, because the game updates on its own thread. The main menu shows one entry of MENU at a
 * time, and Next and Prev cycle through them; openMenu steps forward to an entry and taps it. The
 * other helpers read the shown entry, walk the texts of a window tree and look through the
 * graphics device's jobs.
 */
package com.zalmetra.tanks.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Main menu, Options, Help, About and the ad banner, driven from the running main menu by taps and
 * Back as a player gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusTest
{
	/**
	 * The entries in menu order. An index here is also the index into m_ListSubMenus and into the
	 * screens table of the first test.
	 */
	private static final String[] MENU = { "Play", "Highscore", "Options", "Help", "About" };

	/**
	 * Set by boot to the activity from Launch.start. It is used for the finishing check, the file
	 * path and the ad views.
	 */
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
		// Parallel to MENU. An entry with null is only cycled past, not opened.
		Mode[] screens = { null, HighScoreMode.Instance, null, HelpMode.Instance, AboutMode.Instance };
		for (int step = 1; step <= MENU.length; ++step)
		{
			// step runs from 1 to 5, so index goes 1, 2, 3, 4, 0: five Nexts from Play wrap back
			// to Play.
			int index = step % MENU.length;
			tapWidget(menu, "m_wNext");
			Launch.waitFor(30, () -> MENU[index].equals(shownMenu()));
			// Play and Options have their own tests
			if (screens[index] != null)
			{
				tapWidget(menu, "m_ListSubMenus", index);
				Launch.runUntil(screens[index]);
				// Back from each screen must return to the same main menu instance.
				Launch.back();
				Launch.runUntil(menu);
			}
		}
		// From Play, Prev wraps backwards to the last entry, About.
		tapWidget(menu, "m_wPrev");
		Launch.waitFor(30, () -> "About".equals(shownMenu()));

		// Back on the main menu shows this quit window. No hides it and leaves the activity
		// running; Yes finishes the activity.
		Window quit = (Window) Launch.field(menu, "m_wQuitMenu");
		Launch.back();
		Launch.waitFor(30, quit::isVisible);
		tapWidget(menu, "m_wQuitNo");
		Launch.waitFor(30, () -> !quit.isVisible());
		Launch.back();
		Launch.waitFor(30, quit::isVisible);
		tapWidget(menu, "m_wQuitYes");
		Launch.waitFor(30, m_Activity::isFinishing);
	}

	@Test
	public void optionsDialogSavesVibrateAndTheNextStartReadsItBack()
	{
		boot();
		OptionsDialog dialog = openOptions(null);
		CheckBox vibrate = (CheckBox) dialog.findViewById(R.id.VibrateEnabled);
		assertTrue(vibrate.isChecked());
		// The click unchecks vibrate. A Back key down and up then close the dialog, which returns
		// to the main menu.
		vibrate.performClick();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Launch.runUntil(MainMenuMode.Instance);
		assertFalse(dialog.isShowing());
		// The Options file may appear after the menu is back, hence a wait and not an assert.
		Launch.waitFor(30, () -> m_Activity.getFileStreamPath("Options").exists());

		Launch.stop();
		// A full stop and a new boot load the options again from that file.
		boot();
		assertFalse(Game.Instance.getOptions().isVibrateEnabled());
		// Passing the old dialog makes openOptions wait for a newly shown one and not return the
		// closed one.
		dialog = openOptions(dialog);
		assertFalse(((CheckBox) dialog.findViewById(R.id.VibrateEnabled)).isChecked());
	}

	@Test
	public void helpHasElevenPagesWithPreviewsOnTheUnitPages()
	{
		boot();
		openMenu(3, HelpMode.Instance);
		HelpMode help = HelpMode.Instance;
		Launch.waitFor(30, () -> (Integer) Launch.field(help, "m_State") == 1);
		Window units = (Window) Launch.field(help, "m_wUnitInfoPage");
		// Ten Nexts go from page 0 to page 10, eleven pages in all. The unit info window is
		// visible only from page 3 on.
		for (int page = 1; page < 11; ++page)
		{
			tapWidget(help, "m_wNextButton");
			int expected = page;
			Launch.waitFor(30, () -> (Integer) Launch.field(help, "m_IdxPage") == expected && units.isVisible() == expected >= 3);
			if (page >= 3)
			{
				// Pages 3 to 6 count tanks, 7 and 8 models, 9 and 10 towers, so the job field that
				// must be positive changes with the page.
				String count = page >= 9 ? "m_NumTowers" : page >= 7 ? "m_NumModels" : "m_NumTanks";
				Launch.waitFor(30, () -> previewDraws(count));
			}
		}
		// On the last page Next is hidden; Prev then goes back to page 9.
		Launch.waitFor(30, () -> !((Window) Launch.field(help, "m_wNextButton")).isVisible());
		tapWidget(help, "m_wPrevButton");
		Launch.waitFor(30, () -> (Integer) Launch.field(help, "m_IdxPage") == 9);
		Launch.back();
		Launch.runUntil(MainMenuMode.Instance);
	}

	@Test
	public void aboutShowsVersionLiteAndCredits()
	{
		boot();
		openMenu(4, AboutMode.Instance);
		AboutMode about = AboutMode.Instance;
		Launch.waitFor(30, () -> (Integer) Launch.field(about, "m_State") == 1);
		Window screen = (Window) Launch.field(about, "m_wScreen");
		// The about screen must hang directly under the UI root.
		assertSame(UI.Get(), screen.getParent());
		List<String> texts = new ArrayList<>();
		collectTexts(screen, texts);
		// Passing texts.toString() as the message lists every text collected if the check fails.
		assertTrue(texts.toString(), texts.contains("v1.0 lite"));
		assertTrue(texts.contains("By Jordan Pike"));
		assertTrue(texts.contains("Ian Keller"));
	}

	@Test
	public void adBannerShowsOnTheMenusAndLeavesForPlay() throws InterruptedException
	{
		boot();
		// The banner view is attached later, so the test waits until it can be found.
		Launch.waitFor(30, () -> m_Activity.findViewById(R.id.ad) != null);
		View ad = m_Activity.findViewById(R.id.ad);
		assertSame(m_Activity.findViewById(R.id.MainFrame), ad.getParent());
		// Index 0 is Play, the entry shown after boot. Going on to level loading must detach the
		// banner from its parent.
		tapWidget(MainMenuMode.Instance, "m_ListSubMenus", 0);
		Launch.runUntil(LoadLevelMode.Instance);
		Launch.waitFor(30, () -> ad.getParent() == null);

		// Two requests from the game's thread before the UI thread runs add the banner once.
		Thread game = new Thread(() -> {
			m_Activity.showAdView(true);
			m_Activity.showAdView(true);
		});
		game.start();
		// join makes sure both calls have returned before the wait, so only the UI thread's
		// handling is left to observe.
		game.join();
		Launch.waitFor(30, () -> ad.getParent() != null);
		assertSame(m_Activity.findViewById(R.id.MainFrame), ad.getParent());
	}

	//------------------------------------------------------------------------
	// helpers
	//------------------------------------------------------------------------

	private void boot()
	{
		// Launch.start returns a controller, and get() gives the activity under test.
		m_Activity = Launch.start().get();
		Launch.runUntil(MainMenuMode.Instance);
	}

	private static void openMenu(int index, Mode mode)
	{
		// Starting from Play, index taps on Next bring MENU[index] to the front. Each step waits
		// for the shown name before the next tap.
		for (int step = 0; step < index; ++step)
		{
			tapWidget(MainMenuMode.Instance, "m_wNext");
			int expected = step + 1;
			Launch.waitFor(30, () -> MENU[expected].equals(shownMenu()));
		}
		tapWidget(MainMenuMode.Instance, "m_ListSubMenus", index);
		Launch.runUntil(mode);
	}

	/** Opens Options from the menu and returns its dialog, once shown (another than previous). */
	private static OptionsDialog openOptions(Dialog previous)
	{
		openMenu(2, OptionsMode.Instance);
		// The latest dialog must be an OptionsDialog, must not be previous, and must be showing. A
		// previous of null accepts any.
		Launch.waitFor(30, () -> ShadowDialog.getLatestDialog() instanceof OptionsDialog
			&& ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
		return (OptionsDialog) ShadowDialog.getLatestDialog();
	}

	private static String shownMenu()
	{
		// The name of the first visible button is taken as the shown entry; null when none is
		// visible.
		for (Button button : (Button[]) Launch.field(MainMenuMode.Instance, "m_ListSubMenus"))
			if (button.isVisible())
				return button.getName();
		return null;
	}

	/** A frame drawn into the preview texture holds a unit (counted in the given job field). */
	private static boolean previewDraws(String count)
	{
		// Null slots in m_FreeJobs are skipped. A job counts when it renders the scene to a
		// texture and its count field is above zero.
		for (Object job : (Object[]) Launch.field(Game.Instance.getGraphicsDevice(), "m_FreeJobs"))
			if (job != null && (Boolean) Launch.field(job, "m_bSceneToTexture") && (Integer) Launch.field(job, count) > 0)
				return true;
		return false;
	}

	private static void collectTexts(Window window, List<String> texts)
	{
		// Only a TextWindow contributes its m_Text; every window then recurses into its
		// m_Children.
		Object text = window instanceof com.zalmetra.tanks.ui.TextWindow ? Launch.field(window, "m_Text") : null;
		if (text != null)
			texts.add((String) text);
		for (Object child : (List<?>) Launch.field(window, "m_Children"))
			collectTexts((Window) child, texts);
	}

	/** Taps the middle of a widget held in a field (an element of it when an index is given). */
	private static void tapWidget(Object owner, String field, int... index)
	{
		Object value = Launch.field(owner, field);
		// With an index, the field holds an array and that element is tapped; otherwise the field
		// itself is the window.
		Launch.tap((Window) (index.length > 0 ? ((Object[]) value)[index[0]] : value));
	}
}
