package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltator.tools.allmusicvideo.VideoEntity;

import java.util.ArrayList;

/**
 * The dialogs and actions behind the row menus: local playlists (PlaylistDao, VPJoiner),
 * favourites (keyBookmark in tableVideos) and the playlists of the YouTube account
 * (YouTubeRepository, which sends its own reload broadcasts). Local changes are announced with the
 * broadcasts the screens listen for: refesh.my.playlist reloads the playlists tab, add/remove
 * playlist and add/remove bookmark move the tab counters.
 */
public class PlaylistDialogs {

	/**
	 * The cut length counts the three dots: a 45-character title becomes its first 37 characters
	 * plus "...", 40 in all.
	 */
	private static final int TITLE_LENGTH = 40;

	/**
	 * A dialog title: null gives "", long text is cut with "...".
	 */
	public static String truncate(String text) {
		// A null title shows as an empty title rather than failing in length().
		if (text == null) {
			return "";
		}
		if (text.length() <= TITLE_LENGTH) {
			return text;
		}
		// Text of exactly 40 characters is kept whole; only from 41 on is it cut.
		return text.substring(0, TITLE_LENGTH - 3) + "...";
	}

	//=========================================== Favourites ===========================================

	/**
	 * Removes the video from the favourites when its bookmark key is set, else adds it. The row
	 * menus copy the stored key onto the video first.
	 */
	public static void toggleBookmark(Context context, VideoEntity video) {
		// Any key above zero counts as a favourite; removeFavorite stores 0, so the next toggle
		// adds the video again.
		if (video.getKeyBookmark() > 0) {
			removeFavorite(context, video);
		} else {
			addFavorite(context, video);
		}
	}

	/**
	 * Gives the video the next bookmark key (newest first) and stores it, inserting the row when the
	 * video is not stored yet.
	 */
	public static void addFavorite(Context context, VideoEntity video) {
		AppPreferences settings = new AppPreferences(context);
		// The counter is advanced as soon as it is read, so every add takes a new, higher key than
		// the last, and the newest favourite sorts first.
		int key = settings.getBookmarkCount();
		settings.setBookmarkCount(key + 1);
		video.setKeyBookmark(key);
		VideoDao videoDao = new VideoDao(DatabaseHelper.getInstance(context), context);
		// The row has to exist before updateBookmark writes the key into it, so the insert comes
		// first.
		videoDao.insertVideo(video);
		videoDao.updateBookmark(video);
		context.sendBroadcast(new Intent("intent.intentfilter.add.bookmark"));
		AppUtils.showToast(context, "Added to Favorite");
	}

	public static void removeFavorite(Context context, VideoEntity video) {
		// Key 0 marks the video as not a favourite.
		video.setKeyBookmark(0);
		new FavoriteStore(context).updateBookmark(video);
		context.sendBroadcast(new Intent("intent.intentfilter.remove.bookmark"));
		AppUtils.showToast(context, "Removed from Favorite");
	}

	//========================================= Local playlists ========================================

