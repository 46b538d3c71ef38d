/*
 * Shows the play menu. On start the active camera moves to the "camera_play" world flag. Once that
 * move ends, the screen is added to the UI and, if a saved game exists, a two-button menu offers a
 * new game or a resume; if none exists, this mode pops itself and starts a survival game at once.
 * m_State controls the flow: during the move only the world is rendered and navigation events are
 * ignored, and afterwards the menu is rendered and takes clicks and focus moves.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.ui.Button;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.NavigationEvent;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.World;
import com.zalmetra.tanks.world.WorldFlag;

public final class PlayGameMode extends Mode
{
    public static PlayGameMode Instance;

    final static int STATE_CAMERA_TRANSITION = 0;
    final static int STATE_SHOWING = 1;
    
    /**
     * Root of the menu UI; it is added to the UI only when the camera move ends, and onFinish
     * removes it.
     */
    private SpriteWindow m_wScreen;

    //
    // Root menu
    //
    private class Menu
    {
        /**
         * Frame that holds the buttons, the buttons in focus order, and the index of the focused
         * button; idxFocus starts at 0, which matches the focus that finish gives to button 0.
         */
        Window wFrame;
        Button[] wButtons;
        int idxFocus;
        
        void finish()
        {
            // Stacks the buttons with equal gaps: a 240-high frame and two 40-high buttons give
            // space = (240 - 80) / 3 = 53, so the last button sits at y 53 and button 0 at 53 + 40
            // + 53 = 146; laying out from the last index gives button 0 the largest y.
            int height = 0;
            for (int idxButton = 0; idxButton < wButtons.length; idxButton++)
                height += wButtons[idxButton].getSize().y;

            int space = (wFrame.getSize().y - height) / (wButtons.length + 1);
            int posy = space;
            for (int idxButton = wButtons.length - 1; idxButton >= 0; idxButton--)
            {
                wButtons[idxButton].centerTo(wFrame, posy);
                posy += wButtons[idxButton].getSize().y + space;
            }
            for (int idxButton = 0; idxButton < wButtons.length; idxButton++)
                wFrame.addChild(wButtons[idxButton]);
            
            // Needs at least one button; focus starts on button 0.
            wButtons[0].changeState(Button.STATE_FOCUS);
            m_wScreen.addChild(wFrame);
        }

        void show(boolean bShow)
        {
            wFrame.show(bShow);
        }
        boolean isVisible()
        {
            return wFrame.isVisible();
        }
        
        void onClick()
        {
            // Forwards the click to whichever button has focus.
            wButtons[idxFocus].onClick();
        }
        
        void onTab(int dir)
        {
            // Moves focus by dir and clamps it to the ends without wrapping: with two buttons,
            // focus 1 and dir 1 stays at 1. Each button then gets the focus or the normal state.
            idxFocus += dir;
            if (idxFocus < 0) idxFocus = 0;
            else if (idxFocus >= wButtons.length) idxFocus = wButtons.length - 1;
            for (int idxButton = 0; idxButton < wButtons.length; idxButton++)
                wButtons[idxButton].changeState((idxButton == idxFocus) ? Button.STATE_FOCUS : Button.STATE_NORMAL);
        }
    }
    private Menu m_ResumeMenu;
    private int m_State;
    
    @Override
    public void load()
    {
        GameWindow wGame = m_TheGame.getGameWindow();
        Vector2i vSize = wGame.getSize();

        m_wScreen = new SpriteWindow("PlayGameScreen", SpriteInfo.SCREEN_BACKGROUND);
        {
            m_wScreen.setColor((byte)-32, (byte)-32, (byte)-32, (byte)-1);
            m_wScreen.setSize(vSize);
        }
        
        //
        // - If a game is currently going on, let the player pick between resuming or starting a new game
        // - If no saved game file exists, just pop ourselves and go directly to "New Mission" mode
        //
        m_ResumeMenu = new Menu();
        {
            m_ResumeMenu.wButtons = new Button[2];
            m_ResumeMenu.wFrame = new Window("ResumeMenu");
            m_ResumeMenu.wFrame.setSize(vSize);
            
            // A new game discards the saved game, then pops this mode and starts in survival.
            m_ResumeMenu.wButtons[0] = new Button("New", SpriteInfo.PLAY_MENU_NEWGAME)
            {
                public void onClick()
                {
                    m_TheGame.clearSaveGame();
                    m_ResumeMenu.show(false);
                    m_TheGame.popMode();
                    m_TheGame.newGame(GameMode.DIFFICULTY_SURVIVAL);
                }
            };
            m_ResumeMenu.wButtons[1] = new Button("Resume", SpriteInfo.PLAY_MENU_RESUMEGAME)
            {
                public void onClick()
                {
                    // Resume pops this mode and continues from the saved game.
                    m_TheGame.popMode();
                    m_TheGame.resumeGame();
                }
            };
            // Lays out the two buttons and adds the frame to the screen, which is not yet in the
            // UI at this point.
            m_ResumeMenu.finish();
        }
    }

    @Override
    public void unload() { }

    public PlayGameMode(Game theGame)
    {
        super(theGame);
        Instance = this;
    }

    public void onStart(Object arg)
    {
        //
        // Always start at the "Play Game" camera
        //
        WorldFlag startFlag = World.Instance.findWorldFlag("camera_play");
        Camera camera = Camera.GetActive();
        camera.setTransition(startFlag.getTransform());
        // Hides the menu until the camera arrives; onUpdate shows it.
        m_ResumeMenu.show(false);
        m_State = STATE_CAMERA_TRANSITION;
    }

    public void onFinish()
    {
        UI.Get().removeChild(m_wScreen);
    }

    public boolean onUpdate(int tick)
    {
        Camera camera = Camera.GetActive();

        //
        // Always update the camera
        //
        camera.onUpdate(tick);

        switch(m_State) {
        case STATE_CAMERA_TRANSITION:
            // While the camera is still moving, only the world is rendered.
            if (camera.isTransitioning())
                renderMenuWorld(tick);
            else
            {
                UI ui = UI.Get();
                // Runs once, because the state change below keeps this branch from adding the
                // screen again.
                ui.addChild(m_wScreen);

                m_State = STATE_SHOWING;
                if (m_TheGame.hasSaveGame())
                    m_ResumeMenu.show(true);
                else
                {
                    // Skip the dialog and proceed with a new game
                    m_TheGame.popMode();
                    m_TheGame.newGame(GameMode.DIFFICULTY_SURVIVAL);
                }
                // The menu is rendered in the same tick as the switch, even on the no-save path
                // after popMode.
                renderMenu(tick);
            }
            break;
        case STATE_SHOWING:
            renderMenu(tick);
            break;
        }
        return true;
    }

    public void onKeyEvent(KeyEvent event)
    {
        switch(event.keycode) {
        case KeyEvent.KEY_ESCAPE:
            m_TheGame.popMode();
            break;
        }
    }
    
    public void onNavEvent(NavigationEvent event)
    {
        // The menu takes navigation only once it shows.
        if (m_State != STATE_SHOWING)
            return;
        if (event.bClick)
            m_ResumeMenu.onClick();
        else
            m_ResumeMenu.onTab(event.dy);
    }
}
