/*
 * Builds and runs the pause screen, a full-window UI tree with two pages: a map page that shows
 * the level map with an arrow at the player's position, and an objectives page that hosts an
 * ObjectivesWindow. load builds both pages once. onStart attaches the tree to the UI, places the
 * pointer, swaps in the preview camera, pauses audio and then calls switchModes to pick the map
 * page. onUpdate renders according to the current page, and onFinish detaches the tree and
 * restores the saved camera. The shared bottom bar holds Resume and Quit and moves to whichever
 * page switchModes makes active.
 */
package com.zalmetra.tanks.modes;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.missions.Level;
import com.zalmetra.tanks.ui.Button;
import com.zalmetra.tanks.ui.KeyEvent;
import com.zalmetra.tanks.ui.ObjectivesWindow;
import com.zalmetra.tanks.ui.SpriteWindow;
import com.zalmetra.tanks.ui.UI;
import com.zalmetra.tanks.ui.Window;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Camera;

public final class PausedMode extends Mode
{
    /**
     * Set by the constructor to the most recently built instance.
     */
    public static PausedMode Instance;

    private final static int MAP_MODE = 0;
    private final static int OBJECTIVES_MODE = 1;

    private SpriteWindow m_wScreen;
    private SpriteWindow m_wScreenMap;
    private SpriteWindow m_wScreenObj;
    /**
     * Holds Resume and Quit; load never attaches it to a page, and switchModes attaches it each
     * time the page changes.
     */
    private SpriteWindow m_wBottomBar;
    private SpriteWindow m_wMap;
    private SpriteWindow m_wMapPointer;
    private ObjectivesWindow m_wObjectives;
    /**
     * Level passed to onStart; switchModes hands it to the objectives page, so onStart must run
     * before that page is chosen.
     */
    private Level m_Level;
    /**
     * Current page, MAP_MODE or OBJECTIVES_MODE; only switchModes writes it, and onUpdate reads it
     * to choose the render path.
     */
    private int m_Mode;

    @Override
    public void load()
    {
        super.load();
    
        Vector2i vSize = m_TheGame.getGameWindow().getSize();

        m_wScreen = new SpriteWindow("PausedMode");
        {
            m_wScreen.setColor((byte)0, (byte)0, (byte)0, (byte)-1);
            m_wScreen.setSize(vSize);
        }
        m_wScreenMap = new SpriteWindow("Map", SpriteInfo.PAUSE_MENU_BG);
        {
            m_wScreenMap.setColor((byte)-1, (byte)-1, (byte)-1, (byte)-1);
            m_wScreenMap.setSize(vSize);
        }
        // Both pages are children of the root after load; the switchModes call in onStart removes
        // the objectives page.
        m_wScreen.addChild(m_wScreenMap);
        loadMapMode(m_wScreenMap);
        m_wScreenObj = new SpriteWindow("Obj", SpriteInfo.PAUSE_MENU_BG);
        {
            m_wScreenObj.setColor((byte)-1, (byte)-1, (byte)-1, (byte)-1);
            m_wScreenObj.setSize(vSize);
        }
        m_wScreen.addChild(m_wScreenObj);
        loadObjMode(m_wScreenObj);
        
        // Not added to any page here; the first switchModes call places it.
        m_wBottomBar = new SpriteWindow(null, SpriteInfo.PAUSE_MENU_BOTTOM_BAR);
        {
            m_wBottomBar.setOffset(0, 0);
            m_wBottomBar.setSize(vSize.x, m_wBottomBar.getSize().y);
            
            Button wResume = new Button("Resume", SpriteInfo.PAUSE_MENU_RESUME)
            {
                public void onClick()
                {
                    m_TheGame.popMode();
                }
            };
            wResume.centerTo(m_wBottomBar);
            // Centres Resume in the left half of the bar: a 480-wide window and a 100-wide button
            // give x = (240 - 100) >> 1 = 70.
            wResume.setOffset(((vSize.x >> 1) - wResume.getSize().x) >> 1, wResume.getOffset().y);
            m_wBottomBar.addChild(wResume);
        }

        Button wQuit = new Button("Quit", SpriteInfo.PAUSE_MENU_QUIT)
        {
            public void onClick()
            {
                // Saves before leaving, then pops twice: once for this mode and once for the mode
                // beneath it.
                m_TheGame.saveGame();
                m_TheGame.popMode();
                m_TheGame.popMode();
            }
        };
        wQuit.centerTo(m_wBottomBar);
        // Centres Quit in the right half: the same 480-wide window and 100-wide button give 240 +
        // 70 = 310.
        wQuit.setOffset((vSize.x >> 1) + (((vSize.x >> 1) - wQuit.getSize().x) >> 1), wQuit.getOffset().y);
        m_wBottomBar.addChild(wQuit);
    }

