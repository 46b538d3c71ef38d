/*
 * Turns a touch held on this pad into turn and move commands for a player on every update, and
 * draws a thumb-stick sprite that follows the finger. onTouchEvent records whether the pad is
 * pressed and where the latest touch is, and onUpdate reads that shared state each tick. The
 * horizontal distance from the pad's center drives doTurn, and the vertical distance drives
 * doMove. Each is scaled from 0 to 1 past a dead zone. While the pad is not pressed, no command is
 * sent and the stick rests centered.
 */
package com.zalmetra.tanks.ui;

import com.zalmetra.tanks.graphics.SpriteInfo;
import com.zalmetra.tanks.utils.Vector2i;
import com.zalmetra.tanks.world.Player;

public final class GamePad extends SpriteWindow {
    
    /**
     * Pixels on each side of the center, per axis, where a touch sends no command for that axis.
     */
    private static final int DEAD_SPACE = 10;

    /**
     * Set only by a down event inside the pad and cleared by any up event; commands are issued
     * only while it is true.
     */
    private boolean m_bPressed;
    private Vector2i m_vTouch;   // Last touch position.
    private Player m_ThePlayer;  // Player we're controlling.
    private SpriteWindow m_wStick;
    
    public GamePad(Player thePlayer) {
        super("GamePad");

        m_ThePlayer = thePlayer;
        m_vTouch    = new Vector2i();

        // Add the inner stick; it never takes touches itself.
        m_wStick = new SpriteWindow("ThumbStick", SpriteInfo.UI_THUMBSTICK) {
            @Override
            public Window onHitTest(TouchEvent e) {return null;}
        };
        addChild(m_wStick);
    }
    
    public void onUpdate(int tick) {
        Vector2i vPos = getPos();
        // The center is built from getPos(), the same space the stored touch point is compared
        // against.
        int vCenterX = vPos.x + (m_vSize.x>>1);
        int vCenterY = vPos.y + (m_vSize.y>>1);
        Vector2i vStickSize = m_wStick.getSize();

        // Update the stick position based on touch or default.
        if (!m_bPressed) {
            // setPos is used here, while the pressed branch uses setOffset relative to this
            // window.
            m_wStick.setPos(vCenterX - (vStickSize.x>>1), vCenterY - (vStickSize.y>>1));
        }
        else {
            int   dist;
            float fDir;

            // Compute horizontal turn.
            if (m_vTouch.x < vCenterX) {
                // Example: a pad 100 wide has a half-width of 50, so the active range is 40; a
                // touch 30 left of center gives dist 20, fMag 0.5 and a turn of -0.5.
                dist = vCenterX - m_vTouch.x - DEAD_SPACE;
                fDir = -1.0f;
            }
            else {
                dist = m_vTouch.x - vCenterX - DEAD_SPACE;
                fDir =  1.0f;
            }

            if (dist > 0) {
                float fMag;
                // Touches at or past the half-size edge clamp to full strength.
                if (dist >= (m_vSize.x>>1) - DEAD_SPACE) {fMag = 1.0f;}
                else {
                    fMag = (float)dist / ((m_vSize.x>>1) - DEAD_SPACE);
                }
                // No call is made inside the dead zone, so the player gets no zero command.
                m_ThePlayer.doTurn(fMag * fDir);
            }

            // Compute vertical move.
            if (m_vTouch.y > vCenterY) {
                // A touch with a larger y than the center gives a positive move, and a smaller y
                // gives a negative move.
                dist = m_vTouch.y - vCenterY - DEAD_SPACE;
                fDir =  1.0f;
            }
            else {
                dist = vCenterY - m_vTouch.y - DEAD_SPACE;
                fDir = -1.0f;
            }

            if (dist > 0) {
                float fMag;
                if (dist >= (m_vSize.y>>1) - DEAD_SPACE) {fMag = 1.0f;}
                else {
                    fMag = (float)dist / ((m_vSize.y>>1) - DEAD_SPACE);
                }
                m_ThePlayer.doMove(fMag * fDir);
            }
            
            // Update the stick offset. Clip to circle.
            int stickX = m_vTouch.x - vCenterX;
            int stickY = m_vTouch.y - vCenterY;
            // The stick's travel radius is half the pad width minus half the stick width. Example:
            // pad 100, stick 40 gives 30, and a touch at (40,30) from center (magnitude 50) scales
            // by 0.6 to (24,18).
            float fStickMag = (float)Math.sqrt(stickX*stickX + stickY*stickY);
            float fStickMax = (m_vSize.x>>1) - (vStickSize.x>>1);
            if (fStickMag > fStickMax) {
                float fScale = fStickMax / fStickMag;
                // The int times float compound assignment truncates the result toward zero.
                stickX *= fScale;
                stickY *= fScale;
            }
            // The offset is relative to the pad, so it starts from the pad's half-size rather than
            // its position.
            m_wStick.setOffset((m_vSize.x>>1) + stickX - (vStickSize.x>>1),
                               (m_vSize.y>>1) + stickY - (vStickSize.y>>1));
        }
    }
    
    @Override
    public boolean onTouchEvent(TouchEvent e) {
        // While hidden, events are ignored but still reported as handled.
        if (m_bVisible) {
            if (e.type == TouchEvent.TYPE_DOWN) {
                // Only a down event inside the pad starts control; later moves update the point
                // wherever they land.
                if (isInside(e.x, e.y)) {
                    m_bPressed = true;
                    m_vTouch.x = e.x;
                    m_vTouch.y = e.y;
                    // Capturing routes the following move and up events to this pad.
                    UI.Get().captureTouch(e, this);
                }
            }
            else if (e.type == TouchEvent.TYPE_UP) {
                m_bPressed = false;
                // Any up event clears the press and releases the capture.
                UI.Get().captureTouch(e, null);
            }
            else if (e.type == TouchEvent.TYPE_MOVE) {
                m_vTouch.x = e.x;
                m_vTouch.y = e.y;
            }
        }
        // Every event is reported as consumed, whatever its type or state.
        return true;
    }
}
