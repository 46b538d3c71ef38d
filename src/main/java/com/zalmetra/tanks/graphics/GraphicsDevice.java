/*
 * Drives an OpenGL ES 1.x device through EGL and runs all GL work on its own render thread. Game
 * code takes a RenderJob from a pool of three with allocateJob, hands it over with pushJob into a
 * single slot, and the render thread's run loop takes it with popJob, calls render with the GL
 * handle, then returns it with freeJob. onAttachSurface starts a fresh render thread. That thread
 * calls createContext, loadDefaultStates and reloadTextures before looping, and destroyContext
 * after the loop ends. Uploaded textures are kept in a list, so that after a context is torn down
 * they can be marked unloaded and uploaded again into the next one.
 */
package com.zalmetra.tanks.graphics;

import com.zalmetra.tanks.GameWindow;
import com.zalmetra.tanks.Platform;
import com.zalmetra.tanks.utils.Assert;
import com.zalmetra.tanks.utils.Debug;
import com.zalmetra.tanks.utils.Vector2i;

import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

// TODO: GraphicsDevice is very difficult to subclass, redo this to make it easier.
public class GraphicsDevice implements Runnable {

	private static final float MATERIAL_SHININESS = 96.0f;
	/**
	 * Size of the job pool; waitIdle treats the pool as idle only when all of these jobs are back
	 * in m_FreeJobs.
	 */
	private static final int   MAX_RENDER_JOBS = 3;
	/**
	 * RGBA colour arrays passed with offset 0 to glLightfv, glLightModelfv and glMaterialfv in
	 * loadDefaultStates.
	 */
	private static final float[] LIGHT0_AMBIENT = new float[] {0.0f,0.0f,0.0f,1.0f};
	private static final float[] LIGHT0_DIFFUSE = new float[] {1.0f,1.0f,1.0f,1.0f};
	private static final float[] LIGHT_MODEL_AMBIENT = new float[] {0.4f,0.4f,0.4f,1.0f};
	private static final float[] MATERIAL_AMBIENT = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
	private static final float[] MATERIAL_DIFFUSE = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
	private static final float[] MATERIAL_SPECULAR= new float[] {1.0f, 1.0f, 1.0f, 1.0f};

	/**
	 * m_CountFPS counts frames swapped since m_TimeFPS, and onRenderEnd turns them into m_FPS.
	 */
	private int m_FPS;
	private int m_CountFPS;
	private long m_TimeFPS;

	protected EGL10 m_EGL;
	protected EGLDisplay m_Display;
	protected EGLConfig m_Config;
	protected EGLContext m_Context;
	protected EGLSurface m_Surface;
	protected GL10 m_GL;
	protected GameWindow m_GameWindow;
	protected int[] m_vViewport;
	/**
	 * Column-major 4x4 orthographic matrix filled in loadDefaultStates and loaded by activate2D.
	 */
	protected float[] m_mOrtho;
	/**
	 * Textures registered by uploadTexture and removed by deleteTexture; destroyContext and
	 * reloadTextures walk this list.
	 */
	protected Vector m_vecTextures;
	private Thread m_RenderThread;
	/**
	 * Set by killRenderThread and checked by the run loop before each popJob.
	 */
	private boolean m_bKillRenderThread;
	/**
	 * Stack of idle jobs; m_NumFreeJobs is both the count and the index one past the top.
	 */
	private RenderJob[] m_FreeJobs;
	private int m_NumFreeJobs;
	/**
	 * One-slot handoff between pushJob and popJob; non-null means a job is waiting to be rendered.
	 */
	private RenderJob m_NextJob;
	/**
	 * Created in create; loadDefaultStates gives it a GL texture name and filter settings on every
	 * new context.
	 */
	public static Texture Scene3DTexture;

