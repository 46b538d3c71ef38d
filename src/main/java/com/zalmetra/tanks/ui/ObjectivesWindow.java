/*
 * Runs a pre-mission briefing that steps through a level's mission text lines one at a time in a
 * briefing text window. When a line has an objective entity, it shows a frame holding a
 * scene-textured image and renders that entity rotating, with the text wrapped beside the frame.
 * start resets state and loads the first line. onRender drives the briefing's update and calls
 * nextLine whenever a line finishes, so the briefing advances only while rendered. Layout values
 * are chosen from the display mode in the constructor.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.Game;
import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.graphics.RenderJob;
import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.missions.Level;
import com.zalmetra.tanks.modes.Mode;
import com.zalmetra.tanks.utils.MathUtils;
import com.zalmetra.tanks.world.Camera;
import com.zalmetra.tanks.world.Entity;

import net.rim.device.api.math.Matrix4f;

/** Manages mission objectives briefing prior to mission start. */
public class ObjectivesWindow extends Window {

    private Game  m_TheGame;
    private Level m_Level;
    /**
     * The index of the current line: -1 before the first, and equal to the line count once all are
     * shown.
     */
    private int   m_MissionLine;
    private BriefingWindow m_wBriefing;
    private SpriteWindow m_wObjective;
    private Entity       m_Entity;
    private Matrix4f     m_mEntity;
    /**
     * Degrees, advanced 0.4 per render and wrapped below 360.
     */
    private float        m_fRotEntity;

    // Display parameters chosen from the display mode.
    private Font m_Font;
    private int  m_FramePosX;
    private int  m_FrameOffsetY;
    private int  m_TextTopPosY;
    private int  m_TextLeftMargin;
    private int  m_TextRightMargin;

    public ObjectivesWindow(Game theGame) {
        super("ObjectivesWindow");

        m_TheGame = theGame;

        GameWindow gameWindow = m_TheGame.getGameWindow();
        // For a display mode not listed, the scale stays 0 and the layout fields stay 0.
        float fObjFrameScale = 0.0f;
        m_Font = m_TheGame.getFont(Game.FONT_BODY_TEXT);

        switch (gameWindow.getDisplayMode()) {
        case GameWindow.MODE_320x240:
            m_FramePosX           = 150;
            m_FrameOffsetY        =   0;
            m_TextTopPosY         = 200;
            m_TextLeftMargin      =  10;
            m_TextRightMargin     =  20;
            fObjFrameScale        = 0.65f;
            break;
        case GameWindow.MODE_400x240:
        case GameWindow.MODE_432x240:
            m_FramePosX           = 225;
            m_FrameOffsetY        =   0;
            m_TextTopPosY         = 200;
            m_TextLeftMargin      =  10;
            m_TextRightMargin     =  20;
            fObjFrameScale        = 0.7f;
            break;
        case GameWindow.MODE_480x320:
            m_FramePosX           = 225;
            m_FrameOffsetY        =   0;
            m_TextTopPosY         = 290;
            m_TextLeftMargin      =  10;
            m_TextRightMargin     =  20;
            fObjFrameScale        = 0.9f;
            break;
        case GameWindow.MODE_480x360:
            m_FramePosX           = 225;
            m_FrameOffsetY        =   0;
            m_TextTopPosY         = 300;
            m_TextLeftMargin      =  10;
            m_TextRightMargin     =  20;
            fObjFrameScale        = 1.0f;
            break;
        case GameWindow.MODE_800x480:
        case GameWindow.MODE_854x480:
            m_FramePosX           = 470;
            m_FrameOffsetY        =   0;
            m_TextTopPosY         = 300;
            m_TextLeftMargin      = 100;
            m_TextRightMargin     =  20;
            fObjFrameScale        = 1.3f;
            break;
        default:
            break;
        }

        m_wBriefing = new BriefingWindow("Briefing");
        m_wBriefing.setFont(m_Font);
        m_wBriefing.setJustify(TextWindow.JUSTIFY_LEFT);
        m_wBriefing.setOffset(m_TextLeftMargin, 0);
        m_wBriefing.setTicksPerChar(0);
        m_wBriefing.setTicksDelayEnd(90);
        addChild(m_wBriefing);

        m_wObjective = new SpriteWindow("Frame", SpriteInfo.OBJECTIVE_FRAME);
        m_wObjective.scale(fObjFrameScale);
        addChild(m_wObjective);

        SpriteWindow wImage = new SpriteWindow("Image");
        wImage.setTexture(GraphicsDevice.Scene3DTexture);
        wImage.setOffset(2, 2);
        // The image is inset 2 pixels on each side inside the frame, using the frame size after
        // scaling, so the scale must be applied first.
        wImage.setSize(m_wObjective.getSize().x - 4, m_wObjective.getSize().y - 4);
        m_wObjective.addChild(wImage);

        m_mEntity    = new Matrix4f();
        m_fRotEntity = 0.0f;
    }

