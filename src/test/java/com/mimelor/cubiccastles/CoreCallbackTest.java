/*
 * Calls the activity's core-facing methods and checks the core's log, the files on disk and the
 * view's EGL state, covering data install, display handling, screen size and the lifecycle.
 * recordEgl wraps the view's EGL in a recording proxy, so the display test compares the exact EGL
 * calls that each step makes. Storage state is set on ShadowEnvironment before the game starts,
 * and the two tests that start the game end with GameRun.finish, which returns the status the game
 * thread gives on exit. One test runs with ShadowFailingAssetRead, so every asset read throws.
 */
package com.mimelor.cubiccastles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;

/**
 * What the core calls back from its game loop: data install, display, screen size, and the
 * lifecycle to the process exit.
 */
@RunWith( RobolectricTestRunner.class )
public class CoreCallbackTest
{
    /**
     * Reads the whole file as UTF-8 text, so small data files can be compared with expected
     * strings.
     */
    private static String read( File file ) throws Exception
    {
        return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
    }

    @Test
    public void gameLoopInstallsDataIntoMountedStorageOnceAndKeepsAnExistingFile() throws Exception
    {
        // Set before the game starts so that the storage check takes the mounted branch and uses
        // the external files directory.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir( null );
        // Writing the dyna file first shows that install copies only what is absent: the file must
        // still read "kept" after the start.
        Files.write( new File( storage, IDS.DYNA_FILENAME ).toPath(), "kept".getBytes( StandardCharsets.UTF_8 ) );
        GameRun run = new GameRun().startGame();

        assertTrue( GameRun.logs( GameRun.CORE ).contains( "SetFilePathNative(" + storage.getAbsolutePath() + ")" ) );
        assertTrue( GameRun.logs( GameRun.CORE ).contains( "SetWADFilename(" + IDS.ASSETS_FILENAME + ")" ) );
        assertTrue( GameRun.logs( GameRun.CORE ).contains( "SetDynaFilename(" + IDS.DYNA_FILENAME + ")" ) );
        // The assets file is copied from the app's packaged assets, whose text begins with this
        // line.
        assertTrue( read( new File( storage, IDS.ASSETS_FILENAME ) ).startsWith( "Placeholder game data package" ) );
        assertEquals( "kept", read( new File( storage, IDS.DYNA_FILENAME ) ) );
        // Zero is the status the game thread hands System.exit after the activity is destroyed.
        assertEquals( 0, run.finish() );
    }

    /** Every asset read fails, as a disk error would partway through a copy. */
    @Implements( AssetManager.class )
    public static class ShadowFailingAssetRead extends ShadowArscAssetManager14
    {
        @Implementation
        protected static int nativeAssetRead( long asset, byte[] buffer, int offset, int length ) throws IOException
        {
            throw new IOException( "read failed" );
        }
    }

    @Test
    @Config( shadows = ShadowFailingAssetRead.class )
    public void unmountedStorageFallsBackToInternalAndAFailedCopyLogsTheErrorAndLeavesNoFile()
    {
        // With external storage unmounted, SetFilePath must use the app's internal files
        // directory, both in mStorageDir and in what reaches the core.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_UNMOUNTED );
        GameRun run = new GameRun();

        run.call( "SetFilePath" );
        String internal = run.mActivity.getFilesDir().getAbsolutePath();
        assertEquals( internal, run.field( "mStorageDir" ) );
        assertTrue( GameRun.logs( GameRun.CORE ).contains( "SetFilePathNative(" + internal + ")" ) );

        // A name outside the assets and a real asset both fail here, the second through the
        // failing read. Each failure logs one error and leaves no file behind, not even a partial
        // one.
        run.call( "CopyPackageFile", "missing.mp3" );
        // Waits for the first error before counting, so the count of two below covers both copies.
        GameRun.awaitLog( IDS.LOG, "ERROR : Unable to copy package file!!!" );
        assertFalse( new File( internal, "missing.mp3" ).exists() );

        run.call( "CopyPackageFile", IDS.ASSETS_FILENAME );
        assertEquals( 2, GameRun.count( IDS.LOG, "ERROR : Unable to copy package file!!!" ) );
        assertFalse( new File( internal, IDS.ASSETS_FILENAME ).exists() );
    }

    /** Records the name of each EGL call the view makes, and hands it on to the EGL in use. */
    private static List<String> recordEgl( CubicGLView view )
    {
        // Synchronized so that calls made from another thread can be added while the test reads
        // the list.
        List<String> calls = Collections.synchronizedList( new ArrayList<>() );
        // The proxy wraps the EGL from EGLContext, not view.m_GL, so each new recorder replaces
        // the last one instead of stacking on it, and only the newest list receives calls.
        EGL10 egl = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        view.m_GL = (EGL10) Proxy.newProxyInstance( EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
                ( proxy, method, args ) -> {
                    calls.add( method.getName() );
                    return method.invoke( egl, args );
                } );
        return calls;
    }