	/**
	 * Must run before onAttachSurface, because the render thread uses the viewport, the texture
	 * list and the job pool. The viewport takes the window size at this moment, so an 800x480
	 * window gives {0, 0, 800, 480}.
	 */
	public void create(GameWindow gameWindow) {
		Debug.Println("GraphicsDevice.create:");
		m_GameWindow = gameWindow;
		m_vecTextures = new Vector(50);
		m_vViewport = new int[4];
		m_mOrtho = new float[4*4];
		Vector2i vSize = m_GameWindow.getSize();
		m_vViewport[0] = 0;
		m_vViewport[1] = 0;
		m_vViewport[2] = vSize.x;
		m_vViewport[3] = vSize.y;
		Scene3DTexture = new Texture();
		m_FreeJobs = new RenderJob[MAX_RENDER_JOBS];
		m_NumFreeJobs = MAX_RENDER_JOBS;
		for(int i=0;i<MAX_RENDER_JOBS;++i)
			m_FreeJobs[i] = new RenderJob(this);
	}

	/**
	 * Stops the render thread first, so its destroyContext finishes before the fields it relies on
	 * are cleared.
	 */
	public void destroy() {
		Debug.Println("GraphicsDevice.destroy:");
		onSurfaceLost();
		m_GameWindow = null;
		m_vViewport = null;
		m_mOrtho = null;
		m_FreeJobs = null;
		m_NumFreeJobs = 0;
		m_NextJob = null;
	}

	/**
	 * Any running render thread is stopped and joined before the new one starts, so only one
	 * thread owns the GL context at a time.
	 */
	public void onAttachSurface() {
		killRenderThread();
		m_RenderThread = new Thread(this);
		m_RenderThread.start();
	}

	public void onSurfaceLost() {
		killRenderThread();
	}

	protected void createContext() {
		Debug.Println("GraphicsDevice.createContext:");
	}

