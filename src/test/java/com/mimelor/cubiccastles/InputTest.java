/*
 * Feeds touch, pinch, sensor, soft keyboard, layout, clipboard and URL input through the view and
 * activity as Robolectric dispatches them, and checks the messages the core logged under its tag.
 * posted filters the core log by prefix and keeps the log's order. touch builds multi-pointer
 * MotionEvents from { id, x, y } rows, so each test states its input and the exact list of posts
 * it expects. Each test builds its own GameRun and gives it no surface, so the game is not
 * started.
 */
package com.mimelor.cubiccastles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Input and platform calls, through the activity and its view as Robolectric runs them, checked
 * on what reached the stand-in core.
 */
@RunWith( RobolectricTestRunner.class )
public class InputTest
{
    /** The core's log lines that start with one of the prefixes, in order. */
    private static List<String> posted( String... prefixes )
    {
        // A line that matches more than one prefix would be added once per match; the prefixes
        // used here do not overlap.
        List<String> lines = new ArrayList<>();
        for( String line : GameRun.logs( GameRun.CORE ) )
            for( String prefix : prefixes )
                if( line.startsWith( prefix ) )
                    lines.add( line );
        return lines;
    }

    /** A touch event with one pointer per { id, x, y } row. */
    private static MotionEvent touch( int action, float[]... pointers )
    {
        // Both arrays are indexed by pointer index, which follows the row order, while the id is
        // the value the core is sent.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for( int i = 0; i < pointers.length; i++ )
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        // Down and event times are zero, there is no meta or button state, precision is 1 on both
        // axes, and device, edge flags, source and flags are zero; only the action, ids and
        // coordinates vary.
        return MotionEvent.obtain( 0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0 );
    }

