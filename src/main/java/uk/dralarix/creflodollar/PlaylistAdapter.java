/*
 * Binds playlist entries to RecyclerView rows. onCreateViewHolder inflates a row, and its holder
 * wires up the tap and long-press handlers. onBindViewHolder fills the title, description and
 * state text from the AudioItem at that position. Taps and menu creation go to the two listeners
 * with the holder's adapter position. The playlist can be replaced or be null, and a null playlist
 * gives zero rows.
 */
package uk.dralarix.creflodollar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * This adapter shows a row for each track of a playlist. A tap on a row plays its track, a long
 * press opens the track's context menu, and the current track's row shows the playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface TrackSelectListener
	{
		void onTrackSelected(int index);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final ContextMenuListener menuListener;
	/**
	 * Not final because setPlaylist swaps it; every read here checks for null first.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectListener selectListener, ContextMenuListener menuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Full refresh, since the new playlist may differ in size and in content at any position.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index)
	{
		// Null with no playlist; onBindViewHolder then returns early and leaves the row's views
		// untouched.
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(inflater.inflate(R.layout.radio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
		{
			return;
		}
		// A null or empty title falls back to the uri, so a row never shows a blank title.
		holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		if (item.description != null && item.description.length() > 0)
		{
			holder.descriptionView.setText(item.description);
			holder.descriptionView.setVisibility(View.VISIBLE);
		}
		else
		{
			// Recycled holders must be reset here, or they would keep an earlier item's
			// description; GONE also removes the line's space.
			holder.descriptionView.setVisibility(View.GONE);
		}

		// 0 stands for no label: only the current index in Preparing, Playing or Paused gets one,
		// and any other player state hides the state view.
		int stateText = 0;
		if (playlist.isCurrentIndex(position))
		{
			switch (playlist.playerState)
			{
				case Preparing:
					stateText = R.string.state_preparing;
					break;
				case Playing:
					stateText = R.string.state_playing;
					break;
				case Paused:
					stateText = R.string.state_paused;
					break;
				default:
					break;
			}
		}
		if (stateText != 0)
		{
			holder.stateView.setText(stateText);
			holder.stateView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.stateView.setVisibility(View.GONE);
		}
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView descriptionView;
		final TextView stateView;

		TrackViewHolder(View view)
		{
			super(view);
			titleView = view.findViewById(R.id.track_row_title);
			descriptionView = view.findViewById(R.id.track_row_description);
			stateView = view.findViewById(R.id.track_row_state);
			view.setOnClickListener(this);
			// A listener for the context menu makes a long press open it.
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			if (selectListener != null)
			{
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
				// updated; the listener gets that value unchanged.
				selectListener.onTrackSelected(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (menuListener != null)
			{
				// Same position rule as onClick; the listener adds the menu's items for that
				// track.
				menuListener.onCreateTrackMenu(menu, getAdapterPosition());
			}
		}
	}
}
