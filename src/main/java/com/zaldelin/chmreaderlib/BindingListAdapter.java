/*
 * Adapts a list of items to a list view: getView reuses a recycled row or inflates the given
 * layout, then passes the item and row to the ViewBinder, which fills in all of the row's content.
 * The clear, setItems and setSingleItem methods change the held list in place and then call
 * notifyDataSetChanged so the list view redraws.
 */
package com.zaldelin.chmreaderlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class BindingListAdapter<T> extends BaseAdapter {

    public interface ViewBinder<T> {
        public void bindView(T item, View view);
    }

    private ViewBinder<T> binder;
    private List<T> items;
    private int itemLayoutId;
    private Context context;
    private LayoutInflater inflater;

    public BindingListAdapter(Context context, int itemLayoutId, ViewBinder<T> binder) {
        this(context, itemLayoutId, new ArrayList<T>(), binder);
    }

    /**
     * The list is stored as passed, not copied, so it must be mutable, and the mutators below
     * change the caller's list too.
     */
    public BindingListAdapter(Context context, int itemLayoutId, List<T> items, ViewBinder<T> binder) {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.items = items;
        this.binder = binder;
        this.inflater = LayoutInflater.from(this.context);
    }

    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Ids are just positions, so they change when items are added or removed.
        return position;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setSingleItem(T item) {
        items.clear();
        items.add(item);
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The parent is passed only for layout params; false keeps the inflater from attaching
            // the row, which the ListView does itself.
            view = inflater.inflate(itemLayoutId, parent, false);
        }
        binder.bindView(getItem(position), view);
        return view;
    }
}
