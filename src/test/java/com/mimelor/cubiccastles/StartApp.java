package com.mimelor.cubiccastles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test (surefire's default patterns leave it out): launches the activity under
 * Robolectric, gives it its surface, lets the game loop run on the stand-in core, sends it to the
 * background and back, then destroys it. Run it with the README's start command to read the log.
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
    @Test
    public void start()
    {
        GameRun run = new GameRun();
        run.startGame();
        for( int i = 0; i < 200; i++ )
        {
            ShadowLooper.idleMainLooper();
            GameRun.sleep( 10 );
        }

        run.mController.pause();
        GameRun.awaitLog( GameRun.CORE, "calls PauseDisplay" );
        run.mController.resume();
        GameRun.awaitLog( GameRun.CORE, "calls RestartDisplay" );
        GameRun.sleep( 500 );

        System.out.println( "The process exits with status " + run.finish() );
    }
}
