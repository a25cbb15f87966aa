/*
 * An Android screen for editing one project: a spinner picks a track, a list shows that track's
 * chord phrases, and buttons open the phrase editor, the track details dialog and the track
 * manager. Both the whole project and the current track alone are played by writing a MIDI file
 * into app storage. In local mode a MidiFileRunner thread plays that file; in live play mode,
 * chosen in shared preferences, executor tasks handle it using a host and port from those
 * preferences. The sh and strumParts fields, the phrase adapter and the two play-mode flags are
 * shared by every handler. The project file is rewritten on pause, on back and when leaving for
 * the track manager.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Main Application Screen - permits selection of project track, track details etc.
 *
 */
public class ConfigEditorActivity extends FragmentActivity implements OnCompletionListener,
																			ManageTrackDetailsDialogFragment.ManageTrackDetailsDialogListener,
																			PhraseRepeatDialogFragment.PhraseRepeatDialogListener {

	/**
	 * Keys into the "StrumpyPreferences" shared preferences. Live play mode is stored as a string
	 * and counts as on only when it equals "true", ignoring case; the port is stored as a string
	 * and parsed with Integer.parseInt when used.
	 */
	public static final String PREF_EMAIL_KEY = "DefaultEmail";
	public static final String PREF_LIVE_PLAY_MODE = "LivePlayMode";
	public static final String PREF_LIVE_PLAY_HOST_ADDR = "LivePlayHostAddress";
	public static final String PREF_LIVE_PLAY_PORT = "LivePlayPort";

	public static final int EDIT_STRUMPART = 0;
	public static final int MANAGE_TRACK_LIST = 6;

	/**
	 * Instrument number applied by the instrument selection listener when position 0 is picked.
	 */
	public static int defaultMidiInstrument = 26;

	/**
	 * All four launchers are registered in onCreate, because androidx only accepts
	 * registerForActivityResult before the activity reaches STARTED.
	 */
	private ActivityResultLauncher<Intent> locateStorageLauncher;
	private ActivityResultLauncher<Intent> manageTrackListLauncher;
	private ActivityResultLauncher<Intent> editStrumpartLauncher;
	private ActivityResultLauncher<Intent> folderChooserLauncher;

	/**
	 * Request code that onActivityResult matches; its handling mirrors the locateStorageLauncher
	 * callback.
	 */
	public static final int LOCATE_STORAGE_ITEM = 1;

	private Resources res = null;
	private String configFilename = null;
	private File configFile = null;
	private StrumpyHandler sh = new StrumpyHandler();
	/**
	 * Null until the first local play; each play() call builds a new runner, and onDestroy stops
	 * it and clears the field.
	 */
	private MidiFileRunner mfr = null;
	private int currentMidiInstrument = 26;
	/**
	 * Set by the play buttons before play() or livePlay() runs. They decide which MIDI file
	 * generateMidiFile writes and which one is played, and which buttons onCompletion re-enables.
	 * In live mode both are cleared right after livePlay returns.
	 */
	private boolean inProjectPlayMode = false;
	private boolean inTrackPlayMode = false;
	/**
	 * The phrase list of the current track. It is reassigned when the track changes or a
	 * StrumpyHandler comes back from another activity, and context menu actions change it in place
	 * before the adapter is rebuilt on it.
	 */
	ArrayList<StrumPart> strumParts = null;
	private final String TAG = this.getClass().getSimpleName();
	private ListView phraseList = null;
	private Dialog dialog = null;

	/**
	 * Phrase index passed to the phrase editor as "selectedPart"; -1 means no phrase has been
	 * chosen yet.
	 */
	private int currentStrumPartIdx = -1;

	private PhrasesAdapter phrasesAdapter = null;

	/**
	 * midiFileName and midiFile are set only by constructMidiFilePath and generateMidiFile in
	 * project mode, so they stay null until a project MIDI file has been generated.
	 */
	private String midiFileName = null;
	private File midiFile = null;
	private File trackMidiFile = null;
	private File fileToPlay = null;
	/**
	 * Null-checked before use in play().
	 */
	private Menu optionsMenu = null;

	String defaultEmail = null;

	private Context context = this;
	/**
	 * 0 means a project .sey export and any other value a MIDI export. It is stored before the
	 * create-document request so that folderChooserLauncher's callback knows which file to write.
	 */
	private int exportFileType; 
	/**
	 * Passed to saveAsMidiFile on every MIDI generation.
	 */
	private boolean asTwelveString = false;
	
	private boolean livePlayMode = false;
	private Activity act = null;

	/**
	 * Passed to writeConfigFile; it stays "" if the package lookup in onCreate fails.
	 */
	private String versionName = "";
	
	/**
	 * Kept in a field so onSaveInstanceState can carry the pending pattern across recreation of
	 * the activity.
	 */
	private StrumPart partToSaveAsPattern = null;
	/**
	 * Fallback list index for context menu handling when the menu carries no
	 * AdapterContextMenuInfo.
	 */
	private int contextMenuListIndex = 0;
	private FragmentActivity thisActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// Keeps the display on while this screen is shown, so playback and editing are not cut
		// short by screen timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		locateStorageLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult activityResult) {
						// A RESULT_OK reply carries "exportfiletype" and a serialized File under
						// "selectedfile". Type 0 writes the project file into that folder;
						// anything else writes the MIDI file.
						if(activityResult.getResultCode() == Activity.RESULT_OK) {
							Intent resultData = activityResult.getData();
							Bundle extras = resultData.getExtras();
							int exportfiletype = extras.getInt("exportfiletype");
							File selectedFolder = (File) extras.getSerializable("selectedfile");
							if (exportfiletype == 0) {
								handleProjectFileExport(selectedFolder);
								Toast.makeText(context, R.string.ToastProjectFileSaved, Toast.LENGTH_SHORT).show();
							} else {
								handleMidiFileExport(selectedFolder);
								Toast.makeText(context, R.string.ToastMidiFileSaved, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

		manageTrackListLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// The track manager returns an updated StrumpyHandler. strumParts is
						// reassigned from it before the adapter is built, so the list shows the
						// new data. Then the spinner gets fresh names with muted suffixes, the
						// current track is reselected, and the buttons and seek bar are synced to
						// the returned state.
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent data = result.getData();
							Bundle extras = data.getExtras();
							sh = (StrumpyHandler) extras.getParcelable("strumpyHandler");
							strumParts = sh.getCurrentStrumpyTrack().getStrumparts();

							phrasesAdapter = new PhrasesAdapter(thisActivity, R.layout.phraselistview1, strumParts);
							phraseList.setAdapter(phrasesAdapter);
							phraseList.invalidate();
							sptracklist = (Spinner) findViewById(R.id.sptracklist);
							String[] tracknames = sh.getTrackNames();
							extendMutedTrackNames(tracknames);
							ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(thisActivity, android.R.layout.simple_spinner_dropdown_item, tracknames);
							sptracklist.setAdapter(spAdapter);
							sptracklist.setOnItemSelectedListener(spTrackSelected);
							sptracklist.invalidate();
							int newCurrTrack = sh.getCurrentTrack();
							sptracklist.setSelection(newCurrTrack);
							setPlayButtonStates();
							sbPlayPos.setProgress(sh.getPlayPosition());
						}
					}
				});

		editStrumpartLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// The phrase editor returns the edited StrumpyHandler. The list is rebuilt
						// on it and scrolled back to partsListTargetScrollPosition, which the
						// launching code set beforehand.
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent data = result.getData();
							Bundle extras = data.getExtras();
							sh = (StrumpyHandler) extras.getParcelable("strumpyHandler");
							strumParts = sh.getCurrentStrumpyTrack().getStrumparts();
							phrasesAdapter = new PhrasesAdapter(thisActivity, R.layout.phraselistview1, strumParts);
							phraseList.setAdapter(phrasesAdapter);
							phraseList.invalidate();
							phraseList.setSelection(partsListTargetScrollPosition);
						}
					}
				});

		folderChooserLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						int resultCode = result.getResultCode();
						// The returned URI names the document the user created with
						// ACTION_CREATE_DOCUMENT. It is opened in "w" mode, and exportFileType,
						// stored before the launch, picks project or MIDI content. Any failure,
						// including opening the descriptor, ends in an alert showing the exception
						// text.
						if (resultCode == Activity.RESULT_OK) {
							Intent data = result.getData();
							Uri treeUri = data.getData();
							try {
								ParcelFileDescriptor fi = thisActivity.getContentResolver().openFileDescriptor(treeUri, "w");
								FileOutputStream fost = new FileOutputStream(fi.getFileDescriptor());
								if (exportFileType == 0) {
									sh.exportConfigFile(configFile, fost);
									Toast.makeText(context, R.string.ToastProjectFileSaved, Toast.LENGTH_SHORT).show();
								} else {
									sh.exportMidiFile(midiFile, fost);
									Toast.makeText(context, R.string.ToastMidiFileSaved, Toast.LENGTH_SHORT).show();
								}
								fost.close();
							} catch (Exception ex) {
								AlertDialog alertDialog = (new AlertDialog.Builder(ConfigEditorActivity.this)).create();
								alertDialog.setMessage(getString(R.string.OperationFailed) + ex.toString());
								alertDialog.show();
							}
						}
					}
				});

		// Only the pattern part and the phrase index are read here; the StrumpyHandler is restored
		// further down from the same bundle.
		if (savedInstanceState != null) {
			partToSaveAsPattern = savedInstanceState.getParcelable("partToSaveAsPattern");
			currentStrumPartIdx = savedInstanceState.getInt("currentStrumPartIdx");
		}
		
		act = this;

		PackageManager manager = getPackageManager();
		try {
			PackageInfo pinfo;
			// From API 33 the PackageInfoFlags overload is used in place of the int-flag form. Any
			// lookup error is ignored and versionName stays "".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				pinfo = manager.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
			} else {
				pinfo = manager.getPackageInfo(getPackageName(), 0);
			}
			versionName = pinfo.versionName;
		} catch (Exception ex) { }
		
		// The layout must be set before any findViewById call below, or each lookup returns null.
		setContentView(R.layout.configedit);

		// Load the default email address from the StrumPyPro Shared Preferences and check whether play mode is to be
		// Midi file or live play
		
		SharedPreferences settings = getSharedPreferences("StrumpyPreferences", MODE_PRIVATE);
		defaultEmail = settings.getString(PREF_EMAIL_KEY, "Enter Email Address Here");
		this.settings = settings;
		if (settings.getString(PREF_LIVE_PLAY_MODE, "false").equalsIgnoreCase("true")) {
			livePlayMode = true;
		} else {
			livePlayMode = false;
		}

		// The intent must carry "configfile" and "strumpyHandler". The title is the file name up
		// to its last dot, for example "song.sey" gives "song", so the name is expected to contain
		// a dot.
		Bundle extras = getIntent().getExtras();
		
		configFilename = extras.getString("configfile");
		String absolutePath = getFilesDir() + "/" + configFilename;
		this.configFile = new File(absolutePath);
		String configName = configFile.getName();
		setTitle(configName.substring(0, configName.lastIndexOf(".")));

		// After recreation the saved bundle wins over the intent extras, so edits made before the
		// restart are not replaced by the original launch copy.
		sh = (StrumpyHandler) (savedInstanceState != null ? savedInstanceState : extras).getParcelable("strumpyHandler");
		strumParts = sh.getCurrentStrumpyTrack().getStrumparts();

		res = context.getResources();

		sptracklist = (Spinner) findViewById(R.id.sptracklist);

		String[] tracknames = sh.getTrackNames();
		// Muted tracks get a suffix in the spinner; the array is changed in place before the
		// adapter copies it.
		extendMutedTrackNames(tracknames);

		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
				tracknames);

		sptracklist.setAdapter(spAdapter);
		sptracklist.setOnItemSelectedListener(spTrackSelected);
		// The listener uses playTrack, and may run inside setSelection.
		playTrack = (Button) findViewById(R.id.btnplaytrack);
		// setSelection may trigger spTrackSelected, which also calls setTrackData. The direct call
		// below makes sure the phrase list and its click handling are set up even when no
		// selection event fires.
		sptracklist.setSelection(sh.getCurrentTrack());
		setTrackData();

		asTwelveString = sh.isAsTwelveString();

		Button trackmgrbtn = (Button) findViewById(R.id.btntrackmgr);
		trackmgrbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				launchManageTracksActivity();			
			}
		});

		Button trackdetailbtn = (Button) findViewById(R.id.btntracdetail);
		trackdetailbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				launchSetTrackDetails();
			}
		});

		Button addphrasebtn = (Button) findViewById(R.id.btnaddphrase);
		addphrasebtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StrumPart sp = null;
				// Channel 9 is the zero-based MIDI channel 10, the General MIDI percussion
				// channel, so phrases on such a track are created as percussion parts.
				if (sh.getCurrentStrumpyTrack().getPrimaryMidiChannel() == 9) {
					sp = new StrumPart("", getString(R.string.DefaultPhraseName), StrumPart.IS_PERCUSSION);
				} else {
					sp = new StrumPart("", getString(R.string.DefaultPhraseName), StrumPart.IS_INSTRUMENT);
				}
				
				// The new phrase gets one element, is appended to the current track and becomes
				// the selected index before the editor is opened on it.
				sp.addStrumElement(new StrumElement(4, 0, 0));
				sh.getCurrentStrumpyTrack().getStrumparts().add(sp);
				currentStrumPartIdx = strumParts.size() - 1;		
				phrasesAdapter = new PhrasesAdapter(act, R.layout.phraselistview1, strumParts);	
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidateViews();
				phraseList.setSelection(currentStrumPartIdx);
				
				launchChordPhraseEditApp(sp);				
			}			
		});
		
		ImageButton btnplay = (ImageButton) findViewById(R.id.play);
		btnplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				inProjectPlayMode = true;
				inTrackPlayMode = false;
				Button btnPlayTrack = (Button) findViewById(R.id.btnplaytrack);
				Button btnTrackStop = (Button) findViewById(R.id.btnstoptrack);
				ImageButton btnplay = (ImageButton) findViewById(R.id.play);
				ImageButton btnstop = (ImageButton) findViewById(R.id.stop);

				// In live mode the remote side does the playing, so the buttons stay enabled and
				// the project flag is cleared at once; nothing is sent when no track is playable.
				// Locally, play() returns false if a file is already playing or MIDI generation
				// fails, and the buttons are then left as they were.
				if (livePlayMode) {
					btnplay.setEnabled(true);
					btnstop.setEnabled(true);
					if (!sh.noTracksToPlay()) {
						livePlay();
					}
					inProjectPlayMode = false;
				} else {
					boolean started = play();
					if (!started) return;
					btnPlayTrack.setEnabled(false);
					btnTrackStop.setEnabled(false);
					btnplay.setEnabled(false);
					btnstop.setEnabled(true);
				}
			}			
		});
		ImageButton btnstop = (ImageButton) findViewById(R.id.stop);
		btnstop.setEnabled(false);
		btnstop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageButton btnplay = (ImageButton) findViewById(R.id.play);
				ImageButton btnstop = (ImageButton) findViewById(R.id.stop);
				Button btnPlayTrack = (Button) findViewById(R.id.btnplaytrack);
				Button btnStopTrack = (Button) findViewById(R.id.btnstoptrack);
				
				StrumpyTrack st = sh.getCurrentStrumpyTrack();
				
				// Live mode sends a stop request through livePlayStop. Locally the runner is
				// stopped and the buttons restored, with track play kept disabled for a track that
				// is muted and not soloed, and all phrase highlighting is cleared.
				if (livePlayMode) {
					livePlayStop();
					btnplay.setEnabled(true);
					btnstop.setEnabled(true);
				} else {
					mfr.stopPlayer();
					btnplay.setEnabled(true);
					btnstop.setEnabled(false);
					if (st.isMuted() && !st.isSolod()) {
						btnPlayTrack.setEnabled(false);
						btnStopTrack.setEnabled(false);
					} else {
						btnPlayTrack.setEnabled(true);
						btnStopTrack.setEnabled(false);
					}
					resetPhrasePlaybackHighlighting();
					clearPhrasePlayStatus();
				}

				inProjectPlayMode = false;
			}			
		});
		
		playPosUp = (ImageButton) findViewById(R.id.playposup);
		playPosdown = (ImageButton) findViewById(R.id.playposdown);
		sbPlayPos = (SeekBar) findViewById(R.id.sbplayPos);
		sbPlayPos.setProgress(sh.getPlayPosition());
		sbPlayPos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				playbackProgress = progress;
				sh.setPlayPosition(progress);
				if (progress == 100) {
					playPosUp.setEnabled(false);
				} else {
					playPosUp.setEnabled(true);
				}
				
				if (progress == 0) {
					playPosdown.setEnabled(false);
				} else {
					playPosdown.setEnabled(true);
				}
				
			}			
		});
		
		playPosUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One step forward; SeekBar clamps setProgress to its range, and the change
				// listener above updates the step buttons.
				sbPlayPos.setProgress(sbPlayPos.getProgress() + 1);				
			}			
		});
		playPosUp.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on the forward step jumps back to the start.
				sbPlayPos.setProgress(0);
				return true;
			}			
		});
		
		playPosdown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sbPlayPos.setProgress(sbPlayPos.getProgress() - 1);				
			}			
		});
		
		playTrack.setSelected(true);
		playTrack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				inTrackPlayMode = true;
				inProjectPlayMode = false;
				ImageButton btnplay = (ImageButton) findViewById(R.id.play);
				ImageButton btnstop = (ImageButton) findViewById(R.id.stop);
				
				// Same pattern as project play, but the flags make generateMidiFile write a file
				// holding only the current track.
				if (livePlayMode) {
					playTrack.setEnabled(true);
					stopTrack.setEnabled(true);
					livePlay();
					inTrackPlayMode = false;
				} else {
					boolean started = play();
					if (!started) return;
					btnplay.setEnabled(false);
					btnstop.setEnabled(false);
					playTrack.setEnabled(false);
					stopTrack.setEnabled(true);
				}
			}
			
		});
		
		stopTrack = (Button) findViewById(R.id.btnstoptrack);
		stopTrack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ImageButton btnplay = (ImageButton) findViewById(R.id.play);
				ImageButton btnstop = (ImageButton) findViewById(R.id.stop);
				
				// Mirrors the project stop handler for track playback; in local mode the project
				// play button is enabled again.
				if (livePlayMode) {
					livePlayStop();
					btnplay.setEnabled(true);
					btnstop.setEnabled(true);
					playTrack.setEnabled(true);
					stopTrack.setEnabled(true);
				} else {
					mfr.stopPlayer();
					playTrack.setEnabled(true);
					stopTrack.setEnabled(false);
					btnplay.setEnabled(true);
					btnstop.setEnabled(false);
					resetPhrasePlaybackHighlighting();
					clearPhrasePlayStatus();
				}
				
				inTrackPlayMode = false;
			}
			
		});
		
		projects = (Button) findViewById(R.id.btnprojects);
		// Starts the project list activity on top of this one without finishing or saving here;
		// onPause saves the project as this screen goes to the background.
		projects.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent callingIntent = new Intent(ConfigEditorActivity.this, StrumpyActivity.class);
				startActivity(callingIntent);
			}
		});

		setPlayButtonStates();
	}

	/**
	 * Local mode: play needs at least one playable track, both stop buttons start disabled, and
	 * track play is off for a muted track that is not soloed. Live mode: both stop buttons are
	 * enabled and the play buttons are left as they are.
	 */
	private void setPlayButtonStates() {
		ImageButton playButton = (ImageButton) findViewById(R.id.play);
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);

		if (!livePlayMode) {
			if (sh.noTracksToPlay()) {
				playButton.setEnabled(false);
			} else {
				playButton.setEnabled(true);
			}
			stopButton.setEnabled(false);
			StrumpyTrack st = sh.getCurrentStrumpyTrack();
			if (st.isMuted() && !st.isSolod()) {
				playTrack.setEnabled(false);
			} else {
				playTrack.setEnabled(true);
			}
			stopTrack.setEnabled(false);
		} else {
			stopButton.setEnabled(true);
			stopTrack.setEnabled(true);
		}
	}
	
	/**
	 * Rebuilds everything tied to the current track. The adapter must be assigned before
	 * clearPhrasePlayStatus and resetPhrasePlaybackHighlighting, which both call
	 * notifyDataSetChanged on it.
	 */
	private void setTrackData() {
		StrumpyTrack currPlayingTrack = sh.getCurrentStrumpyTrack();
		if (!livePlayMode) {
			if (currPlayingTrack.isMuted() && !currPlayingTrack.isSolod()) {
				playTrack.setEnabled(false);
			} else {
				// isPlaying is evaluated only during project play, so track play stays disabled
				// while the whole project is running.
				if (inProjectPlayMode && mfr.isPlaying()) {
					playTrack.setEnabled(false);
				} else {
					playTrack.setEnabled(true);
				}
			}
		}

		currentMidiInstrument = currPlayingTrack.getMidiInstrument();

		strumParts = sh.getCurrentStrumpyTrack().getStrumparts();
		
		phraseList = (ListView) findViewById(R.id.phraselist);
		registerForContextMenu(phraseList);
		phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
		phraseList.setAdapter(phrasesAdapter);
		phraseList.invalidate();
		phraseList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adaptView, View view, int position, long id) {
				ImageButton btnPlay = (ImageButton) findViewById(R.id.play);
				ImageButton btnStop = (ImageButton) findViewById(R.id.stop);
				if (livePlayMode) {
					livePlayStop();
					btnPlay.setEnabled(true);
					btnStop.setEnabled(true);
					playTrack.setEnabled(true);
					stopTrack.setEnabled(true);
				} else if (mfr != null) {
					mfr.stopPlayer();
					playTrack.setEnabled(true);
					stopTrack.setEnabled(false);
					btnPlay.setEnabled(true);
					btnStop.setEnabled(false);
					resetPhrasePlaybackHighlighting();
					clearPhrasePlayStatus();
				}
				
				inTrackPlayMode = false;
				StrumPart sp = (StrumPart) adaptView.getItemAtPosition(position);
				currentStrumPartIdx = position;
				partsListTargetScrollPosition = position;
				launchChordPhraseEditApp(sp);
			}
		});
		clearPhrasePlayStatus();
		preparePlaybackVisualization();
		resetPhrasePlaybackHighlighting();
	}

	/**
	 * Also sets midiFileName, which the MIDI export uses for its suggested title. Example:
	 * "song.sey" becomes "song.mid" in the app files directory.
	 */
	private File constructMidiFilePath() {
		midiFileName = configFilename.substring(0, configFilename.lastIndexOf(".")) + ".mid";
		return new File(getFilesDir(), midiFileName);
	}

	/**
	 * Handle end of midi file play.
	 * 
	 * MediaPlayer implementation
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		StrumpyTrack st = sh.getCurrentStrumpyTrack();
		Button btnPlayTrack = null;
		if (inProjectPlayMode) {
			ImageButton btnplay = (ImageButton) findViewById(R.id.play);
			ImageButton btnstop = (ImageButton) findViewById(R.id.stop);
			btnplay.setEnabled(true);
			btnstop.setEnabled(false);
			btnPlayTrack = (Button) findViewById(R.id.btnplaytrack);
			Button btnTrackStop = (Button) findViewById(R.id.btnstoptrack);
			if (st.isMuted() && !st.isSolod()) {
				btnPlayTrack.setEnabled(false);
			} else {
				btnPlayTrack.setEnabled(true);	
			}
			btnTrackStop.setEnabled(false);
			inProjectPlayMode = false;
		}

		if (inTrackPlayMode) {
			btnPlayTrack = (Button) findViewById(R.id.btnplaytrack);
			Button btnTrackStop = (Button) findViewById(R.id.btnstoptrack);
			ImageButton btnplay = (ImageButton) findViewById(R.id.play);
			ImageButton btnstop = (ImageButton) findViewById(R.id.stop);
			btnPlayTrack.setEnabled(true);
			btnTrackStop.setEnabled(false);
			btnplay.setEnabled(true);
			btnstop.setEnabled(false);
			inTrackPlayMode = false;
		}
		clearPhrasePlayStatus();
		mfr.releaseMediaPlayer();
	}

	/**
	 * Generate a midi file from the accessible <em>StrumpyHandler</em> instance.
	 * 
	 * @param startOffset
	 */
	private boolean generateMidiFile(int startOffset) {
		boolean retVal = false;
		FileOutputStream fost = null;
		String recFilname = "";
		try {
			StrumpyHandler fileSaver = null;
			if (inTrackPlayMode) {
				recFilname = configFilename.substring(0, configFilename.lastIndexOf(".")) + "_track.mid";
				trackMidiFile = new File(getFilesDir(), recFilname);
				fileSaver = new StrumpyHandler();
				fileSaver.setTempo(sh.getTempo());
				fileSaver.addTrack(sh.getCurrentStrumpyTrack());
				fost = openFileOutput(recFilname, Activity.MODE_PRIVATE);
			} else {
				recFilname = constructMidiFilePath().getName();
				midiFile = constructMidiFilePath();
				fost = openFileOutput(recFilname, Activity.MODE_PRIVATE);
				fileSaver = sh;
			}
			fileSaver.saveAsMidiFile(fost, asTwelveString, true, true, startOffset);
			fost.close();
			retVal = true;
		} catch (Exception ex) {
			Log.i(TAG, "Failed to save midi file " + ex);
		}
		return retVal;
	}

	/**
	 * Regenerates the MIDI file and quits silently if that fails. It then runs the stop task on
	 * its own thread and blocks on f.get(), so the UI thread waits for the remote reply. An
	 * exception carried in the response is shown in an alert posted to the main executor; errors
	 * from waiting are ignored.
	 */
	private void livePlayStop() {
		if (!generateMidiFile(sh.getPlayPosition())) return;
		final String remoteHostAddress = settings.getString(PREF_LIVE_PLAY_HOST_ADDR, "localhost");
		final String remoteHostPort = settings.getString(PREF_LIVE_PLAY_PORT, "8080");
		final String hostconn = getString(R.string.RemoteHostConn);
		LivePlayParams livePlayParams = new LivePlayParams(remoteHostAddress, Integer.parseInt(remoteHostPort), null, context, hostconn);
		LivePlayStopExecutorTask lpet = new LivePlayStopExecutorTask(livePlayParams);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future f = executor.submit(lpet);
		try {
			LivePlayNativeResponse lpnr = (LivePlayNativeResponse) f.get();
			executor.shutdownNow();
			final Exception taskex = lpnr.getException();
			ContextCompat.getMainExecutor(context).execute(new Runnable() {
				public void run() {
					if (taskex != null) {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
							builder.setMessage(taskex.toString());
							builder.setTitle(hostconn);
							builder.setIcon(R.drawable.icon);
							builder.setCancelable(true);
							builder.show();
						} catch (Exception ei) { }
					}
				}
			});
		} catch (Exception e) {	}
	}
	
	/**
	 * Implementation to use a task allocated to a single thread work queue (Executor)
	 * to implement a "live play" mode - using a remote host.
	 */
	private void livePlay() {
		if (!generateMidiFile(sh.getPlayPosition())) return;
		final String remoteHostAddress = settings.getString(PREF_LIVE_PLAY_HOST_ADDR, "localhost");
		final String remoteHostPort = settings.getString(PREF_LIVE_PLAY_PORT, "8080");
		// Callers set the play-mode flags before calling, and those flags pick which generated
		// file is sent.
		if (inProjectPlayMode) {
			fileToPlay = midiFile;
		} else {
			fileToPlay = trackMidiFile;
		}
		LivePlayParams livePlayParams = new LivePlayParams(remoteHostAddress, Integer.parseInt(remoteHostPort), fileToPlay, context,
				getString(R.string.RemoteHostConn));

		LivePlayExecutorTask lpet = new LivePlayExecutorTask(livePlayParams);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(lpet);
		try {
			// The task runs on without the UI thread waiting for it, and its thread ends with it.
			executor.shutdown();
		} catch (Exception e) {	}
	}

	/**
	 * Returns false without side effects when a file is still playing. Otherwise the
	 * time-to-phrase map is built first, the file for the current mode is generated, and a new
	 * runner is started on its own thread with this activity, which implements
	 * OnCompletionListener. Once a MIDI file exists, the email and export MIDI menu items are
	 * enabled.
	 */
	private boolean play() {

		if (mfr != null) {
			if (mfr.isPlaying()) {
				return false;
			}
		}
		
		preparePlaybackVisualization();
		if (!generateMidiFile(sh.getPlayPosition())) {
			return false;
		}

		if (inProjectPlayMode) {
			fileToPlay = midiFile;
		} else {
			fileToPlay = trackMidiFile;
		}
		
		mfr = new MidiFileRunner(fileToPlay.getAbsolutePath(), this, findViewById(R.layout.configedit));
		new Thread(mfr).start();
		if (optionsMenu != null) {
			MenuItem emailMidiItem = optionsMenu.findItem(R.id.emailmidi);
			if (emailMidiItem != null) {
				emailMidiItem.setEnabled(true);
			}
			MenuItem exportMidiItem = optionsMenu.findItem(R.id.exportmidi);
			if (exportMidiItem != null) {
				exportMidiItem.setEnabled(true);
			}
		}
		return true;
	}

	/**
	 * Launch activity to edit strum instructions for current selected chord phrase.
	 * 
	 * @param sp
	 */
	private void launchChordPhraseEditApp(StrumPart sp) {
		final Bundle bundle = new Bundle();
		bundle.putParcelable("strumpyHandler", sh);
		bundle.putInt("selectedPart", currentStrumPartIdx);
		bundle.putString("configFile", configFilename);
		Intent intent = new Intent(this, ChordPhraseActivity.class);
		intent.putExtras(bundle);
		editStrumpartLauncher.launch(intent);
	}

	/**
	 * Show dialog to set track details for current selected MIDI track.
	 */
	private void launchSetTrackDetails() {
		DialogFragment fotd = ManageTrackDetailsDialogFragment.newInstance(sh, sh.getCurrentStrumpyTrack());
		fotd.show(getSupportFragmentManager(), "ManageTrackDetailsDialog");
	}

	/**
	 * Return to the MIDI track management activity.
	 */
	private void launchManageTracksActivity() {
		if ((mfr != null) && mfr.isPlaying()) {
			mfr.stopPlayer();
		}

		saveConfig();
		final Bundle bundle = new Bundle();
		bundle.putParcelable("strumpyHandler", sh);
		bundle.putString("configFile", configFilename);
		Intent resultIntent = new Intent(this, ManageTrackListActivity.class);
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Handles the same export reply as locateStorageLauncher when it arrives by request code; any
	 * other request code is ignored.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		Bundle extras = null;

		switch (requestCode) {
			case LOCATE_STORAGE_ITEM:
				if (resultCode != Activity.RESULT_OK) return;
				extras = returnedIntent.getExtras();
				int exportfiletype = extras.getInt("exportfiletype");
				File selectedFile = (File) extras.getSerializable("selectedfile");
				if (exportfiletype == 0) {
					handleProjectFileExport(selectedFile);
				} else {
					handleMidiFileExport(selectedFile);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Export a file to an accessible location to the user.
	 *
	 */
	private void launchFileFolderSearch(final int exportFileType) {
		if (Build.VERSION.SDK_INT >= 29 /* Q */) {
			// From Android 10 let the user create the target document
			this.exportFileType = exportFileType;
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			String exportNameOfFile;
			if (exportFileType == 0) {
				exportNameOfFile = configFilename.substring(0, configFilename.lastIndexOf(".")) + ".sey";
				intent.setType("application/sey");
			} else {
				exportNameOfFile = midiFileName.substring(0, midiFileName.lastIndexOf(".")) + ".mid";
				intent.setType("audio/midi");
			}
			intent.putExtra(Intent.EXTRA_TITLE, exportNameOfFile);
			try {
				folderChooserLauncher.launch(intent);
			} catch (ActivityNotFoundException ae) {
				AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();
				alertDialog.setTitle(R.string.ExternalApplicationDelectionTitle);
				alertDialog.setMessage(getString(R.string.IntentActivityNotFound));
				alertDialog.show();
			}
		} else if (!AndroidHelper.isExternalStorageAvailable()) {
			AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();
			alertDialog.setMessage(getString(R.string.ALRTExStorNA));
			alertDialog.show();
		} else {
			final Bundle bundle = new Bundle();
			bundle.putInt("mode", 1);
			bundle.putInt("exportfiletype", exportFileType);
			Intent i = new Intent(this, LocateStorageActivity.class);
			i.putExtras(bundle);
			locateStorageLauncher.launch(i);
		}
	}

	/**
	 * Handle file selection when exporting a .sey file.
	 *
	 * @param exportDirectory
	 */
	private void handleProjectFileExport(final File exportDirectory) {
		File projectToExport = configFile;
		String exportNameOfFile = configFilename.substring(0, configFilename.lastIndexOf(".")) + ".sey";
		File exportThisFile = new File(exportDirectory, exportNameOfFile);
		try {
			FileOutputStream fost = new FileOutputStream(exportThisFile);
			sh.exportConfigFile(projectToExport, fost);
			fost.close();
		} catch (Exception ex) {
			AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();
			alertDialog.setMessage(getString(R.string.OperationFailed) + ex.toString());
			alertDialog.show();
		}
	}

	/**
	 * Handle file selection when exporting a .mid file.
	 *
	 * @param exportDirectory
	 */
	private void handleMidiFileExport(final File exportDirectory) {
		try {
			String exportMidiName = midiFile.getName();
			File exportFile = new File(exportDirectory, exportMidiName);
			FileOutputStream fost = new FileOutputStream(exportFile);
			sh.exportMidiFile(midiFile, fost);
			fost.close();
		} catch (Exception ex) {
			AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();
			alertDialog.setMessage(getString(R.string.OperationFailed) + ex.toString());
			alertDialog.show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.phraseeditgroupmenu, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listIndex =  0;
		if (info != null) {
			listIndex = info.position;
		} else {
			listIndex = contextMenuListIndex;
		}
		// The row id is compared with 0 and with the last position to decide whether the phrase
		// can move up or down.
		if (info.id == 0) {
			MenuItem item = menu.findItem(R.id.movephraseup);
			item.setEnabled(false);
		} else {
			MenuItem item = menu.findItem(R.id.movephraseup);
			item.setEnabled(true);
		}
		if (info.id == phraseList.getCount() - 1) {
			MenuItem item = menu.findItem(R.id.movephrasedown);
			item.setEnabled(false);
		} else {
			MenuItem item = menu.findItem(R.id.movephrasedown);
			item.setEnabled(true);
		}

		StrumPart sp = strumParts.get(listIndex);
		if (sp.isGroupStartPoint()) {
			menu.findItem(R.id.setrepeatstart).setEnabled(false);
			menu.findItem(R.id.remrepeatstart).setEnabled(true);
		} else if (sp.getGroupEndRepeatCount() == 0) {
			// Repeat start is offered only when a repeat end lies at or after this phrase, and no
			// start point appears scanning back before an earlier end is met. Example: with A as a
			// start, B plain and C as an end, pressing B finds C ahead but A behind, so both start
			// items are disabled.
			boolean repeatToBeDefinedAhead = false;
			for (int i = listIndex; i < strumParts.size(); i++) {
				StrumPart spi = strumParts.get(i);
				if (spi.getGroupEndRepeatCount() > 0) {
					repeatToBeDefinedAhead = true;
					break;
				}
			}
			boolean startPointBefore = false;
			for (int i = listIndex; i > -1; i--) {
				StrumPart spb = strumParts.get(i);
				if (spb.getGroupEndRepeatCount() > 0) {
					break;
				}
				if (spb.isGroupStartPoint()) {
					startPointBefore = true;
					break;
				}
			}
			if (!repeatToBeDefinedAhead || startPointBefore) {
				menu.findItem(R.id.setrepeatstart).setEnabled(false);
				menu.findItem(R.id.remrepeatstart).setEnabled(false);
			} else {
				menu.findItem(R.id.setrepeatstart).setEnabled(true);
				menu.findItem(R.id.remrepeatstart).setEnabled(false);
			}
		} else {
			menu.findItem(R.id.setrepeatstart).setEnabled(false);
			menu.findItem(R.id.remrepeatstart).setEnabled(false);
		}
		// A phrase with a repeat count can have its end removed, a plain phrase can get an end,
		// and a start point can do neither.
		if (sp.getGroupEndRepeatCount() > 0) {
			menu.findItem(R.id.remrepeatend).setEnabled(true);
		} else if (!sp.isGroupStartPoint()) {
			menu.findItem(R.id.setrepeatend).setEnabled(true);
			menu.findItem(R.id.remrepeatend).setEnabled(false);
		} else {
			menu.findItem(R.id.setrepeatend).setEnabled(false);
			menu.findItem(R.id.remrepeatend).setEnabled(false);
		}

		// A start point toggles its own breakout flag; a phrase holding a repeat count gets
		// neither breakout item.
		if (sp.isGroupStartPoint()) {
			if (sp.isGroupExitPoint()) {
				menu.findItem(R.id.setbreakout).setEnabled(false);
				menu.findItem(R.id.removebreakout).setEnabled(true);
			} else {
				menu.findItem(R.id.setbreakout).setEnabled(true);
				menu.findItem(R.id.removebreakout).setEnabled(false);
			}
		} else if (sp.getGroupEndRepeatCount() > 0) {
			menu.findItem(R.id.setbreakout).setEnabled(false);
			menu.findItem(R.id.removebreakout).setEnabled(false);
		} else {
			menu.findItem(R.id.setbreakout).setEnabled(false);
			menu.findItem(R.id.removebreakout).setEnabled(false);
			// A breakout is only allowed inside a repeat group that ends ahead of this phrase
			boolean onePlace = false;
			for (int i = listIndex; i < strumParts.size(); i++) {
				StrumPart spf = strumParts.get(i);
				if (spf.isGroupStartPoint()) {
					break;
				}

				if (spf.getGroupEndRepeatCount() > 0) {
					onePlace = true;
					break;
				}
			}
			// ... and only one breakout per group
			if (onePlace) {
				// The backward scan stops at a start point without a breakout and rejects the
				// phrase if any earlier breakout is met first. Example: with A as start, B and C
				// plain and D as end, pressing C is allowed unless B already has a breakout.
				for (int i = listIndex - 1;  i > -1; i--) {
					StrumPart spba = strumParts.get(i);
					if (spba.isGroupStartPoint()) {
						if (!spba.isGroupExitPoint()) {
							break;
						}
					}
					if (spba.isGroupExitPoint()) {
						onePlace = false;
						break;
					}
				}
			}

			if (onePlace) {
				if (sp.isGroupExitPoint()) {
					menu.findItem(R.id.setbreakout).setEnabled(false);
					menu.findItem(R.id.removebreakout).setEnabled(true);
				} else {
					menu.findItem(R.id.setbreakout).setEnabled(true);
					menu.findItem(R.id.removebreakout).setEnabled(false);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int listIndex =  0;
		if (info != null) {
			listIndex = info.position;
		} else {
			listIndex = contextMenuListIndex;
		}

		StrumPart sp = null;
		switch (item.getItemId()) {
			case R.id.setbreakout:
				sp = strumParts.get(listIndex);
				sp.setGroupExitPoint(true);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				return true;
			case R.id.removebreakout:
				sp = strumParts.get(listIndex);
				sp.setGroupExitPoint(false);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				return true;
			case R.id.setrepeatstart:
				sp = strumParts.get(listIndex);
				// Setting a start clears the breakout flag on every earlier phrase in the list.
				sp.setGroupStartPoint(true);
				if (listIndex > 0) {
					for (int i = listIndex - 1; i > -1; i--) {
						StrumPart spi = strumParts.get(i);
						if (spi.isGroupExitPoint()) {
							spi.setGroupExitPoint(false);
						}
					}
				}
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				return true;
			case R.id.remrepeatstart:
				sp = strumParts.get(listIndex);
				sp.setGroupStartPoint(false);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				return true;
			case R.id.setrepeatend:
				sp = strumParts.get(listIndex);
				currentStrumPartIdx = listIndex;
				// The repeat count is set in the dialog; its positive click rebuilds the list
				// through onPhraseRepeatDialogPositiveClick.
				DialogFragment fprd = PhraseRepeatDialogFragment.newInstance(sp);
				fprd.show(getSupportFragmentManager(), "PhraseRepeatDialog");
				return true;
			case R.id.remrepeatend:
				sp = strumParts.get(listIndex);
				// After clearing the count, the scan starts at this same phrase and goes back,
				// clearing the first start point met unless an earlier end is met first; this
				// removes the start matching the removed end.
				sp.setGroupEndRepeatCount(0);
				for (int i = listIndex; i > -1; i--) {
					sp = strumParts.get(i);
					if (sp.getGroupEndRepeatCount() > 0) {
						break;
					}
					if (sp.isGroupStartPoint()) {
						sp.setGroupStartPoint(false);
						break;
					}
				}
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				return true;
			case R.id.delphrase:
				strumParts.remove(listIndex);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				phraseList.setSelection(listIndex);
				return true;
			case R.id.delallphrases:
				strumParts.removeAll(strumParts);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				return true;
			case R.id.addphraseafter:
				// The new phrase is placed after the pressed one, so the editor is pointed at
				// index listIndex + 1 and the list scrolls there on return.
				currentStrumPartIdx = listIndex + 1;
				final StrumPart spexisting = strumParts.get(listIndex);
				StrumPart sp1 = sh.getCurrentStrumpyTrack().addPartDown(spexisting, getString(R.string.NewPhrase));				
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				partsListTargetScrollPosition = currentStrumPartIdx;
				phraseList.invalidate();				
				launchChordPhraseEditApp(sp1);		
				return true;
			case R.id.addphrasebefore:
				// Inserting before the pressed phrase puts the new phrase at the pressed index.
				currentStrumPartIdx = listIndex;
				final StrumPart spexisting1 = strumParts.get(listIndex);
				StrumPart sp2 = sh.getCurrentStrumpyTrack().addPartUp(spexisting1, getString(R.string.NewPhrase));				
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				partsListTargetScrollPosition = currentStrumPartIdx;
				phraseList.invalidate();
				launchChordPhraseEditApp(sp2);					
				return true;
			case R.id.copyphraseafter:
				final StrumPart spe = strumParts.get(listIndex);
				sh.getCurrentStrumpyTrack().copyPartDown(spe);				
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				// The copy goes after the original, so the editor opens at listIndex + 1.
				currentStrumPartIdx = listIndex + 1;
				partsListTargetScrollPosition = currentStrumPartIdx;
				launchChordPhraseEditApp(spe);					
				return true;
			case R.id.copyphrasebefore:
				final StrumPart spee1 = strumParts.get(listIndex);
				sh.getCurrentStrumpyTrack().copyPartUp(spee1);				
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				currentStrumPartIdx = listIndex;
				partsListTargetScrollPosition = currentStrumPartIdx;
				launchChordPhraseEditApp(spee1);					
				return true;
			case R.id.copyphrasetostart:
				final StrumPart spe2 = strumParts.get(listIndex);
				StrumPart spcop2 = sh.getCurrentStrumpyTrack().copyPartTop(spe2);				
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				currentStrumPartIdx = 0;
				partsListTargetScrollPosition = currentStrumPartIdx;
				launchChordPhraseEditApp(spcop2);					
				return true;
			case R.id.copyphrasetoend:
				final StrumPart spe3 = strumParts.get(listIndex);
				StrumPart spcop3 = sh.getCurrentStrumpyTrack().copyPartBottom(spe3);				
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				// The copy was appended, so the last index of strumParts is used for the editor
				// and the scroll.
				currentStrumPartIdx = strumParts.size() - 1;
				partsListTargetScrollPosition = currentStrumPartIdx;
				launchChordPhraseEditApp(spcop3);	
				return true;
			case R.id.removeallrepeats:
				// Clears every repeat start, repeat count and breakout flag in the current track.
				for (int i = 0; i < strumParts.size(); i++) {
					sp = strumParts.get(i);
					sp.setGroupStartPoint(false);
					sp.setGroupEndRepeatCount(0);
					sp.setGroupExitPoint(false);
				}
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				return true;
			case R.id.movephraseup:
				sp = strumParts.get(listIndex);
				sh.getCurrentStrumpyTrack().movePartUp(sp);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				// The list keeps the old position selected rather than following the moved phrase.
				phraseList.setSelection(listIndex);
				return true;
			case R.id.movephrasedown:
				sp = strumParts.get(listIndex);
				sh.getCurrentStrumpyTrack().movePartDown(sp);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				phraseList.setSelection(listIndex);
				return true;
			case R.id.movetostart:
				sp = strumParts.get(listIndex);
				sh.getCurrentStrumpyTrack().movePartTop(sp);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				phraseList.setSelection(0);
				return true;
			case R.id.movetoend:
				sp = strumParts.get(listIndex);
				sh.getCurrentStrumpyTrack().movePartBottom(sp);
				phrasesAdapter = new PhrasesAdapter(this, R.layout.phraselistview1, strumParts);
				phraseList.setAdapter(phrasesAdapter);
				phraseList.invalidate();
				phraseList.setSelection(strumParts.size() - 1);
				return true;
			case R.id.cleardelayovrrides:
				sp = strumParts.get(listIndex);
				sp.clearDelayOverride();
				return true;
			case R.id.clearvelovrrides:
				sp = strumParts.get(listIndex);
				sp.clearVelocityOverride();
				return true;
			case R.id.clearspanovrrides:
				sp = strumParts.get(listIndex);
				sp.clearStrumSpanOverride();
				return true;
			case R.id.clearovrrides:
				sp = strumParts.get(listIndex);
				sp.clearOverrides();
				return true;
			case R.id.saveaspattern:
				sp = strumParts.get(listIndex);
				savePattern(sp);
				return true;
			default:
				contextMenuListIndex = listIndex;
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Store a selected chord phrase as a part pattern for reuse.
	 *
	 * @param sp
	 */
	private void savePattern(StrumPart sp) {
		partToSaveAsPattern = sp;
		DialogFragment dialog = null;
		dialog = SavePatternDialogFragment.newInstance(partToSaveAsPattern);
		dialog.show(getSupportFragmentManager(), "SavePatternDialog");
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// These fields are restored in onCreate, so a recreated activity keeps the pending pattern
		// part, the selected phrase index and the project as edited.
		savedInstanceState.putParcelable("strumpyHandler", sh);
		savedInstanceState.putParcelable("partToSaveAsPattern", partToSaveAsPattern);
		savedInstanceState.putInt("currentStrumPartIdx", currentStrumPartIdx);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Send a StrumPyPro ".sey" or ".mid" file by email to a target recipient.
	 *
	 * @param address
	 * @param subject
	 * @param messageBody
	 * @param fileToSend
	 */
	private void sendFileByEmail(final String address,
								final String subject,
								final String messageBody,
								final File fileToSend)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("application/octet-stream");

		/*
		 *  Now check that we can actually find a candidate application to handle the mail request
		 */
		PackageManager packageManager = context.getPackageManager();
		List activities;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activities = packageManager.queryIntentActivities(emailIntent, PackageManager.ResolveInfoFlags.of(0));
		} else {
			activities = packageManager.queryIntentActivities(emailIntent, 0);
		}
		boolean mailPermitted = activities.size() > 0;

		if (mailPermitted) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);

			/*
			 * Attach the relevant file for email to the intent
			 */
			try {
				String FILE_LOCATION = fileToSend.getName();
				File fileOpFile = new File(getFilesDir() + "/" + FILE_LOCATION);
				emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
								"uk.co.mivavan.strumpypro.fileprovider",
								fileOpFile));
			} catch (Exception ex) {
				Log.i(TAG, "Failed to set attachment URI");
			}

			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(Intent.createChooser(emailIntent, getString(R.string.SendEmailChooserTitle)));
		} else {
			Toast.makeText(this, "No email app available/configured on device", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exit back to Strums/Midi file select/edit activity.
	 */
	private void exitActivity() {
		saveConfig();
		final Bundle bundle = new Bundle();
		bundle.putParcelable("strumpyHandler", sh);
		Intent resultIntent = new Intent(this, ManageTrackListActivity.class);
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saving on every pause keeps the project file current when the user leaves this screen by
		// any route.
		super.onPause();
		saveConfig();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the runner so its thread does not outlive the activity, and drops the reference.
		super.onDestroy();
		if (mfr != null) {
			mfr.stopPlayer();
			mfr = null;
		}
	}

	/**
	 * Save session content to the project configuration file (.sey)
	 */
	private void saveConfig() {
		try {
			if (configFile != null) {
				sh.writeConfigFile(configFile, versionName);
			}
		} catch (Exception ex) {
		}
	}
	
	@Override
	public void onManageTrackDetailsDialogPositiveClick(DialogFragment theDialog) {
		phrasesAdapter = new PhrasesAdapter(context, R.layout.phraselistview1, strumParts);
		phraseList.setAdapter(phrasesAdapter);
		phraseList.invalidate();		
	}

	@Override
	public void onPhraseRepeatDialogPositiveClick(DialogFragment fragment) {
		phrasesAdapter = new PhrasesAdapter(context, R.layout.phraselistview1, strumParts);
		phraseList.setAdapter(phrasesAdapter);
		phraseList.invalidate();
	}

	/**
	 * Assigned in onCreate. playTrack is assigned before the spinner selection because
	 * spTrackSelected uses it; stopTrack is assigned later.
	 */
	private Spinner sptracklist = null;
	private Button playTrack = null;
	private Button stopTrack = null;
	private Button projects = null;
	private ImageButton playPosUp = null;
	private ImageButton playPosdown = null;
	private SeekBar sbPlayPos = null;
	private SharedPreferences settings = null;

	/**
	 * Maps a scheduled phrase start time in milliseconds, as a decimal string, to the phrase's
	 * list index as a string. preparePlaybackVisualization fills it and updatePlaybackPosition
	 * reads it.
	 */
	private HashMap<String, String> trackPhraseTimeOffsetMap = new HashMap<String, String>();

	private ArrayList<ScheduledPhrase> schedPhraseList = null;
	private int playerpos = 0;
	/**
	 * List position of the highlighted phrase, or -1 when none is highlighted.
	 * updatePlaybackPosition also uses it as the index at which its scan of schedPhraseList
	 * begins.
	 */
	private int lastPlayingScheduledPhraseListIndex = -1;
	/**
	 * Mirrors the seek bar value, from 0 to 100, and sets how far into the track highlight
	 * positions are shifted.
	 */
	private int playbackProgress = 0;
	/**
	 * Scroll target restored in the editor's result callback; it is set before every editor launch
	 * that should come back to a given row.
	 */
	private int partsListTargetScrollPosition = 0;
	
	private AdapterView.OnItemSelectedListener spinstruments = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 selects defaultMidiInstrument; any other position is used directly as the
			// instrument number, so position 5 gives instrument 5.
			if (position == 0) {
				currentMidiInstrument = defaultMidiInstrument;
			} else {
				currentMidiInstrument = position;
			}

			sh.getCurrentStrumpyTrack().setMidiInstrument(currentMidiInstrument);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing
		}
	};

	private AdapterView.OnItemSelectedListener spTrackSelected = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> adaptView, View viewSelected, int position, long arg3) {
			// Only track playback is stopped on a track change; a running project playback
			// continues. The new track's phrases are then loaded by setTrackData.
			if (inTrackPlayMode && (mfr != null) && mfr.isPlaying()) {
				mfr.stopPlayer();
			}
			sh.setCurrentTrack(position);
			setTrackData();
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapter) {			
		}
	};
	
	private AdapterView.OnItemSelectedListener spTempoLnr = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing
		}
	};
	
	/**
	 * Appends the muted suffix in place, pairing array index i with getTracks().get(i), so the
	 * names must come in track order with one per track. Example: a muted "Bass" becomes "Bass"
	 * followed by the suffix string.
	 */
	private void extendMutedTrackNames(String[] tracknames) {
		for (int i = 0; i < tracknames.length; i++) {
			StrumpyTrack st = sh.getTracks().get(i);
			if (st.isMuted()) {
				String trackname = tracknames[i];
				trackname += context.getString(R.string.MutedTrackNameExtension);
				tracknames[i] = trackname;
			}
		}
	}
	
	/**
	 * Callback from MidiFileRunner
	 */
	public void updatePlaybackPosition(final int currentPlayerPos) {
		// -1 means playback has ended or been reset: all highlights are cleared and no phrase is
		// searched.
		playerpos = currentPlayerPos;
		if (currentPlayerPos == -1) {
			this.lastPlayingScheduledPhraseListIndex = -1;
			resetPhrasePlaybackHighlighting();
			return;
		}
		
		int adjustedPlayerPos = currentPlayerPos;
		// Example: playbackProgress 25, last phrase ending at 80000 ms and a reported 1000 ms give
		// 1000 + 25 * 80000 / 100 = 21000 ms. The product is computed as a long, because the end
		// time and 100L are longs, and then cast back to int.
		if (playbackProgress > 0) {
			// Playback started part way through, offset by the skipped percentage of the track
			ScheduledPhrase schedPhrase = schedPhraseList.get(this.schedPhraseList.size() - 1);
			long lastEndTime = schedPhrase.getEndTimeInMillisecs();
			adjustedPlayerPos = (int) (adjustedPlayerPos + playbackProgress * lastEndTime / 100L);
		}
		
		int start = 0;
		if (this.lastPlayingScheduledPhraseListIndex >= 0) {
			start = this.lastPlayingScheduledPhraseListIndex;
		}
		// Returns at the first scheduled phrase whose start-to-end range holds the position, even
		// when its start time has no map entry. A highlight change happens only when the mapped
		// phrase differs from the one already lit.
		for (; start < this.schedPhraseList.size(); start++) {
			ScheduledPhrase schedPhrase = schedPhraseList.get(start);
			long startTime = schedPhrase.getStartTimeInMillisecs();
			schedPhrase.getDurationInClockTicks();
			long endTime = schedPhrase.getEndTimeInMillisecs();
			if ((adjustedPlayerPos >= startTime) && (adjustedPlayerPos <= endTime)) {
				String inPlayPos = trackPhraseTimeOffsetMap.get("" + startTime);
				if (inPlayPos != null) {
					int phraseref = Integer.parseInt(inPlayPos);
					if (phraseref != this.lastPlayingScheduledPhraseListIndex) {
						StrumPart sp = phrasesAdapter.getItem(phraseref);
						sp.setInPlay(true);
						// A jump backwards, as when a repeat restarts, unlights the previous
						// phrase and sets the index one below the new phrase, so the next scan
						// begins just before it.
						if (phraseref < this.lastPlayingScheduledPhraseListIndex) {
							sp = phrasesAdapter.getItem(this.lastPlayingScheduledPhraseListIndex);
							sp.setInPlay(false);
							this.lastPlayingScheduledPhraseListIndex = phraseref - 1;
						} else {
							// Moving forward unlights the previous phrase, except when the new
							// phrase is index 0 or none was lit.
							if ((this.lastPlayingScheduledPhraseListIndex != -1) && (phraseref != 0)) {
								sp = phrasesAdapter.getItem(this.lastPlayingScheduledPhraseListIndex);
								sp.setInPlay(false);
							}
							this.lastPlayingScheduledPhraseListIndex = phraseref;
						}
						phrasesAdapter.notifyDataSetChanged();
					}
				}
				return;
			}
		}
	}
	
    /**
     * Set up the mappings between a track start time and the associated option in the track phrase list.
     * 
     */
    private void preparePlaybackVisualization() {
    	StrumpyTrack currentTrack = sh.getCurrentStrumpyTrack();
		schedPhraseList = sh.getFlattenedPhraseList(currentTrack);
		ArrayList<StrumPart> strParts = currentTrack.getStrumparts();
		for (int i = 0; i < this.schedPhraseList.size(); i++) {
			long overallOffset = 0;
			int phraseSelectorIndex = -1;
			ScheduledPhrase scheduledPhrase = this.schedPhraseList.get(i);
			StrumPart modelPhrase = scheduledPhrase.getModelPhrase();
			for (int k = 0; k < strParts.size(); k++) {
				StrumPart sp =  strParts.get(k);
				if (modelPhrase == sp) {
					phraseSelectorIndex = k;
				}
			}
			overallOffset = scheduledPhrase.getStartTimeInMillisecs();
			trackPhraseTimeOffsetMap.put("" + overallOffset, "" + phraseSelectorIndex);
		}
    }

    /**
     * Reset the phrase play tracking state and refresh the chord phrase list.
     */
    public void clearPhrasePlayStatus() {
    	// Resets only the tracking index and the position, not the per-phrase inPlay flags, which
    	// resetPhrasePlaybackHighlighting clears. phrasesAdapter must already be set.
    	lastPlayingScheduledPhraseListIndex = -1;
		phrasesAdapter.notifyDataSetChanged();
    	playerpos = 0;
    }
    
    /**
     * Clears the inPlay flag on every phrase of the current list and redraws the rows.
     */
    public void resetPhrasePlaybackHighlighting() {
		for (int i = 0; i < strumParts.size(); i++) {
			StrumPart sp = strumParts.get(i);
			sp.setInPlay(false);
		}
		phrasesAdapter.notifyDataSetChanged();
    }
}
