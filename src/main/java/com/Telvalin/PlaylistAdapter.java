/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses: each row shows
 * an item's title and description and is marked activated when it is the playlist's current item.
 * Taps and context-menu requests on a row are passed to the two listeners as the row's adapter
 * position, so listeners work from indexes, not views. setPlaylist swaps the list and redraws
 * every row, and a null playlist gives zero rows.
 */
package com.Telvalin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: a tap plays the track, a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	interface ItemClickListener
	{
		void onItemClick(int index);
	}

	interface ItemContextListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The new list may differ in size and content, so every row is rebound; without this
		// RecyclerView keeps showing the old rows and count.
		notifyDataSetChanged();
	}

	Object getItem(int index)
	{
		// Gives null when there is no playlist or isValidIndex rejects the index, so an index from
		// a listener may come back as null here.
		return (playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null);
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Set on every bind because a recycled holder keeps the activated state of the row it
		// showed before.
		holder.itemView.setActivated(position == playlist.currentIndex());
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while a layout change is
			// pending, and the listener gets that value unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