	/**
	 * Lets the user pick one of the local playlists (empty subtitle) and puts the video in it.
	 */
	public static void showAddToPlaylistDialog(final Context context, final VideoEntity video) {
		// The dao is captured by the click listener and used after the dialog is shown.
		final PlaylistDao playlistDao = new PlaylistDao(DatabaseHelper.getInstance(context));
		final ArrayList<PlaylistEntity> playlists = new ArrayList<PlaylistEntity>();
		for (PlaylistEntity playlist : playlistDao.getAll()) {
			// Entries with a subtitle are left out, so they can never be picked here.
			if (TextUtils.isEmpty(playlist.getSubtitle())) {
				playlists.add(playlist);
			}
		}
		// With no matching playlists the dialog shows only its title and Cancel.
		CharSequence[] names = new CharSequence[playlists.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = playlists.get(i).getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Add to Playlist");
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The position indexes the filtered list, which is in the same order as names.
				PlaylistEntity playlist = playlists.get(which);
				// The video is stored before it is linked to the playlist.
				new FavoriteStore(context).insertVideo(video);
				// False is taken as already present: the user only gets a toast, and no reload is
				// sent.
				if (playlistDao.addVideo(playlist.getId(), video.getVideoId())) {
					AppUtils.showToast(context, "Added to " + playlist.getName());
					context.sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
				} else {
					AppUtils.showToast(context, "This video exists in " + playlist.getName());
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * Removes the entry (getPlaylistItemId, the VPJoiner id) from its local playlist.
	 */
	public static void removeVideoFromPlaylist(Context context, VideoEntity video) {
		// Removal is by the entry's id, not the video id, so only this one entry goes.
		new PlaylistDao(DatabaseHelper.getInstance(context)).removeVideo(video.getPlaylistItemId());
		context.sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
	}

	public static void showCreatePlaylistDialog(final Context context, final PlaylistDao playlistDao) {
		// The listener runs only after OK with a non-empty name.
		showNamePrompt(context, "New Playlist", "", new NameListener() {
			@Override
			public void onName(String name) {
				// Ids come from the stored counter, as for saved YouTube playlists.
				AppPreferences settings = new AppPreferences(context);
				// Ids come from the same counter addPlaylist uses; advancing it before the insert
				// keeps ids from repeating.
				int id = settings.getPlaylistCount();
				settings.setPlaylistCount(id + 1);
				playlistDao.insert(new PlaylistEntity(id, name, "", "", 0));
				context.sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
				// refesh reloads the list; add.playlist moves the tab counter. Both are needed.
				context.sendBroadcast(new Intent("intent.intentfilter.add.playlist"));
			}
		});
	}

	public static void showRenamePlaylistDialog(final Context context, final PlaylistEntity playlist, final PlaylistDao playlistDao) {
		showNamePrompt(context, "Rename Playlist", playlist.getName(), new NameListener() {
			@Override
			public void onName(String name) {
				// The shown entity is renamed too, so it matches before the reload arrives.
				playlist.setName(name);
				playlistDao.rename(playlist.getId(), name);
				context.sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
			}
		});
	}

	/** Asks for a local playlist's name; OK with a name hands it on, an empty one only says so. */
	private static void showNamePrompt(final Context context, String title, String name, final NameListener listener) {
		final EditText nameEdit = new EditText(context);
		nameEdit.setSingleLine(true);
		nameEdit.setHint("Playlist name");
		nameEdit.setText(name);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(nameEdit);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is trimmed, so a name of only spaces counts as empty: the user gets a
				// toast, the dialog closes, and nothing changes.
				String name = nameEdit.getText().toString().trim();
				if (name.length() == 0) {
					AppUtils.showToast(context, "Please enter a name");
					return;
				}
				listener.onName(name);
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * onName always gets a trimmed, non-empty name.
	 */
	interface NameListener {
		void onName(String name);
	}

	public static void showDeletePlaylistDialog(final Context context, final PlaylistDao playlistDao, final PlaylistEntity playlist) {
		confirm(context, playlist.getName(), "Delete this playlist?", "Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				playlistDao.delete(playlist.getId());
				context.sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
				// A delete sends the reload and also remove.playlist for the counter, mirroring
				// the create.
				context.sendBroadcast(new Intent("intent.intentfilter.remove.playlist"));
			}
		});
	}

	/**
	 * Saves a YouTube playlist (its id is getUrl()) as a local playlist, unless it is saved already.
	 */
	public static void addPlaylist(Context context, ChannelEntity channel) {
		PlaylistDao playlistDao = new PlaylistDao(DatabaseHelper.getInstance(context));
		// The duplicate check comes before the counter is read, so a refused save uses up no id.
		if (playlistDao.contains(channel)) {
			AppUtils.showToast(context, "This playlist is already saved");
			return;
		}
		AppPreferences settings = new AppPreferences(context);
		int id = settings.getPlaylistCount();
		settings.setPlaylistCount(id + 1);
		playlistDao.insert(new PlaylistEntity(id, channel.getTitle(), "", channel.getUrl(), channel.getVideoCount()));
		AppUtils.showToast(context, "Saved " + channel.getTitle() + " to Playlists");
		context.sendBroadcast(new Intent("intent.intentfilter.refesh.my.playlist"));
		context.sendBroadcast(new Intent("intent.intentfilter.add.playlist"));
	}

	//======================================== YouTube playlists =======================================

	/**
	 * Lets the user pick one of the account's playlists for the video, or make a new one with it.
	 */
	public static void showPlaylistChooser(final Context context, final VideoEntity video,
			final YouTubeRepository repository, final ArrayList<ChannelEntity> playlists) {
		// Slot 0 is "New Playlist", so the account's playlists sit one place further on; the click
		// undoes this with which - 1.
		CharSequence[] names = new CharSequence[playlists.size() + 1];
		names[0] = "New Playlist";
		for (int i = 0; i < playlists.size(); i++) {
			names[i + 1] = playlists.get(i).getTitle();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Add to Youtube Playlist");
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// A fresh entity is filled by the form and created with the video in it.
					showPlaylistForm(context, "New Playlist", new ChannelEntity(), new PlaylistFormListener() {
						@Override
						public void onDone(ChannelEntity playlist) {
							repository.createPlaylistWithVideo(playlist, video);
						}
					});
				} else {
					repository.addVideoToPlaylist(playlists.get(which - 1).getUrl(), video);
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	public static void showCreatePrivatePlaylistDialog(Activity activity, final YouTubeRepository repository) {
		ChannelEntity playlist = new ChannelEntity();
		// Preset to private, so the form opens with the box checked.
		playlist.setPrivatePlaylist(true);
		showPlaylistForm(activity, "New Playlist", playlist, new PlaylistFormListener() {
			@Override
			public void onDone(ChannelEntity playlist) {
				repository.createPlaylist(playlist);
			}
		});
	}

	public static void showEditPlaylistDialog(Context context, final YouTubeRepository repository, ChannelEntity playlist) {
		showPlaylistForm(context, "Edit Playlist", playlist, new PlaylistFormListener() {
			@Override
			public void onDone(ChannelEntity playlist) {
				repository.updatePlaylist(playlist);
			}
		});
	}

	public static void showDeletePlaylistConfirm(Context context, final YouTubeRepository repository, final ChannelEntity playlist) {
		confirm(context, playlist.getTitle(), "Delete this playlist from your account?", "Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				repository.deletePlaylist(playlist);
			}
		});
	}

	public static void showDeleteVideoConfirm(Context context, final YouTubeRepository repository, final VideoEntity video) {
		confirm(context, video.getTitle(), "Remove this video from the playlist?", "Remove", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				repository.deleteVideoFromPlaylist(video);
			}
		});
	}

