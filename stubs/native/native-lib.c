/*
 * Stand-in for the game's native core, libnative-lib (the engine, its renderer and its game server
 * client, which are not rebuilt here). It implements every native method that the Java layer
 * declares, logs each call it receives with its arguments through android.util.Log under the tag
 * "native-lib", keeps the core's state (started, backgrounded, shut down), and runs a plain game
 * loop in GameThread.AppThread that calls the activity back as the core does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>

#define FRAME_NANOSECONDS 16000000L
#define FRAMES_PER_LOG 100

static jclass g_LogClass;
static jmethodID g_LogV;

static jobject g_Activity;
static volatile int g_Started = 0;
static volatile int g_Backgrounded = 0;
static volatile int g_ShutDown = 0;

/* Runs when CubicCastlesActivity loads the library, so FindClass sees that class's loader. */
JNIEXPORT jint JNICALL JNI_OnLoad( JavaVM *vm, void *reserved )
{
    JNIEnv *env;

    if( (*vm)->GetEnv( vm, (void **)&env, JNI_VERSION_1_6 ) != JNI_OK )
        return JNI_ERR;

    jclass logClass = (*env)->FindClass( env, "android/util/Log" );
    if( logClass == NULL )
        return JNI_ERR;

    g_LogClass = (*env)->NewGlobalRef( env, logClass );
    g_LogV = (*env)->GetStaticMethodID( env, g_LogClass, "v", "(Ljava/lang/String;Ljava/lang/String;)I" );

    return JNI_VERSION_1_6;
}

static void CoreLog( JNIEnv *env, const char *format, ... )
{
    char text[1024];
    va_list args;

    va_start( args, format );
    vsnprintf( text, sizeof text, format, args );
    va_end( args );

    jstring tag = (*env)->NewStringUTF( env, "native-lib" );
    jstring message = (*env)->NewStringUTF( env, text );
    (*env)->CallStaticIntMethod( env, g_LogClass, g_LogV, tag, message );
    (*env)->DeleteLocalRef( env, tag );
    (*env)->DeleteLocalRef( env, message );
}

/* A null string (ANDROID_ID is null under Robolectric) is logged as null. */
static void LogStringCall( JNIEnv *env, const char *name, jstring value )
{
    const char *chars = value == NULL ? NULL : (*env)->GetStringUTFChars( env, value, NULL );

    CoreLog( env, "%s(%s)", name, chars == NULL ? "null" : chars );

    if( chars != NULL )
        (*env)->ReleaseStringUTFChars( env, value, chars );
}

/* A Java exception in a callback is printed and cleared, so the loop goes on as the core does. */
static void CheckException( JNIEnv *env, const char *name )
{
    if( (*env)->ExceptionCheck( env ) )
    {
        CoreLog( env, "exception in %s", name );
        (*env)->ExceptionDescribe( env );
        (*env)->ExceptionClear( env );
    }
}

static jmethodID ActivityMethod( JNIEnv *env, jobject activity, const char *name, const char *signature )
{
    jclass activityClass = (*env)->GetObjectClass( env, activity );
    jmethodID method = (*env)->GetMethodID( env, activityClass, name, signature );
    (*env)->DeleteLocalRef( env, activityClass );
    return method;
}

static void CallActivity( JNIEnv *env, jobject activity, const char *name, int log )
{
    if( log )
        CoreLog( env, "calls %s", name );

    (*env)->CallVoidMethod( env, activity, ActivityMethod( env, activity, name, "()V" ) );
    CheckException( env, name );
}

static jint CallActivityInt( JNIEnv *env, jobject activity, const char *name )
{
    jint result = (*env)->CallIntMethod( env, activity, ActivityMethod( env, activity, name, "()I" ) );
    CheckException( env, name );
    CoreLog( env, "calls %s: %d", name, result );
    return result;
}

static void SleepOneFrame( void )
{
    struct timespec frame = { 0, FRAME_NANOSECONDS };
    nanosleep( &frame, NULL );
}

#define ACTIVITY_METHOD( name ) Java_com_mimelor_cubiccastles_CubicCastlesActivity_##name