	/**
	 * Unbinds the context before destroying the context and surface, then terminates the display.
	 * The nulled fields must be set again before the next loadDefaultStates.
	 */
	protected void destroyContext() {
		Debug.Println("GraphicsDevice.destroyContext:");
		m_EGL.eglMakeCurrent(m_Display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		m_EGL.eglDestroyContext(m_Display, m_Context);
		m_EGL.eglDestroySurface(m_Display, m_Surface);
		m_EGL.eglTerminate(m_Display);
		m_EGL = null;
		m_Display = null;
		m_Config = null;
		m_Context = null;
		m_Surface = null;
		m_GL = null;
		// Mark all textures as unloaded so they get uploaded again with the next context
		int iCount = m_vecTextures.size();
		for(int i=0;i<iCount;++i) {
			Texture texture = (Texture) m_vecTextures.elementAt(i);
			texture.bLoaded = false;
			Debug.Println("dump: " + texture.name);
		}
		Debug.Println("GraphicsDevice.destroyContext: done");
	}

	/**
	 * Setting the flag and then interrupting breaks the render thread out of a blocked popJob, so
	 * the loop sees the flag. join waits until destroyContext has run. The flag is cleared only
	 * after the join, so the next thread's loop is not stopped at once.
	 */
	protected void killRenderThread() {
		if(m_RenderThread!=null) {
			m_bKillRenderThread = true;
			m_RenderThread.interrupt();
			try {
				m_RenderThread.join();
			} catch (InterruptedException ie) { }
			m_RenderThread = null;
			m_bKillRenderThread = false;
		}
	}

	/**
	 * uploadTexture asserts that each texture is not loaded. This therefore only works after
	 * destroyContext has cleared bLoaded, or on textures never uploaded.
	 */
	protected void reloadTextures() {
		Debug.Println("GraphicsDevice.reloadTextures:");
		int iCount = m_vecTextures.size();
		for(int i=0;i<iCount;++i) {
			Texture texture = (Texture) m_vecTextures.elementAt(i);
			uploadTexture(texture, m_GL);
		}
		Debug.Println("GraphicsDevice.reloadTextures: done");
	}

	/**
	 * Logs the attribute only when eglGetConfigAttrib reports success; otherwise nothing is
	 * printed.
	 */
	protected void dumpConfigAttribute(EGLConfig config, String name, int attribute) {
		int[] value = new int[1];
		if(m_EGL.eglGetConfigAttrib(m_Display, config, attribute, value)) {
			Debug.Verboseln("\t"+name+": " + value[0]);
		}
	}

	/**
	 * Plain integer attributes go through dumpConfigAttribute. Enumerated and bitmask attributes
	 * are decoded by hand below, reusing the same one-element value buffer.
	 */
	protected void dumpConfig(EGLConfig config) {
		int[] value = new int[1];

		dumpConfigAttribute(config, "EGL_BUFFER_SIZE", EGL10.EGL_BUFFER_SIZE );
		dumpConfigAttribute(config, "EGL_RED_SIZE", EGL10.EGL_RED_SIZE );
		dumpConfigAttribute(config, "EGL_GREEN_SIZE", EGL10.EGL_GREEN_SIZE );
		dumpConfigAttribute(config, "EGL_BLUE_SIZE", EGL10.EGL_BLUE_SIZE );
		dumpConfigAttribute(config, "EGL_ALPHA_SIZE", EGL10.EGL_ALPHA_SIZE );
		dumpConfigAttribute(config, "EGL_DEPTH_SIZE", EGL10.EGL_DEPTH_SIZE );
		dumpConfigAttribute(config, "EGL_STENCIL_SIZE", EGL10.EGL_STENCIL_SIZE );
		dumpConfigAttribute(config, "EGL_NATIVE_RENDERABLE", EGL10.EGL_NATIVE_RENDERABLE );

		if(m_EGL.eglGetConfigAttrib(m_Display, config, EGL10.EGL_CONFIG_CAVEAT, value)) {
			String msg = "\tEGL_CONFIG_CAVEAT: ";
			switch( value[0] ) {
			case EGL10.EGL_NONE:
				msg += "EGL_NONE";
				break;
			case EGL10.EGL_SLOW_CONFIG:
				msg += "EGL_SLOW_CONFIG";
				break;
			case EGL10.EGL_NON_CONFORMANT_CONFIG:
				msg += "EGL_NON_CONFORMANT_CONFIG";
				break;
			default:
				msg += "unknown";
				break;
			}
			Debug.Verboseln(msg);
		}

		dumpConfigAttribute(config, "EGL_LEVEL", EGL10.EGL_LEVEL );

		if(m_EGL.eglGetConfigAttrib(m_Display, config, EGL10.EGL_NATIVE_VISUAL_TYPE, value)) {
			String msg = "\tEGL_NATIVE_VISUAL_TYPE: ";
			switch( value[0] ) {
			case EGL10.EGL_NONE:
				msg += "EGL_NONE";
				break;
			default:
				msg += "unknown";
				break;
			}
			Debug.Verboseln(msg);
		}

		if(m_EGL.eglGetConfigAttrib(m_Display, config, EGL10.EGL_SURFACE_TYPE, value)) {
			String msg = "\tEGL_SURFACE_TYPE: ";
			if(( value[0] & EGL10.EGL_WINDOW_BIT ) != 0 )
				msg += "EGL_WINDOW_BIT ";
			if(( value[0] & EGL10.EGL_PIXMAP_BIT ) != 0 )
				msg += "EGL_PIXMAP_BIT ";
			if(( value[0] & EGL10.EGL_PBUFFER_BIT ) != 0 )
				msg += "EGL_PBUFFER_BIT ";
			Debug.Verboseln(msg + "\n");
		}

		if(m_EGL.eglGetConfigAttrib(m_Display, config, EGL10.EGL_TRANSPARENT_TYPE, value)) {
			String msg = "\tEGL_TRANSPARENT_TYPE: ";

			switch( value[0] ) {
			case EGL10.EGL_NONE:
				msg += "EGL_NONE";
				break;

			case EGL10.EGL_TRANSPARENT_RGB:
				msg += "EGL_TRANSPARENT_RGB";
				break;

			default:
				msg += "unknown";
				break;
			}
			Debug.Verboseln(msg);
		}

		dumpConfigAttribute(config, "EGL_MAX_PBUFFER_WIDTH", EGL10.EGL_MAX_PBUFFER_WIDTH );
		dumpConfigAttribute(config, "EGL_MAX_PBUFFER_HEIGHT", EGL10.EGL_MAX_PBUFFER_HEIGHT );
		dumpConfigAttribute(config, "EGL_MAX_PBUFFER_PIXELS", EGL10.EGL_MAX_PBUFFER_PIXELS );
		dumpConfigAttribute(config, "EGL_SAMPLES", EGL10.EGL_SAMPLES );
		dumpConfigAttribute(config, "EGL_SAMPLE_BUFFERS", EGL10.EGL_SAMPLE_BUFFERS );
	}

	/**
	 * Uses the two-call pattern: eglGetConfigs with a null array returns only the count, and the
	 * second call fills an array of exactly that size. A failure of either call ends in
	 * Assert.RIP.
	 */
	protected void dumpDeviceCaps() {
		Debug.Verboseln("EGL Vendor: \t "   + m_EGL.eglQueryString(m_Display, EGL10.EGL_VENDOR));
		Debug.Verboseln("EGL Version: \t "  + m_EGL.eglQueryString(m_Display, EGL10.EGL_VERSION));
		Debug.Verboseln("EGL Extensions: "  + m_EGL.eglQueryString(m_Display, EGL10.EGL_EXTENSIONS));

		int[] count = new int[1];
		if(!m_EGL.eglGetConfigs(m_Display, null, 0, count)) {
			Assert.RIP("eglGetConfigs: " + getEGLError());
		}
		EGLConfig[] config = new EGLConfig[count[0]];
		if(!m_EGL.eglGetConfigs(m_Display, config, config.length, count)) {
			Assert.RIP("eglGetConfigs: " + getEGLError());
		}

		Debug.Verboseln("There are " + count[0] + " configurations");
		for(int i=0;i<count[0];++i) {
			Debug.Verboseln("EGL Config: "+i);
			dumpConfig(config[i]);
		}
	}

	/**
	 * Queries the count of compressed formats first to size the array for the second
	 * glGetIntegerv. Formats other than the ten paletted ones listed are skipped without output.
	 */
	protected void dumpContextInfo() {
		Debug.Verboseln("GL Vendor:\t\t"  + m_GL.glGetString(GL10.GL_VENDOR));
		Debug.Verboseln("GL Renderer:\t" + m_GL.glGetString(GL10.GL_RENDERER));
		Debug.Verboseln("GL Version:\t\t" + m_GL.glGetString(GL10.GL_VERSION));
		Debug.Verboseln("GL Extensions:\t" + m_GL.glGetString(GL10.GL_EXTENSIONS));
		int[] count = new int[1];
		m_GL.glGetIntegerv(GL10.GL_NUM_COMPRESSED_TEXTURE_FORMATS, count,0);
		Debug.Verboseln("Compressed Formats: " + count[0]);
		int[] formats = new int[count[0]];
		m_GL.glGetIntegerv(GL10.GL_COMPRESSED_TEXTURE_FORMATS, formats, 0);
		for(int i=0;i<count[0];++i) {
			switch(formats[i]) {
			case GL10.GL_PALETTE4_RGB8_OES:
				Debug.Println("\tGL_PALETTE4_RGB8_OES"); break;
			case GL10.GL_PALETTE4_RGBA8_OES:
				Debug.Println("\tGL_PALETTE4_RGBA8_OES"); break;
			case GL10.GL_PALETTE4_R5_G6_B5_OES:
				Debug.Println("\tGL_PALETTE4_R5_G6_B5_OES"); break;
			case GL10.GL_PALETTE4_RGBA4_OES:
				Debug.Println("\tGL_PALETTE4_RGBA4_OES"); break;
			case GL10.GL_PALETTE4_RGB5_A1_OES:
				Debug.Println("\tGL_PALETTE4_RGB5_A1_OES"); break;
			case GL10.GL_PALETTE8_RGB8_OES:
				Debug.Println("\tGL_PALETTE8_RGB8_OES"); break;
			case GL10.GL_PALETTE8_RGBA8_OES:
				Debug.Println("\tGL_PALETTE8_RGBA8_OES"); break;
			case GL10.GL_PALETTE8_R5_G6_B5_OES:
				Debug.Println("\tGL_PALETTE8_R5_G6_B5_OES"); break;
			case GL10.GL_PALETTE8_RGBA4_OES:
				Debug.Println("\tGL_PALETTE8_RGBA4_OES"); break;
			case GL10.GL_PALETTE8_RGB5_A1_OES:
				Debug.Println("\tGL_PALETTE8_RGB5_A1_OES"); break;
			}
		}
		m_GL.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, count,0);
		Debug.Verboseln("Max Texture Units:\t\t" + count[0]);
	}

