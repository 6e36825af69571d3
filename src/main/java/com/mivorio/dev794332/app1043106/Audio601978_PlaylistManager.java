/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * and acts on CANCEL early, on the main thread, in onStartCommand. LOAD reads a file through a
 * PlaylistLoader and stores the result as the static current playlist. EXPAND rebuilds that
 * current playlist from four string-array resources through a PlaylistExpander and can save it
 * afterwards, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * in a volatile field and in SharedPreferences, so the static readStatus helpers can query
 * progress. Results go out as local broadcasts.
 */
package com.mivorio.dev794332.app1043106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is started to load a playlist file and/or expand the results 
 * to create a Playlist, and to save playlists to a file.
 */

public class Audio601978_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance: EXPAND and SAVE work on whatever the last
	 * successful LOAD or EXPAND stored. It is null until then.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * These fields are volatile because they cross threads: onHandleIntent writes loader, expander
     * and status on the worker thread, while onStartCommand and onDestroy read them on the main
     * thread; onStartCommand sets cancelled, which the worker thread reads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate; every broadcast here is local to the app process.
	 */
	private LocalBroadcastManager broadcaster;

    public Audio601978_PlaylistManager() {

        super("Audio601978_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // Cancel any active load but don't cancel if
        // the state is saving since we want to wait for that to
        // complete before stopping.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isPending() || loader.isRunning()) 
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        // Cancel any active expand
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning())
    			expander.cancel();
    	}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so
		// CANCEL acts while an earlier intent is still being handled. The CANCEL intent is still
		// queued and later reaches the empty CANCEL branch of onHandleIntent.
		if (intent != null) {
	        // If this is a request to cancel, we will do in onStartCommand so we can interrupt the queued intents.
	        final String action = intent.getAction();
	        if ("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.CANCEL".equals(action)) {
	            // We cancel then we stop service
	            cancelled = true;
	            if (loader != null)
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (expander != null) {
	            	expander.cancel();
        		}
	            // Stopping leads to onDestroy, which cancels the loader or expander again if
	            // either is still pending or running.
	            stopSelf();
	        }
		}
        return super.onStartCommand(intent, flags, startId);
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
    		Playlist playlist = null;

            if ("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.LOAD".equals(action)) {
            	// This is a load request to get the Playlist Items from a file
        		setStatus(PlaylistStatus.LOADING);
        		
        		String filename = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME");
        		// Without this extra, a file older than one day is stale; createLoadIntent passes
        		// 0, which turns the age check off.
        		long maxAge = intent.getLongExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        		
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
        		}
        		
        		playlist = loadPlaylist(filename, maxAge);
        		
        		// Cancellation is tested before the null result, because a cancelled load also
        		// returns null. The expander test can see an expander left over from an earlier
        		// EXPAND.
        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			// The load has been cancelled
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);        			
        		} else if (playlist == null) {
        			// The load has failed
        			Intent broadcast = new Intent();
        			broadcast.setAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcast.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS", status.name());
        			broadcast.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
        			broadcaster.sendBroadcast(broadcast);
        		} else {
        			// We've got a playlist to continue processing
        			if (playlist != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// The playlist is stored before the broadcast is sent, so a receiver
            			// calling getCurrentPlaylist gets this one.
            			Audio601978_PlaylistManager.setCurrentPlaylist(playlist);
            			broadcast.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
            			broadcast.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            			broadcaster.sendBroadcast(broadcast);
            		}  
        		}
        		
             } else if ("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.EXPAND".equals(action)) {
            	// This is a request to load a Playlist with expanded detail
            	 setStatus(PlaylistStatus.EXPANDING);
            	 
            	 // EXPAND requires an earlier LOAD or EXPAND to have stored a playlist.
            	 Playlist source = Audio601978_PlaylistManager.getCurrentPlaylist();
            	 
            	 if (source == null) {
            		 setStatus(PlaylistStatus.ERROR_EXPANDING);
            		 broadcastError(null, null);
            		 return;
            	 }
            	 
            	 String playlistId = source.id;
            	
            	// All four ids must name string arrays of the app; the default 0 names no
            	// resource, so getStringArray would throw.
            	int resFiles = intent.getIntExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILES_RES_ID", 0);
            	int resTitles = intent.getIntExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int resDescriptions = intent.getIntExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int resTrackTypes = intent.getIntExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String filename = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME");
            	
            	// savePlaylist later rejects a null or empty filename with ERROR_SAVING.
            	boolean saveAfterExpand = false;
            	if (!"".equals(filename))
            		saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	
            	playlist = null;

            	// The flag set by CANCEL is checked once, before expansion starts; later cancels
            	// reach the expander itself.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if (source != null) {
            		// Got a playlist to expand from the previous stage
            		final Resources res = getResources();
            		
            		if (res != null) {
	            		// Kept in the field so onStartCommand and onDestroy can cancel it while
	            		// setTracks and build run.
	            		expander = new Playlist.PlaylistExpander(source.id, source.name);
	            		if (expander != null) {
			            	String[] files = res.getStringArray(resFiles);
			            	String[] titles = res.getStringArray(resTitles);
			            	String[] descriptions = res.getStringArray(resDescriptions);
			            	String[] trackTypes = res.getStringArray(resTrackTypes);
			            	
			            	// Initialise the expander with defaults
							expander.description = source.description;
							expander.imageUrl = source.imageUrl;
							expander.link = source.link;
							expander.author = source.author;
							
							// Expand the items to their full format
							playlist = expander.setTracks(files, titles, descriptions, trackTypes).build(); 
	            		}
            		}
            	}
            	
            	// A cancel wins over a built playlist, which is then dropped without being stored.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);	            	                            	
            	} else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		// Pass the expanded playlist to the audio service
            		AudioService.onPlaylistExpanded(playlist);
            		
            		// Send out broadcast about playlist
        			if (playlist != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			Audio601978_PlaylistManager.setCurrentPlaylist(playlist);
            			broadcast.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            			broadcaster.sendBroadcast(broadcast);
            		}     
        			
        			// Save automatically if required
        			if (saveAfterExpand) {
        				// savePlaylist moves the status to SAVING and then to SAVED or
        				// ERROR_SAVING, so the persisted status ends as the save result, not
        				// EXPANDED.
        				savePlaylist(playlist, filename);
        			}
            	
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);	            		
            	}
            	
            } else if ("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.SAVE".equals(action)) {
            	// This is a request to save the current Playlist to a file
            	setStatus(PlaylistStatus.SAVING);
            	
            	// SAVE writes whatever the current playlist holds; if it is null, the result is
            	// ERROR_SAVING.
            	playlist = Audio601978_PlaylistManager.getCurrentPlaylist();
            	String filename = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME");

            	savePlaylist(playlist, filename);

            	
            } else if ("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

	/**
	 * Returns a playlist only for a fresh file; otherwise returns null after setting STALE,
	 * NOT_FOUND or ERROR_LOADING, or leaves LOADING on cancel or failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
    	//  A reading loader; load() below reads the playlist from the file but does not expand it
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the file's age.
				long nowTime = System.currentTimeMillis();
				loader.load(this, fileName);

				// If cancelled or error then exit
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				long fileAge = nowTime - loader.lastModified;
				
				// A save time in the future also counts as stale. Example: maxAge 86,400,000 and a
				// file saved 25 h ago gives STALE.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
    				// File is stale
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh file becomes a playlist; the audio service is told before the
					// method returns.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
	            ex.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves only with a playlist and a non-empty filename; any other input, or an IOException,
	 * ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			// Set again because EXPAND arrives here with status EXPANDED, and onDestroy spares the
			// loader only while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds this saving loader, replacing any earlier reading loader.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
			
				// Getting here means the save completed successfully
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				return;
			} catch (IOException ex) {
	            ex.printStackTrace();
			}
		}
		// A null filename leaves the FILENAME extra out of the error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    private void setStatus(PlaylistStatus s) {
    	// The in-memory field serves this instance, and the persisted copy serves readStatus
    	// callers.
    	status = s;
    	saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, s.name());
				// commit writes synchronously, so the stored status is in place before setStatus
				// returns on the worker thread.
				ed.commit();
			}
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf needs a constant name, which
     * saveStatus writes with name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }

	static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
    }

	/**
	 * Passes a max age of 0, so loads started through this intent are never STALE.
	 */
	static Intent createLoadIntent(Context c, String filename) {
    	Intent loadIntent = new Intent("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.LOAD", null, c, Audio601978_PlaylistManager.class);
    	loadIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
    	loadIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return loadIntent; 
    }

	// Alert listeners that the playlist has been saved
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
    }

 	// Alert listeners that an error occurred
    private void broadcastError(String filename, String playlistId) {
		// The STATUS extra is whatever setStatus last stored, so each caller sets the status
		// first.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
    }

    /**
     * The action and broadcast names in this class start with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() { return "com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager."; }

}
