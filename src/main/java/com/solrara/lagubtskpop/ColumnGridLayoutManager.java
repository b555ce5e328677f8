/*
 * A GridLayoutManager that chooses its column count from the width of the RecyclerView it is
 * attached to. When it is attached, it computes a count from the count given to the constructor.
 * If the view has no width yet, a one-shot global layout listener computes the count again once
 * layout has happened. Only portrait orientation changes the count.
 */
package com.solrara.lagubtskpop;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link RecyclerView.LayoutManager} implementation which provides
 * responsibility of positioning views onto rows in a grid such as those
 * in the {@link GridLayoutManager}, and of dynamically calculating
 * how many columns to display based on {@code recyclerView.getWidth()}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
	{
	/**
	 * Set on attach and cleared on detach; while it is empty, computeSpanCount returns its input.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<> (null);
	
	/**
	 * The count given to the constructor, the starting count for each recomputation. The computed
	 * counts passed to setSpanCount don't change it.
	 */
	protected int spanCount;
	
	/**
	 * Holds a strong reference to the view until it runs and removes itself.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener 
	    {
	    private RecyclerView recyclerView;
		
		public ColumnLayoutListener (final RecyclerView recyclerView) 
		    {
	        this.recyclerView = recyclerView;
		    }
		
		@Override
		@SuppressWarnings ("deprecation")
	    public final void onGlobalLayout ()
		    {
	        final RecyclerView recyclerView = this.recyclerView;
	        
            // The listener is removed first so it runs once; before JELLY_BEAN only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
                {
	        	recyclerView.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
                } 
            else 
                {
                recyclerView.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
                }
            
            // Assumes the view's layout manager is a GridLayoutManager.
            final GridLayoutManager layoutManager =    
            	(GridLayoutManager) this.recyclerView.getLayoutManager ();
            
	        layoutManager.setSpanCount (
	    		ColumnGridLayoutManager.this.computeSpanCount (ColumnGridLayoutManager.this.spanCount));
		    }
		}
	
	public ColumnGridLayoutManager (final Context context, final int spanCount) 
	    {
        super (context, spanCount);
        
        this.spanCount = spanCount;
	    }
	
	@SuppressWarnings ("deprecation")
	protected final int computeSpanCount (final int spanCount) 
	    {
		final RecyclerView recyclerView = this.recyclerView.get ();
		
		if (recyclerView == null) return spanCount;
		
	    // A zero width means the view is not laid out yet; the listener repeats this check, so it
	    // may register again.
	    if (recyclerView.getWidth () == 0) 
	        {
	    	// Not laid out yet: recompute once the width is known
	    	recyclerView.getViewTreeObserver ().addOnGlobalLayoutListener (
	    		new ColumnLayoutListener (recyclerView));
	        return spanCount;
	        }
		
		Context context =       recyclerView.getContext ();
		
		int result =        spanCount;
		// In landscape the starting count is returned unchanged.
		final boolean isPortrait = DisplayUtils.isPortrait (context);
		
		if (isPortrait) 
		    {
			final int recyclerViewWidthPx = recyclerView.getWidth ();
			
			int
            	minDiff =                  Integer.MAX_VALUE, prevDiff = Integer.MAX_VALUE,
            	
            	candidateSpanCount =       0, spanWidthPx, diff,
            	iterationCount =           9;
			
			final int startingSpanCount =      spanCount;
			final int screenWidthDp =          DisplayUtils.getScreenWidth (context);
			// Worked example: 360 / 2 gives boxSizeDp 180.
			final int boxSizeDp =              screenWidthDp / startingSpanCount;
			
			// Pick the column count whose width comes closest to the starting column width
			for (int i =    0 ; i < iterationCount; i++) 
				{
				// With width 1080 and start 2, candidates 2 to 6 give diffs 360, 180, 90, 36 and
				// 0; candidate 7 gives 26, so the loop stops and returns 6.
				candidateSpanCount =     startingSpanCount + i;
	
				spanWidthPx = recyclerViewWidthPx / candidateSpanCount;
				
				diff = Math.abs (spanWidthPx - boxSizeDp);
				
				if (diff < minDiff) 
				    {
				    minDiff = diff;
				    result =  candidateSpanCount;
				    } 
				else if (prevDiff < diff)
				    break;
				
				prevDiff = diff;
				}
		    }
		return result;
	    }
	
	@Override
	public void onAttachedToWindow (final RecyclerView recyclerView) 
	    {
		super.onAttachedToWindow (recyclerView);
		
		this.recyclerView =    new WeakReference<RecyclerView> (recyclerView);
		
		// Recomputes from the constructor's count, not from the current span count.
		this.setSpanCount (this.computeSpanCount (this.spanCount));
	    }
	
	@Override
	public void onDetachedFromWindow (final RecyclerView recyclerView, final RecyclerView.Recycler recycler) 
	    {
		super.onDetachedFromWindow (recyclerView, recycler);
		
		// Releasing the view here keeps a detached manager from computing with a stale view.
		this.recyclerView =    new WeakReference<RecyclerView> (null);
	    }
	
	@Override
	public void setSpanCount (final int spanCount) 
	    {
		super.setSpanCount (spanCount);
	    }
	}