    private void nextLine() {
        // Done when we reach one over last line.
        m_MissionLine++;
        // Past the last line nothing changes, and the finished briefing lets isDone return true.
        if (m_MissionLine < m_Level.getNumMissionText()) {

            // Change the active entity based on mission line.
            Entity newEntity = m_Level.getObjectiveEntity(m_MissionLine);
            // When consecutive lines have the same entity, its rotation continues.
            if (newEntity != m_Entity) {

                // Discard previous, load new.
                m_Entity = newEntity;
                m_fRotEntity = 0.0f;
                if (m_Entity != null) {
                    // The new entity is drawn without a shadow, at the preview transform.
                    m_Entity.clearFlags(Entity.FLAG_RENDER_SHADOW);
                    m_Entity.setLocal(Mode.BuildingPreviewPos.getTransform());
                }
            }

            // Restart briefing on new text.
            m_wBriefing.setText(m_Level.getMissionText(m_MissionLine));

            // Display and reposition based on our scene.
            if (m_Entity == null) {
                m_wObjective.show(false);
                // Without an entity, the text spans the full width minus the margins and its
                // bottom sits at m_TextTopPosY. Example: mode 480x320 and text 60 high give a y
                // offset of 230. The text is set first so its size reflects the new line.
                m_wBriefing.setLineBreak(getSize().x - m_TextLeftMargin - m_TextRightMargin);
                m_wBriefing.setOffset(m_TextLeftMargin, m_TextTopPosY - m_wBriefing.getSize().y);
            }
            else {

                // Make sure camera is locked on the entity.
                Camera.GetActive().focusOn(m_Entity, 0.0f);

                // Reposition the text left of the objective.
                m_wObjective.show(true);
                m_wBriefing.setLineBreak(m_FramePosX - m_TextLeftMargin - m_TextRightMargin);
                // With an entity, the text wraps at the frame's x and its bottom lines up with the
                // frame's bottom.
                m_wBriefing.setOffset(m_TextLeftMargin, m_wObjective.getOffset().y + m_wObjective.getSize().y - m_wBriefing.getSize().y);
            }

            // Fire the whole baby up.
            m_wBriefing.reset();
        }
    }

    /** Starts the briefing.
    * @param level Level providing the mission text. */
    public void start(Level level) {
        // Abort any previous briefing.
        m_Level = level;
        m_MissionLine = -1;
        m_Entity  = null;
        m_fRotEntity = 0.0f;

        // Load first line.
        nextLine();
    }

    /** Briefing is done displaying. */
    public boolean isDone() {
        // A level must be set through start first; both the current text and all lines must be
        // finished.
        return m_wBriefing.isDone() && (m_MissionLine >= m_Level.getNumMissionText());
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        // Re-centers the frame about m_FramePosX relative to this window, then shifts it down by
        // m_FrameOffsetY.
        m_wObjective.centerTo(m_FramePosX, this);
        m_wObjective.setOffset(m_wObjective.getOffset().x, 
                               m_wObjective.getOffset().y + m_FrameOffsetY);
    }

    /** Processes a potential touch event from player. */
    @Override
    public Window onHitTest(TouchEvent e) {

        // Nothing is hit while hidden.
        if (!m_bVisible) return null;

        // Test children.
        if (!m_Children.isEmpty()) {
            // Children are tested from the last added to the first; the window itself is never the
            // target.
            for (int index = m_Children.size() - 1; index >= 0; index--) {
                Window child = (Window)m_Children.elementAt(index);
                Window target = child.onHitTest(e);
                if (target != null) return target;
            }
        }
        return null;
    }

    /** Renders the window and the rotating objective entity. */
    @Override
    public void onRender(RenderJob rJob) {
        if (m_bVisible) {

            // Advance to the next line when the current one is done.
            m_wBriefing.onUpdate(rJob.m_Tick);
            if (m_wBriefing.isDone()) {
                nextLine();
            }

            // Render current entity on top of the objective frame.
            if (m_Entity != null) {

                // Keep rotating entity.
                m_fRotEntity += 0.4f;
                if (m_fRotEntity >= 360.0f) m_fRotEntity -= 360.0f;
                // The matrix is rebuilt each frame from the rotation and the preview transform, so
                // no error builds up.
                Matrix4f.createRotationZ(MathUtils.ToRadians(m_fRotEntity), m_mEntity);
                Matrix4f.multiply(Mode.BuildingPreviewPos.getTransform(), m_mEntity, m_mEntity);
                m_Entity.setLocal(m_mEntity);
                // The entity is drawn before the children, so the frame and the text render after
                // it.
                m_Entity.onRender(rJob);
            }
            super.onRender(rJob);
        }
    }
}