    /**
     * Pointer index 1 placed in the action's index bits, so ACTION_POINTER_DOWN combined with it
     * means the second row went down.
     */
    private static final int SECOND_POINTER = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void touchesPostEachFingersIdAndCoordinates()
    {
        View view = new GameRun().mView;

        // Each down posts a start for the new pointer only, each move posts every pointer, and
        // each up posts an end for the pointer that leaves.
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_DOWN, new float[] { 5, 10, 20 } ) );
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_POINTER_DOWN | SECOND_POINTER,
                                        new float[] { 5, 10, 20 }, new float[] { 9, 30, 40 } ) );
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_MOVE, new float[] { 5, 11, 21 }, new float[] { 9, 31, 41 } ) );
        // POINTER_UP here carries no index bits, so it names index 0, which is id 5 at 12, 22; the
        // final UP ends the one pointer left, id 9.
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_POINTER_UP, new float[] { 5, 12, 22 }, new float[] { 9, 31, 41 } ) );
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_UP, new float[] { 9, 32, 42 } ) );

        assertEquals( List.of( "PostTouchStartMessage(5, 10, 20)", "PostTouchStartMessage(9, 30, 40)",
                               "PostTouchMoveMessage(5, 11, 21)", "PostTouchMoveMessage(9, 31, 41)",
                               "PostTouchEndMessage(5, 12, 22)", "PostTouchEndMessage(9, 32, 42)" ),
                      posted( "PostTouch" ) );
    }

    @Test
    public void pinchPostsTheScaleFactorOfEachEvent()
    {
        View view = new GameRun().mView;

        view.dispatchTouchEvent( touch( MotionEvent.ACTION_DOWN, new float[] { 0, 100, 200 } ) );
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_POINTER_DOWN | SECOND_POINTER,
                                        new float[] { 0, 100, 200 }, new float[] { 1, 500, 200 } ) );
        // The first move posts 1; after it, each factor is this move's span over the last move's
        // span: 600 / 500 = 1.2, then 720 / 600 = 1.2.
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_MOVE, new float[] { 0, 50, 200 }, new float[] { 1, 550, 200 } ) );
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_MOVE, new float[] { 0, 0, 200 }, new float[] { 1, 600, 200 } ) );
        view.dispatchTouchEvent( touch( MotionEvent.ACTION_MOVE, new float[] { 0, -60, 200 }, new float[] { 1, 660, 200 } ) );

        // The pinch starts at a span of 500 and widens to 600, then 720.
        assertEquals( List.of( "PostSpinMessage(1)", "PostSpinMessage(1.2)", "PostSpinMessage(1.2)" ), posted( "PostSpin" ) );
        // Pinching still posts touch moves: three moves of two pointers each make six.
        assertEquals( 6, posted( "PostTouchMove" ).size() );
    }

    @Test
    public void accelerometerPostsChangedReadingsOnly()
    {
        // The accelerometer is added before GameRun, so the activity finds one and registers for
        // it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService( Context.SENSOR_SERVICE );
        Sensor accelerometer = ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER );
        Shadows.shadowOf( sensors ).addSensor( accelerometer );
        new GameRun();

        float[] reading = { 1.5f, -2, 9.8f };
        // The same reading sent twice posts only once, and the gyroscope event below posts
        // nothing.
        Shadows.shadowOf( sensors ).sendSensorEventToListeners( SensorEventBuilder.newBuilder( accelerometer, reading ).build() );
        Shadows.shadowOf( sensors ).sendSensorEventToListeners( SensorEventBuilder.newBuilder( accelerometer, reading ).build() );
        Sensor gyroscope = ShadowSensor.newInstance( Sensor.TYPE_GYROSCOPE );
        Shadows.shadowOf( sensors ).sendSensorEventToListeners( SensorEventBuilder.newBuilder( gyroscope, new float[] { 3, 4, 5 } ).build() );

        // Only x and y are posted; the 9.8 on z does not appear.
        assertEquals( List.of( "PostAccelerometerMessage(1.5, -2)" ), posted( "PostAccelerometer" ) );
    }

    @Test
    public void softKeyboardShowsHidesAndPostsTypedKeys()
    {
        GameRun run = new GameRun();
        InputMethodManager imm = (InputMethodManager) run.mActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
        // Both calls are checked through the soft-input state of the input method manager.
        run.call( "ShowKeyboard" );
        assertTrue( Shadows.shadowOf( imm ).isSoftInputVisible() );
        run.call( "HideKeyboard" );
        assertFalse( Shadows.shadowOf( imm ).isSoftInputVisible() );

        // The connection the view hands to the input method; text and keys sent through it become
        // core posts.
        InputConnection connection = run.mView.onCreateInputConnection( new EditorInfo() );
        // Each committed character posts a char, a key down and a key up with its code: 97 for a,
        // then 49 for 1.
        connection.commitText( "a1", 1 );
        // Deleting three characters before the cursor posts a single char 8, not three.
        connection.deleteSurroundingText( 3, 0 );
        // Composing text posts nothing; only committed text is sent.
        connection.setComposingText( "xyz", 1 );
        // Enter posts down and up 13 with no char, Delete posts down and up 3 and then char 8, the
        // 7 key posts 55 down, up and as a char, and the A key posts nothing.
        for( int keyCode : new int[] { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_A } )
        {
            connection.sendKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, keyCode ) );
            connection.sendKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, keyCode ) );
        }

        assertEquals( List.of( "PostCharMessage(97)", "PostKeyDownMessage(97)", "PostKeyUpMessage(97)",
                               "PostCharMessage(49)", "PostKeyDownMessage(49)", "PostKeyUpMessage(49)",
                               "PostCharMessage(8)",
                               "PostKeyDownMessage(13)", "PostKeyUpMessage(13)",
                               "PostKeyDownMessage(3)", "PostKeyUpMessage(3)", "PostCharMessage(8)",
                               "PostKeyDownMessage(55)", "PostKeyUpMessage(55)", "PostCharMessage(55)" ),
                      posted( "PostKey", "PostChar" ) );
    }

    @Test
    public void layoutPassPostsTheObscuredHeightScaledByTheKeyboardRatio() throws Exception
    {
        GameRun run = new GameRun();
        View decor = run.mActivity.getWindow().getDecorView();
        // The window's visible frame gives the height that the decor is laid out against below.
        Rect visible = new Rect();
        run.mActivity.findViewById( android.R.id.content ).getWindowVisibleDisplayFrame( visible );
        java.lang.reflect.Field ratio = CubicCastlesActivity.class.getDeclaredField( "mKeyboardRatio" );
        ratio.setAccessible( true );
        // A ratio of 0.5 is set directly so the posted height shows the scaling plainly.
        ratio.setFloat( run.mActivity, 0.5f );
        // Posts from earlier layouts are skipped by comparing only the ones after this count.
        int before = posted( "PostObscureBottom" ).size();

        // Laying out 99 px beyond the visible frame posts 0, and 300 px beyond posts 300 × 0.5 =
        // 150, so a gap of 99 is ignored.
        decor.layout( 0, 0, decor.getWidth(), visible.height() + 99 );
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        decor.layout( 0, 0, decor.getWidth(), visible.height() + 300 );
        decor.getViewTreeObserver().dispatchOnGlobalLayout();

        List<String> obscured = posted( "PostObscureBottom" );
        assertEquals( List.of( "PostObscureBottom(0)", "PostObscureBottom(150)" ), obscured.subList( before, obscured.size() ) );
    }

    @Test
    public void clipboardReturnsWhatWasCopiedAndEmptyWithoutAClip()
    {
        CubicCastlesActivity activity = new GameRun().mActivity;
        // With nothing copied, the clipboard reads as an empty string rather than null.
        assertEquals( "", activity.GetClipboardString() );

        activity.CopyToClipboard( "castle-code 42" );
        assertEquals( "castle-code 42", activity.GetClipboardString() );
    }

    @Test
    public void openUrlStartsAViewIntent()
    {
        CubicCastlesActivity activity = new GameRun().mActivity;

        // The URL goes unchanged into the intent's data, with the view action.
        activity.OpenURL( "https://www.example.com/shop" );

        Intent started = Shadows.shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, started.getAction() );
        assertEquals( Uri.parse( "https://www.example.com/shop" ), started.getData() );
    }
}