JNIEXPORT void JNICALL ACTIVITY_METHOD( OSCoreStartup )( JNIEnv *env, jobject activity )
{
    CoreLog( env, "OSCoreStartup()" );

    if( g_Activity != NULL )
        (*env)->DeleteGlobalRef( env, g_Activity );

    g_Activity = (*env)->NewGlobalRef( env, activity );
    g_Backgrounded = 0;
    g_ShutDown = 0;
    g_Started = 1;
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( OSCoreBackground )( JNIEnv *env, jobject activity )
{
    CoreLog( env, "OSCoreBackground()" );
    g_Backgrounded = 1;
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( OSCoreResume )( JNIEnv *env, jobject activity )
{
    CoreLog( env, "OSCoreResume()" );
    g_Backgrounded = 0;
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( OSCoreShutdown )( JNIEnv *env, jobject activity )
{
    CoreLog( env, "OSCoreShutdown()" );
    g_ShutDown = 1;
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostTouchStartMessage )( JNIEnv *env, jobject activity, jint pointerId, jfloat x, jfloat y )
{
    CoreLog( env, "PostTouchStartMessage(%d, %g, %g)", pointerId, x, y );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostTouchMoveMessage )( JNIEnv *env, jobject activity, jint pointerId, jfloat x, jfloat y )
{
    CoreLog( env, "PostTouchMoveMessage(%d, %g, %g)", pointerId, x, y );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostTouchEndMessage )( JNIEnv *env, jobject activity, jint pointerId, jfloat x, jfloat y )
{
    CoreLog( env, "PostTouchEndMessage(%d, %g, %g)", pointerId, x, y );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostAccelerometerMessage )( JNIEnv *env, jobject activity, jfloat x, jfloat y )
{
    CoreLog( env, "PostAccelerometerMessage(%g, %g)", x, y );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostSpinMessage )( JNIEnv *env, jobject activity, jfloat angle )
{
    CoreLog( env, "PostSpinMessage(%g)", angle );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostObscureBottom )( JNIEnv *env, jobject activity, jint amount )
{
    CoreLog( env, "PostObscureBottom(%d)", amount );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostKeyDownMessage )( JNIEnv *env, jobject activity, jint keyCode )
{
    CoreLog( env, "PostKeyDownMessage(%d)", keyCode );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostKeyUpMessage )( JNIEnv *env, jobject activity, jint keyCode )
{
    CoreLog( env, "PostKeyUpMessage(%d)", keyCode );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( PostCharMessage )( JNIEnv *env, jobject activity, jint charCode )
{
    CoreLog( env, "PostCharMessage(%d)", charCode );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( SetFilePathNative )( JNIEnv *env, jobject activity, jstring path )
{
    LogStringCall( env, "SetFilePathNative", path );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( SetDeviceID )( JNIEnv *env, jobject activity, jstring androidID )
{
    LogStringCall( env, "SetDeviceID", androidID );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( SetDynaFilename )( JNIEnv *env, jobject activity, jstring filename )
{
    LogStringCall( env, "SetDynaFilename", filename );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( SetWADFilename )( JNIEnv *env, jobject activity, jstring filename )
{
    LogStringCall( env, "SetWADFilename", filename );
}

JNIEXPORT void JNICALL ACTIVITY_METHOD( SetIsSmallDevice )( JNIEnv *env, jobject activity )
{
    CoreLog( env, "SetIsSmallDevice()" );
}

/*
 * The game loop: sets up the display and the data, then swaps a frame every 16 ms until the core
 * is shut down. While backgrounded it pauses the display once and swaps nothing; on resume it
 * restarts the display. Every hundredth frame is logged, and the first after each start.
 */
JNIEXPORT void JNICALL Java_com_mimelor_cubiccastles_GameThread_AppThread( JNIEnv *env, jobject thread, jstring text )
{
    LogStringCall( env, "AppThread", text );

    if( !g_Started )
    {
        CoreLog( env, "AppThread: OSCoreStartup was not called, nothing to run" );
        return;
    }

    jobject activity = (*env)->NewGlobalRef( env, g_Activity );
    long frame = 0;
    int displayPaused = 0;

    CallActivity( env, activity, "InitGLES", 1 );
    CallActivity( env, activity, "MakeContextCurrent", 1 );
    CallActivityInt( env, activity, "GetScreenXRes" );
    CallActivityInt( env, activity, "GetScreenYRes" );
    CallActivity( env, activity, "LoadWad", 1 );
    CallActivity( env, activity, "LoadDyna", 1 );

    while( !g_ShutDown )
    {
        if( g_Backgrounded )
        {
            if( !displayPaused )
            {
                CallActivity( env, activity, "PauseDisplay", 1 );
                displayPaused = 1;
            }
        }
        else
        {
            int logFrame = frame == 0 || displayPaused || ( frame + 1 ) % FRAMES_PER_LOG == 0;

            if( displayPaused )
            {
                CallActivity( env, activity, "RestartDisplay", 1 );
                displayPaused = 0;
            }

            frame++;
            if( logFrame )
                CoreLog( env, "calls SwapBuffers (frame %ld)", frame );

            CallActivity( env, activity, "SwapBuffers", 0 );
        }

        SleepOneFrame();
    }

    CallActivity( env, activity, "UninitGLES", 1 );
    CoreLog( env, "AppThread ends after %ld frames", frame );

    (*env)->DeleteGlobalRef( env, activity );
    g_Started = 0;
}
