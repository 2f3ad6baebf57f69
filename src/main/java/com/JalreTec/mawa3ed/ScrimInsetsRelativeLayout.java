/*
 * A relative layout that covers its system-window insets with a scrim drawable along each of the
 * four edges and leaves the center clear. The drawable is read from the ScrimInsetsFrameLayout
 * styleable, fitSystemWindows saves the insets and posts a redraw, and draw adds the edge strips
 * above the children.
 */
package com.JalreTec.mawa3ed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    private InsetsCallback insetsCallback;
    private Drawable scrim;
    /**
     * Null until the first fitSystemWindows call; no strips are drawn without it.
     */
    private Rect insets;
    /**
     * Reused for every strip to avoid an allocation in each draw pass.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet )
    {
        super( context, attributeSet );

        readStyle( context, attributeSet, 0 );
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyle)
    {
        super( context, attributeSet, defStyle );

        readStyle( context, attributeSet, defStyle );
    }

    private void readStyle(Context context, AttributeSet attributeSet, int defStyle ) {
        TypedArray attrs = context.obtainStyledAttributes( attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0 );

        if ( attrs == null ) {
            return;
        }

        scrim = attrs.getDrawable( R.styleable.ScrimInsetsFrameLayout_insetForeground );

        attrs.recycle();

        // No drawing until insets exist; fitSystemWindows enables it when the scrim is not null.
        setWillNotDraw( true );
    }

    @Override
    public void draw( Canvas canvas )
    {
        // Super draws the children first, so the scrim paints over them.
        super.draw( canvas );

        int width = getWidth();
        int height = getHeight();

        if ( insets != null && scrim != null )
        {
            int status = canvas.save();

            // The scroll offset is added so the strips follow the visible edges, not the scrolled
            // content.
            canvas.translate( getScrollX(), getScrollY() );

            // Top
            scrimBounds.set( 0, 0, width, insets.top );

            scrim.setBounds( scrimBounds );
            scrim.draw( canvas );

            // Bottom
            scrimBounds.set( 0, height - insets.bottom, width, height );

            scrim.setBounds( scrimBounds );
            scrim.draw( canvas );

            // Left
            scrimBounds.set( 0, insets.top, insets.left, height - insets.bottom );

            scrim.setBounds( scrimBounds );
            scrim.draw( canvas );

            // Right
            scrimBounds.set( width - insets.right, insets.top, width, height - insets.bottom );

            scrim.setBounds( scrimBounds );
            scrim.draw( canvas );

            canvas.restoreToCount( status );
        }
    }

    @Override
    protected boolean fitSystemWindows( Rect insets )
    {
        // A copy is kept so the caller's Rect can change without affecting the stored insets.
        this.insets = new Rect( insets );

        setWillNotDraw( scrim == null );

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation( this );

        // Consuming the insets stops child views from applying them as well.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if ( scrim != null ) {
            // The callback lets the scrim trigger invalidation while attached; it is cleared on
            // detach.
            scrim.setCallback( this );
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if ( scrim != null ) {
            scrim.setCallback( null );
        }
    }

    public void setOnInsetsCallback( InsetsCallback insetsCallback )
    {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback
    {
    }
}
