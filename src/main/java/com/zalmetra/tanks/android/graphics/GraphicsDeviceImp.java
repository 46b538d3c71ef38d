/*
 * Sets up the EGL display, window surface and GL context for the game view on Android, and syncs
 * with native rendering each frame. create stores the view that supplies the surface holder, so it
 * must run before createContext. createContext scores every EGL config and tries the best one. If
 * the surface, context or make-current step fails, it marks that config and retries with the next
 * best until a context is current. The chosen config, surface, context and GL interface are kept
 * in fields inherited from GraphicsDevice.
 */
package com.zalmetra.tanks.android.graphics;

import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.android.ui.GameView;
import com.zalmetra.tanks.graphics.GraphicsDevice;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Debug;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GraphicsDeviceImp extends GraphicsDevice
{
    /**
     * The window cast to GameView in create; its surface holder is the native window for both
     * eglCreateWindowSurface and eglWaitNative.
     */
    private GameView m_GameView;

	public void create(GameWindow gameWindow)
	{
		super.create(gameWindow);
		
		// The cast throws ClassCastException if the window passed in is not a GameView.
		m_GameView = (GameView) gameWindow;
	}

	public void destroy()
	{
		super.destroy();
		
		m_GameView = null;
	}

	protected void createContext()
	{
		// Base setup runs first, then the EGL fields it leaves to this subclass are filled in.
		super.createContext();
		
		m_EGL = (EGL10) EGLContext.getEGL();
		m_Display = m_EGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		int[] curGLVersion = new int[2];
		// A failed initialize is only logged, and setup goes on.
		if (false == m_EGL.eglInitialize(m_Display, curGLVersion))
			Debug.Println("EGL.eglInitialize:" + getEGLError());
		
		dumpDeviceCaps();

		Debug.Println("GraphicsDeviceImp.load: EGL created.");
		
		int[] numConfigs = new int[1];
		// The first call passes a null array only to learn how many configs exist; the second call
		// fills an array of that size.
		if (false == m_EGL.eglGetConfigs(m_Display, null, 0, numConfigs))
		{
			Assert.RIP("eglGetConfigs: " + getEGLError());
		}
		
		EGLConfig[] allConfigs = new EGLConfig[numConfigs[0]];
		m_EGL.eglGetConfigs(m_Display, allConfigs, allConfigs.length, numConfigs);

		// Marks configs ruled out by a hard requirement or a failed surface, context or make-current,
		// so later passes skip them.
		boolean[] bSkipConfig = new boolean[numConfigs[0]];
		
		// One-element buffer reused for every attribute query below.
		int[] atrribValue = new int[1];
		m_Config = null;
		// The retry loop ends only once this holds a real context, so it starts cleared.
		m_Context = EGL10.EGL_NO_CONTEXT;
		m_Surface = EGL10.EGL_NO_SURFACE;
		
		do
		{
			int bestConfig = -1;
			// Starts far below any reachable score so that any config not skipped can win. The
			// worst total the checks below can give is -620 (-50 buffer, -25 pbuffer, -25 stencil,
			// -10 samples, -10 sample buffers, -500 slow).
			int bestScore = -10000;
			for (int index = 0; index < numConfigs[0]; ++index)
			{
				if (bSkipConfig[index])
					continue;
				
				EGLConfig config = allConfigs[index];
				// Worked example: a 16-bit buffer (+50), 5/6/5 colour (+30) and 16-bit depth (+25)
				// on a window-only, non-slow config with no stencil or multisampling scores 105. A
				// 32-bit 8/8/8 config with 24-bit depth scores only 30.
				int score = 0;

				// Prioritize configs based on bit depth of color buffer
				//
				m_EGL.eglGetConfigAttrib(m_Display,
					                     config, 
					                     EGL10.EGL_BUFFER_SIZE, 
					                     atrribValue);
				// Buffers deeper than 16 bits neither gain nor lose points here.
				if (atrribValue[0] == 16)
					score += 50;
				else if (atrribValue[0] < 16)
					score -= 50;
				else if (atrribValue[0] == 0)
				{
					bSkipConfig[index] = true;
					continue;
				}

				// Prioritize configs based on bit depth of red colour mask
				//
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
						                 EGL10.EGL_RED_SIZE, 
						                 atrribValue);
				if (atrribValue[0] >= 5)
					score += 10;
				else if (atrribValue[0] == 0)
				{
					bSkipConfig[index] = true;
					continue;
				}

				// Prioritize configs based on bit depth of green colour mask
				//
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
						                 EGL10.EGL_GREEN_SIZE, 
						                 atrribValue);
				if (atrribValue[0] >= 6)
					score += 10;
				else if (atrribValue[0] == 0)
				{
					bSkipConfig[index] = true;
					continue;
				}

				// Prioritize configs based on bit depth of blue colour mask
				//
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
						                 EGL10.EGL_BLUE_SIZE, 
						                 atrribValue);
				if (atrribValue[0] >= 5)
					score += 10;
				else if (atrribValue[0] == 0)
				{
					bSkipConfig[index] = true;
					continue;
				}

				// Prioritize configs based on bit depth of depth buffer
				//
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
						                 EGL10.EGL_DEPTH_SIZE, 
						                 atrribValue);
				if (atrribValue[0] == 16)
					score += 25;
				else if (atrribValue[0] == 0)
				{
					bSkipConfig[index] = true;
					continue;
				}

				// Require window surfaces, prefer configs without pbuffer support
				//
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
	                                     EGL10.EGL_SURFACE_TYPE, 
						                 atrribValue);
				// Configs that cannot back a window surface are ruled out for every later pass.
				if ((atrribValue[0] & EGL10.EGL_WINDOW_BIT) == 0)
				{
					bSkipConfig[index] = true;
					continue;
				}
				if ((atrribValue[0] & EGL10.EGL_PBUFFER_BIT) != 0)
					score -= 25;

				// Smaller is better in the following cases:
				//
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
						                 EGL10.EGL_STENCIL_SIZE, 
						                 atrribValue);
				if (atrribValue[0] > 0)
					score -= 25;
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
						                 EGL10.EGL_SAMPLES, 
						                 atrribValue);
				if (atrribValue[0] > 0)
					score -= 10;
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
						                 EGL10.EGL_SAMPLE_BUFFERS, 
						                 atrribValue);
				if (atrribValue[0] > 0)
					score -= 10;

				// Strongly avoid slow configs
				//
				m_EGL.eglGetConfigAttrib(m_Display,
						                 config, 
						                 EGL10.EGL_CONFIG_CAVEAT, 
						                 atrribValue);
				if (atrribValue[0] == EGL10.EGL_SLOW_CONFIG)
					score -= 500;

				// The strict comparison keeps the earliest config on ties.
				if (score > bestScore)
				{
					bestScore = score;
					bestConfig = index;
				}
			}
			
			// Reached when no configs exist or every one has been skipped.
			if (bestConfig == -1)
			{
				Assert.RIP("Failed to create OpenGL context!");
			}
			
			m_Config = allConfigs[bestConfig];
			// The view's SurfaceHolder is passed as the native window.
			m_Surface = m_EGL.eglCreateWindowSurface(
			                    m_Display, m_Config, m_GameView.getHolder(), null);
			if (m_Surface != EGL10.EGL_NO_SURFACE)
			{
				m_Context = m_EGL.eglCreateContext(m_Display, 
						                             m_Config, 
						                             EGL10.EGL_NO_CONTEXT, 
						                             null);
				if (m_Context != EGL10.EGL_NO_CONTEXT)
				{
					if (false == m_EGL.eglMakeCurrent(
							         m_Display, m_Surface, m_Surface, m_Context))
					{
						Debug.Println("EGL.eglMakeCurrent:" + getEGLError());
						// Unbinds before destroying, then clears the fields so the loop condition
						// sees no context and the next best config is tried.
						m_EGL.eglMakeCurrent(m_Display, 
				                             EGL10.EGL_NO_SURFACE, 
				                             EGL10.EGL_NO_SURFACE, 
				                             EGL10.EGL_NO_CONTEXT);
						m_EGL.eglDestroyContext(m_Display, m_Context);
						m_EGL.eglDestroySurface(m_Display, m_Surface);
						m_Context = EGL10.EGL_NO_CONTEXT;
						m_Surface = EGL10.EGL_NO_SURFACE;
						bSkipConfig[bestConfig] = true;
					}
				}
				else
				{
					Debug.Println("EGL.eglCreateContext:" + getEGLError());
					// The surface made for this config is released before the next one is tried.
					m_EGL.eglDestroySurface(m_Display, m_Surface);
					m_Surface = EGL10.EGL_NO_SURFACE;
					bSkipConfig[bestConfig] = true;
				}
			}
			else
			{
				Debug.Println("EGL.eglCreateWindowSurface:" + getEGLError());
				bSkipConfig[bestConfig] = true;
			}
		} 
		while (m_Context == EGL10.EGL_NO_CONTEXT);

		Debug.Println("GraphicsDeviceImp.load: config chosen.");
		dumpConfig(m_Config);
		
		// The GL interface is taken only after the context has been made current.
		m_GL = (GL10) m_Context.getGL();
		dumpContextInfo();
	}

	protected void onRenderBegin()
	{
		super.onRenderBegin();

		// Waits for native drawing on the view's surface to finish before the frame's GL calls; a
		// failure is only logged.
		if (false == m_EGL.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, m_GameView.getHolder()))
		{
			Debug.Println(getEGLError());
		}
	
	}
}
