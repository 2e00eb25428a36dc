/*
 * Stand-in for the platform EGL implementation (a renderer, not rebuilt here). Robolectric loads
 * these classes outside its sandbox, where the real ones reach for native GL; these come ahead of
 * android-all on the class path. See EGLImpl.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * A context handle; it has no GL behind it.
 */
public class EGLContextImpl extends EGLContext
{
    long mEGLContext;

    public EGLContextImpl( long context )
    {
        mEGLContext = context;
    }

    @Override
    public GL getGL()
    {
        return null;
    }
}
