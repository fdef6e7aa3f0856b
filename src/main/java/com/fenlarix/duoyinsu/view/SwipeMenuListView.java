/*
 * Intercepts touches in dispatchTouchEvent before the ListView sees them and decides for each
 * gesture between a vertical drag, left to the list, and a horizontal swipe, which scrolls the row
 * under the finger. setAdapter wraps the given adapter in MenuAdapter, which returns each row as a
 * MenuRow holding the adapter's view and a strip of buttons built from the SwipeMenu the creator
 * fills. At most one row is kept open in openRow, and a new touch anywhere but on that row closes
 * it. A released swipe snaps the row fully open or shut, and a button click closes the row and
 * reports its position, menu and button index to the listener.
 */
package com.fenlarix.duoyinsu.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.fenlarix.duoyinsu.base.BaseSwipListAdapter;
import com.fenlarix.duoyinsu.entity.SwipeMenu;
import com.fenlarix.duoyinsu.entity.SwipeMenuCreator;
import com.fenlarix.duoyinsu.entity.SwipeMenuItem;

/**
 * A ListView whose rows slide left under a horizontal swipe to show the menu that the creator
 * builds for them. A vertical drag scrolls the list, and a tap or long press on a closed row is
 * the ListView's own.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Gesture direction: undecided, a horizontal swipe owned by this view, or a vertical drag left
     * to the list. It is reset on each down.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_X = 1;
    private static final int STATE_Y = 2;

    /**
     * A move must exceed this many pixels along an axis before the direction is decided.
     */
    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Kept unwrapped so the per-position swipe check can reach BaseSwipListAdapter.
     */
    private ListAdapter innerAdapter;
    /**
     * The MenuRow under the current down, or null when the touch is on no row or on a view that is
     * not a MenuRow.
     */
    private MenuRow touchRow;
    /**
     * The row left open by the last swipe; at most one is open at a time.
     */
    private MenuRow openRow;
    private boolean swipeEnabled;
    private int touchState;
    private float downX;
    private float downY;
    /**
     * The row's scroll at the down, so dragging an open row continues from its open position.
     */
    private int startOffset;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        innerAdapter = adapter;
        // Rows from the old adapter are dropped, so no open row is carried over.
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = STATE_NONE;
                // Off any row, pointToPosition gives -1 and getChildAt returns null, which leaves
                // touchRow null.
                int position = pointToPosition((int) downX, (int) downY);
                View child = getChildAt(position - getFirstVisiblePosition());
                touchRow = child instanceof MenuRow ? (MenuRow) child : null;
                // Touching the open row itself keeps it open, so it can be dragged shut or its
                // buttons tapped.
                if (openRow != null && openRow != touchRow) {
                    closeOpenRow();
                }
                // Swiping needs a row whose menu has width and, for a BaseSwipListAdapter, that
                // adapter's consent for this position; any other adapter allows every row.
                swipeEnabled = touchRow != null && touchRow.menuWidth > 0
                        && (!(innerAdapter instanceof BaseSwipListAdapter)
                        || ((BaseSwipListAdapter) innerAdapter).getSwipEnableByPosition(position));
                startOffset = touchRow == null ? 0 : touchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which slides the menu in.
                float dx = downX - ev.getX();
                if (touchState == STATE_NONE) {
                    // Vertical is tested first, so a move past the slop on both axes becomes a
                    // scroll. Once decided, the state holds until the next down.
                    if (Math.abs(ev.getY() - downY) > touchSlop) {
                        touchState = STATE_Y;
                    } else if (swipeEnabled && Math.abs(dx) > touchSlop) {
                        touchState = STATE_X;
                        // The list stops tracking this gesture, so it neither scrolls nor clicks.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (touchState == STATE_X) {
                    // setOffset clamps to 0..menuWidth. With menuWidth 300, an open row
                    // (startOffset 300) dragged 100 px right gives an offset of 200.
                    touchRow.setOffset(startOffset + (int) dx);
                    // The move is consumed here, so the list, already cancelled, sees none of it.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == STATE_X) {
                    touchState = STATE_NONE;
                    // A row more than half shown snaps open: with menuWidth 300, a scroll of 160
                    // opens to 300 and a scroll of 150 closes.
                    boolean open = touchRow.getScrollX() > touchRow.menuWidth / 2;
                    touchRow.setOffset(open ? touchRow.menuWidth : 0);
                    openRow = open ? touchRow : null;
                    // Consumed so the list does not take the release as a tap.
                    return true;
                }
                break;
        }
        // Downs, vertical or undecided moves and releases that end no swipe all reach the list, so
        // its scrolling, its clicks and the menu buttons work as usual.
        return super.dispatchTouchEvent(ev);
    }

    private void closeOpenRow() {
        if (openRow != null) {
            openRow.setOffset(0);
            openRow = null;
        }
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * A row: the adapter's view at full width, and its menu laid out just past its right edge;
     * scrolling the row by up to the menu's width slides the menu in.
     */
    private class MenuRow extends ViewGroup {
        private final View content;
        private final LinearLayout menuView;
        private final SwipeMenu menu;
        private int menuWidth;
        private int position;

        MenuRow(Context context, View content, SwipeMenu menu) {
            super(context);
            this.content = content;
            this.menu = menu;
            menuView = new LinearLayout(context);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView itemView = new TextView(context);
                itemView.setGravity(Gravity.CENTER);
                itemView.setBackground(item.getBackground());
                itemView.setText(item.getTitle());
                itemView.setTextColor(item.getTitleColor());
                itemView.setTextSize(item.getTitleSize());
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row closes and openRow clears before the listener runs.
                        setOffset(0);
                        openRow = null;
                        if (onMenuItemClickListener != null) {
                            // position is the one the row was last bound to in
                            // MenuAdapter.getView.
                            onMenuItemClickListener.onMenuItemClick(position, MenuRow.this.menu, index);
                        }
                    }
                });
                // Each button is exactly its item's width and the row's height, and those widths
                // add up to menuWidth.
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            addView(content);
            addView(menuView);
            // A list child takes AbsListView layout params, here full width and content height.
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void setOffset(int offset) {
            // The offset is clamped to the menu's width: -50 gives 0, and 400 with menuWidth 300
            // gives 300.
            scrollTo(Math.max(0, Math.min(offset, menuWidth)), 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The row measures to its content alone, so the menu strip lies outside its bounds
            // until it is scrolled in.
            content.measure(widthMeasureSpec, heightMeasureSpec);
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(content.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, b - t);
            // The strip sits just past the right edge, and a scrollX of menuWidth brings it fully
            // into view.
            menuView.layout(width, 0, width + menuWidth, b - t);
        }
    }

    /**
     * Wraps each of the adapter's rows in a MenuRow; a recycled row keeps its menu.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only MenuRows come from this adapter, so any recycled view is one.
            MenuRow row = (MenuRow) convertView;
            // The old content is handed on as convertView so the wrapped adapter can reuse it.
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            // A new row is built when there is none to recycle or when the wrapped adapter
            // returned a different view. The creator gets an empty menu and no position, so every
            // row's menu is built the same way.
            if (row == null || row.content != content) {
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new MenuRow(getContext(), content, menu);
            } else if (row.position != position) {
                // A recycled row that now shows another item is closed, so a menu opened on one
                // item does not appear on another.
                row.setOffset(0);
            }
            row.position = position;
            return row;
        }

        /**
         * These and the methods below forward to the wrapped adapter unchanged, so counts, ids,
         * enabled states and view types all match it. The list's own getAdapter returns this
         * wrapper, and getWrappedAdapter leads back to the original.
         */
        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
