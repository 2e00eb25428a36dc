/*
 * Calls DoSpecialTransaction through reflection and idles the main looper so the offerwall SDK's
 * callbacks run, then counts the activity's log lines for ready and shown content. The first call
 * only sets the user ID and requests content; a later call shows content that is already ready and
 * requests the next.
 */
package com.mimelor.cubiccastles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * DoSpecialTransaction, as the core calls it, through the offerwall SDK's stand-in, whose
 * answers arrive on the main thread.
 */
@RunWith( RobolectricTestRunner.class )
public class OfferwallTest
{
    /**
     * The activity's own tag, under which the offerwall callbacks log.
     */
    private static final String TAG = CubicCastlesActivity.TAG;

    private static void specialTransaction( GameRun run )
    {
        run.call( "DoSpecialTransaction", "player-42" );
        // Idling runs the callbacks posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstCallOnlyFetchesThenEachCallShowsReadyContentOnceAndRefetches()
    {
        GameRun run = new GameRun();

        specialTransaction( run );
        GameRun.awaitLog( "Tapjoy", "user ID set to player-42" );
        // Ready but not shown: the first call only fetches.
        assertEquals( 1, GameRun.count( TAG, "onContentReady for placement offerwall_unit" ) );
        assertEquals( 0, GameRun.count( TAG, "onContentShow" ) );

        specialTransaction( run );
        assertEquals( 1, GameRun.count( TAG, "onContentShow for placement offerwall_unit" ) );
        assertEquals( 1, GameRun.count( TAG, "Video has started" ) );
        assertEquals( 1, GameRun.count( TAG, "Video has completed" ) );
        // Showing also starts a fetch, which is ready by the third call.
        assertEquals( 2, GameRun.count( TAG, "onContentReady" ) );

        specialTransaction( run );
        assertEquals( 2, GameRun.count( TAG, "onContentShow" ) );
    }

    @Test
    public void callWithNothingReadyShowsNothing()
    {
        GameRun run = new GameRun();

        // Without idling, the first call's content is still pending when the second call runs.
        run.call( "DoSpecialTransaction", "player-42" );
        // The content asked for by the first call is not ready yet.
        specialTransaction( run );

        assertEquals( 1, GameRun.count( TAG, "onContentReady" ) );
        assertEquals( 0, GameRun.count( TAG, "onContentShow" ) );
    }
}
