// Stand-in replacement for the modified draglistview library's DragItemAdapter, written for this project.
package com.woxthebox.draglistview;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.util.List;

/**
 * Holds the caller's list itself (setItemList keeps the reference), so removals and drag moves
 * show in the caller's list. Subclasses override getItemId for stable ids.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    interface DragStarter {
        boolean startDrag(ViewHolder holder);
    }

    protected List<T> mItemList;
    DragStarter mDragStarter;

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    public T removeItem(int pos) {
        if (mItemList == null || pos < 0 || pos >= mItemList.size()) {
            return null;
        }
        T item = mItemList.remove(pos);
        notifyItemRemoved(pos);
        return item;
    }

    void moveItem(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= getItemCount() || to >= getItemCount()) {
            return;
        }
        mItemList.add(to, mItemList.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /** Subclasses call this first: it wires the drag start and closes a swipe left open on a reused row. */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.mDragStarter = mDragStarter;
        if (holder.itemView instanceof ListSwipeItem) {
            ((ListSwipeItem) holder.itemView).resetSwipe(false);
        } else if (holder.mGrabView instanceof ListSwipeItem) {
            ((ListSwipeItem) holder.mGrabView).resetSwipe(false);
        }
    }

    /**
     * Clicks on the row (or its grab view) go to onItemClicked(itemView). A long press on the grab
     * view starts a drag when dragging is enabled, otherwise it goes to onItemLongClicked; without
     * dragOnLongPress the drag starts as soon as the grab view is touched.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        DragStarter mDragStarter;
        final View mGrabView;

        public ViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View grab = itemView.findViewById(handleResId);
            mGrabView = grab != null ? grab : itemView;
            itemView.setOnClickListener(v -> onItemClicked(itemView));
            itemView.setOnLongClickListener(v -> onItemLongClicked(itemView));
            if (mGrabView != itemView) {
                mGrabView.setOnClickListener(v -> onItemClicked(itemView));
            }
            if (dragOnLongPress) {
                mGrabView.setOnLongClickListener(v -> startDrag() || onItemLongClicked(itemView));
            } else {
                mGrabView.setOnTouchListener((v, e) -> e.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag());
            }
        }

        private boolean startDrag() {
            return mDragStarter != null && mDragStarter.startDrag(this);
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
