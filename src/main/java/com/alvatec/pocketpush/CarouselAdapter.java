/*
 * Turns a list of items into a swipeable Gallery. The constructor wraps the list in a BaseAdapter
 * whose items are the list's entries, whose ids are their positions and whose views come from the
 * subclass's createItemView. Click listeners are rewrapped so that callers get the carousel itself
 * as the parent.
 */
package com.alvatec.pocketpush;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.List;

/**
 * Base of the carousel: a strip of items of type T that the user turns by swiping, item 0 in
 * front. Subclasses make the view of each item.
 */
public abstract class CarouselAdapter<T> extends Gallery {

	public interface OnItemClickListener {
		void onItemClick(CarouselAdapter<?> parent, View view, int position, long id);
	}

	protected CarouselAdapter(Context context, final List<T> items) {
		super(context);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createItemView(items.get(position));
			}
		});
	}

	/**
	 * Called each time the gallery asks for a view, with the list entry at that position.
	 */
	protected abstract View createItemView(T item);

	/**
	 * The wrapper forwards every click with CarouselAdapter.this as parent, so the listener gets
	 * the typed carousel. The position and id, which are equal here, pass through unchanged.
	 */
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(CarouselAdapter.this, view, position, id);
			}
		});
	}
}
