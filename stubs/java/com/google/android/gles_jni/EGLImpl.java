/*
 * Stand-in for the platform EGL implementation (a renderer, not rebuilt here). Robolectric loads
 * these classes outside its sandbox, where the real ones reach for native GL; these come ahead of
 * android-all on the class path. See EGLImpl.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Plain answers with nothing drawn: one display, one config, and a new context or window surface
 * for each that is asked for. Every call succeeds and eglGetError is EGL_SUCCESS.
 */
public class EGLImpl implements EGL10
{
    private final EGLDisplay mDisplay = new EGLDisplayImpl( 1 );
    private final EGLConfig mConfig = new EGLConfig()
    {
    };
    private long mNextHandle = 2;

    private synchronized long nextHandle()
    {
        return mNextHandle++;
    }

    public EGLDisplay eglGetDisplay( Object nativeDisplay )
    {
        return mDisplay;
    }

    public boolean eglInitialize( EGLDisplay display, int[] majorMinor )
    {
        if( majorMinor != null )
        {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    public boolean eglChooseConfig( EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig )
    {
        if( configs != null && configSize > 0 )
            configs[0] = mConfig;
        // The attribute list is ignored and one config is always reported, whereas a real EGL
        // counts only the configs that match the requested attributes.
        numConfig[0] = 1;
        return true;
    }

    public EGLContext eglCreateContext( EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList )
    {
        return new EGLContextImpl( nextHandle() );
    }

    public EGLSurface eglCreateWindowSurface( EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList )
    {
        return new EGLSurfaceImpl( nextHandle() );
    }

    public boolean eglMakeCurrent( EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context )
    {
        return true;
    }

    public boolean eglSwapBuffers( EGLDisplay display, EGLSurface surface )
    {
        return true;
    }

    /**
     * This is always EGL_SUCCESS here, unlike a real EGL, which reports the error of the last
     * failed call on the thread.
     */
    public int eglGetError()
    {
        return EGL_SUCCESS;
    }

    public boolean eglDestroySurface( EGLDisplay display, EGLSurface surface )
    {
        return true;
    }

    public boolean eglDestroyContext( EGLDisplay display, EGLContext context )
    {
        return true;
    }

    public boolean eglTerminate( EGLDisplay display )
    {
        return true;
    }

    // The rest of EGL10, which the game does not call.

    public boolean eglCopyBuffers( EGLDisplay display, EGLSurface surface, Object nativePixmap )
    {
        return false;
    }

    public EGLSurface eglCreatePbufferSurface( EGLDisplay display, EGLConfig config, int[] attribList )
    {
        return EGL_NO_SURFACE;
    }

    public EGLSurface eglCreatePixmapSurface( EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList )
    {
        return EGL_NO_SURFACE;
    }

    public boolean eglGetConfigAttrib( EGLDisplay display, EGLConfig config, int attribute, int[] value )
    {
        return false;
    }

    public boolean eglGetConfigs( EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig )
    {
        return false;
    }

    public EGLContext eglGetCurrentContext()
    {
        // This stays EGL_NO_CONTEXT even after eglMakeCurrent, which records nothing in this stub;
        // a real EGL returns the context made current on the calling thread.
        return EGL_NO_CONTEXT;
    }

    public EGLDisplay eglGetCurrentDisplay()
    {
        return EGL_NO_DISPLAY;
    }

    public EGLSurface eglGetCurrentSurface( int readdraw )
    {
        return EGL_NO_SURFACE;
    }

    public boolean eglQueryContext( EGLDisplay display, EGLContext context, int attribute, int[] value )
    {
        return false;
    }

    public String eglQueryString( EGLDisplay display, int name )
    {
        return null;
    }

    public boolean eglQuerySurface( EGLDisplay display, EGLSurface surface, int attribute, int[] value )
    {
        return false;
    }

    public boolean eglReleaseThread()
    {
        return true;
    }

    public boolean eglWaitGL()
    {
        return true;
    }

    public boolean eglWaitNative( int engine, Object bindTarget )
    {
        return true;
    }
}