	// TODO: Can we decouple this?
	// configAttrs holds (attribute, value) pairs; picks the first of up to 10 configs matching them
	protected boolean chooseConfigExact(int[] configAttrs) {
		// Only the first ten configs returned by eglGetConfigs are examined. j moves two steps per
		// (attribute, value) pair, and a failed query or a differing value abandons that config.
		// For example, with {EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6}, a config with red 5 and green 5
		// fails on the second pair. An empty array never enters the loop, so m_Config stays null
		// and false is returned.
		int[] config_count = new int[1];
		int[] value = new int[1];
		EGLConfig[] config = new EGLConfig[10];

		m_EGL.eglGetConfigs(m_Display, config, config.length, config_count);

		m_Config = null;

		for(int i=0;i<config_count[0];++i) {
			EGLConfig cfg = config[i];
			int j=0;
			while(j<configAttrs.length) {
				if(!m_EGL.eglGetConfigAttrib(m_Display, cfg, configAttrs[j++], value))
					break;
				if(value[0]!=configAttrs[j++])
					break;
				// Chosen only once the last pair has matched too.
				if(j==configAttrs.length)
					m_Config = cfg;
			}
			if(m_Config!=null)
				return true;
		}
		return false;

	}

	protected void onRenderBegin() {
	}

	/**
	 * eglWaitGL lets pending GL calls finish before the swap. A failed swap is only logged. The
	 * FPS figure updates once more than 100 ms have passed. For example, 12 frames over 200 ms
	 * gives 12*1000/200 = 60.
	 */
	protected void onRenderEnd(boolean bSwapBuffers) {
		if(bSwapBuffers) {
			m_EGL.eglWaitGL();
			if(!m_EGL.eglSwapBuffers(m_Display, m_Surface)) {
				Debug.Println("OGL: lost context.");
			}

			m_CountFPS += 1;
			long time = System.currentTimeMillis();
			long delta = time-m_TimeFPS;
			if(delta>100) {
				m_FPS = (int) (m_CountFPS*1000/delta);
				m_TimeFPS = time;
				m_CountFPS = 0;
			}
		}
	}