    @Test
    public void displaySetsUpSwapsOnlyWhileRunningRestartsAfterDestroyAndUninitsOnce()
    {
        GameRun run = new GameRun();
        CubicGLView view = run.mView;
        List<String> egl = recordEgl( view );

        // Before InitGLES there is no display, so a swap must make no EGL call at all.
        run.call( "SwapBuffers" );
        assertTrue( egl.isEmpty() );

        run.call( "InitGLES" );
        assertNotNull( view.m_GLDisplay );
        assertNotNull( view.m_GLConfig );
        assertNotNull( view.m_GLContext );
        assertNotNull( view.m_GLSurface );
        // A new recorder after setup, so the list holds only the calls that follow.
        egl = recordEgl( view );
        run.call( "MakeContextCurrent" );
        run.call( "SwapBuffers" );
        view.onPause();
        run.call( "SwapBuffers" );
        view.onResume();
        run.call( "SwapBuffers" );
        // Three swaps but only two recorded: the swap between onPause and onResume makes no call.
        assertEquals( List.of( "eglMakeCurrent", "eglSwapBuffers", "eglSwapBuffers" ), egl );

        Object surface = view.m_GLSurface;
        run.call( "PauseDisplay" );
        // Destroying the surface after PauseDisplay makes the next RestartDisplay destroy the old
        // surface and build a new window surface before making the context current.
        view.surfaceDestroyed( view.getHolder() );
        egl = recordEgl( view );
        run.call( "RestartDisplay" );
        assertEquals( List.of( "eglDestroySurface", "eglCreateWindowSurface", "eglGetError", "eglMakeCurrent" ), egl );
        assertNotSame( surface, view.m_GLSurface );
        surface = view.m_GLSurface;
        egl = recordEgl( view );
        // With the surface still in place, a second restart only makes the context current and
        // keeps the same surface object.
        run.call( "RestartDisplay" );
        assertEquals( List.of( "eglMakeCurrent" ), egl );
        assertSame( surface, view.m_GLSurface );

        egl = recordEgl( view );
        run.call( "UninitGLES" );
        // Teardown releases the context before it destroys the surface and context and terminates
        // the display, then it clears all three fields.
        assertEquals( List.of( "eglMakeCurrent", "eglDestroySurface", "eglDestroyContext", "eglTerminate" ), egl );
        assertNull( view.m_GLSurface );
        assertNull( view.m_GLContext );
        assertNull( view.m_GLDisplay );
        // Clearing the list keeps the same recorder, now on a view with no display.
        egl.clear();
        // A second teardown, and a swap after it, make no EGL call, so both can be repeated.
        run.call( "UninitGLES" );
        run.call( "SwapBuffers" );
        assertTrue( egl.isEmpty() );
    }

    @Test
    public void screenSizeIsTheDisplaysUntilTheSurfaceHasOne()
    {
        GameRun run = new GameRun();
        // Before any surface size arrives, the size is the display's: 320 by 470 on Robolectric's
        // default screen.
        assertEquals( 320, run.call( "GetScreenXRes" ) );
        assertEquals( 470, run.call( "GetScreenYRes" ) );

        // surfaceChanged with a width of 200 and a height of 100 replaces the display size with
        // the surface's.
        Shadows.shadowOf( (android.view.SurfaceView) run.mView ).getFakeSurfaceHolder().emitSurfaceChanged( 1, 200, 100 );
        assertEquals( 200, run.call( "GetScreenXRes" ) );
        assertEquals( 100, run.call( "GetScreenYRes" ) );
    }

    @Test
    public void lifecycleBackgroundsResumesAndShutsTheCoreDownBeforeTheProcessExits()
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService( Context.SENSOR_SERVICE );
        // An accelerometer must exist before launch for the view to register as its listener,
        // which pause and resume then remove and restore.
        Shadows.shadowOf( sensors ).addSensor( ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER ) );
        GameRun run = new GameRun().startGame();

        run.mController.pause();
        // Pausing backgrounds the core, pauses the display and unregisters the sensor listener.
        GameRun.awaitLog( GameRun.CORE, "calls PauseDisplay" );
        assertTrue( GameRun.logs( GameRun.CORE ).contains( "OSCoreBackground()" ) );
        assertFalse( Shadows.shadowOf( sensors ).hasListener( run.mView ) );
        // Counted first because launch and startGame have already logged resumes.
        int resumes = GameRun.count( GameRun.CORE, "OSCoreResume" );
        run.mController.resume();
        GameRun.awaitLog( GameRun.CORE, "calls RestartDisplay" );
        assertEquals( resumes + 1, GameRun.count( GameRun.CORE, "OSCoreResume" ) );
        assertTrue( Shadows.shadowOf( sensors ).hasListener( run.mView ) );

        // After surfaceDestroyed, onResume waits for the next surface to resume the core.
        run.mController.pause();
        run.mView.surfaceDestroyed( run.mView.getHolder() );
        run.mController.resume();
        assertEquals( resumes + 1, GameRun.count( GameRun.CORE, "OSCoreResume" ) );
        run.createSurface();
        assertEquals( resumes + 2, GameRun.count( GameRun.CORE, "OSCoreResume" ) );

        // Back does not finish the activity, so the game keeps running into the shutdown below.
        run.mActivity.onBackPressed();
        assertFalse( run.mActivity.isFinishing() );

        assertEquals( 0, run.finish() );
        List<String> core = GameRun.logs( GameRun.CORE );
        // The core shuts down before the display is torn down, and the activity's log then shows
        // that the teardown ended and the app thread was left.
        assertTrue( core.indexOf( "OSCoreShutdown()" ) < core.indexOf( "calls UninitGLES" ) );
        assertTrue( GameRun.logs( IDS.LOG ).contains( "END UninitGLES" ) );
        assertTrue( GameRun.logs( IDS.LOG ).contains( "Got out of app thread!" ) );
    }
}
