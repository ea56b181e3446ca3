package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager gère le chargement, le stockage et l'expansion de la playlist
 * ds un service en arrière-plan (IntentService).
 */
public class Audio264695_PlaylistManager extends IntentService {

	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistFile playlistFile = null; // objet pr le chargement + le stockage du fichier
	private volatile Playlist.PlaylistExpander expander = null; // objet pr l'expansion du fichier
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio264695_PlaylistManager() {
		super("Audio264695_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Charge la playlist et la reconstruit à partir d'un flux de données enregistré.
	 * @param playlistFilename nom du fichier contenant les données
	 * @param maxTimeSinceSaved durée max. de validité en millisecondes; si la dernière sauvegarde remonte à davantage que cette durée, la playlist est ignorée
	 * @return l'objet reconstruit ou null, si qqch a mal fonctionné
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxTimeSinceSaved) { 
		Playlist loadedPlaylist = null;
		
		playlistFile = new Playlist.PlaylistFile(); // objet responsable de lire le fichier
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				
				playlistFile.load(this, playlistFilename); // charge (désérialise) les données

				// If the loader ends cancelled or failed without throwing, the status is
				// ERROR_LOADING and null is returned; the caller reports a cancel as
				// CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {  // chargement OK
					long timeSinceLastSaved = currentTime - playlistFile.lastModified; // calcule le laps de temps écoulé depuis la dernière sauvegarde
					// A maxTimeSinceSaved of zero or less turns the age check off. A negative
					// elapsed time means the clock moved backwards, and that also counts as stale.
					// With the default 86,400,000 ms (24 h), a file saved 25 h ago (90,000,000 ms)
					// is STALE.
					if ((maxTimeSinceSaved > 0) && ((timeSinceLastSaved < 0) || (timeSinceLastSaved > maxTimeSinceSaved))) { // temps écoulé trop long ou bien horloge du système a reculé
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = playlistFile.read(this); // si pas null, alors on reçoit la playlist
						setStatus(PlaylistStatus.FRESH);
					}			
				} // if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND); // on ne peut pas trouver le fichier
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // if (playlistFile!= null)
		
		return loadedPlaylist; // c'est possible que ça soit null
	} // loadPlaylist
	
	/**
	 * Obtient le dernier statut du processus gérant la Playlist.
	 * @param context contexte à partir duquel l'appel est passé
	 * @return le statut actuel
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so callers get the last
        // status even when no service instance is alive.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // le statut est sauvegardé ds SharedPreferences
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            // The stored value must be an exact PlaylistStatus constant name, since valueOf throws
            // IllegalArgumentException for anything else. setStatus only ever writes
            // status.name().
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
	}
	
	/**
	 * Sette la playlist fournie en tant que "current playlist".
	 * @param playlist l'objet Playlist considéré comme "current playlist"
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Écrit ("sérialise") la playlist fournie ds le fichier spécifié.
	 * @param playlist objet Playlist devant être écrit ds le flux de données
	 * @param playlistFilename le nom du fichier ds lequel les données seront écrites
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist); // objet gérant l'écriture du fichier
			if (playlistFile == null) {
				return; //sauvegarde ne peut être faite
			}
			try {
		        playlistFile.save(this, playlistFilename); // sérialise la playlist ds le fichier spécifié
				setStatus(PlaylistStatus.SAVED);
				
				// Créé et broadcast un intent pr informer que la playlist a été sauvegardée dans un fichier
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", playlistFilename); 
    			sendBroadcast(broadcastIntent);
    			return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Reached both on invalid input and when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * Sette le statut actuel du processus de "PlaylistManager".<br>
	 * Sauvegarde également le statut en cours pour qu'il puisse être récupéré si le PlaylistManager a été mis à mort puis redémarré.
	 * @param status le nouveau statut
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

        // sauvegarde le statut ds SharedPreferences
		SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit() is synchronous, so a static getStatus call made right after this
				// returns already sees the new value.
				prefsEditor.commit(); // écrit immédiatement
			}
		}
	}
	
	/**
	 * Broadcasts un intent pour informer l'application en cas d'erreur rencontrée lors du traitement.
	 * @param filename le nom du fichier traité (s'il y a lieu)
	 * @param playlistId id de la playlist en cours de traitement lorsque l'erreur s'est produite
	 */
	private void broadcastError(String filename, String playlistId) {
		// créer et broadcast un intent pour informer quand une erreur s'est produite lors du traitement
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the status set just before the call, which tells receivers which step
		// failed.
		broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name()); // statut du processus

