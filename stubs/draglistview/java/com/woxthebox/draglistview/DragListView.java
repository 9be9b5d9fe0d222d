// Stand-in replacement for the modified draglistview library's DragListView, written for this project.
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.swipe.ListSwipeHelper;

/**
 * A FrameLayout around a RecyclerView. Dragging is done by an ItemTouchHelper (started from the
 * ViewHolder's grab view), swiping by a ListSwipeHelper. Built in code, it needs
 * callOnFinishInflate() before use, which creates the RecyclerView.
 */
public class DragListView extends FrameLayout {

    /**
     * The public draglistview DragListListener also declares onItemDragStarted and onItemDragging;
     * this stub keeps only onItemDragEnded, so callers hear of a drag only when it ends.
     */
    public interface DragListListener {
        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public static class DragListListenerAdapter implements DragListListener {
        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
        }
    }

    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;
    private ListSwipeHelper mSwipeHelper;
    private DragItemAdapter<?, ?> mAdapter;
    /**
     * Stays null unless setCustomDragItem is called, and then the row itself is dragged and drawn;
     * the public DragListView creates a default DragItem in onFinishInflate.
     */
    private DragItem mDragItem;
    private DragListListener mDragListListener;
    private boolean mDragEnabled = true;
    private boolean mCanDragHorizontally = true;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mRecyclerView != null) {
            return;
        }
        // The list view style gives the RecyclerView a vertical scroll bar to enable.
        mRecyclerView = new RecyclerView(getContext(), null, android.R.attr.listViewStyle);
        mRecyclerView.setVerticalFadingEdgeEnabled(false);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Attached before any swipe helper, so a running drag gets the touches first.
        mItemTouchHelper = new ItemTouchHelper(new DragCallback());
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public void callOnFinishInflate() {
        onFinishInflate();
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public DragItemAdapter<?, ?> getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecyclerView.setLayoutManager(layout);
    }

    /** hasFixedItemSize is accepted for the callers; RecyclerView needs no such hint here. */
    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        // The public DragListView passes hasFixedItemSize on to RecyclerView.setHasFixedSize; this
        // stub drops it.
        mAdapter = adapter;
        adapter.mDragStarter = holder -> {
            if (!mDragEnabled || holder.itemView.getParent() != mRecyclerView) {
                return false;
            }
            mItemTouchHelper.startDrag(holder);
            return true;
        };
        mRecyclerView.setAdapter(adapter);
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    public void setCustomDragItem(DragItem dragItem) {
        mDragItem = dragItem;
    }

    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    public void setSwipeListener(ListSwipeHelper.OnSwipeListener listener) {
        if (mSwipeHelper == null) {
            mSwipeHelper = new ListSwipeHelper(getContext(), listener);
            mRecyclerView.addOnItemTouchListener(mSwipeHelper);
        } else {
            mSwipeHelper.setSwipeListener(listener);
        }
    }

    /**
     * Moves the item in the adapter's list as the row passes others. With a custom DragItem the
     * row itself is hidden and the DragItem's view is drawn where the row is dragged.
     */
    private class DragCallback extends ItemTouchHelper.Callback {
        private RecyclerView.ViewHolder mDragged;
        private int mFrom;

        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh) {
            int dirs = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mCanDragHorizontally) {
                dirs |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dirs, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
            mAdapter.moveItem(vh.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
            super.onSelectedChanged(vh, actionState);
            if (vh == null || actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
                return;
            }
            mDragged = vh;
            mFrom = vh.getAdapterPosition();
            if (mDragItem != null) {
                mDragItem.bind(vh.itemView);
                vh.itemView.setAlpha(0f);
            }
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView rv, RecyclerView.ViewHolder vh, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
            if (vh != mDragged || mDragItem == null) {
                return;
            }
            View v = vh.itemView;
            c.save();
            c.translate(v.getLeft() + dX, v.getTop() + dY);
            mDragItem.getDragView().draw(c);
            c.restore();
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
            super.clearView(rv, vh);
            vh.itemView.setAlpha(1f);
            if (vh != mDragged) {
                return;
            }
            mDragged = null;
            if (mDragListListener != null) {
                mDragListListener.onItemDragEnded(mFrom, vh.getAdapterPosition());
            }
        }
    }
}