	public final int[] getViewport() {
		return(m_vViewport);
	}

	public final int getFPS() {
		return(m_FPS);
	}

	/**
	 * Returns null for GL_NO_ERROR. Each call reads and clears one pending GL error flag.
	 */
	public final String getError() {
		int err = m_GL.glGetError();
		String str;
		switch(err) {
			case GL10.GL_NO_ERROR: str = null; break;
			case GL10.GL_INVALID_ENUM: str = "GL_INVALID_ENUM"; break;
			case GL10.GL_INVALID_VALUE: str = "GL_INVALID_VALUE"; break;
			case GL10.GL_INVALID_OPERATION: str = "GL_INVALID_OPERATION"; break;
			case GL10.GL_STACK_OVERFLOW: str = "GL_STACK_OVERFLOW"; break;
			case GL10.GL_STACK_UNDERFLOW: str = "GL_STACK_UNDERFLOW"; break;
			case GL10.GL_OUT_OF_MEMORY: str = "GL_OUT_OF_MEMORY"; break;
			default: str = "unknown"; break;
		}
		return(str);
	}

	public final String getEGLError() {
		int err = m_EGL.eglGetError();
		String str;
		switch(err) {
			case EGL10.EGL_SUCCESS: str = null; break;
			case EGL10.EGL_NOT_INITIALIZED: str = "EGL_NOT_INITIALIZED"; break;
			case EGL10.EGL_BAD_ACCESS: str = "EGL_BAD_ACCESS"; break;
			case EGL10.EGL_BAD_ALLOC: str = "EGL_BAD_ALLOC"; break;
			case EGL10.EGL_BAD_ATTRIBUTE: str = "EGL_BAD_ATTRIBUTE"; break;
			case EGL10.EGL_BAD_CONFIG: str = "EGL_BAD_CONFIG"; break;
			case EGL10.EGL_BAD_CONTEXT: str = "EGL_BAD_CONTEXT"; break;
			case EGL10.EGL_BAD_CURRENT_SURFACE: str = "EGL_BAD_CURRENT_SURFACE"; break;
			case EGL10.EGL_BAD_DISPLAY: str = "EGL_BAD_DISPLAY"; break;
			case EGL10.EGL_BAD_MATCH: str = "EGL_BAD_MATCH"; break;
			case EGL10.EGL_BAD_NATIVE_PIXMAP: str = "EGL_BAD_NATIVE_PIXMAP"; break;
			case EGL10.EGL_BAD_NATIVE_WINDOW: str = "EGL_BAD_NATIVE_WINDOW"; break;
			case EGL10.EGL_BAD_PARAMETER: str = "EGL_BAD_PARAMETER"; break;
			case EGL10.EGL_BAD_SURFACE: str = "EGL_BAD_SURFACE"; break;
			default: str = "unknown"; break;
		}
		return(str);
	}

