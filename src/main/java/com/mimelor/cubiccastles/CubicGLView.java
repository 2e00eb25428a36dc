/*
 * Hosts a SurfaceView that owns the EGL display, config, context and window surface used for
 * rendering. It also passes keyboard, input-method and accelerometer input to CubicCastlesActivity
 * through its Post and Handle methods. InitGLES must run before MakeContextCurrent or SwapBuffers
 * do anything, since both check m_bIsInit; UninitGLES tears everything down and clears that flag.
 * surfaceDestroyed only raises mSurfaceWasDestroyed, and RestartDisplay reads it to rebuild the
 * window surface before binding the context again. onPause and onResume toggle the accelerometer
 * listener and m_bPaused, which SwapBuffers also checks.
 */
package com.mimelor.cubiccastles;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class CubicGLView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener 
{
    /**
     * EGL entry point, fetched in InitGLES and fetched again after each make-current in InitGLES
     * and RestartDisplay.
     */
    EGL10 	     m_GL;
    EGLDisplay   m_GLDisplay = null;
    EGLSurface   m_GLSurface = null;
    /**
     * Created once in InitGLES; only UninitGLES destroys it and sets it to null.
     */
    EGLContext   m_GLContext;
    EGLConfig    m_GLConfig = null;

    /**
     * Set at the end of InitGLES even when one of its EGL calls logged an error, and cleared by
     * UninitGLES; MakeContextCurrent and SwapBuffers do nothing while it is false.
     */
    private boolean m_bIsInit = false;
    /**
     * Set by onPause and cleared by onResume; SwapBuffers is its only reader, so buffer swaps are
     * skipped while paused.
     */
    private boolean m_bPaused = false;
    
    /**
     * Raised by surfaceDestroyed and lowered by RestartDisplay once it has tried to build a new
     * window surface.
     */
    public boolean mSurfaceWasDestroyed = false;

    /**
     * Last size reported by surfaceChanged; both stay 0 until the first callback.
     */
    int mViewWidth = 0;
    int mViewHeight = 0;

    CubicCastlesActivity mActivity = null;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Last forwarded accelerometer reading; both start at 0, so a first reading of exactly (0, 0)
     * is not forwarded.
     */
    private float m_AccelerometerX;
    private float m_AccelerometerY;

    public CubicGLView(Context context) {
    	
        super(context);

        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);

        requestFocus();

        // The cast throws ClassCastException if this view is built with any Context other than a
        // CubicCastlesActivity.
        mActivity = (CubicCastlesActivity) context;

        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // onResume registers again with the same rate after onPause unregisters.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    }
    
	/**
	 * Bridges input-method callbacks to the activity without keeping editable text: the input
	 * method is always shown an empty field, and only committed text, deletions and key events
	 * produce posts.
	 */
	private class TextInputConnection extends BaseInputConnection {

        public TextInputConnection(CubicGLView targetView) {
        	
            super(targetView, false);
        }
        

        @Override
        public boolean performEditorAction(int actionCode) {
        	
            return (super.performEditorAction(actionCode));
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        	
            // A new empty text is returned on every request, so an input method that asks for the
            // field's contents finds nothing to edit.
            ExtractedText extractedText = new ExtractedText();
            extractedText.text = "";
            return extractedText;
        }
        
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
        	
            // Each committed character is posted as a char, then key down, then key up; committing
            // "ab" gives six posts: char a, down a, up a, char b, down b, up b.
            for (int i = 0; i < text.length(); i++)
            {
            	mActivity.PostChar(text.charAt(i));
            	mActivity.PostKeyDown(text.charAt(i));
            	mActivity.PostKeyUp(text.charAt(i));
            }
            
            return(false);
        }

        @Override
        public boolean deleteSurroundingText (int leftLength, int rightLength) {
        	
        	// Only one char 8 is posted however many characters are removed on the left;
        	// leftLength 3 still gives one post, and a right-only deletion posts nothing.
        	if (leftLength > 0)
        	{
        		mActivity.PostChar(8);
        	}
         
            return super.deleteSurroundingText(leftLength, rightLength);
        }

        @Override
        public boolean sendKeyEvent (KeyEvent event) {
        	
        	// Keys without a mapping come back as 0 and post neither key down nor key up.
        	int keyCode = GetOSKeyCode(event.getKeyCode());
        	
        	if (event.getAction() == KeyEvent.ACTION_DOWN)
        	{
        		if (keyCode != 0)
        		{
        			mActivity.PostKeyDown(keyCode);
        		}
        	}
        	
        	if (event.getAction() == KeyEvent.ACTION_UP)
        	{
        		if (keyCode != 0)
        		{
        			mActivity.PostKeyUp(keyCode);
        		}
        		
        		// On release, Delete (mapped to 3) also posts char 8, and digits post their code
        		// as a char. For KEYCODE_5, down posts key down 53, and up posts key up 53 then
        		// char 53. Enter posts only key down and key up.
        		if (keyCode == 3)
        		{
        			mActivity.PostChar(8);
        		}
        		
        		if ((keyCode >= 48) && (keyCode <= 57))
        		{
        			mActivity.PostChar(keyCode);
        		}
        	}
        	
            return super.sendKeyEvent(event);
        }
        
        /**
         * Maps Enter to 13, Delete to 3 and the digit keys to 48–57, the character codes of '0' to
         * '9'; every other key maps to 0.
         */
        private int GetOSKeyCode(int keyCode)
        {
        	int OSKeyCode = 0;
        	
        	switch (keyCode)
        	{
        		case KeyEvent.KEYCODE_ENTER: OSKeyCode = 13; break;
        		case KeyEvent.KEYCODE_DEL: OSKeyCode = 3; break;
        		case KeyEvent.KEYCODE_0: OSKeyCode = 48; break;
        		case KeyEvent.KEYCODE_1: OSKeyCode = 49; break;
        		case KeyEvent.KEYCODE_2: OSKeyCode = 50; break;
        		case KeyEvent.KEYCODE_3: OSKeyCode = 51; break;
        		case KeyEvent.KEYCODE_4: OSKeyCode = 52; break;
        		case KeyEvent.KEYCODE_5: OSKeyCode = 53; break;
        		case KeyEvent.KEYCODE_6: OSKeyCode = 54; break;
        		case KeyEvent.KEYCODE_7: OSKeyCode = 55; break;
        		case KeyEvent.KEYCODE_8: OSKeyCode = 56; break;
        		case KeyEvent.KEYCODE_9: OSKeyCode = 57; break;
        	}
        	
        	return OSKeyCode;
        }
        
        /**
         * Composing text is refused and never posted, so only text the input method commits
         * reaches the activity.
         */
        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition)
        {
        	return false;
        }
	}
	
	protected InputConnection onLoadInputConnection()
	{
	    return new TextInputConnection(this);
	}
	
	/**
	 * Asks the input method for password-style text with no suggestions, no extract UI and a Done
	 * action, reporting no initial selection (-1).
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outEditorInfo)
    {
        outEditorInfo.initialCapsMode = 0;
	    outEditorInfo.initialSelStart = -1;
	    outEditorInfo.initialSelEnd = -1;
	    outEditorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
	                              | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	    outEditorInfo.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;

	    return onLoadInputConnection();
    }

	/**
	 * State 1 shows the soft keyboard and takes focus; any other value hides it from this view's
	 * window. If no InputMethodManager is returned, nothing happens. Always returns null.
	 */
	public String ShowKeyboard(int state)
    {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm)
        {
            if (state == 1)
            {
                imm.showSoftInput(this, 0);
                requestFocus();
            }
            else
            {
                imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
        
        return null;
    }

    /**
     * Does nothing until InitGLES has run; binds the one window surface for both drawing and
     * reading, and a failure is only logged.
     */
    public void MakeContextCurrent() {
    	
        Log.v(IDS.LOG, "Java Make Context Current called");

        if (!m_bIsInit)
        {
        	return;
        }

        Log.v(IDS.LOG, "Made it past init check");

        if (!m_GL.eglMakeCurrent(m_GLDisplay, m_GLSurface, m_GLSurface, m_GLContext)) {
            Log.v(IDS.LOG, "Unable to make context current");
        }
    }
    
	/**
	 * Hardware key presses and releases are reported as not handled by this view; key input from
	 * this view comes through TextInputConnection.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}
	
	/**
	 * Only x and y are read, and z is ignored. The activity is called only when either value
	 * differs from the last one forwarded, so repeated identical readings make no call.
	 */
	public void onSensorChanged(SensorEvent event) {
    	
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        float x = event.values[0];
        float y = event.values[1];

        if ((x != m_AccelerometerX) || (y != m_AccelerometerY))
        {
            m_AccelerometerX = x;
            m_AccelerometerY = y;
            
            mActivity.HandleAccelerometer(x, y);
        }
    }
 
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * No-op before InitGLES has run and while paused.
     */
    public void SwapBuffers() {
    	
        if (m_bIsInit && !m_bPaused) {
            m_GL.eglSwapBuffers(m_GLDisplay, m_GLSurface);
        }
    }

    /**
     * Logs a description for seven EGL error codes; any other code logs nothing.
     */
    public void PrintGLError(int errorCode) {
    	
        if (errorCode == EGL10.EGL_BAD_DISPLAY)
        {
        	Log.v(IDS.LOG, "Not an EGL display connection.");
        }

        if (errorCode == EGL10.EGL_NOT_INITIALIZED)
        {
        	Log.v(IDS.LOG, "Display has not been initialized.");
        }

        if (errorCode == EGL10.EGL_BAD_CONFIG)
        {
        	Log.v(IDS.LOG, "Config is not an EGL frame buffer configuration.");
        }

        if (errorCode == EGL10.EGL_BAD_NATIVE_WINDOW)
        {
        	Log.v(IDS.LOG, "Native_window is not a valid native window.");
        }

        if (errorCode == EGL10.EGL_BAD_ATTRIBUTE)
        {
        	Log.v(IDS.LOG, "attrib_list contains an invalid window attribute or if an attribute value is not recognized or is out of range."); 
        }

        if (errorCode == EGL10.EGL_BAD_ALLOC)
        {
        	Log.v(IDS.LOG, "Not enough resources to allocate the new surface.");
        }

        if (errorCode == EGL10.EGL_BAD_MATCH)
        {
        	Log.v(IDS.LOG, "Attributes of native_window do not correspond to config or if config does not support rendering to windows (the EGL_SURFACE_TYPE attribute does not contain EGL_WINDOW_BIT)."); 
        }
    }

    /**
     * Runs display, initialize, config, context, window surface and make-current in that order. A
     * failed step is logged and the next one still runs with whatever value it left.
     */
    public void InitGLES()
    {
        Log.v(IDS.LOG, "GL View Initializing GLES");

        m_GL = (EGL10) EGLContext.getEGL();
        m_GLDisplay = m_GL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        if (m_GL.eglInitialize(m_GLDisplay, null) == false)
        {
            Log.v(IDS.LOG, "eglInitialize Failed");
        }
        
        Log.v(IDS.LOG, "GL object initialized");

        {
            // Only one config is requested and the first match is taken; if none matches,
            // configs[0] keeps its default null, and that value is passed to context and surface
            // creation.
            final EGLConfig[] configs = new EGLConfig[1];
            final int[] num_config = new int[1];

            // Requests at least 8-bit alpha, 16-bit depth and 8-bit stencil; EGL_NONE ends the
            // attribute list.
            int[] configAttribs =
            {
                EGL10.EGL_ALPHA_SIZE,      8,
                EGL10.EGL_DEPTH_SIZE,      16,
                EGL10.EGL_STENCIL_SIZE,    8,
                EGL10.EGL_NONE
            };

            if (!m_GL.eglChooseConfig(m_GLDisplay, configAttribs, configs, 1, num_config))
            {
                Log.v(IDS.LOG, "ERROR : Unable to choose GL config!");
            }

            m_GLConfig = configs[0];
        }
        
        Log.v(IDS.LOG, "GL configuration selected");

        {
            // No shared context and no attribute list; the error is read straight after the call
            // so it reflects this call.
            m_GLContext = m_GL.eglCreateContext(m_GLDisplay, m_GLConfig, EGL10.EGL_NO_CONTEXT, null);

            int errorCode = m_GL.eglGetError();

            if (errorCode != EGL10.EGL_SUCCESS)
            {
                PrintGLError(errorCode);
            }
        }
        
        Log.v(IDS.LOG, "GL context created");

        try
        {
            // The surface is tied to this view's SurfaceHolder. If this throws, m_GLSurface keeps
            // its earlier value, which is null on a first init.
            m_GLSurface = m_GL.eglCreateWindowSurface(m_GLDisplay, m_GLConfig, getHolder(), null);

            int errorCode = m_GL.eglGetError();

            if (errorCode != EGL10.EGL_SUCCESS)
            {
                PrintGLError(errorCode);
            }
        }
        catch (Exception e)
        {
            Log.v(IDS.LOG, e.toString());
        }

        if (!m_GL.eglMakeCurrent(m_GLDisplay, m_GLSurface, m_GLSurface, m_GLContext)) {
            Log.v(IDS.LOG, "Unable to make context current");
        }

        m_GL = (EGL10) EGLContext.getEGL();

        Log.v(IDS.LOG, "Done initializing GLES");

        m_bIsInit = true;
    }

    public void PauseDisplay()
    {
        Log.v(IDS.LOG, "Pause Display Called");
    }

    /**
     * Replaces the window surface, destroying the old one, only after surfaceDestroyed; the
     * context and its GL objects are kept and bound again.
     */
    public void RestartDisplay()
    {
        Log.v(IDS.LOG, "Restart Display Called");

        // The surface is rebuilt only after surfaceDestroyed; otherwise the existing surface and
        // context are just bound again.
        if (mSurfaceWasDestroyed) {
        	
            try
            {
                if (m_GLSurface != null)
                {
                    // The old surface is destroyed before its replacement is created against the
                    // same config.
                    m_GL.eglDestroySurface(m_GLDisplay, m_GLSurface);
                }

                m_GLSurface = m_GL.eglCreateWindowSurface(m_GLDisplay, m_GLConfig, getHolder(), null);

                int errorCode = m_GL.eglGetError();

	            if (errorCode != EGL10.EGL_SUCCESS)
	            {
	                PrintGLError(errorCode);
	            }
            }
            catch (Exception e)
            {
                Log.v(IDS.LOG, e.toString());
            }

            // Lowered even when creating the new surface threw, so a later call will not retry the
            // rebuild.
            mSurfaceWasDestroyed = false;
        }

        if (!m_GL.eglMakeCurrent(m_GLDisplay, m_GLSurface, m_GLSurface, m_GLContext)) {
            Log.v(IDS.LOG, "Unable to make context current");
        }

        m_GL = (EGL10) EGLContext.getEGL();
    }

    /**
     * Unbinds, then destroys the surface, then the context, then terminates the display, setting
     * each to null so a repeated call skips work already done. Unbinding happens only when a
     * surface exists.
     */
    public void UninitGLES()
    {
		Log.v(IDS.LOG, "Start UninitGLES");
		if (m_GLSurface != null)
		{
			// The context is released from this thread before the surface it was bound to is
			// destroyed.
			m_GL.eglMakeCurrent(	m_GLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			m_GL.eglDestroySurface(	m_GLDisplay, m_GLSurface);
			
			m_GLSurface = null;
		}
	
		if (m_GLContext != null)
		{
			m_GL.eglDestroyContext(m_GLDisplay, m_GLContext);
	
			m_GLContext = null;
		}
	
		if (m_GLDisplay != null)
		{
			m_GL.eglTerminate(m_GLDisplay);
	
			m_GLDisplay = null;
		}
		
		m_bIsInit = false;

		Log.v(IDS.LOG, "END UninitGLES");
    }

    /**
     * Only records the new size; no EGL or GL work happens here.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        mViewWidth  = width;
        mViewHeight = height;
    }

    /**
     * Surface creation is left to the activity; no EGL objects are built here.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	
    	Log.v(IDS.LOG, "Surface created.");
        mActivity.SurfaceCreated();
    }

    /**
     * Only raises the flag; the EGL surface itself is destroyed later by RestartDisplay or
     * UninitGLES.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	
    	Log.v(IDS.LOG, "Surface destroyed.");
        mSurfaceWasDestroyed = true;
    }

    /**
     * Stops accelerometer delivery and buffer swaps until onResume.
     */
    public void onPause() {
    	
        mSensorManager.unregisterListener(this);
        m_bPaused = true;
    }

    public void onResume() {
    	
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        m_bPaused = false;
    }
}