    @Override
    public void unload() { }

    public PausedMode(Game theGame)
    {
        super(theGame);
        Instance = this;
    }

    private void loadMapMode(Window wScreen)
    {
        GameWindow wGame = m_TheGame.getGameWindow();
        Vector2i vSize = m_TheGame.getGameWindow().getSize();
        // Display modes not named in the switch keep this 0.0f scale.
        float fMapScale = 0.0f;

        // Small displays shrink the map frame to three quarters, the 800- and 854-wide modes
        // enlarge it by 1.3, and the 480-wide modes use it unscaled.
        switch(wGame.getDisplayMode()) {
        case GameWindow.MODE_320x240:
        case GameWindow.MODE_400x240:
        case GameWindow.MODE_432x240:
            fMapScale = 0.75f;
            break;
        case GameWindow.MODE_480x320:
        case GameWindow.MODE_480x360:
            fMapScale = 1.0f;
            break;
        case GameWindow.MODE_800x480:
        case GameWindow.MODE_854x480:
            fMapScale = 1.3f;
            break;
        }
        
        SpriteWindow wTopBar = new SpriteWindow(null, SpriteInfo.PAUSE_MENU_TOP_BAR);
        wTopBar.setSize(vSize.x, wTopBar.getSize().y);
        // Places the bar at the far y end of the page, its own height below the page size.
        wTopBar.setOffset(0, wScreen.getSize().y - wTopBar.getSize().y);
        wScreen.addChild(wTopBar);
        {
            SpriteWindow wTopTab = new SpriteWindow(null, SpriteInfo.PAUSE_MENU_TOP_BAR_TAB);
            // The tab covers the left half of the bar and marks the map page as the current one.
            wTopTab.setSize(vSize.x >> 1, wTopTab.getSize().y);
            wTopTab.centerTo(0, wTopBar);
            wTopBar.addChild(wTopTab);
            {
                SpriteWindow wMapLabel = new SpriteWindow("Map", SpriteInfo.PAUSE_MENU_MAP);
                wMapLabel.centerTo(wTopTab);
                wTopTab.addChild(wMapLabel);
            }

            Button wObjectivesButton = new Button("Objectives", SpriteInfo.PAUSE_MENU_OBJECTIVES)
            {
                public void onClick()
                {
                    switchModes(OBJECTIVES_MODE);
                }
            };
            // Centres the Objectives button within the right half, using the tab width as the
            // width of that half.
            wObjectivesButton.centerTo((vSize.x >> 1) + ((wTopTab.getSize().x - wObjectivesButton.getSize().x) >> 1), wTopTab);
            wTopBar.addChild(wObjectivesButton);
        }
        
        SpriteWindow wFrame = new SpriteWindow("Frame", SpriteInfo.OBJECTIVE_FRAME);
        // Scaling comes before centring so that the frame is centred at its scaled size.
        wFrame.scale(fMapScale);
        wFrame.centerTo(m_wScreen);
        wScreen.addChild(wFrame);
        {
            m_wMap = new SpriteWindow("PausedMap");
            // The map fills the frame with a 2-pixel border on each side: a 200 by 150 frame gives
            // a 196 by 146 map at offset (2, 2).
            m_wMap.setSize(wFrame.getSize().x - 4, wFrame.getSize().y - 4);
            m_wMap.setOffset(2, 2);
            wFrame.addChild(m_wMap);
            {
                // The pointer is a child of the map, so the offset onStart gives it is measured
                // within the map.
                m_wMapPointer = new SpriteWindow("Pointer", SpriteInfo.PAUSE_MENU_ARROW);
                m_wMapPointer.setColor((byte)0, (byte)0, (byte)-1, (byte)-1);
                m_wMap.addChild(m_wMapPointer);
            }

        }
    }

    private void loadObjMode(Window wScreen)
    {
        Vector2i vSize = wScreen.getSize();

        SpriteWindow wTopBar = new SpriteWindow("Obj.TopBar", SpriteInfo.PAUSE_MENU_TOP_BAR);
        wTopBar.setOffset(0, wScreen.getSize().y - wTopBar.getSize().y);
        wScreen.addChild(wTopBar);
        {
            SpriteWindow wTopTab = new SpriteWindow("Obj.TopTab", SpriteInfo.PAUSE_MENU_TOP_BAR_TAB);
            // On the objectives page the tab sits in the right half, and the Map button is centred
            // in the left half.
            wTopTab.centerTo(vSize.x >> 1, wTopBar);
            wTopBar.addChild(wTopTab);
            {
                SpriteWindow wObjectivesLabel = new SpriteWindow("Objectives", SpriteInfo.PAUSE_MENU_OBJECTIVES);
                wObjectivesLabel.centerTo(wTopTab);
                wTopTab.addChild(wObjectivesLabel);
            }
            
            Button wMapButton = new Button("MapButton", SpriteInfo.PAUSE_MENU_MAP)
            {
                public void onClick()
                {
                    switchModes(MAP_MODE);
                }
            };
            wMapButton.centerTo((wTopTab.getSize().x - wMapButton.getSize().x) >> 1, wTopTab);
            wTopBar.addChild(wMapButton);
        }
        
        m_wObjectives = new ObjectivesWindow(m_TheGame);
        m_wObjectives.setSize(vSize);
        wScreen.addChild(m_wObjectives);
    }
    
