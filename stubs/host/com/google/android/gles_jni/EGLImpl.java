/*
 * Unlike real EGL, nothing is tracked: after eglMakeCurrent the current context, display and
 * surface still read as the EGL_NO_ values, and eglGetError reports success whatever came before.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the platform's native EGL binding, for the Robolectric host, which has no GPU: it
 * offers one 16-bit RGB565 window config with a 16-bit depth buffer, hands out surfaces and
 * contexts that draw nothing, and reports every call as successful. EGLContext.getEGL() creates it
 * in place of the JNI class of the same name.
 */
public class EGLImpl implements EGL10
{
	private static final EGLConfig CONFIG = new EGLConfig() {};

	/**
	 * Real EGL offers only the configs that match attrib_list; this stub ignores it.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config)
	{
		return eglGetConfigs(display, configs, config_size, num_config);
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap)
	{
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list)
	{
		return new EGLContextImpl(1);
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list)
	{
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list)
	{
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list)
	{
		return new EGLSurfaceImpl(1);
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
	{
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		switch (attribute)
		{
		case EGL_BUFFER_SIZE: value[0] = 16; break;
		case EGL_RED_SIZE: value[0] = 5; break;
		case EGL_GREEN_SIZE: value[0] = 6; break;
		case EGL_BLUE_SIZE: value[0] = 5; break;
		case EGL_DEPTH_SIZE: value[0] = 16; break;
		case EGL_SURFACE_TYPE: value[0] = EGL_WINDOW_BIT; break;
		case EGL_CONFIG_CAVEAT: value[0] = EGL_NONE; break;
		default: value[0] = 0; break;
		}
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config)
	{
		if (configs != null && config_size > 0)
			configs[0] = CONFIG;
		num_config[0] = 1;
		return true;
	}

	public EGLContext eglGetCurrentContext()
	{
		return EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay()
	{
		return EGL_NO_DISPLAY;
	}

	public EGLSurface eglGetCurrentSurface(int readdraw)
	{
		return EGL_NO_SURFACE;
	}

	public EGLDisplay eglGetDisplay(Object native_display)
	{
		return new EGLDisplayImpl(1);
	}

	public int eglGetError()
	{
		return EGL_SUCCESS;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor)
	{
		major_minor[0] = 1;
		major_minor[1] = 0;
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		return true;
	}

	/**
	 * Real EGL writes the queried attribute into value; here and in eglQuerySurface, value is left
	 * as passed while true is returned.
	 */
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value)
	{
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name)
	{
		return "stand-in";
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
	{
		return true;
	}

	public boolean eglReleaseThread()
	{
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public boolean eglTerminate(EGLDisplay display)
	{
		return true;
	}

	public boolean eglWaitGL()
	{
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget)
	{
		return true;
	}
}
