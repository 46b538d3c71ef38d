package com.google.android.gles_jni;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the platform's native EGL context, for the Robolectric host: its GL draws nothing.
 * glGenTextures hands out new names; every other call does nothing and returns zero, false or null.
 */
public class EGLContextImpl extends EGLContext
{
	private int m_NextTextureName = 1;

	private final GL m_GL = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class },
		(proxy, method, args) -> {
			if (method.getName().equals("glGenTextures"))
			{
				int[] names = (int[]) args[1];
				for (int index = 0; index < (Integer) args[0]; ++index)
					names[(Integer) args[2] + index] = m_NextTextureName++;
			}
			Class<?> type = method.getReturnType();
			return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
		});

	public EGLContextImpl(long context)
	{
	}

	public GL getGL()
	{
		return m_GL;
	}
}
