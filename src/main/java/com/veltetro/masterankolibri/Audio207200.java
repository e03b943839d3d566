/*
 * Shows one playlist as a scrollable track list under a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback by sending start-service intents to a bound
 * AudioService. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio207200_PlaylistManager, whose
 * broadcasts swap in the new list and sync it with the service. Playback state reaches the screen
 * through AudioServiceReceiver broadcasts and a one-second progress loop on the seek bar; onStart
 * binds the service and registers the receivers, and onStop undoes both. Per-track context menu
 * actions set sounds through a chained write-settings and storage permission flow, share text,
 * show a track-info dialog filled by background metadata tasks, and control the download cache.
 * Shuffle and repeat modes live in a private preference file and override whatever a loaded
 * playlist carries.
 */
package com.veltetro.masterankolibri;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// This class displays the page for a particular playlist.

public class Audio207200 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Named preference file that holds only the shuffle and repeat modes. It is separate from
	 * getPreferences, which holds the list scroll position and the playback snapshot written by
	 * savePosition.
	 */
	private static final String PREF_FILE_NAME =
			"com.veltetro.masterankolibri.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. The dialog-related
	 * keys let an open track-info dialog, or a metadata fetch still in progress, be rebuilt after
	 * the activity is recreated.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String GETTING_TRACK_ITEM = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Keys in the activity's own preferences. KEY_LIST_INDEX is read back by refreshList to
	 * restore the scroll position; the other two are written by savePosition.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";

	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	/**
	 * Ids for showDialog. onCreateDialog builds these two and hands any other id to the
	 * superclass.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids for the per-track context menu. onContextItemSelected switches on the group id,
	 * while the item id carries the track position, so these values only need to differ from one
	 * another.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_AS_ALARM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Each value selects the sound type in requestFileSavePermission and is also used as the
	 * runtime permission request code. That lets onRequestPermissionsResult tell which kind of
	 * sound the grant was for.
	 */
	private static final int REQUEST_RINGTONE_DIR = 1;
	private static final int REQUEST_NOTIFICATION_DIR = 2;
	private static final int REQUEST_ALARM_DIR = 3;

	/**
	 * Activity-result code for the system write-settings screen. It must differ from the three
	 * permission codes, because onActivityResult checks it on its own.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Defaults for the context-menu actions and the toolbar share item. The show* fields start
	 * from these values and are only read afterwards in this class.
	 */
	private static final boolean DEFAULT_SHOW_RINGTONE_ACTION = true;
	private static final boolean DEFAULT_SHOW_NOTIFICATION_ACTION = true;
	private static final boolean DEFAULT_SHOW_ALARM_ACTION = true;
	private static final boolean DEFAULT_SHOW_SHARE_ACTION = true;
	private static final boolean DEFAULT_SHOW_SHARE_MENU = true;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. It is passed as the maximum age when
	 * loading the saved playlist file. onCreate passes 0 instead while a track-info dialog or
	 * fetch is being restored.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so a single helper serves every instance. isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio207200_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service's playlist matches
	 * this one. The transport buttons, the seek bar and the broadcast receiver all check this, so
	 * they leave the service alone when it is playing some other playlist.
	 */
	private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as a list's no-position value, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int menuInfo) {
		// menuInfo is the track position. Each add call passes it as the item id and the action as
		// the group id, and onContextItemSelected decodes both. The track-info entry is added only
		// when the item exists. The ringtone entry also requires isNonGsmDevice to return true.
		if (playlist != null && playlist.isValidIndex(menuInfo)) {
            AudioItem track = playlist.getItem(menuInfo);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, menuInfo, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneAction) {
				if (isNonGsmDevice()) {
					menu.add(CONTEXT_MENU_RINGTONE, menuInfo, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationAction) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, menuInfo, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, menuInfo, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(CONTEXT_MENU_SHARE, menuInfo, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Both colors are overwritten by applyToolbarColors, which onCreate calls at its end and
	 * onToolbarSwatchReady calls again later.
	 */
	private int accentColor = -536870913;
	private int normalColor = -536870913;
	/**
	 * Content view of the track-info dialog. It is kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text shown by the track-info dialog. showTrackInfoDialog sets these fields on the handler's
	 * thread, and they are saved in the instance state so the dialog can be rebuilt with the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. When it is non-null the progress dialog is pending;
	 * onSaveInstanceState stores it only in that case, so onCreate can read a null as meaning no
	 * fetch was running.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running metadata task. It is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	LoadTask metadataTask;
	/**
	 * A live-stream URI equal to this value is not queried again: isNewStatus returns false for
	 * it, and onPrepareDialog then shows the dialog with empty metadata. The value is saved and
	 * restored across recreation.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only when the activity starts without saved state. Whichever of refreshList or
	 * onServiceConnected first has both a playlist and the service may auto-play track 0, and then
	 * it clears this flag so that happens at most once.
	 */
	private boolean needsInitialLoad;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * refreshItem stays null until the options menu exists, and also when the refresh item is
	 * removed. refreshPending remembers a showRefreshIcon call made in the meantime so that
	 * onCreateOptionsMenu can replay it; it is also saved across recreation.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * Decides whether the options menu keeps the refresh item. onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * The last text written to the title bar, even if the view was missing at the time. It is
	 * saved and restored with the instance state, and it is compared with the no-track string when
	 * playback stops.
	 */
	private String statusText;

	/**
	 * -1 means the value has not been read yet. onCreate fills it once with the app accent color,
	 * and it is then passed to AppInfo.getName when a fallback share text is built.
	 */
	int defaultColor = -1;

	/**
	 * -1 in both fields means no sound-setting request is waiting. Together they carry the request
	 * through the confirmation dialogs, the settings screen and the permission prompt; every path
	 * that finishes or abandons the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private Playlist playlist;
	private CacheObserver cacheLoader;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so rapid mode changes replace the text on screen instead
	 * of queueing one toast each.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set when the
	 * connection arrives. Checking both stops onStart from binding a second time while a
	 * connection is still in flight, and onStop unbinds in either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean showRingtoneAction = DEFAULT_SHOW_RINGTONE_ACTION;
	private boolean showNotificationAction = DEFAULT_SHOW_NOTIFICATION_ACTION;
	private boolean showAlarmAction = DEFAULT_SHOW_ALARM_ACTION;
	private boolean showShareAction = DEFAULT_SHOW_SHARE_ACTION;
	private boolean showShareMenu = DEFAULT_SHOW_SHARE_MENU;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio207200.CacheSyncTask cacheTask;
	private boolean cacheBound;

	private boolean blinkOn = false;
	/**
	 * Created during construction of the activity. showTrackInfoDialog and the asset-failure path
	 * post work to it so that the dialog changes run after the current callback returns.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user is returning from the system write-settings screen. If the permission is now
		// granted, the saved request moves on to the storage-permission step; otherwise the
		// request is dropped. The result code is ignored because canWriteSettings reads the grant
		// directly.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestFileSavePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Clicks with a null view are ignored. Each button is matched by its view id.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play first hands this playlist to the service, so the TRACK_INDEX extra refers
				// to it. The index is the playlist's current position, or 0 when there is no
				// playlist, and the retry count is reset before starting.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.veltetro.masterankolibri.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.veltetro.masterankolibri.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next go to the service.
				// Otherwise only the local cursor moves and the list is redrawn so the highlighted
				// row changes, without any sound. With no playlist at all, an error toast is
				// shown.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle. setShuffleMode applies the new mode to
				// both lists, saves it and shows the toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, one tap while
				// repeating all songs turns repeat off.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the track position that onTrackContextMenu stored. A value of -1 means
		// the item is not a track entry, so the superclass handles it.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Each sound-type action first needs the write-settings permission, which is
				// always granted below API 23, and then the storage permission. Both helpers save
				// the request code and the index so the chain can resume after each system screen.
				case CONTEXT_MENU_RINGTONE:
					if (showRingtoneAction) {
						if (canWriteSettings()) {
							requestFileSavePermission(REQUEST_RINGTONE_DIR, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_DIR, index);
						}
					}
					// The item is reported as handled even when its action is turned off, so it
					// never reaches the superclass.
					handled = true;
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (showNotificationAction) {
						if (canWriteSettings()) {
							requestFileSavePermission(REQUEST_NOTIFICATION_DIR, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_DIR, index);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if (showAlarmAction) {
						if (canWriteSettings()) {
							requestFileSavePermission(REQUEST_ALARM_DIR, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_ALARM_DIR, index);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_SHARE:
					// The share text comes from describeTrack. If that is empty, the listening-to
					// string with the app name is used. A missing track or a missing playlist
					// gives an error toast and no share intent.
					Intent shareIntent = null;
					if (showShareAction) {
						String description = "";
						if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
							if (track != null) {
								description = describeTrack(track);
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											AppInfo.getName(this, defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				// This case only records the item and shows the progress dialog. The fetch itself
				// starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
						if (track != null) {
							gettingTrackItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_PLAY_TRACK:
					playTrackAt(index);
					handled = true;
					break;
				// Play-as-alarm starts the track exactly the way play-track does.
				case CONTEXT_MENU_PLAY_AS_ALARM:
					playTrackAt(index);
					handled = true;
					break;
				case CONTEXT_MENU_PAUSE:
					// Pause, stop and restart act on the service only when this row is the current
					// track of the playlist the service is playing. Before the intent is sent,
					// autoplay is turned off and the retry count is reset.
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist =
								playlist.matches(audioService.getPlaylist());
						boolean currentTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
						if (currentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist =
								playlist.matches(audioService.getPlaylist());
						boolean currentTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
						if (currentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_RESTART:
					// Restart rewinds the current track with seekTo(0) and also resets its saved
					// progress when the cache service is bound. For any other track, only the
					// saved progress, keyed by playlist.getKey, is reset. The list is then redrawn
					// so the cleared progress shows.
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist =
								playlist.matches(audioService.getPlaylist());
						boolean currentTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
						boolean restart = currentTrack;
						// If this is the playing track, rewind it.
						if (currentTrack) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							restart = true;
							if (cacheService != null) {
								cacheService.setProgress(playlist.getKey(index), 0);
								restart = true;
							}
						}
						else {
							if (cacheService != null) {
								String fromUri = playlist.getKey(index);
								cacheService.setProgress(fromUri, 0);
								restart = true;
							}
						}
						if (restart) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Only downloadable tracks that are not live streams are cached. The third
				// argument to download matches the AUTOPLAY extra of the fallback intent: true
				// here, so the track plays once it is cached. When the cache service is not bound,
				// the intent starts AudioCacheService directly using the application context.
				case CONTEXT_MENU_CACHE_AND_PLAY:
					if (playlist != null) {
                        AudioItem track =
								playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								// If the cache service is available, tell it
								// what we need. Otherwise, construct the Intent
								// ourselves.
								if (cacheService != null) {
									cacheService.download(track.uri, false, true);
								}
								else {
									Intent intent = new Intent(
											"com.veltetro.masterankolibri.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.veltetro.masterankolibri.extra.FROM_URI", track.uri);
									intent.putExtra(
											"com.veltetro.masterankolibri.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;
				// Same as cache-and-play, but with autoplay false on both paths, so the track is
				// only stored.
				case CONTEXT_MENU_CACHE_ONLY:
					if (playlist != null) {
                        AudioItem track =
								playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								// If the cache service is available, tell it
								// what we need. Otherwise, construct the Intent
								// ourselves.
								if (cacheService != null) {
									cacheService.download(track.uri, false, false);
								}
								else {
									Intent intent = new
											Intent(
											"com.veltetro.masterankolibri.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.veltetro.masterankolibri.extra.FROM_URI", track.uri);
									intent.putExtra(
											"com.veltetro.masterankolibri.extra.AUTOPLAY", false);
									startService(intent);
								}
							}

						}
					}
					handled = true;
					break;
				// Deleting has no downloadable or live-stream check. It also falls back to a
				// direct DELETE intent when the cache service is not bound.
				case CONTEXT_MENU_DELETE_FROM_CACHE:
					if (playlist != null) {
                        AudioItem track =
								playlist.getItem(index);
						if (track != null) {
							// If the cache service is available, tell it
							// what we need. Otherwise, construct the Intent
							// ourselves.
							if (cacheService != null) {
								cacheService.delete(track.uri);
							}
							else {
								Intent intent = new Intent(
										"com.veltetro.masterankolibri.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.veltetro.masterankolibri.extra.FROM_URI",
										track.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				// Cancelling works only through a bound cache service; there is no intent
				// fallback.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio207200_activity_title);

		// The controls layout is inflated into its stub before any of its buttons are looked up.
		// With View.NO_ID as the inflated id, the inflated view keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached in fields by updatePlayPauseButtons. The activity is
		// the click listener for every control, and onClick dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes never alter its own dimensions.
		// That lets it skip a relayout on every notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
				defaultColor = AppInfo.getAccentColor(this);
		}

		// Restores the dialog text, flags and title after recreation. gettingTrackInfo records
		// whether a metadata fetch was pending when the state was saved.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			gettingTrackItem =
					savedInstanceState.getParcelable(GETTING_TRACK_ITEM);
			gettingTrackInfo = gettingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
					savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		needsInitialLoad = savedInstanceState == null;

		// If the playlist manager is neither loading nor expanding, there are two paths. A
		// non-expandable playlist is built right away from the resource arrays, using the saved
		// modes, and shown. An expandable one is requested from the manager, whose broadcast later
		// supplies it.
		if (!Audio207200_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio207200_track_types,
					R.array.Audio207200_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.id = "Audio207200/playlist_683348_517578_207200";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio207200_track_files,
						R.array.Audio207200_track_titles,
						R.array.Audio207200_track_descriptions,
						R.array.Audio207200_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.parentClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
			else {
				long maxAge = 0;
				// A restored dialog or a pending fetch passes 0 as the maximum age instead of one
				// day. needRefreshAction is set so the menu offers the refresh item for this
				// playlist.
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAge = MAX_PLAYLIST_AGE_MILLISECS;
				}
				needRefreshAction = true;
				loadPlaylistWithMaxAge(maxAge);
			}
		}
		else {
			// The manager is already working, so its broadcast will deliver the playlist. Only a
			// fresh start needs to recompute whether the list is expandable, because restored
			// state already carries that flag. A running expansion shows the refresh indicator.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio207200_track_types,
						R.array.Audio207200_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio207200_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors derive the colors from the theme until onToolbarSwatchReady
		// supplies real toolbar colors.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflated with no parent because the AlertDialog supplies one. The view is stored so
			// later calls to onPrepareDialog and onSaveInstanceState can reach it.
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK and back-cancel both clear showingTrackInfo. Otherwise a later
							// recreation would restore the flag and fill the dialog again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog gettingDialog = new ProgressDialog(this);
			dialog = gettingDialog;
			gettingDialog.setMessage(getString(R.string.getting_track_info));
			gettingDialog.setIndeterminate(true);
			gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running task and discards the cached dialog with
					// removeDialog instead of only hiding it. When no task is running, the cancel
					// only dismisses the dialog.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon, or removed when sharing is
		// off. The refresh item is kept only for expandable playlists; a showRefreshIcon call that
		// arrived before the menu existed is replayed here.
		if (showShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshIcon();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The metadata task is cancelled with interruption. The pending item and the service
		// reference are dropped along with it.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		gettingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// The shuffle choices apply silently and leave handled false. The superclass therefore
		// still receives these items.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat choices apply only when a playlist exists. Otherwise the item falls through to
		// the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String description = "";
			// A prepared service supplies the share text. Its now-playing text is used unless it
			// is empty or the no-track placeholder, and the current item's web URI is appended
			// after a space. Without a prepared service, the local current track is described. If
			// the text is still empty, the app-name fallback is used.
			if (  audioService != null &&
					audioService.isPrepared()) {
				String metadataTitle =  audioService.getNowPlayingText();
				if (metadataTitle != null) {
					if (metadataTitle.length() > 0 &&
						!metadataTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, metadataTitle);
					}
				}

                AudioItem track =  audioService.getCurrentItem();
				if (track != null) {
					if (track.isWebUri()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += track.uri;
					}
				}
			}
			else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
                    AudioItem track =
							playlist.getCurrentItem();
					description = describeTrack(track);
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						AppInfo.getName(this, defaultColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshList can return to it once the
			// expanded playlist arrives.
			savePosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		// Saving on every pause keeps the stored scroll position and playback snapshot current
		// even if the process is killed while in the background.
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog call. For each optional section (artist, album,
		// year, stream stats, description), the heading, divider and text are shown only when the
		// text is non-empty; otherwise all three are hidden.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView view;

					view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						// A missing or empty title is replaced by the no-title placeholder string
						// instead of hiding the row.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(
							R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(
							R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(
							R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(
							R.id.album_heading);
					View albumLine = trackInfoView.findViewById(
							R.id.album_line);
					view = (TextView) trackInfoView.findViewById(
							R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(
							R.id.year_heading);
					View yearLine = trackInfoView.findViewById(
							R.id.year_line);
					view = (TextView) trackInfoView.findViewById(
							R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(
							R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(
							R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(
							R.id.description_line);
					view = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							// The scroll restore is posted because the new description has not
							// been laid out yet. An immediate scrollTo would be clamped to the old
							// content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
            // This branch picks how to fetch. A live stream is queried with MetadataTask unless
            // its URI equals lastBadHtml. An asset is opened as a file descriptor for
            // AssetDescriptorTask. Anything else goes to UrlDescriptorTask with its URI. Each task
            // receives a callback bound to this activity and the track.
            AudioItem track =
                    gettingTrackItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewStatus(track.uri)) {
						gettingTrackItem = track;
						Audio207200MetadataListener callback = new Audio207200MetadataListener(this, track);
						MetadataTask task = new MetadataTask(callback);
						metadataTask = task;
						task.execute(new String[] { track.uri });
					}
					else {
						showTrackInfoDialog(track, TrackMetadata.empty());
					}
				}
				else {
					gettingTrackItem = track;
					Audio207200TrackInfoCallback callback = new Audio207200TrackInfoCallback(this, track);
					if (track.isAsset()) {
						AssetDescriptorTask task = new AssetDescriptorTask(callback);
						metadataTask = task;
						try {
							String filename =
									track.uri;
							// With audio folder "audio" and URI "a.mp3", the file opened is
							// "audio/a.mp3". A null or empty folder leaves the URI as it is.
							// Playlist.AUDIO_FOLDER stands in when there is no playlist.
							String assetFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
							if (assetFolder != null && !"".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and a
							// runnable is posted that shows the track without tags. The dialog
							// change therefore happens after onPrepareDialog returns.
							e.printStackTrace();

							metadataTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio207200TrackInfoWithoutTags(this, track));
							}
						}
					}
					else {
						UrlDescriptorTask task = new UrlDescriptorTask(callback);
						metadataTask = task;
						task.execute(new String[] { track.uri });
					}
				}
			}
			else {
				// With no pending track there is nothing to fetch, so an error runnable is posted
				// instead.
				if (handler != null) {
					handler.post(new Audio207200TrackInfoError(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before each display of the menu, the submenu entry matching the current mode is checked.
		// The modes are read from preferences, so the menu agrees with the indicator icons; an
		// unknown repeat mode checks the off entry.
		MenuItem shuffleMenuItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				}
				else {
					resId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleSubMenuItem = shuffleMenu.findItem(resId);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatSubMenuItem = repeatMenu.findItem(resId);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial or an empty result array does nothing. The pending request is cleared
		// afterwards in every case, including codes handed to the superclass.
		switch (requestCode) {
			case REQUEST_RINGTONE_DIR:  {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_DIR:  {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_DIR: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists act here. A status of EXPANDED expands again from resources,
		// and SAVED reloads the file with the one-day limit; any other status is left alone.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio207200_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set here and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The pending item is stored only while a fetch is running, so onCreate can read a null as
		// meaning none. The dialog's scroll offset is read from the live view only while it is
		// showing; otherwise the key is not written and restores as 0.
		if (gettingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_ITEM, gettingTrackItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		PlayerType newType = PodcastPreferences.getPlayerType(this);

		if (newType != playerType) {
			playerType = newType;
		}

		// The service is bound with the START action, and BIND_AUTO_CREATE creates it if needed.
		// The connection arrives asynchronously in playerConnection, which sets audioService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.veltetro.masterankolibri.audio.action.START", null, this,
								AudioService.class);
			intent.putExtra("com.veltetro.masterankolibri.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are registered on every start and unregistered on every stop, so
		// broadcasts are handled only while the activity is started.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.veltetro.masterankolibri.broadcast.STATE_CHANGED");
			filter.addAction("com.veltetro.masterankolibri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.veltetro.masterankolibri.broadcast.POSITION_CHANGED");
			filter.addAction("com.veltetro.masterankolibri.broadcast.TRACK_CHANGED");
			filter.addAction("com.veltetro.masterankolibri.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.veltetro.masterankolibri.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.veltetro.masterankolibri.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// On the first start audioService is still null, so this call only disables the seek bar.
		// onServiceConnected calls it again once the service exists.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on every stop, except while the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio207200_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling seekBar stops progressUpdater from rescheduling itself. Nulling trackTitleView
		// makes the next updateSeekBar pull the title from the service again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// A real toolbar color is also painted behind the controls bar. The text color is then
		// passed on, and -1 keeps the theme-derived colors.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(toolbarTextColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyToolbarColors(int toolbarColor) {
		// With -1, the normal color is the contrast of the theme's toolbar color. The accent color
		// is a muted mix of that theme color and the normal color. Transport buttons and time
		// labels use the normal color; the shuffle and repeat indicators start muted and are
		// brightened by their update methods when active.
		if (toolbarColor == -1) {
			int resId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				normalColor = ThemeUtil.getContrastColor(ThemeUtil.getThemeColor(this, resId));
			}
		}
		else {
			normalColor = toolbarColor;
		}
		accentColor = normalColor;
		int resId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtil.getMutedColor(ThemeUtil.getThemeColor(this, resId), normalColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view1 = (TextView) findViewById(R.id.track_title);
		if (view1 != null) {
			view1.setTextColor(normalColor);
		}
		view1 = (TextView) findViewById(R.id.time_current);
		if (view1 != null) {
			view1.setTextColor(normalColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view1 = (TextView) findViewById(R.id.time_total);
		if (view1 != null) {
			view1.setTextColor(normalColor);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

		// The local list is reshuffled whenever SHUFFLE is chosen. The service's list is shuffled
		// again only when hasSameOrder reports a different order from the local list, or when
		// there is no local list.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save the new playlist mode.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes the preference synchronously, so a later getShuffleMode in the
				// same call chain already sees the new value.
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;

		// The saved preference takes precedence.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
				MODE_PRIVATE);
		// The preference default is the SEQUENTIAL name, so a mode is returned whenever prefs
		// exist. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException. The playlist-then-service fallback is reached only when prefs
		// is null.
		if (prefs != null) {
			String value = prefs.getString(KEY_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

		// The service and the local playlist are updated separately, then the icon is refreshed
		// and the mode is saved with a synchronous commit.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the new repeat mode.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;

		// The saved preference takes precedence.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		// Same lookup as getShuffleMode, but the default is OFF. A stored name unknown to
		// RepeatMode makes valueOf throw.
		if (prefs != null) {
			String value = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// Sequential shows the plain icon in the muted accent color. Shuffle switches to the
		// normal color so the indicator looks lit.
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF shows the repeat icon muted, ONE_TRACK shows the repeat-one icon lit, and ALL_TRACKS
		// shows the repeat icon lit.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private boolean isNonGsmDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no telephony manager, or when the phone type is anything other than
		// NONE. The ringtone menu entry appears only when this is true, and setAsRingtoneType
		// refuses a ringtone when it is false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Settings.System.canWrite exists only from API 23. Earlier releases grant the permission
		// at install, so the method returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private String describeTrack(AudioItem track) {
		// If the title is empty, the URI alone is used. Otherwise the title is followed by album,
		// artist and year in parentheses, joined by commas. For example, title "Song", album "A"
		// and year "1999" with no artist give "Song (A, 1999)", and a web URI is appended after a
		// space. The result is then formatted into the listening-to string.
		String description = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle == null || trackTitle.length() == 0) {
				String trackUrl = track.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					description = track.uri;
				}
			} else {
				description = trackTitle;
				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;

				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += trackAlbum;
						if (hasArtist) {
							description += ", " + trackArtist;
						}
						if (hasYear) {
							description += ", " + trackYear;
						}
					} else if (hasArtist) {
						description += trackArtist;
						if (hasYear) {
							description += ", " + trackYear;
						}
					} else if (hasYear) {
						description += trackYear;
					}
					description += ")";
				}

				if (track.isWebUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += track.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	private void setAsRingtoneType(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();
		// External storage must be mounted, the index must be valid, and the track must not be a
		// live stream. A ringtone also needs isNonGsmDevice to return true. The item, the
		// playlist's audio folder and the RingtoneManager type are then handed to
		// SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
                AudioItem track =
						playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!isNonGsmDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.veltetro.masterankolibri.SetRingtoneService.AUDIO_ITEM", track);
							setIntent.putExtra("com.veltetro.masterankolibri.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							setIntent.putExtra("com.veltetro.masterankolibri.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylistWithMaxAge(long maxAge) {
		// The saved JSON file name and the maximum age go to the manager, which answers with a
		// LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent("com.veltetro.masterankolibri.Audio207200.PlaylistManager.action.LOAD",
				null, this, Audio207200_PlaylistManager.class);
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME",
				"Audio207200_playlist.json");
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean isNewStatus(String lastInfoUrl) {
		// A null URI counts as not new, so onPrepareDialog shows empty metadata for it.
		return lastInfoUrl != null && !lastInfoUrl.equals(lastBadHtml);
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view cannot be found, so the text is still saved
		// with the instance state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The local cursor moves first. The track is then read back through the adapter, and
			// nothing is sent if the adapter or the service is missing. After the play intent, the
			// connection is made if it is not already bound; otherwise the seek bar is refreshed.
			// trackTitleView is nulled so the next updateSeekBar resets the title from the
			// service.
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter)
				recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex)
                : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.veltetro.masterankolibri.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * A static, package-visible entry point that forwards to the private showTrackInfoDialog.
	 */
	static void showTrackInfo(Audio207200 audio, AudioItem track, TrackMetadata metadata) {
		audio.showTrackInfoDialog(track, metadata);
	}

	private void showTrackInfoDialog(final AudioItem track, final TrackMetadata metadata) {
		// The pending task and item are cleared at once. The dialog work is posted to the handler,
		// which removes the progress dialog before showing the info dialog.
		metadataTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String crlf = System.getProperty("line.separator");
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Metadata is compared by identity with the empty sentinel. For a stream, the
					// title becomes the track title, two line separators, and the now-playing text
					// when there is any. The stream block lists online status, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getNowPlaying().length() > 0) {
							trackInfoTitle = track.title + crlf + crlf + metadata.getNowPlaying();
						} else {
							trackInfoTitle = track.title;
						}
						trackInfoShoutcast =
								(metadata.status != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + crlf +
										getString(R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners) + crlf +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(track.uri);
				}
			});
		}
	}

	private void requestFileSavePermission(int requestCode, final int itemIndex) {
		// The request is recorded first, so the rationale dialog and onRequestPermissionsResult
		// can finish it. If storage permission is already held, the sound is set at once and the
		// request is cleared. Otherwise the rationale dialog or the system prompt follows, and the
		// prompt uses the request code so the result maps back to the sound type.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_RINGTONE_DIR: {
					setAsRingtoneType(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION_DIR: {
					setAsRingtoneType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM_DIR: {
					setAsRingtoneType(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
		else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions(Audio207200.this, permissions, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener canlis = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), lis, canlis);
			}
			else {
				String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
	}

	private void savePosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with 0 when no row is fully visible. The
			// playback state name and the current index are stored only when a playlist exists.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, pos);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.veltetro.masterankolibri.Audio207200.PlaylistManager.action.SAVE",
				null, this, Audio207200_PlaylistManager.class);
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME",
				"Audio207200_playlist.json");
		// The playlist is handed over through the static setter before the SAVE intent starts, so
		// the manager already has it when the intent is handled.
		Audio207200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// The expansion itself is done by Audio207200_PlaylistManager.
		Intent intent = new Intent("com.veltetro.masterankolibri.Audio207200.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio207200_PlaylistManager.class);
		// The built playlist has no tracks of its own yet; it carries the id, the modes and the
		// parent class. The resource-array ids let the manager fill it, and SAVE_AFTER_EXPANDING
		// has the result written to the JSON file. The refresh indicator stays until an EXPANDED
		// or ERROR_EXPANDING broadcast hides it.
		Playlist.PlaylistBuilder builder = new
				Playlist.PlaylistBuilder(this);
		builder.id = "Audio207200/playlist_683348_517578_207200";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.parentClassName = getClass().getName();
		Audio207200_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio207200_track_files);
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio207200_track_titles);
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio207200_track_descriptions);
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio207200_track_types);
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.FILENAME",
				"Audio207200_playlist.json");
		intent.putExtra("com.veltetro.masterankolibri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIcon();
	}

	private void showToast(String message) {
		// Null or empty messages are dropped. Otherwise the one shared toast gets the new text and
		// is shown again.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener lis,
			DialogInterface.OnCancelListener canlis) {
		// OK and Cancel share one click listener, which tells them apart by its which argument.
		// The cancel listener covers back and outside taps.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, lis)
				.setNegativeButton(android.R.string.cancel, lis)
				.setOnCancelListener(canlis)
		.create().show();
	}

	private void requestWriteSettingsPermission(int requestCode, final int position) {

		// The request is recorded before the dialog appears, so onActivityResult can resume it
		// after the settings screen. A negative answer or a cancel clears it.
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		DialogInterface.OnClickListener lis =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens this app's own write-settings page instead
								// of a general list.
								intent.setData(Uri.parse("package:com.veltetro.masterankolibri"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener canlis = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), lis, canlis);
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created on first use; after that, only its playlist is swapped. The
			// saved scroll index is then applied.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio207200));
			}
			else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// On a fresh start with the service already known, track 0 is played when the service
			// is stopped, or when it is paused on a different playlist. needsInitialLoad is then
			// cleared either way.
			if (needsInitialLoad && playlist != null &&
					audioService != null) {
					boolean requestedMatchesPlaying =
							playlist.matches(audioService.getPlaylist());
					// Start the first track when the service is stopped, or
					// paused on another playlist.
					if (audioService.isStopped() ||
						(audioService.isPaused() &&
							!requestedMatchesPlaying)) {
						playTrackAt(0);
					}

				needsInitialLoad = false;
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when playing is true and the
		// service is on this playlist.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showRefreshIcon() {
		// Before the menu exists, the request is only remembered in refreshPending.
		// onCreateOptionsMenu replays it once refreshItem is set.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void hideRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up again because onStop nulls it. Its maximum is the track
		// duration from the service, and a position or duration of -1 is shown as "0:00". While
		// the service is playing, progressUpdater is posted for one second later, which starts the
		// refresh loop.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is reinstalled on every call. A user drag seeks the service only
				// when it is on this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private String getTypeLabel(int ringtoneType) {
		String label;
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}

		return label;
	}

	private boolean isCachedFilePresent(String url) {
		// The cache service maps the URL to a local path. The result is false when the service is
		// unbound or the URL is empty.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	// Brings the service's playlist in line with a freshly loaded one and
	// hands the loaded one to the service.
	private void syncServicePlaylist(Playlist list) {
		// Without a bound service or a list nothing happens. If the service has no list of its
		// own, the loaded list is simply handed to it. If the service's list is neither the same
		// as the activity's playlist nor a match for the loaded one, the method returns without
		// replacing it.
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.isSameAs(playlist)) {
					if (!serviceList.matches(list)) {
						return;
					}
					// The service's current index is kept when the item at it is still the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first by identity or equality and then by URI, and -1 remains when
					// neither lookup finds it.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it becomes the
				// service's playlist. That keeps list rows from showing a stale state.
				list.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Each run flips the visibility of the current-time label, which makes the time blink while
	 * playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time label from the service's position and reposts itself one
	 * second later while the service is playing. It stops once the service stops playing or
	 * seekBar is nulled.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist.
			if (isPlayingThisPlaylist()) {
				if ("com.veltetro.masterankolibri.broadcast.STATE_CHANGED".equals(action)) {
					String name = intent.getStringExtra("com.veltetro.masterankolibri.extra.STATE");
					// The state arrives as an enum name. valueOf throws if the name matches no
					// PlaybackState.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopping resets the bar and the time and stops the blinking. The title is
					// blanked unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					default:
						break;
					}
					// The list is redrawn after any state change so that rows can reflect the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.veltetro.masterankolibri.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.veltetro.masterankolibri.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTime(time);
					}
				}
				else if ("com.veltetro.masterankolibri.broadcast.NOW_PLAYING_TEXT_CHANGED".
						equals(action)) {
					String text = intent.getStringExtra(
							"com.veltetro.masterankolibri.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track placeholder. When the service is stopped and
					// the title holds anything other than that placeholder, the title is blanked.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else {
						// Don't overwrite the stopped state's text.
						if (audioService != null) {
							if ((audioService.getPlaybackState() == AudioService.PlaybackState.
									Stopped) && (statusText != null)) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				}
				else if ("com.veltetro.masterankolibri.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra(
							"com.veltetro.masterankolibri.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.veltetro.masterankolibri.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.veltetro.masterankolibri.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed against the old playlist, before it is replaced. It is also
				// true when the service has no list at all.
				boolean wasPlayingThisList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio207200_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					// Saved state is not part of the loaded playlist.
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved straight back, together with the modes just applied
					// from preferences.
					savePlaylist();

					if (wasPlayingThisList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					// If the service is paused on this playlist, the blinking time resumes.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Failing to load the saved file falls back to a fresh expansion from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio207200_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					// Saved state is not part of the loaded playlist.
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasPlayingThisList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh indicator is hidden even when the manager supplied no list.
				hideRefreshIcon();
			}
			else if (!"com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.veltetro.masterankolibri.Audio207200.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED broadcasts are ignored. For ERROR, the STATUS extra is parsed as
				// a PlaylistStatus name, and only ERROR_EXPANDING hides the refresh indicator.
				String message = intent.getStringExtra("com.veltetro.masterankolibri.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {
		Audio207200 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags come from NetworkUtil. A downloaded entry is marked with
				// setDeleted(uri, false) unless keepFiles is true and its file is still on disk.
				boolean keepFiles =
						NetworkUtil.canDelete();
				boolean autoDownload =
						NetworkUtil.canDownload();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(
							activity.audioService.getPlaylist());
					// When the service is not on this playlist, an empty item is compared with
					// each track in place of the service's current item.
					AudioItem currentMediaItem = playingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item =
								activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentMediaItem =
									item.isSameTrack(currentMediaItem);
							if (activity.cacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.cacheService.
										getItem(fromUri);
								if (cacheItem.downloaded
										&& !(keepFiles && activity.isCachedFilePresent(fromUri))) {
									activity.cacheService.setDeleted(fromUri, false);
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued entries start downloading only when auto-download is
								// allowed and the track is downloadable and not a live stream. A
								// PLAYING or STREAMING entry that is not the service's current
								// track is reset to STOPPED.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!playingThisPlaylist ||
										!isCurrentMediaItem) {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's cache status follows the service: STREAMING or
							// PLAYING while playing, depending on isStreaming, and PAUSED when
							// paused.
							if (playingThisPlaylist && isCurrentMediaItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// With no service, only the downloaded-file check runs for each track.
					final int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.contains(fromUri)
									&& activity.cacheService.getItem(fromUri).downloaded
									&& !(keepFiles && activity.isCachedFilePresent(fromUri))) {
								activity.cacheService.setDeleted(fromUri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the walk changed something and the task was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder's serviceRef gives the service instance, which is then used directly for
			// calls.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				// If audio service is already running and has a playlist,
				// use it.
                Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that matches this playlist is adopted as the same
				// object, so the activity, the adapter and the service all share it. An empty or
				// missing service list is replaced with this playlist instead.
				boolean serviceListUsable = serviceList != null &&
						serviceList.size() != 0;
				if (serviceListUsable) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// Since audio service has not set playlist,
					// give it ours.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// On a fresh start, track 0 is played when the service is stopped or its list does
				// not match this one. The flag is then cleared.
				if (needsInitialLoad) {
					if (audioService.isStopped() || !playlist.matches(serviceList)) {
						playTrackAt(0);
					}
					needsInitialLoad =
							false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps pointing at the old instance until the
			// next connection replaces it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// On connect, the cache service loads this screen's own cache file.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.load("Audio207200_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Disconnecting clears the bound flag and the cacheLoader reference.
			cacheLoader = null;
		}

	};

	/**
	 * Static helpers that clear one field of the given activity and return the cleared value, so
	 * the caller can reset and use the result in one expression.
	 */
	static int resetTrackInfoScroll(Audio207200 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio207200 audio) {
		audio.gettingTrackItem = null;
		return null;
	}

	static LoadTask clearPendingTask(Audio207200 audio) {
		audio.metadataTask = null;
		return null;
	}
}