	private static void confirm(Context context, String title, String message, String action,
			DialogInterface.OnClickListener onConfirm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Only confirm dialogs truncate their title; the other dialogs use fixed titles.
		builder.setTitle(truncate(title));
		builder.setMessage(message);
		builder.setPositiveButton(action, onConfirm);
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * onDone gets the same entity that was passed to the form, with the form's values written into
	 * it.
	 */
	interface PlaylistFormListener {
		void onDone(ChannelEntity playlist);
	}

	/**
	 * Title and privacy of a YouTube playlist (isPrivatePlaylist()), filled from the given one;
	 * OK writes them back into it and hands it on.
	 */
	private static void showPlaylistForm(final Context context, String title, final ChannelEntity playlist,
			final PlaylistFormListener listener) {
		// Field order matters: name first, the Private box second.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText nameEdit = new EditText(context);
		nameEdit.setSingleLine(true);
		nameEdit.setHint("Playlist name");
		nameEdit.setText(playlist.getTitle());
		layout.addView(nameEdit);
		final CheckBox privateCheck = new CheckBox(context);
		privateCheck.setText("Private");
		privateCheck.setChecked(playlist.isPrivatePlaylist());
		layout.addView(privateCheck);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameEdit.getText().toString().trim();
				if (name.length() == 0) {
					AppUtils.showToast(context, "Please enter a name");
					return;
				}
				// The entity is changed in place, so for an edit the caller's object already shows
				// the new values before the repository call.
				playlist.setTitle(name);
				playlist.setPrivatePlaylist(privateCheck.isChecked());
				listener.onDone(playlist);
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
}