    private void switchModes(int mode)
    {
        // Swaps the active page under the root and moves the bottom bar onto it.
        m_Mode = mode;
        if (m_Mode == MAP_MODE)
        {
            m_wScreen.addChild(m_wScreenMap);
            m_wScreen.removeChild(m_wScreenObj);
            m_wScreenMap.addChild(m_wBottomBar);
        }
        else
        {
            m_wScreen.addChild(m_wScreenObj);
            m_wScreen.removeChild(m_wScreenMap);
            m_wScreenObj.addChild(m_wBottomBar);
            // Restarts the objectives window with the current level on every switch to this page.
            m_wObjectives.start(m_Level);
        }
    }
    
    public void onStart(Object arg)
    {
        UI.Get().addChild(m_wScreen);

        // arg must be the Level being played; the cast throws for any other type.
        m_Level = (Level)arg;
        m_wMap.setTexture(m_Level.getMapTexture());

        //
        // Figure out player position and set pointer at this position
        //
        float mLocal[] = GameMode.Instance.getPlayer().getLocal().getArray();
        Vector2i vSize = m_wMap.getSize();
        // Scales elements 12 and 13 of the player's local matrix into map pixels: a 196-wide map
        // and a value of 1024 give 196 * 0.5 = 98, then half the pointer width is taken off so
        // that the arrow is centred there.
        int xOffset = (int)(vSize.x * (mLocal[12] / 2048.0f));
        int yOffset = (int)(vSize.y * (mLocal[13] / 2048.0f));
        m_wMapPointer.setOffset(xOffset - (m_wMapPointer.getSize().x >> 1), yOffset - (m_wMapPointer.getSize().y >> 1));
        // Turns the arrow by the same matrix so that it matches the player's orientation.
        m_wMapPointer.rotateLocal(mLocal);

        // Prepare the camera
        m_PreviousCamera = Camera.GetActive();
        // The active camera is saved on the previous line, before this switch, so that onFinish
        // can restore it.
        Camera.MakeActive(m_PreviewCamera);
        m_PreviewCamera.setLocal(BuildingPreviewCamera.getTransform());
        // The screen always opens on the map page, which gets the bottom bar.
        switchModes(MAP_MODE);
        m_TheGame.getAudioEngine().pauseAll(true);
    }

    public void onFinish()
    {
        UI.Get().removeChild(m_wScreen);
        Camera.MakeActive(m_PreviousCamera);
    }

    public boolean onUpdate(int tick)
    {
        // Both pages push one render job per tick built from the active camera, which is the
        // preview camera while paused.
        Camera camera = Camera.GetActive();
        GraphicsDevice gd = m_TheGame.getGraphicsDevice();
        RenderJob rJob = gd.allocateJob();
        UI ui = UI.Get();

        switch(m_Mode) {
        case MAP_MODE:
            rJob.begin(tick, true);
            rJob.pushCamera(camera);
            ui.onRender(rJob);
            gd.pushJob(rJob);
            // The map page only draws the UI and then yields the thread.
            Thread.yield();
            break;
        case OBJECTIVES_MODE:
            // The objectives page advances the camera and renders the scene into a texture with
            // the preview viewport, clear color, sun direction and ambient before the UI, and
            // yields only once the objectives window reports that it is done.
            camera.onUpdate(tick);
            
            rJob.begin(tick, true);
            rJob.enableEntities(true);
            rJob.pushSceneToTexture(m_vPreviewViewport);
            rJob.pushCamera(camera);
            rJob.pushClearColor(m_vPreviewClearColor);
            rJob.pushSunDir(m_vPreviewSunDir);
            rJob.pushSceneAmbient(m_vSceneAmbient);
            ui.onRender(rJob);
            gd.pushJob(rJob);
            if (m_wObjectives.isDone()) Thread.yield();
            break;
        }
        
        // Returns true on every tick, whichever page is showing.
        return true;
    }

    public void onKeyEvent(KeyEvent event)
    {
        switch(event.keycode) {
        // Escape leaves the pause screen the same way Resume does.
        case KeyEvent.KEY_ESCAPE:
            m_TheGame.popMode();
            break;
        }
    }
}
