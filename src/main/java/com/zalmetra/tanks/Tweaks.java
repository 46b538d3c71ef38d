/*
 * Debug and tuning switches the game reads, covering FPS display, turbo, level skipping, which
 * render passes run and the fog range.
 */
package com.zalmetra.tanks;

//
// Game tweaks interface
//
public interface Tweaks {

   public void clearSkipLevel();
   
   public boolean isShowFPS();
   public boolean isTurbo();
   public boolean isSkipLevel();
   
   public boolean isRenderWorld();
   public boolean isRenderEffects();
   public boolean isRenderEntities();
   public boolean isRenderGridCells();

   public boolean isFogEnabled();
   public int getFogStart();
   public int getFogEnd();

}
