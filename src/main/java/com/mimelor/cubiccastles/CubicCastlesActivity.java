/*
 * Hosts a native game engine inside a full-screen GL view. A static block loads the native
 * library. onCreate builds the CubicGLView and connects Tapjoy. When SurfaceCreated is called, the
 * first call starts the engine and a GameThread, and later calls only resume it. Touch, pinch,
 * accelerometer, key and keyboard-height input go to native code through the Post* methods, while
 * onPause, onResume and onDestroy map onto OSCoreBackground, OSCoreResume and OSCoreShutdown.
 * Purchases go through MyBillingImpl, with outcomes read back from three public fields, and
 * package assets are copied into the storage directory whose path is also given to native code.
 */
package com.mimelor.cubiccastles;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class CubicCastlesActivity extends Activity implements View.OnTouchListener, TJPlacementVideoListener {
    /**
     * Created in onCreate; the display and keyboard helpers forward to it, and its mViewWidth,
     * mViewHeight and mSurfaceWasDestroyed fields are read here.
     */
    private CubicGLView m_View;

    /**
     * Fed every touch event at the start of onTouch, before the per-action switch runs.
     */
    private ScaleGestureDetector mScaleDetector;

    public static final String TAG = "CubicApp";
    static
    {
        // Runs once when the class is initialised, before any instance exists, so every native
        // method declared below is bound before it can be called.
        System.loadLibrary( "native-lib" );
    }

    /**
     * Tells the first SurfaceCreated call (full startup) apart from later ones (resume only); it
     * is set in SurfaceCreated and never cleared in this class.
     */
    private boolean m_GameThreadRunning = false;
    private GameThread m_GameThread;
    private Thread m_AppThread;
    private Thread m_ConsumerThread;

    /**
     * Multiplies the measured keyboard height before it is posted; it stays 1.0 unless the device
     * counts as small, e.g. a 1280 px tall screen gives 640/1280 = 0.5, so a 600 px keyboard is
     * reported as 300.
     */
    private float mKeyboardRatio = 1.0f;

    /**
     * Public so code outside this class can record a purchase outcome; Purchase clears only
     * mTransactionComplete, so the other two keep their previous values until overwritten.
     */
    public String mTransactionData;
    public boolean mTransactionSucceeded = false;
    public boolean mTransactionComplete = false;
    private ArrayList<String> mOutstandingConsumables;

    private String mStorageDir;

    /**
     * Flipped between 0 and 1 on each DoSpecialTransaction call.
     */
    private int mAdProviderToggle = 0;

    /**
     * mScaleFactor accumulates the product of every pinch step; mDidScale is cleared at the start
     * of each onTouch and set by ScaleListener when that event produced a scale step.
     */
    private float mScaleFactor = 1.0f;
    private boolean mDidScale = false;

    private TJPlacement examplePlacement, offerwallPlacement, directPlayPlacement;
    /**
     * True until the first DoSpecialTransaction, which fetches offers instead of showing them.
     */
    private boolean firstTime = true;

    /**
     * On KitKat and later the view's own width is preferred once it is non-zero; before layout, or
     * on older releases, the default display metrics are used instead.
     */
    private int GetScreenXRes()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && m_View.mViewWidth != 0 )
        {
            return m_View.mViewWidth;
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( metrics );

            return metrics.widthPixels;
        }
    }

    /**
     * Same choice as GetScreenXRes, for height; its result sets the keyboard ratio on small
     * devices.
     */
    private int GetScreenYRes()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && m_View.mViewHeight != 0 )
        {
            return m_View.mViewHeight;
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( metrics );

            return metrics.heightPixels;
        }
    }

    /**
     * Called from the Tapjoy connect listener when the connection succeeds; it does nothing.
     */
    public void onConnectSuccess()
    {


    }


    /**
     * Tapjoy.onActivityStart here pairs with Tapjoy.onActivityStop in onStop; the current thread
     * priority is appended to the log line.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Tapjoy.onActivityStart(this);
        int tid = android.os.Process.myTid();
        int priority = android.os.Process.getThreadPriority(tid);
        Log.v( IDS.LOG, "LIFECYCLE - onStart" + priority );
    }


    /**
     * The full-screen flag is set before super.onCreate and setContentView, and billing is
     * initialised before the view exists. The view is then created, touch and keyboard-height
     * listeners are attached, and Tapjoy is connected last.
     */
    public void onCreate( Bundle savedInstanceState )
    {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // Older releases get only navigation hiding here; the richer sticky flag set is applied in
        // the KitKat branch below.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility( uiOptions );
        }

        int tid = android.os.Process.myTid();
        int priority = android.os.Process.getThreadPriority(tid);
        Log.v( IDS.LOG, "LIFECYCLE - onCreate" + priority );

        super.onCreate(savedInstanceState);

        // in-app purchase
        mBillingImpl = new MyBillingImpl();
        mBillingImpl.initialize(this);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            decorView.setSystemUiVisibility( uiOptions );
        }

        // The view becomes the whole content, and the activity itself handles all of its touches.
        m_View = new CubicGLView( this );
        setContentView( m_View );
        m_View.setOnTouchListener( this );

        mScaleDetector = new ScaleGestureDetector( getApplicationContext(), new ScaleListener() );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            View decorView = getWindow().getDecorView();
            // Reapplies the same immersive flags on every visibility change, so bars the system
            // brings back are hidden again.
            decorView.setOnSystemUiVisibilityChangeListener
                    ( new View.OnSystemUiVisibilityChangeListener()
                    {
                        @Override
                        public void onSystemUiVisibilityChange( int visibility )
                        {
                            View decorView = getWindow().getDecorView();
                            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

                            decorView.setSystemUiVisibility( uiOptions );
                        }
                    });
        }

        // get the root view
        final View activityRootView = findViewById(android.R.id.content);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // r will be populated with the coordinates of the part of the view that is still visible.
                        Rect r = new Rect();
                        // The root view's full height minus the visible frame's height
                        // approximates the space taken by the soft keyboard.
                        activityRootView.getWindowVisibleDisplayFrame( r );

                        int totalHeight = activityRootView.getRootView().getHeight();
                        int heightDifference = totalHeight - ( r.bottom - r.top );

                        // Differences under 100 px are treated as no keyboard and report 0; e.g. a
                        // root of 1920 with a visible frame of 1000 gives 920, posted as 920 times
                        // mKeyboardRatio.
                        if( heightDifference < 100 )
                            PostObscureBottom( 0 );
                        else
                            PostObscureBottom( (int)( heightDifference * mKeyboardRatio ) );
                    }
                } );

        InitOffers();

    }

    /**
     * Connects Tapjoy with logging enabled; success is forwarded to onConnectSuccess and failure
     * is ignored.
     */
    public void InitOffers()
    {
        Hashtable<String, String> connectFlags = new Hashtable<String, String>();

        connectFlags.put( "TJC_OPTION_ENABLE_LOGGING", "true" );

        Tapjoy.connect( this.getApplicationContext(),
                        "YOUR_TAPJOY_SDK_KEY",
                        connectFlags,                   // connect flags
                        new TJConnectListener()         // connect listener
                        {
                            @Override
                            public void onConnectSuccess()
                            {
                                CubicCastlesActivity.this.onConnectSuccess();
                            }

                            @Override
                            public void onConnectFailure()
                            {
                            }
                        });
    }


    /**
     * Requests the "offerwall_unit" placement. The placement is kept in offerwallPlacement only
     * once its content is ready, and after it is shown it is cleared and a new request is made, so
     * at most one ready placement is held at a time.
     */
    private void callFetchOffers()
    {
        TJPlacementListener listener = new TJPlacementListener()
        {
            @Override
            public void onRequestSuccess( TJPlacement placement )
            {
                TapjoyLog.i( TAG, "onRequestSuccess for placement " + placement.getName() );
                if( !placement.isContentAvailable() )
                    TapjoyLog.i( TAG, "No Offerwall content available" );
            }

            @Override
            public void onRequestFailure( TJPlacement placement, TJError tjError )
            { }

            /*
             * The content has been prepared successfully
             */
            @Override
            public void onContentReady( TJPlacement placement )
            {
                TapjoyLog.i( TAG, "onContentReady for placement " + placement.getName() );
                // This is the placement a later DoSpecialTransaction call shows.
                offerwallPlacement = placement;
            }

            /*
             * The content was shown
             */
            @Override
            public void onContentShow( TJPlacement placement )
            {
                TapjoyLog.i( TAG, "onContentShow for placement " + placement.getName() );

                /*
                 * Request new content now that the previous content has been shown.
                 */
                offerwallPlacement = null;
                // Starts the next fetch from the show callback, so fresh content is prepared after
                // every display.
                callFetchOffers();
            }

            /*
             * The content has been dismissed
             */
            @Override
            public void onContentDismiss( TJPlacement placement )
            {
                TapjoyLog.i( TAG, "onContentDismiss for placement " + placement.getName() );
            }

            @Override
            public void onPurchaseRequest(
                    TJPlacement placement, TJActionRequest request, String productId )
            { }

            @Override
            public void onRewardRequest
                    ( TJPlacement placement, TJActionRequest request, String itemId, int quantity )
            { }

            @Override
            public void onClick( TJPlacement placement )
            { }
        };

        /*
         * Create the Offerwall TJPlacement; it is stored once its content is ready
         */
        TJPlacement placement = Tapjoy.getPlacement( "offerwall_unit", listener );
        // Video events go to this activity's onVideo* methods, which only log them.
        placement.setVideoListener( this );
        placement.requestContent();
    }

    @Override
    public void onVideoStart(TJPlacement placement)
    {
        Log.i(TAG, "Video has started has started for: " + placement.getName());
    }

    @Override
    public void onVideoError(TJPlacement placement, String error)
    {
        Log.i(TAG, "Video error: " + error + " for " + placement.getName());
    }

    @Override
    public void onVideoComplete(TJPlacement placement)
    {
        Log.i(TAG, "Video has completed for: " + placement.getName());
    }

    /**
     * The first call only sets the Tapjoy user ID and starts the fetch, so nothing is shown then.
     * A later call shows the stored placement if its content is ready and does nothing otherwise;
     * e.g. call 1 fetches, content arrives, call 2 shows it, and the show callback fetches again.
     */
    private void DoSpecialTransaction(String sUserID) {
        int tid = android.os.Process.myTid();
        int priority = android.os.Process.getThreadPriority(tid);
        Log.v( IDS.LOG, "IN DoSPecialTransaction" + priority );

        Log.v( IDS.LOG, "Special Transaction started for GUID " + sUserID );

        mAdProviderToggle = 1 - mAdProviderToggle;

        Log.v( IDS.LOG, "Setting UserID to: " + sUserID );
        if (firstTime) {
            Tapjoy.setUserID(sUserID);
            callFetchOffers();
        } else {
            if (offerwallPlacement != null) {
                offerwallPlacement.showContent();
                // Cleared at once so the same placement cannot be shown twice; onContentShow also
                // clears it.
                offerwallPlacement = null;
            }
        }

        firstTime = false;
    }

    /**
     * The completion flag is cleared before the SKU reaches billing, so anything polling
     * PurchaseComplete waits for this purchase's result rather than seeing the last one.
     */
    private void Purchase( String sSKU )
    {
        Log.v( IDS.LOG, "Purchase started for SKU " + sSKU );

        mTransactionComplete = false;

        mBillingImpl.purchaseSKU( sSKU );
    }

    /**
     * PurchaseComplete, PurchaseSucceeded and PurchaseData only read the fields set outside this
     * class.
     */
    private boolean PurchaseComplete()
    {
        return mTransactionComplete;
    }

    private boolean PurchaseSucceeded()
    {
        return mTransactionSucceeded;
    }

    private String PurchaseData()
    {
        return mTransactionData;
    }

    /**
     * The device ID and small-device flag are passed to native code before OSCoreStartup, and the
     * game thread starts only after startup returns. Any later call only resumes the engine.
     */
    public void SurfaceCreated()
    {
        if( !m_GameThreadRunning )
        {
            SetAndroidDeviceID();

            Log.v( IDS.LOG, "Reported Screen Size is " + GetScreenSizeInInches() );

            if( GetScreenSizeInInches() < IDS.SMALL_DEVICE_SIZE )
            {
                SetIsSmallDevice();
                // Uses the view height when it is known; e.g. a 1280 px tall view gives a ratio of
                // 0.5.
                mKeyboardRatio = 640.0f/GetScreenYRes();
            }

            OSCoreStartup();

            m_GameThread = new GameThread();
            m_AppThread = new Thread( m_GameThread );
            m_AppThread.start();
            m_GameThreadRunning = true;
        }
        else
        {
            OSCoreResume();
        }
    }

    private native void OSCoreStartup();
    private native void OSCoreBackground();
    private native void OSCoreResume();
    private native void OSCoreShutdown();

    /**
     * The scale detector sees the event first; then each finger is reported by pointer ID, not
     * index, so native code can follow one finger across events. Returning true consumes every
     * event, so the rest of each gesture keeps arriving here.
     */
    public boolean onTouch( View v, MotionEvent event )
    {
        mDidScale = false;
        mScaleDetector.onTouchEvent( event );

        switch( event.getActionMasked() )
        {
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Extracts which pointer changed; e.g. an action value of 0x0105 masked with
                // 0xff00 gives 0x0100, shifted right by 8 gives index 1, the second finger.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                float x = event.getX( pointerIndex );
                float y = event.getY( pointerIndex );
                PostTouchStartMessage( pointerId, x, y );
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId( pointerIndex );
                float x = event.getX( pointerIndex );
                float y = event.getY( pointerIndex );
                PostTouchEndMessage( pointerId, x, y );
                break;
            }

            case MotionEvent.ACTION_DOWN:
            {
                // ACTION_DOWN always concerns the first and only finger, at index 0.
                int pointerId = event.getPointerId( 0 );
                float x = event.getX();
                float y = event.getY();
                PostTouchStartMessage( pointerId, x, y );
                Log.v( IDS.LOG, "CUBICJAVA - touchdown" );
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                int pointerId = event.getPointerId( 0 );
                float x = event.getX();
                float y = event.getY();
                PostTouchEndMessage( pointerId, x, y );
                // Calling performClick on release keeps the view's click and accessibility
                // handling working even though the touch is consumed here.
                v.performClick();
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // One move event carries every finger currently down, so each one gets its own
                // move message.
                final int kPointerCount = event.getPointerCount();

                for( int i = 0; i < kPointerCount; i++ )
                {
                    int pointerId = event.getPointerId( i );
                    float x = event.getX( i );
                    float y = event.getY( i );
                    PostTouchMoveMessage( pointerId, x, y );
                }
                break;
            }
        }

        return true;
    }

    public void HandleAccelerometer( float x, float y )
    {
        PostAccelerometerMessage( x, y );
    }

    /**
     * Starts from internal storage and switches to the external files directory when that medium
     * is mounted; if getting it throws, the internal path is kept. The result goes to native code
     * and to mStorageDir, which CopyPackageFile needs, so this must run before any copy.
     */
    private void SetFilePath()
    {
        String sPath = getFilesDir().getAbsolutePath();
        Log.v( IDS.LOG, "Storage path IN android is " + sPath );

        try
        {
            if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
                sPath = getExternalFilesDir( null ).getAbsolutePath();
        }
        catch( Exception e )
        {
            Log.v( IDS.LOG, "No permission to access external storage, " +
                            "missing android.permission.WRITE_EXTERNAL_STORAGE" );
        }

        Log.v( IDS.LOG, "Storage path IN android2 is " + sPath );
        SetFilePathNative( sPath );
        mStorageDir = sPath;
    }

    /**
     * Diagonal in inches from pixels and density; e.g. 1080x1920 at 480 dpi gives 2.25 and 4.0
     * inches, and sqrt(5.0625 + 16) is about 4.59. densityDpi is a density bucket, so the result
     * is approximate.
     */
    private double GetScreenSizeInInches()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );

        int xPixels = metrics.widthPixels;
        int yPixels = metrics.heightPixels;
        int dpi = metrics.densityDpi;

        return Math.sqrt
               ( Math.pow( xPixels / (double)dpi, 2.0 ) +
                 Math.pow( yPixels / (double)dpi, 2.0 ) );
    }

    /**
     * Always answers false.
     */
    private boolean AskQuit()
    {
        return false;
    }

    private void ShowMessageBox( String sTitle, String sText, int intReason )
    {
    }

    private native void PostTouchStartMessage( int pointerId, float x, float y );
    private native void PostTouchMoveMessage( int pointerId, float x, float y );
    private native void PostTouchEndMessage( int pointerId, float x, float y );
    private native void PostAccelerometerMessage( float x, float y );
    private native void PostSpinMessage( float angle );
    private native void PostObscureBottom( int amount );
    private native void PostKeyDownMessage( int keyCode );
    private native void PostKeyUpMessage( int keyCode );
    private native void PostCharMessage( int charCode );
    private native void SetFilePathNative( String filepath );
    private native void SetDeviceID( String androidID );
    private native void SetDynaFilename( String dynaFilename );
    private native void SetWADFilename( String wadFilename );
    private native void SetIsSmallDevice();

    private void SetAndroidDeviceID()
    {
        // Sends the ANDROID_ID setting to native code; both SurfaceCreated and LoadDyna call this.
        SetDeviceID( Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID ) );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    }

    public String RegisterForPushNotifications()
    {
        return "";
    }

    /**
     * The engine is told to background before the GL view pauses, and both happen before
     * super.onPause.
     */
    @Override
    protected void onPause()
    {
        Log.v( IDS.LOG, "LIFECYCLE - onPause" );

        OSCoreBackground();
        m_View.onPause();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.v( IDS.LOG, "LIFECYCLE - onResume" );

        super.onResume();

        m_View.onResume();

        // If the surface survived the pause the engine resumes now; if it was destroyed, the
        // resume is left to the next SurfaceCreated call, whose second branch calls OSCoreResume.
        if( !m_View.mSurfaceWasDestroyed )
            OSCoreResume();
    }

    @Override
    protected void onStop()
    {
        Log.v( IDS.LOG, "LIFECYCLE - onStop" );
        Tapjoy.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        Log.v( IDS.LOG, "LIFECYCLE - onRestart" );
        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        Log.v( IDS.LOG, "LIFECYCLE - onDestroy" );

        // Shuts the engine down, then blocks in 10 ms sleeps until the game thread reports it is
        // done. If no surface ever started the thread, m_GameThread is null and the wait is
        // skipped. An interrupt is only printed and the wait goes on.
        OSCoreShutdown();

        // wait for the game thread to finish, if a surface ever started it
        while( m_GameThread != null && !m_GameThread.m_DoneRunning )
        {
            try
            {
                Thread.sleep( 10 );
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Returning true marks each step as handled, so the detector measures the next factor from
     * this point; PostSpinMessage therefore gets the per-step factor, e.g. 1.05, not the running
     * mScaleFactor.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale( ScaleGestureDetector detector )
        {
            mScaleFactor *= detector.getScaleFactor();

            PostSpinMessage( detector.getScaleFactor() );
            mDidScale = true;

            return true;
        }
    }

    // in-app purchases
    public MyBillingImpl mBillingImpl;


    /**
     * InitGLES and the display helpers below only forward to the view.
     */
    private void InitGLES()
    {
        m_View.InitGLES();
    }

    private void UninitGLES()
    {
        m_View.UninitGLES();
    }

    private void PauseDisplay()
    {
        m_View.PauseDisplay();
    }

    private void RestartDisplay()
    {
        m_View.RestartDisplay();
    }

    private void SwapBuffers()
    {
        m_View.SwapBuffers();
    }

    /**
     * ShowKeyboard passes 1 and HideKeyboard passes 0 to the same view method.
     */
    private void ShowKeyboard()
    {
        m_View.ShowKeyboard( 1 );
    }

    private void HideKeyboard()
    {
        m_View.ShowKeyboard( 0 );
    }

    private void MakeContextCurrent()
    {
        m_View.MakeContextCurrent();
    }

    /**
     * Key and character input from outside this class goes to native code through these three
     * methods.
     */
    public void PostKeyDown( int keyCode )
    {
        PostKeyDownMessage( keyCode );
    }

    public void PostKeyUp( int keyCode )
    {
        PostKeyUpMessage( keyCode );
    }

    public void PostChar( int charCode )
    {
        PostCharMessage( charCode );
    }

    /**
     * Only the first clip item is read; an empty string comes back when there is no clip, no
     * items, or an item with no text.
     */
    public String GetClipboardString()
    {
        ClipboardManager cm = (ClipboardManager)getSystemService( CLIPBOARD_SERVICE );
        ClipData clipData = cm.getPrimaryClip();

        if( clipData == null || clipData.getItemCount() == 0 )
            return "";

        ClipData.Item item = clipData.getItemAt(0);
        CharSequence chars = item.getText();

        return chars == null ? "" : chars.toString();
    }

    public void OpenURL( String sURL )
    {
        startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( sURL ) ) );
    }

    /**
     * The clip is stored as plain text under the label "text", replacing the current primary clip.
     */
    public void CopyToClipboard( String sText )
    {
        ClipboardManager cm = (ClipboardManager)getSystemService( CLIPBOARD_SERVICE );
        ClipData clip = ClipData.newPlainText( "text", sText );

        cm.setPrimaryClip( clip );
    }

    /**
     * The order matters: SetFilePath sets mStorageDir, which CopyPackageFile uses as its target
     * directory.
     */
    private void LoadDyna()
    {
        SetAndroidDeviceID();
        SetFilePath();
        SetDynaFilename( IDS.DYNA_FILENAME );
        CopyPackageFile( IDS.DYNA_FILENAME );
    }

    /**
     * Like LoadDyna for the assets file, without sending the device ID.
     */
    private void LoadWad()
    {
        SetFilePath();
        SetWADFilename( IDS.ASSETS_FILENAME );
        CopyPackageFile( IDS.ASSETS_FILENAME );
    }

    /**
     * Copies in 1 KiB chunks until read returns -1; neither stream is closed here, so the caller
     * owns both.
     */
    private void copyFile( InputStream in, OutputStream out ) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;

        while( ( read = in.read( buffer ) ) != -1 )
            out.write( buffer, 0, read );
    }

    /**
     * A target file is skipped if it already exists in mStorageDir, whatever its contents. On an
     * IOException the streams are closed and a partly written copy is deleted.
     */
    private void CopyPackageFile( String file )
    {
        AssetManager assetManager = getAssets();
        InputStream in = null;
        FileOutputStream outCopy = null;

        try
        {
            boolean bCurrentAssetsExist = false;
            boolean bCopyRequired = false;

            Log.v( IDS.LOG, "PACKAGE FILE COPY START --->" );

            in = assetManager.open( file );

            // available() is used only for the log line; the copy goes ahead either way.
            if( in.available() > 0 )
                Log.v( IDS.LOG, "Wad file found. Copying package to app-storage." );
            else
                Log.v( IDS.LOG, "Unable to read wad file: " + file );

            // Check if files already exist...
            File sdCardDataFile = new File( mStorageDir, file );

            if( sdCardDataFile.exists() )
            {
                // Current Wad file exists, we'll assume that the file hasn't been changed and therefore
                //  doesn't need to be copied again.
                Log.v( IDS.LOG, "Wad file already exists... skipping copy (assumes reinstall or update of" +
                                " same version)..." );
                bCurrentAssetsExist = true;
            }
            else
                Log.v( IDS.LOG, "Current Wad file doesn't exist... Need to copy it to assets dir..." );

            bCopyRequired = !bCurrentAssetsExist;

            if( bCopyRequired )
            {
                Log.v( IDS.LOG, "Package file full path: " + mStorageDir + "/" + file );
                // Same path as new File(mStorageDir, file), the one checked above and deleted on
                // failure.
                outCopy = new FileOutputStream( mStorageDir + "/" + file );
                copyFile( in, outCopy );
                Log.v( IDS.LOG, "Done copying wad file..." );
                outCopy.flush();
                outCopy.close();
                // Nulled after a successful close so a later failure closing the input cannot make
                // the catch block delete the finished copy.
                outCopy = null;
            }

            in.close();

            Log.v( IDS.LOG, "<--- PACKAGE FILE COPY END" );
        }
        catch( IOException e )
        {
            Log.v( IDS.LOG, "ERROR : Unable to copy package file!!!" );

            try
            {
                // Both streams are closed, and a copy cut short is removed so that the next
                // launch copies the file again.
                if( outCopy != null )
                {
                    outCopy.close();
                    new File( mStorageDir, file ).delete();
                }

                if( in != null )
                    in.close();
            }
            catch( IOException closeError )
            {
                // The copy has already failed and been logged.
            }
        }
    }

    /**
     * Overriding without calling super means the back button does not finish the activity.
     */
    public void onBackPressed()
    {

    }
}
