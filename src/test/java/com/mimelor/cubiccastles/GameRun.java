package com.mimelor.cubiccastles;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The activity as Android starts it, under Robolectric: built through its controller, with its
 * view's surface created as the display system does, and the process exit that GameThread makes
 * at the end caught rather than ending the JVM.
 */
class GameRun
{
    static final String CORE = "native-lib";

    final ActivityController<CubicCastlesActivity> mController;
    final CubicCastlesActivity mActivity;
    final CubicGLView mView;

    GameRun()
    {
        mController = Robolectric.buildActivity( CubicCastlesActivity.class ).setup();
        mActivity = mController.get();
        mView = (CubicGLView) field( "m_View" );
    }

    /** Gives the view's surface callbacks surfaceCreated, as the display system does. */
    void createSurface()
    {
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf( (android.view.SurfaceView) mView ).getFakeSurfaceHolder();
        for( SurfaceHolder.Callback callback : new ArrayList<>( holder.getCallbacks() ) )
            callback.surfaceCreated( holder );
    }

    /** Starts the game on its first surface and waits for the game loop's first frame. */
    GameRun startGame()
    {
        createSurface();
        awaitLog( CORE, "calls SwapBuffers" );
        return this;
    }

    /** Calls one of the activity's methods that the core calls through JNI. */
    Object call( String name, Object... args )
    {
        try
        {
            for( Method method : CubicCastlesActivity.class.getDeclaredMethods() )
            {
                if( method.getName().equals( name ) && method.getParameterCount() == args.length )
                {
                    method.setAccessible( true );
                    return method.invoke( mActivity, args );
                }
            }
            throw new NoSuchMethodException( name );
        }
        catch( ReflectiveOperationException e )
        {
            throw new AssertionError( e );
        }
    }

    Object field( String name )
    {
        try
        {
            Field field = CubicCastlesActivity.class.getDeclaredField( name );
            field.setAccessible( true );
            return field.get( mActivity );
        }
        catch( ReflectiveOperationException e )
        {
            throw new AssertionError( e );
        }
    }

    static List<String> logs( String tag )
    {
        List<String> messages = new ArrayList<>();
        for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( tag ) )
            messages.add( item.msg );
        return messages;
    }

    static int count( String tag, String prefix )
    {
        int count = 0;
        for( String message : logs( tag ) )
            if( message.startsWith( prefix ) )
                count++;
        return count;
    }

    /** Waits up to ten seconds for a message under tag that starts with prefix. */
    static void awaitLog( String tag, String prefix )
    {
        long deadline = System.currentTimeMillis() + 10000;
        while( count( tag, prefix ) == 0 )
        {
            if( System.currentTimeMillis() > deadline )
                fail( "no log \"" + prefix + "\" under " + tag + " in " + logs( tag ) );
            sleep( 10 );
        }
    }

    static void sleep( long milliseconds )
    {
        try
        {
            Thread.sleep( milliseconds );
        }
        catch( InterruptedException e )
        {
            throw new AssertionError( e );
        }
    }

    private static class ExitCaught extends SecurityException
    {
    }

    /**
     * Pauses, stops and destroys the activity, and returns the status that the game thread then
     * gives System.exit, caught by a security manager.
     */
    int finish()
    {
        final int[] status = { -1 };
        final CountDownLatch exited = new CountDownLatch( 1 );
        Thread gameThread = (Thread) field( "m_AppThread" );
        gameThread.setUncaughtExceptionHandler( ( thread, e ) -> {
            if( !( e instanceof ExitCaught ) )
                e.printStackTrace();
        } );

        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager( new SecurityManager()
        {
            @Override
            public void checkPermission( Permission permission )
            {
            }

            @Override
            public void checkPermission( Permission permission, Object context )
            {
            }

            @Override
            public void checkExit( int exitStatus )
            {
                status[0] = exitStatus;
                exited.countDown();
                throw new ExitCaught();
            }
        } );
        try
        {
            mController.pause().stop().destroy();
            assertTrue( "the game thread did not exit", exited.await( 10, TimeUnit.SECONDS ) );
            gameThread.join( 10000 );
        }
        catch( InterruptedException e )
        {
            throw new AssertionError( e );
        }
        finally
        {
            System.setSecurityManager( previous );
        }
        return status[0];
    }
}