		if (filename != null) {
			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename); // nom du fichier du traitement
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);  // id de la playlist lorsque l'erreur s'est produite
		}

		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Détermine si la playlist "current playlist" est en cours d'expansion.
	 * @param context contexte à partir duquel l'appel a été passé
	 * @return true si le statut actuel est EXPANDING, sinon false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Détermine si la playlist "current playlist" est en cours de chargement.<br>
	 * N.B. inclut les situations où la playlist est en cours d'expansion.
	 * @param context contexte à partir duquel l'appel a été passé
	 * @return true si la playlist est en cours de chargement ou bien qu'elle est en cours d'expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading, and isSaving treats it the same way.
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Détermine si la playlist "current playlist" est en cours de sauvegarde.<br>
	 * N.B. inclut les situations où la playlist est en cours d'expansion.
	 * @param context contexte à partir duquel l'appel a été passé
	 * @return true si la playlist est en cours de sauvegarde ou bien qu'elle est en cours d'expansion.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cette méthode est invoquée automatiquement par le système juste avant de tuer le service
	 */
	@Override
	public void onDestroy() {
		
		// hors sauvegarde, si l'objet de lecture/écriture est actif ou en attente, le marquer comme annulé
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		// si l'expansion est en cours ou en attente, l'annuler
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
	        expander.cancel();		
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.action.LOAD".equals(action)) { // action load a été déclenchée
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int before it is
				// widened to long.
				long maxAge = intent.getLongExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // défaut, 24 heures
				
				// si aucun nom de fichier n'est précisé, on s'arrête
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge); // charge le fichier + reconstruit l'objet playlist
					
					// si le traitement a été annulé (le processus ou l'objet), ne pas continuer
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) { // chargement réussi
							if (playlist != null) {
								// on créé et broadcaste une intent qui informe quand une playlist a été chargée
				    			Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// currentPlaylist is static, so it outlives this service instance.
				    			// It is set before the broadcast so receivers can read it at once.
				    			currentPlaylist= playlist;
				    			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename); 
				    			sendBroadcast(broadcastIntent);
							}
						} // if (playlist != null) //chargement réussi
						else {
							// on créé et broadcaste une intent qui informe quand la playlist n'a pas été chargée
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The status explains why no playlist was loaded: STALE, NOT_FOUND or
			    			// ERROR_LOADING, or LOADING if the loader stopped without an
			    			// exception.
			    			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name()); // statut du processus
			    			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename); 
			    			sendBroadcast(broadcastIntent);
						}
					} // if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled())) 
				} // if ((filename == null) || "".equals(filename))
			} // action LOAD
			else if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.action.EXPAND".equals(action)) { // action "expand" déclenchée
				setStatus(PlaylistStatus.EXPANDING); 
				Playlist partialPlaylist = currentPlaylist;
				
				// si la playlist est nulle, on ne va pas continuer le traitement
				if (partialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = partialPlaylist.id;
					
					int filesId = 0;
					int titlesId = 0;
					int descriptionsId = 0;
					int trackTypesId = 0;
					String filename = null;
					boolean saveAfterExpanding = false;
					
					// IDs des ressources pr les listes d'albums d'audios
					filesId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test too. In that case savePlaylist then rejects
					// it and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					Playlist expandedPlaylist = null;
					// Covers a CANCEL that arrived before expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					}
					else { // OK
						if (partialPlaylist != null) {
							Resources resources = getResources(); // obtient les ressources de l'app
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(partialPlaylist.id,partialPlaylist.title); // expander objet
								if (expander != null) {
									 // les listes des albums (chemins des fichiers, titres, descriptions, types).
						            String[] files = resources.getStringArray(filesId);
						            String[] titles = resources.getStringArray(titlesId);
						            String[] descriptions = resources.getStringArray(descriptionsId);
						            String[] trackTypes = resources.getStringArray(trackTypesId);			            
						            
									expander.description = partialPlaylist.description;
									expander.category = partialPlaylist.category;
									expander.author = partialPlaylist.author;
									expander.link = partialPlaylist.link;
									expander.className = partialPlaylist.className;
									Playlist.PlaylistExpander expandedPlaylistBuilder = expander.expand(files, titles, descriptions, trackTypes); // extra data string array utk ditambahkan
									expandedPlaylist = expandedPlaylistBuilder.build();
									
								} // if (expander !=null)
							} // if (resources != null)
						} // if (partialPlaylist != null)
					} // if (cancelled)
				
					// Checked after expand so that a cancel arriving during expansion wins, even
					// though an expanded playlist may have been built.
					if ((expander!=null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							//buat dan menyiarkan niat yang mana menginformasikan bila sebuah daftar putar telah dikembangkan
			    			if (expandedPlaylist != null) {
				    			Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    				
				    			// The expanded playlist replaces the partial one before receivers
				    			// are notified.
				    			currentPlaylist = expandedPlaylist; // daftar putar yang dikembangkan sekarang dianggap sebagai daftar putar saat ini
			    				
				    			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); 
				    			sendBroadcast(broadcastIntent);
			    			}
			    			
			    			// jika perlu, simpan daftar putar yang telah dikembangkan ke dalam sebuah berkas
			    			if (saveAfterExpanding) {		    				
		    					// Saving happens only after the EXPANDED status and broadcast, so
		    					// the status then moves on to SAVING and then SAVED or
		    					// ERROR_SAVING.
		    					savePlaylist(expandedPlaylist, filename);
			    			}	    			
						} // if (expandedPlaylist != null)
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}		
					}
				} // if (partialPlaylist == null) 

			} // action EXPAND
			else if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well as inside savePlaylist, so the status reads SAVING as soon as
				// the intent is picked up.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename); // simpan objek Playlist yang saat ini disetel sebagai 'daftar putar saat ini'
			} // action SAVE
			else if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.action.CANCEL".equals(action)) {
				// pembatalan ditangani di onStartCommand()
			}
		}
	} // onHandleIntent

	/**
	 * Method onStartCommand() terpanggil secara otomatis oleh sistem di mana perintah dikirim untuk start the service melalui Context.startService()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread, while
			// onHandleIntent takes queued intents one at a time on a worker thread. A cancel must
			// reach the work already running, not wait behind it. This cross-thread access is why
			// the shared fields are volatile.
			if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.action.CANCEL".equals(action)) { // aksi dibatalkan telah dipicu            
				cancelled = true;
				
				// jika objek i/o ada, tandai sebagai dibatalkan (via statusnya)
				if (playlistFile!=null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				// hentikan pengembangan file
				if (expander!=null) {
					expander.cancel();
				}
				
				stopSelf(); // stop service intentnya
			}
		}
		
		// The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}    
}
