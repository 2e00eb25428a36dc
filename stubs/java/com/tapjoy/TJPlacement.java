/*
 * Stand-in for the Tapjoy offerwall SDK (not served by any registry reachable here; an ad service).
 * No ad network is behind it: see Tapjoy.
 */
package com.tapjoy;

public class TJPlacement
{
    private final String mName;
    private final TJPlacementListener mListener;
    private TJPlacementVideoListener mVideoListener;
    private boolean mContentAvailable = false;

    TJPlacement( String name, TJPlacementListener listener )
    {
        mName = name;
        mListener = listener;
    }

    public String getName()
    {
        return mName;
    }

    public boolean isContentAvailable()
    {
        return mContentAvailable;
    }

    public void setVideoListener( TJPlacementVideoListener videoListener )
    {
        mVideoListener = videoListener;
    }

    public void requestContent()
    {
        Tapjoy.post( new Runnable()
        {
            @Override
            public void run()
            {
                mContentAvailable = true;
                mListener.onRequestSuccess( TJPlacement.this );
                mListener.onContentReady( TJPlacement.this );
            }
        } );
    }

    /**
     * Shows the content once; without content ready it does nothing.
     */
    public void showContent()
    {
        if( !mContentAvailable )
            return;

        mContentAvailable = false;
        Tapjoy.post( new Runnable()
        {
            @Override
            public void run()
            {
                mListener.onContentShow( TJPlacement.this );
                if( mVideoListener != null )
                {
                    mVideoListener.onVideoStart( TJPlacement.this );
                    mVideoListener.onVideoComplete( TJPlacement.this );
                }
            }
        } );
    }
}
