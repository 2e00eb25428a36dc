/*
 * Launches the activity under Robolectric and checks the window setup, the view, the services and
 * the core calls, then what the first and later surfaces do. Tests that start the game keep their
 * GameRun in mRun, and endGame finishes it after each test, so the game thread has exited with
 * status 0 before the next test runs.
 */
package com.mimelor.cubiccastles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launch, and the game's start on the first surface.
 */
@RunWith( RobolectricTestRunner.class )
public class LaunchTest
{
    /**
     * Set only by tests that start the game; the launch test has no surface, so nothing needs
     * finishing.
     */
    private GameRun mRun;

    @After
    public void endGame()
    {
        if( mRun != null )
            assertEquals( 0, mRun.finish() );
    }

    @Test
    public void launchGoesFullscreenShowsTheGlViewAndConnectsServices()
    {
        GameRun launched = new GameRun();
        // Runs the work that the launch posted to the main looper before the window flags are
        // read.
        ShadowLooper.idleMainLooper();

        int windowFlags = launched.mActivity.getWindow().getAttributes().flags;
        assertTrue( ( windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );
        int uiFlags = launched.mActivity.getWindow().getDecorView().getSystemUiVisibility();
        // Both immersive bits must be set; other visibility bits are masked out.
        assertEquals( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                      uiFlags & ( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ) );
        ViewGroup content = launched.mActivity.findViewById( android.R.id.content );
        assertTrue( content.getChildAt( 0 ) == launched.mView );

        assertNotNull( launched.mActivity.mBillingImpl.mBillingClient );
        // The offerwall SDK logs its connect under its own tag.
        GameRun.awaitLog( "Tapjoy", "connect" );
        GameRun.awaitLog( IDS.LOG, "LIFECYCLE - onStart" );
        GameRun.awaitLog( GameRun.CORE, "OSCoreResume()" );
        // Launch resumes the core but does not start it; startup waits for a surface.
        assertEquals( 0, GameRun.count( GameRun.CORE, "OSCoreStartup" ) );
    }

    @Test
    public void firstSurfaceStartsTheGameAndALaterOneOnlyResumesIt()
    {
        mRun = new GameRun().startGame();

        // The device ID reaches the core as null under Robolectric.
        GameRun.awaitLog( GameRun.CORE, "SetDeviceID(null)" );
        GameRun.awaitLog( GameRun.CORE, "SetIsSmallDevice()" );
        GameRun.awaitLog( GameRun.CORE, "calls InitGLES" );
        GameRun.awaitLog( GameRun.CORE, "calls LoadWad" );
        GameRun.awaitLog( GameRun.CORE, "calls LoadDyna" );
        // The game thread is marked running once the first surface has started it.
        assertTrue( (Boolean) mRun.field( "m_GameThreadRunning" ) );
        // The default screen, 320 x 470 px at 160 dpi, is 3.6 inches.
        assertEquals( 640.0f / 470.0f, (Float) mRun.field( "mKeyboardRatio" ), 0.0001f );

        int resumes = GameRun.count( GameRun.CORE, "OSCoreResume" );
        // A second surface starts nothing new: startup stays at one and only a resume is added.
        mRun.createSurface();
        assertEquals( 1, GameRun.count( GameRun.CORE, "OSCoreStartup" ) );
        assertEquals( resumes + 1, GameRun.count( GameRun.CORE, "OSCoreResume" ) );
    }

    @Test
    public void largeScreenIsNotASmallDevice()
    {
        // 1280 x 800 px at 160 dpi is 9.4 inches.
        RuntimeEnvironment.setQualifiers( "w1280dp-h800dp-mdpi" );
        mRun = new GameRun().startGame();

        assertEquals( 1, GameRun.count( GameRun.CORE, "OSCoreStartup" ) );
        assertFalse( GameRun.logs( GameRun.CORE ).contains( "SetIsSmallDevice()" ) );
        // On a screen that is not small, the keyboard ratio stays at 1.
        assertEquals( 1.0f, (Float) mRun.field( "mKeyboardRatio" ), 0.0f );
    }
}