	/**
	 * Logs at most one pending GL error and one EGL error per call.
	 */
	public final void checkError() {
		String str = getError();
		if(str!=null)
			Debug.Println("OGL: "+str);
		str = getEGLError();
		if(str!=null)
			Debug.Println("EGL:"+str);
	}

	/**
	 * Runs on the render thread after createContext, so m_GL must already be set. The alpha test
	 * with GL_GREATER 0 skips fully transparent fragments, and blending mixes the rest by source
	 * alpha.
	 */
	public final void loadDefaultStates() {
		m_GL.glViewport(m_vViewport[0], m_vViewport[1], m_vViewport[2], m_vViewport[3]);

		m_GL.glMatrixMode(GL10.GL_PROJECTION);
		m_GL.glLoadIdentity();

		m_GL.glMatrixMode(GL10.GL_MODELVIEW);
		m_GL.glLoadIdentity();
		m_GL.glDisable(GL10.GL_DITHER);
		m_GL.glDisable(GL10.GL_RESCALE_NORMAL);
		m_GL.glDisable(GL10.GL_NORMALIZE);
		m_GL.glEnable(GL10.GL_CULL_FACE);
		m_GL.glCullFace(GL10.GL_BACK);
		m_GL.glFrontFace(GL10.GL_CCW);
		m_GL.glDepthMask(true);
		m_GL.glEnable(GL10.GL_DEPTH_TEST);
		m_GL.glShadeModel(GL10.GL_SMOOTH);		//smooth

		m_GL.glEnable(GL10.GL_ALPHA_TEST);
		m_GL.glAlphaFunc(GL10.GL_GREATER, 0.0f);
		m_GL.glEnable(GL10.GL_BLEND);
		m_GL.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );

