package net.melronex.appcore.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Custom RecyclerView with new header and footer views
 */
public class CustomRecyclerView extends RecyclerView {

    private OnItemClickListener onItemClickListener;

    // handle a click listener same way as the ListView does
    private OnItemLongClickListener onItemLongClickListener;

    public CustomRecyclerView(Context context) {
        super(context);

        setupGestures();
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupGestures();
    }

    /**
     * Sets a footer view.
     *
     * Does nothing if the current adapter does not derive from {@link CustomRecyclerView.HeaderFooterAdapter}
     *
     * @param view  Footer view
     */
    public void setFooterView(ViewHolder view) {
        Adapter adapter = getAdapter();

        // The adapter must be set before this call, otherwise nothing happens. No change
        // notification is sent, so the list shows the new header only after the adapter is
        // notified.
        if (adapter instanceof HeaderFooterAdapter) {
            HeaderFooterAdapter headerFooterAdapter = (HeaderFooterAdapter) adapter;
            headerFooterAdapter.footer = view;
        }
    }

    /**
     * Sets a header view.
     *
     * Does nothing if the current adapter does not derive from {@link CustomRecyclerView.HeaderFooterAdapter}
     *
     * @param view  Header view
     */
    public void setHeaderView(ViewHolder view) {
        Adapter adapter = getAdapter();

        // Same rule as for the footer: no effect without a HeaderFooterAdapter, and no change
        // notification is sent.
        if (adapter instanceof HeaderFooterAdapter) {
            HeaderFooterAdapter headerFooterAdapter = (HeaderFooterAdapter) adapter;
            headerFooterAdapter.header = view;
        }
    }

    /**
     * Click listener, like in ListView
     *
     * @param onItemClickListener   Click listener to set
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Long click listener
     *
     * @param onItemLongClickListener   Long click listener to set
     */
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Setup RecyclerView gestures
     */
    public void setupGestures() {
        addOnItemTouchListener(new OnItemTouchListener() {
            // add a gesture detector
            private GestureListener gestureListener;
            private GestureDetector gestureDetector;

            {
                gestureListener = new GestureListener();
                gestureDetector = new GestureDetector(getContext(), gestureListener);
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                // a recyclerview click might happen when we are scrolling
                // gesturedetector will solve the problem for us
                gestureListener.pressedView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // Only events over a child reach the detector. Taps on empty space, such as below
                // the last item, never produce a click.
                if (gestureListener.pressedView != null) {
                    // The item count is captured when the touch starts. Both callbacks compare it
                    // with the count at the moment of the tap, so a tap is dropped if the adapter
                    // size changed in between.
                    gestureListener.itemCount = recyclerView.getAdapter().getItemCount();
                    gestureListener.position = recyclerView.getChildAdapterPosition(gestureListener.pressedView);
                    gestureDetector.onTouchEvent(e);
                }
                // Returning false never takes the gesture from the list. Scrolling and child touch
                // handling go on as usual, and the detector only watches the events.
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

            }

            class GestureListener extends GestureDetector.SimpleOnGestureListener {
                // keep a reference for the pressed view
                private View pressedView;
                private int itemCount;
                private int position;

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press fires from the detector's own timer, possibly after the data
                    // changed. A different item count means the stored position may be stale, so
                    // the event is dropped.
                    if (itemCount == getAdapter().getItemCount() && onItemLongClickListener != null) {
                        // we need to pass the click event to the listener
                        onItemLongClickListener.onItemLongClick(pressedView, position);
                    }
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (itemCount == getAdapter().getItemCount() && onItemClickListener != null) {
                        // we need to pass the click event to the listener
                        onItemClickListener.onItemClick(pressedView, position);
                        // This return value only goes back to gestureDetector.onTouchEvent, whose
                        // result is ignored. It has no effect on touch dispatch.
                        return true;
                    }
                    return false;
                }
            }
        });
    }

    /**
     * Listener interface for click events
     */
    public interface OnItemClickListener {

        /**
         * Triggered on click event
         *
         * @param view      View clicked
         * @param position  Position in the list clicked
         */
        public void onItemClick(View view, int position);
    }

    /**
     * Listener interface for long click events
     */
    public static interface OnItemLongClickListener {

        /**
         * Triggered on long click event
         *
         * @param view      View clicked
         * @param position  Position in the list clicked
         */
        public void onItemLongClick(View view, int position);
    }

    /**
     * Adapter which supports footer and header views
     *
     * @param <T>   ViewHolder type
     */
    public abstract static class HeaderFooterAdapter<T extends ViewHolder> extends Adapter<T> {
        private T header;
        private T footer;

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemCount() {
            // Only the header and footer are counted here. A subclass that adds rows must include
            // these in its own count, because getItemViewType places the footer at the last
            // position of that total.
            return (header != null ? 1 : 0) + (footer != null ? 1 : 0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header at position 0, and type 2 is the footer at the last position.
            // With only a footer, the count is 1 and position 0 gets type 2. All other rows are
            // type 0.
            if (position == 0 && header != null) {
                return 1;
            } else if (position == getItemCount() - 1 && footer != null) {
                return 2;
            } else {
                return 0;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public T onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The stored holder instances are returned rather than new ones. Type 0 gets null
            // here, so subclasses must create holders for their content rows.
            if (viewType == 1) { //header
                return header;
            } else if (viewType == 2) { //footer
                return footer;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            // Ids equal positions, so an item's id changes when rows are inserted or removed
            // before it.
            return position;
        }
    }

    /**
     * Plain list
     */
    public static class PlainViewHolder extends ViewHolder {
        public PlainViewHolder(View itemView) {
            super(itemView);
        }
    }
}