		m_GL.glEnable(GL10.GL_TEXTURE_2D);
		m_GL.glDisable(GL10.GL_LIGHTING);
		m_GL.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		m_GL.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		m_GL.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		m_GL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		m_GL.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		m_GL.glDisableClientState(GL10.GL_COLOR_ARRAY);

		// Lights
		m_GL.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE, 0.0f);

		m_GL.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, LIGHT0_AMBIENT, 0);
		m_GL.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, LIGHT0_DIFFUSE, 0);
		m_GL.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, LIGHT_MODEL_AMBIENT, 0);

		// Material
		m_GL.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, MATERIAL_AMBIENT, 0);
		m_GL.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, MATERIAL_DIFFUSE, 0);
		m_GL.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, MATERIAL_SPECULAR, 0);
		m_GL.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, MATERIAL_SHININESS);

		// Texture filter for scene
		int[] ids = new int[1];
		m_GL.glGenTextures(1, ids, 0);

		Scene3DTexture.id = ids[0];
		Scene3DTexture.bLoaded = true;
		m_GL.glBindTexture(GL10.GL_TEXTURE_2D, Scene3DTexture.id);
		m_GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		m_GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		m_GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		m_GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		// With a viewport of {0, 0, 800, 480}: m[0]=2/800, m[5]=2/480, m[10]=-1, m[12]=-1,
		// m[13]=-1, m[14]=0. Pixel (0,0) maps to (-1,-1) and (800,480) maps to (1,1).
		float left   = (float) m_vViewport[0];
		float right  = (float) (m_vViewport[0] + m_vViewport[2]);
		float bottom = (float) m_vViewport[1];
		float top    = (float) (m_vViewport[1] + m_vViewport[3]);
		float zNear  = -1.0f;
		float zFar   =  1.0f;
		
		m_mOrtho[0] = 2.0f / (right-left);
		m_mOrtho[1] = 0.0f;
		m_mOrtho[2] = 0.0f;
		m_mOrtho[3] = 0.0f;
	
		m_mOrtho[4] = 0.0f;
		m_mOrtho[5] = 2.0f / (top-bottom);
		m_mOrtho[6] = 0.0f;
		m_mOrtho[7] = 0.0f;
	
		m_mOrtho[8] = 0.0f;
		m_mOrtho[9] = 0;
		m_mOrtho[10]= -2.0f / (zFar - zNear);
		m_mOrtho[11]= 0.0f;
	
		m_mOrtho[12]= -(right + left) / (right - left);
		m_mOrtho[13]= -(top + bottom) / (top - bottom);
		m_mOrtho[14]= -(zFar + zNear) / (zFar - zNear);
		m_mOrtho[15]= 1.0f;
		
		// TODO: Set defaults
	}

	/**
	 * Puts drawing into pixel coordinates of the viewport. It relies on m_mOrtho having been built
	 * by loadDefaultStates.
	 */
	public final void activate2D() {
		m_GL.glMatrixMode(GL10.GL_PROJECTION);
		m_GL.glLoadMatrixf(m_mOrtho,0);
		m_GL.glMatrixMode(GL10.GL_MODELVIEW);
		m_GL.glLoadIdentity();
	}

	/**
	 * Blocks until freeJob returns a job. Jobs are reused last in, first out.
	 */
	public synchronized RenderJob allocateJob() {
		while(m_NumFreeJobs==0) {
			try { wait(); } catch (InterruptedException ie) { }
		}
		return(m_FreeJobs[--m_NumFreeJobs]);
	}

	/**
	 * notifyAll wakes both allocateJob callers waiting for a job and waitIdle waiting for the pool
	 * to fill.
	 */
	public synchronized void freeJob(RenderJob job) {
		m_FreeJobs[m_NumFreeJobs++] = job;
		notifyAll();
	}

	/**
	 * Blocks while a previous job is still in the slot. popJob empties the slot and notifies,
	 * which lets the next push through.
	 */
	public synchronized void pushJob(RenderJob job) {
		while(m_NextJob!=null) {
			try { wait(); } catch (InterruptedException e) { }
		}
		m_NextJob = job;
		notifyAll();
	}

	/**
	 * Waits at most once, using if rather than while, and returns null when woken without a job.
	 * An interrupt from killRenderThread takes this path, so the run loop gets back to its
	 * kill-flag check.
	 */
	public synchronized RenderJob popJob() {
		if(m_NextJob==null) {
			try { wait(); } catch (InterruptedException e) { }
		}
		RenderJob job;
		if(m_NextJob!=null) {
			job = m_NextJob;
			m_NextJob = null;
			notifyAll();
		} else {
			job = null;
		}
		return(job);
	}
	
	/**
	 * Returns only when every pooled job has been freed, so none is allocated, queued or being
	 * rendered.
	 */
	public synchronized void waitIdle() {
		while(m_NumFreeJobs<MAX_RENDER_JOBS) {
			try { wait(); } catch (InterruptedException e) { }
		}
	}

	/**
	 * One-element scratch buffer for glGenTextures and glDeleteTextures. It is static, so all
	 * instances share it.
	 */
	private static int[] IdArray = new int[1];

	/**
	 * gl must be current on the calling thread. The format is RGBA when the image has alpha and
	 * RGB otherwise. Mipmaps are requested only for a mipmap min filter. The contains check keeps
	 * a texture from being listed twice when it is uploaded again by reloadTextures.
	 */
	public final void uploadTexture(Texture texture, GL10 gl) {
		Debug.Println("GraphicsDevice.uploadTexture: " + texture.name);
		Assert.AssertTrue(!texture.bLoaded, "Texture.load: already loaded ", texture.name);
		gl.glGenTextures(1, IdArray, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, IdArray[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, texture.minFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, texture.magFilter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, texture.wrap);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, texture.wrap);
		Image image = Platform.Instance.loadImage(texture.fileName);
		Assert.AssertNotNull(image, "Texture.upload: not found", texture.fileName);
		
		int format = image.hasAlpha() ? GL10.GL_RGBA : GL10.GL_RGB;
		boolean bMipmaps = IsMipmapFilter(texture.minFilter);
		image.uploadMaps(gl, format, bMipmaps);
		texture.id = IdArray[0];
		texture.bLoaded = true;
		if(!m_vecTextures.contains(texture))
			m_vecTextures.add(texture);
	}

	@SuppressWarnings("unchecked")
	public final void deleteTexture(Texture texture, GL10 gl) {
		Debug.Println("GraphicsDevice.deleteTexture: " + texture.name);
		Assert.AssertTrue(texture.bLoaded, "Texture.unload: not loaded ", texture.name);
		IdArray[0] = texture.id;
		gl.glDeleteTextures(1, IdArray, 0);
		texture.bLoaded = false;
		m_vecTextures.remove(texture);
	}

	@Override
	public void run() {
		Debug.Println("GraphicsDevice.run: start");
		createContext();
		loadDefaultStates();
		this.reloadTextures();
		try {
			while(!m_bKillRenderThread) {
				RenderJob rJob = popJob();
				if(rJob!=null) {
					rJob.render(m_GL);
					freeJob(rJob);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
			Assert.RIP("GraphicsDevice.run: "+t.toString());
		}
		destroyContext();
		Debug.Println("GraphicsDevice.run: exit");
	}
	
    /**
     * Returns true only for the four mipmap minification filters. For example, GL_LINEAR returns
     * false, so uploadTexture passes false to uploadMaps.
     */
    public static final boolean IsMipmapFilter(int filter) {
    	boolean b;
        switch(filter) {
            case GL10.GL_NEAREST_MIPMAP_NEAREST: 
        	case GL10.GL_NEAREST_MIPMAP_LINEAR: 
        	case GL10.GL_LINEAR_MIPMAP_NEAREST: 
        	case GL10.GL_LINEAR_MIPMAP_LINEAR: 
                b = true;
                break;
            default:
                b = false;
                break;
        }
        return(b);
    }
}
