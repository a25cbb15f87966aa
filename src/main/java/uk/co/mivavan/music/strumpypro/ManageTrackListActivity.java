/*
 * Lets the user edit a project's track list, shown either as a text ListView or as a lane view,
 * and play, export or email the result. The project model is a StrumpyHandler that arrives as a
 * Parcelable in the intent extras or in saved state. Menu handlers and listeners change it in
 * place. It is written to the config file on pause, on state save and on exit. Child activities
 * send back a new handler through result launchers, which replace the field and rebuild the views.
 * Playback first copies the chosen slice into a temporary handler and writes it to a private MIDI
 * file, then plays that file on a local thread or sends it to a remote host through executor
 * tasks.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Manage the tracks that may or may not exist within a Strumpy Project.
 */
public class ManageTrackListActivity extends AppCompatActivity implements OnCompletionListener, 
                                                                    RenameTrackDialogFragment.RenameTrackDialogListener, 
                                                                    ManageTrackDetailsDialogFragment.ManageTrackDetailsDialogListener,
                                                                    StrumElementEditDialogFragment.StrumElementEditDialogListener,
                                                                    SyncToPhraseDialogFragment.SyncToPhraseDialogListener {

  private Resources res=null;
  

  /**
   * Log tag taken from the runtime class's simple name and used by the Log.i calls when writing a
   * MIDI file or setting an email attachment fails.
   */
  private final String TAG=this.getClass().getSimpleName();
  
  private MediaPlayer mediaPlayer=null;
  /**
   * Local playback runner. Each successful play() creates a new one on a fresh thread. It is told
   * to stop from the stop button, from onSaveInstanceState and before every context-menu playback
   * in local mode. It stays null until the first local play.
   */
  private MidiFileRunner mfr=null;
  /**
   * Holds this activity as a Context for toasts, dialogs and FileProvider calls, including from
   * anonymous listener classes where a bare this would mean the listener.
   */
  private Context context=this;
  static final int CUSTOM_DIALOG_ID=0;
  static final int ALT_PROJECT_NAME_DIALOG_ID=1;
  /**
   * Taken when the activity is constructed and handed to the TrackViewController in
   * establishTrackLayoutDisplay, so the lane view can show dialogs itself.
   */
  private FragmentManager fragmentManager=getSupportFragmentManager();
  /**
   * Track ListView used in list format. refreshTrackList gives it a new adapter over the handler's
   * live track list on every call.
   */
  private ListView lv=null;
  
  public static int defaultMidiInstrument=26;
  
  /** Preferences where default values are stored. */
  public static final String PREFERENCES_KEY="StrumpyPreferences";
  /**
   * Keys inside the PREFERENCES_KEY store: the default email address, whether play goes to a
   * remote host (kept as the string "true" or "false"), and that host's address and port, both
   * also kept as strings.
   */
  public static final String PREF_EMAIL_KEY="DefaultEmail";
  public static final String PREF_LIVE_PLAY_MODE="LivePlayMode";
  public static final String PREF_LIVE_PLAY_HOST_ADDR="LivePlayHostAddress";
  public static final String PREF_LIVE_PLAY_PORT="LivePlayPort";

  /**
   * Private SharedPreferences opened in onCreate. livePlay and livePlayStop read the host and port
   * from it again on each call, so a changed setting applies to the next play without recreating
   * the activity.
   */
  private SharedPreferences settings = null;
  
  /**
   * Project model edited by this screen. Whenever a child activity returns, the whole object is
   * replaced, so any holder of the old instance, such as the lane view, must be given the new one
   * through setStrumpyHandler.
   */
  private StrumpyHandler sh=null;
  private FragmentActivity thisActivity=null;
  /**
   * Fallback list index used when a context menu carries no AdapterContextMenuInfo. It is updated
   * only when onContextItemSelected falls through to the superclass.
   */
  private int contextMenuListIndex=0;
  /**
   * Track targeted by the rename dialog. onRenameTrackDialogPositiveClick renames whatever this
   * holds, so it must be set before that dialog is shown. Restore also sets it from
   * lastSelectedListIndex.
   */
  private StrumpyTrack currentStrumpyTrack=null;
  private ManageTrackDetailsDialogFragment mtdf=null;
  /**
   * Absolute config file under the app's files directory, built from the configFile intent extra.
   * saveConfig writes to it and exports read it.
   */
  private File configFile=null;
  /**
   * Application version name written into the config file by saveConfig. It stays the empty string
   * if the package lookup in onCreate fails.
   */
  private String versionName="";
  private Button setTrackDet_BOK=null;
  private Button setTrackDet_BCANC=null;
  private Button play=null;
  private Button stop=null;
  /**
   * When true, play and stop talk to the remote host and both buttons stay enabled. When false,
   * play and stop swap enabled states around local playback.
   */
  private boolean livePlayMode=false;
  /**
   * Config file name relative to the files directory. MIDI and export names are built from it by
   * cutting at the last dot, so it must contain a dot or substring throws
   * StringIndexOutOfBoundsException.
   */
  private String configFilename=null;
  /**
   * Most recent MIDI file written or located. Both generateMidiFile overloads and the options-menu
   * code reassign it, and the export code reads it.
   */
  private File midiFile=null;
  private ImageButton playPosUp=null;
  private ImageButton playPosdown=null;
  private SeekBar sbPlayPos=null;
  private StrumpyTrack trackToSync=null;
  /**
   * True shows the ListView and false shows the lane view. It is saved in onSaveInstanceState so a
   * recreated activity reopens in the same format.
   */
  private boolean trackDisplayFormatIsList=true;
  private LinearLayout trackLaneView=null;
  private ListView trackListView=null;
  Button btnToggleTrackDisplayFormat=null;
  Button btnTogglePlaybackCursorStatus=null;
  /**
   * Result launchers must be registered in onCreate, before the activity reaches STARTED. The
   * Activity Result API rejects registration after that point.
   */
  private ActivityResultLauncher<Intent> editPhraseLauncher;
  private ActivityResultLauncher<Intent> projLauncher;
  private ActivityResultLauncher<Intent> editStrumpartLauncher;
  private ActivityResultLauncher<Intent> folderChooserLauncher;
  private ActivityResultLauncher<Intent> locateStorageLauncher;


  // Whether the playback cursor should be shown
  boolean showPlayBackCursor=false; 
  
  /**
   * List row last tapped for editing. It is saved across recreation and used on restore to pick
   * currentStrumpyTrack again, so it must still be a valid index into the restored tracks.
   */
  private int lastSelectedListIndex;
  
  /**
   * Lane view created in establishTrackLayoutDisplay, which must run before any use below. The
   * lane context-menu handlers read the phrase or note the user pressed from this view's tags.
   */
  private TrackViewController tvc=null;
  private TransposeDialogFragment tdf=null;
  private Menu optionsMenu=null;
  /**
   * Bare MIDI name such as song.mid, set as a side effect of constructMidiFilePath.
   * generateMidiFile(int) and the MIDI branch of launchFileFolderSearch need that call to have run
   * first.
   */
  private String midiFileName=null;
  /**
   * Copy of the handler's twelve-string flag. It is flipped by the setMode menu item together with
   * the handler and passed to saveAsMidiFile by generateMidiFile(int).
   */
  private boolean asTwelveString=false;
  /**
   * Recipient used to prefill the email intents. It defaults to a prompt string when no address is
   * saved under PREF_EMAIL_KEY.
   */
  private String defaultEmail=null;
  private File trackMidiFile=null;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    thisActivity=this;
    
    // The screen stays on while this window is visible, so the display does not sleep during
    // playback or editing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    res=this.getResources();
    
    projLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent resultIntent = result.getData();
                    Bundle resultBundle = resultIntent.getExtras();
                }
            }
        });

    // Result from ChordPhraseActivity. The returned handler replaces the field and the lane view
    // is pointed at it and rebuilt. Unlike editPhraseLauncher, this path does not give the list a
    // new adapter.
    editStrumpartLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent resultIntent = result.getData();
                    Bundle resultBundle = resultIntent.getExtras();
                    sh = resultBundle.getParcelable("strumpyHandler");
                    tvc.setStrumpyHandler(sh);
          
                    tvc.buildTrackLayout();
                    tvc.invalidate();
    
                    // Every return path re-enables play. Stop is disabled only in local mode,
                    // because live mode keeps both buttons enabled all the time.
                    play.setEnabled(true);
                    if (!livePlayMode)
                      stop.setEnabled(false);
                }
            }
        });
    
    // Assigning projLauncher again leaves the field holding only this launcher. Its callback takes
    // the returned handler and resets the buttons.
    projLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent resultIntent = result.getData();
                    Bundle resultBundle = resultIntent.getExtras();
                    sh = resultBundle.getParcelable("strumpyHandler");
                    play.setEnabled(true);
                    if (!livePlayMode)
                      stop.setEnabled(false);
                }
            }
        });

    // Result from ConfigEditorActivity, launched by tapping a list row. refreshTrackList rebuilds
    // the list adapter from the new handler, and the lane view is then pointed at that handler and
    // rebuilt.
    editPhraseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent resultIntent = result.getData();
                    Bundle resultBundle = resultIntent.getExtras();
                    sh = resultBundle.getParcelable("strumpyHandler");
                    refreshTrackList();
                    tvc.setStrumpyHandler(sh);
          
                    tvc.buildTrackLayout();
                    tvc.invalidate();
    
                    play.setEnabled(true);
                    if (!livePlayMode)
                      stop.setEnabled(false);
                }
            }
        });

    // Result of the ACTION_CREATE_DOCUMENT picker used from API 29. The returned content Uri is
    // opened through the ContentResolver, and the exportFileType field set before launch chooses
    // between the project exporter and the MIDI exporter.
    folderChooserLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
            	try {
                     if (result.getResultCode() == RESULT_OK) {
                        Intent resultIntent = result.getData();
                    	FileOutputStream fos=null;
                    	ParcelFileDescriptor pfd=null;
                        Uri targetUri=resultIntent.getData();
                    	ContentResolver cr=thisActivity.getContentResolver();
						// Mode "w" opens the chosen document for writing. The FileOutputStream
						// wraps that descriptor, so the exporters write through the document
						// provider rather than to a file path.
						pfd=cr.openFileDescriptor(targetUri, "w");
						fos=new FileOutputStream(pfd.getFileDescriptor());
						if (exportFileType==0) // Export project/config file
							sh.exportConfigFile(configFile, fos);
						else 
							sh.exportMidiFile(midiFile, fos);
                        if (exportFileType==0)
                        	Toast.makeText(context, R.string.ToastProjectFileSaved, Toast.LENGTH_SHORT).show();
                        else							
                        	Toast.makeText(context, R.string.ToastMidiFileSaved, Toast.LENGTH_SHORT).show();
						fos.close();
                     }
            	}
            	catch (Exception x) {
            		AlertDialog NAalert = new AlertDialog.Builder(ManageTrackListActivity.this).create();
		    	    NAalert.setMessage(getString(R.string.OperationFailed)+x.toString() );
		    	    NAalert.show();
            	}
                // Buttons are reset after success, failure or cancellation alike, because this
                // code runs after the try block whatever the result code.
                play.setEnabled(true);
                if (!livePlayMode)
                  stop.setEnabled(false);
            }
        });
    
    // Pre-API-29 result from LocateStorageActivity, which returns the export type and a directory
    // File in its extras. The local exportFileType here comes from that result, not from the
    // field.
    locateStorageLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent resultIntent = result.getData();
                    Bundle resultBundle = resultIntent.getExtras();
                    int exportFileType=resultBundle.getInt("exportfiletype");
                    File outputDir = (File) resultBundle.getSerializable("selectedfile");
                    
                    if (exportFileType==0) { // Export project/config file
                    	handleProjectFileExport(outputDir);
                    	Toast.makeText(context, R.string.ToastProjectFileSaved, Toast.LENGTH_SHORT).show();
                    }
                    else {							
                    	handleMidiFileExport(outputDir);
                    	Toast.makeText(context, R.string.ToastMidiFileSaved, Toast.LENGTH_SHORT).show();
                    }
                }
                play.setEnabled(true);
                if (!livePlayMode)
                  stop.setEnabled(false);
            }
        });

    
    // Are we coming back from this activity having been stopped?
    Bundle intentBundle=getIntent().getExtras();
    
    // Saved state wins over intent extras. The handler, file name, selected row and display format
    // come back under the same keys that onSaveInstanceState writes.
    if (savedInstanceState != null) {
    	sh=savedInstanceState.getParcelable("strumpyHandler"); 
    	configFilename=savedInstanceState.getString("configFile");
    	lastSelectedListIndex=savedInstanceState.getInt("lastSelectedListIndex");
    	currentStrumpyTrack=sh.getTrackAtIndex(lastSelectedListIndex);
    	trackDisplayFormatIsList=savedInstanceState.getBoolean("trackdisplayformatislist");
    }
    // Intent extras apply only when there is no saved state, so the edits saved on recreation win.
    else if (intentBundle != null) {
        sh=intentBundle.getParcelable("strumpyHandler");  
        configFilename=intentBundle.getString("configFile");
    }
    
    // The handler must be non-null here, so either saved state or the launching intent has to
    // supply one.
    asTwelveString=sh.isAsTwelveString();
    
    // Default email address
    settings=getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    defaultEmail=settings.getString(PREF_EMAIL_KEY, "Enter Email Address Here");
    // The mode is kept as a string. equalsIgnoreCase accepts "true" in any case, and every other
    // value, including the default "false", selects local playback.
    String defaultPlayMode=settings.getString(PREF_LIVE_PLAY_MODE, "false");
    
    if (defaultPlayMode.equalsIgnoreCase("true"))
      livePlayMode=true;
    else
      livePlayMode=false;
    
    // Get application version and name
    PackageManager pm = getPackageManager();
    // From API 33 the PackageInfoFlags overload is used and older releases use the deprecated
    // int-flags call. Any exception leaves versionName as the empty string.
    try {
      PackageInfo packageInfo;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageInfo = pm.getPackageInfo(
            getPackageName(),
            PackageManager.PackageInfoFlags.of(0)
        );        
      } else {
          //noinspection deprecation
          packageInfo = pm.getPackageInfo(
              getPackageName(),
              0
          );
      }
      versionName = packageInfo.versionName;
    } 
    catch (Exception e) {
      // Ignore
    }

    
    // The config path always comes from the launching intent, even after a restore, and is
    // resolved under the app's private files directory.
    String configFilenamePath=intentBundle.getString("configFile");
    String configFilePath=getFilesDir() + "/" + configFilenamePath;
    configFile=new File(configFilePath);
    
    setContentView(R.layout.managetracks);
    // Display config file name as the main title
    String title = configFile.getName();
    // The title is the file name without its last extension, for example song.cfg becomes song. A
    // name without a dot makes substring(0, -1) throw.
    title = title.substring(0, title.lastIndexOf("."));
    setTitle(title);
    ////////////////////////////////

    // Add Track button
    Button addTrack = (Button) findViewById(R.id.btnaddtrac);
    // Adds a track named after the new count on a free MIDI channel. Tapping does nothing when no
    // channel is free.
    addTrack.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){
          int midiChannelToUse=sh.getAvailableMidiChannel();
        if (midiChannelToUse == -1)
          return;
        
        // The name counts from the current size, so with three tracks the new one is Track 4.
        // After deletions the names can repeat.
        StrumpyTrack newTrack=new StrumpyTrack("Track "+(sh.getTrackCount()+1));
        // The track is added before its channels are set. Because the handler holds this same
        // object, the later setters still change the stored track.
        sh.addTrack(newTrack);
        newTrack.setPrimaryMidiChannel(midiChannelToUse);
        // The new track starts with secondary channel -1, the same value getAvailableMidiChannel
        // returns when no channel is free.
        newTrack.setSecondaryMidiChannel(-1);
        // Channels are zero-based here, so a primary channel of 9 is the tenth channel, and only
        // that track gets the CancelEnh mode switched on.
        if (newTrack.getPrimaryMidiChannel()+1 == 10)
          newTrack.setPrimaryInstrumentCancelEnhMode(true);

        refreshTrackList();
      }
    });

    Button rtrnProj = (Button) findViewById(R.id.btnrtnproj);
    // Opens StrumpyActivity with an empty bundle and finishes at once, so this instance does not
    // wait for a result. The project reaches disk through saveConfig in onPause, not through the
    // intent.
    rtrnProj.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){
        Bundle b = new Bundle();
  
        Intent i = new Intent(ManageTrackListActivity.this, StrumpyActivity.class);
        i.putExtras(b);  
        projLauncher.launch(i);
        finish();
      }
    });

    // Live Data Track View
    establishTrackLayoutDisplay();
    
    // List of tracks
    trackLaneView= (LinearLayout) findViewById(R.id.trkdisphscroll);
    trackListView = (ListView) findViewById(android.R.id.list);
    btnToggleTrackDisplayFormat = (Button) findViewById(R.id.btnToggleTrackDisplayFormat);
    btnTogglePlaybackCursorStatus = (Button) findViewById(R.id.btntoggleplaybackcursor);
    
    // Sets the starting layout from trackDisplayFormatIsList. List format hides the lanes and the
    // cursor toggle and shows Add Track. Lane format does the reverse, turns the cursor on and
    // builds the lane layout.
    if (trackDisplayFormatIsList) {
    	trackLaneView.setVisibility(LinearLayout.GONE);
      trackListView.setVisibility(ListView.VISIBLE);
    	
      btnToggleTrackDisplayFormat.setText(R.string.BToggleTrackDisplayLanes);

      addTrack.setVisibility(Button.VISIBLE);
      
      // Playback Cursor
      btnTogglePlaybackCursorStatus.setVisibility(Button.GONE);
      showPlayBackCursor=false;
    }
    else {
    	trackLaneView.setVisibility(LinearLayout.VISIBLE);
      trackListView.setVisibility(ListView.GONE);
    	
      btnToggleTrackDisplayFormat.setText(R.string.BToggleTrackDisplayList);

      // Playback Cursor
      btnTogglePlaybackCursorStatus.setVisibility(Button.VISIBLE);
      btnTogglePlaybackCursorStatus.setText(R.string.BMCHideCursor);
      showPlayBackCursor=true;
      
      addTrack.setVisibility(Button.GONE);
      tvc.buildTrackLayout();
      tvc.invalidate();
    }

    // Switches between list and lane format. Only the switch to lanes rebuilds the lane layout,
    // because refreshTrackList leaves the lane view alone while list format is showing, so the
    // layout may be out of date.
    btnToggleTrackDisplayFormat.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){

        trackLaneView= (LinearLayout) findViewById(R.id.trkdisphscroll);
        trackListView = (ListView) findViewById(android.R.id.list);
        btnTogglePlaybackCursorStatus = (Button) findViewById(R.id.btntoggleplaybackcursor);

        // Change View and Button Text
        if (trackDisplayFormatIsList) {
        	trackLaneView.setVisibility(LinearLayout.VISIBLE);
          trackListView.setVisibility(ListView.GONE);
        	
          btnToggleTrackDisplayFormat.setText(R.string.BToggleTrackDisplayList);

          // Playback Cursor
          btnTogglePlaybackCursorStatus.setVisibility(Button.VISIBLE);
          btnTogglePlaybackCursorStatus.setText(R.string.BMCHideCursor);
          showPlayBackCursor=true;

          trackDisplayFormatIsList=false;

          addTrack.setVisibility(Button.GONE);
          tvc.buildTrackLayout();
          tvc.invalidate();
        }
        else {
        	trackLaneView.setVisibility(LinearLayout.GONE);
          trackListView.setVisibility(ListView.VISIBLE);
        	
          btnToggleTrackDisplayFormat.setText(R.string.BToggleTrackDisplayLanes);

          // Playback Cursor
          btnTogglePlaybackCursorStatus.setVisibility(Button.GONE);
          showPlayBackCursor=false;

          trackDisplayFormatIsList = true;

          addTrack.setVisibility(Button.VISIBLE);
        }
      }
    });	
    
    // Playback Cursor has its own status as well
    btnTogglePlaybackCursorStatus.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){
        if (showPlayBackCursor) {
        	btnTogglePlaybackCursorStatus.setText(R.string.BMCShowCursor);
          showPlayBackCursor=false;
        }
        else {
        	btnTogglePlaybackCursorStatus.setText(R.string.BMCHideCursor);
          showPlayBackCursor=true;
        }
      }
    });	
    ///////////////////////////////////

    
    // Un-Mute all tracks button
    Button ua = (Button) findViewById(R.id.btnunmuteall);
    // Acts as a toggle. If every track is unmuted, all are muted, otherwise all are unmuted. For
    // example, four tracks with one muted give 3 ≠ 4, so all four end unmuted. With no tracks, 0
    // equals 0 and the loop does nothing.
    ua.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){

        ArrayList<StrumpyTrack> tracks=sh.getTracks();
        
        ArrayList<StrumpyTrack> unmutedTracks=sh.getUnmutedTracks();
        int trackCount=sh.getTrackCount();
        if (unmutedTracks.size() == trackCount) {
          // Mute All Tracks
          for (int i=0; i<trackCount; i++) {
            StrumpyTrack currentTrack=tracks.get(i);
            currentTrack.setMuted(true);
          }
          
        }
        else {
          for (int i=0; i<trackCount; i++) {
            StrumpyTrack currentTrack=tracks.get(i);
            currentTrack.setMuted(false);
          }
          
        }
        // Muting changes no lane geometry, so the layout is not rebuilt. The play button is
        // rechecked because muting everything can leave nothing to play.
        refreshTrackList(false);
        setPlayButtonState();
      }
      });	
    // Un-Solo all tracks button
    ua = (Button) findViewById(R.id.btnunsoloall);
    // Acts as a toggle. If every track is soloed, all are unsoloed, otherwise all are soloed. For
    // example, two soloed tracks out of four make all four soloed.
    ua.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){

        ArrayList<StrumpyTrack> tracks=sh.getTracks();
        
        ArrayList<StrumpyTrack> soloTracks=sh.getSoloTracks();
        int trackCount=sh.getTrackCount();

        if (soloTracks.size() == trackCount) {
          // Un-Solo All Tracks
          for (int i=0; i<trackCount; i++) {
            StrumpyTrack currentTrack=tracks.get(i);
            currentTrack.setSolod(false);
          }
          
        }
        else {
          for (int i=0; i<trackCount; i++) {
            StrumpyTrack currentTrack=tracks.get(i);
            currentTrack.setSolod(true);
          }
          
        }
        refreshTrackList(false);
        setPlayButtonState();
      }
    });	

    
    play = (Button) findViewById(R.id.btnplay);
    play.setSelected(true);
    // In live mode the whole project is sent to the remote host and both buttons stay enabled. In
    // local mode the cursor starts at the handler's play position, element selection is cleared,
    // and the buttons swap only if the MIDI file was written.
    play.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){
        
        // Remove playback cursor highlighting
        tvc.notifyTrackInPlay(null);
        
        if (livePlayMode) {
          play.setEnabled(true);
          stop.setEnabled(true);
          livePlay(sh);
        }
        else {
          tvc.setSeekbarPlaybackPosition(sh.getPlayPosition());
          
          tvc.setPlayElementSelected(false);
          if (play(sh)){
            play.setEnabled(false);
            stop.setEnabled(true);
          }
        }
      }
    });
    
    stop = (Button) findViewById(R.id.btnstop);
    // In live mode a stop request goes to the remote host. In local mode the runner is stopped and
    // stop is disabled before setPlayButtonState, which only acts while stop is disabled.
    stop.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View arg0){
          if (livePlayMode) {
            livePlayStop(sh);
          }
          else {
            mfr.stopPlayer();
            stop.setEnabled(false);
            setPlayButtonState();
          }
        }
      });
      
    playPosUp=(ImageButton) findViewById(R.id.playposup);
    playPosdown=(ImageButton) findViewById(R.id.playposdown);
    
    sbPlayPos=(SeekBar) findViewById(R.id.sbplayPos);
    // The seek bar starts at the handler's stored play position, which the handler also keeps
    // updated as the bar moves.
    sbPlayPos.setProgress(sh.getPlayPosition());
    
    sbPlayPos.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {     
      // Fires for user drags and for the arrow buttons' setProgress calls alike. The handler and
      // the cursor offset follow the value, and each arrow is disabled at its end of the 0 to 100
      // range.
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        sh.setPlayPosition(progress);
        
        tvc.setPlaybackCursorOffset(sh.getPlayPosition());
        
        if (progress == 100)
          playPosUp.setEnabled(false);
        else 
          playPosUp.setEnabled(true);
          
        if (progress == 0)
          playPosdown.setEnabled(false);
        else 
          playPosdown.setEnabled(true);

     }
     public void onStartTrackingTouch(SeekBar seekBar) {}
     public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    
    playPosUp.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){
	 	  // Steps the position up by one. The SeekBar clamps the value at its maximum, and the
	 	  // change listener above updates the handler.
	 	  sbPlayPos.setProgress(sbPlayPos.getProgress()+1); 	  
      }      
    });

    // A long press on the up arrow sends the position back to 0.
    playPosUp.setOnLongClickListener(new OnLongClickListener(){
      @Override
      public boolean onLongClick(View arg0){
        sbPlayPos.setProgress(0);
        return true;
      }      
    });
    
    playPosdown.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View arg0){
        // Steps the position down by one. The SeekBar clamps the value at 0.
        sbPlayPos.setProgress(sbPlayPos.getProgress()-1); 
      }      
    });


    
    // Local mode starts with stop disabled until play succeeds. Live mode keeps stop enabled
    // because a remote stop can be sent at any time.
    if (!livePlayMode)
      stop.setEnabled(false);
    else
      stop.setEnabled(true);
      
    lv = (ListView) findViewById(android.R.id.list);
    // Tapping a row opens ConfigEditorActivity for that track. The handler's current track is set
    // first, and the config name is passed under the lowercase key configfile.
    lv.setOnItemClickListener(new OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3){        
        
        lastSelectedListIndex=position;
        
        Bundle b = new Bundle();
        
        sh.setCurrentTrack(position);
        // intentBundle is a captured local and must stay effectively final for this anonymous
        // class to compile. It is the launching intent's extras, also after a restore.
        b.putString("configfile", intentBundle.getString("configFile"));   
        b.putParcelable("strumpyHandler", sh);
  
        Intent i = new Intent(ManageTrackListActivity.this, ConfigEditorActivity.class);
        i.putExtras(b);  
        // The same intent is also stored as this activity's own pending result before the editor
        // is launched.
        setResult(RESULT_OK, i);
        editPhraseLauncher.launch(i);
      }
    });
      
    // Long presses on rows open the list-format menu built in the else branch of
    // onCreateContextMenu.
    registerForContextMenu(lv);
    
    refreshTrackList();
    
    // Runs after the first refresh so the play button reflects the loaded tracks' mute and solo
    // flags.
    setPlayButtonState();      
  }

  private void refreshTrackList(){
	refreshTrackList(true);  
  }
  
  /**
   * Gives the list a fresh adapter over the live track list each time. In lane format it always
   * redraws and rebuilds the layout only when rebuild is true. Callers pass false when only flags
   * changed and lane geometry is the same.
   */
  private void refreshTrackList(boolean rebuild){
	  
    ArrayList<StrumpyTrack> l = sh.getTracks();
    lv.setAdapter(new RenderTrackListAdapter(this, R.id.textItem, l));
    lv.invalidate();
    
    if (!trackDisplayFormatIsList) { // Draw tracks and their elements
      if (rebuild)
        tvc.buildTrackLayout();
      tvc.invalidate();
    }
  }
  
  /**
   * Handle save config
   */
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // Local playback is stopped before state is captured. The runner is null if nothing has been
    // played yet.
    if (mfr != null)
      mfr.stopPlayer();
    
    // These keys must match those read back in onCreate when saved state is present.
    savedInstanceState.putParcelable("strumpyHandler", sh); 
    savedInstanceState.putString("configFile", configFilename);
    savedInstanceState.putInt("lastSelectedListIndex", lastSelectedListIndex);
    savedInstanceState.putBoolean("trackdisplayformatislist", trackDisplayFormatIsList);
    
    // The config file is also written here, so a recreated activity and the file on disk hold the
    // same edits.
    saveConfig();
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * onResume for when Activity displayed again after having been invisible
   */
  @Override
  protected void onResume() {
    super.onResume();
	    
  }

  /* Creates the menu items */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    MenuInflater inflater = getMenuInflater();
    // The lane view and the ListView share this method. The lane view is recognised by the id
    // given to it in establishTrackLayoutDisplay, and its selected phrase is read from the
    // trackviewphraseviewtag tag.
    if (v.getId() == R.id.trackviewcontroller) {
        TrackViewController.TrackViewPhrase selectedPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        inflater.inflate(R.menu.tracklanesviewgroupmenu, menu);
      menu.setHeaderTitle(selectedPhrase.phraseTrack.name);
      StrumpyTrack selectedTrack=selectedPhrase.phraseTrack.modelTrack;
      // Move bounds depend on the track's position. With three tracks, index 0 disables move up
      // and index 2 disables move down.
      int listIndex=sh.getTracks().indexOf(selectedTrack);
        
      // Delete is disabled with fewer than two tracks, so the project is never left with none
      // through this menu.
      if (sh.getTrackCount() < 2)
        (menu.findItem(R.id.tvmnudeltrack)).setEnabled(false);
      else 
        (menu.findItem(R.id.tvmnudeltrack)).setEnabled(true);
      
      if (listIndex == 0)
        (menu.findItem(R.id.tvmovetrackup)).setEnabled(false);
      else 
        (menu.findItem(R.id.tvmovetrackup)).setEnabled(true);
      
      if (listIndex == sh.getTrackCount() -1)
        (menu.findItem(R.id.tvmovetrackdown)).setEnabled(false);
      else 
        (menu.findItem(R.id.tvmovetrackdown)).setEnabled(true);
        
        // A muted track disables all six play entries, including the ones that play every track
        // from this phrase or note.
        if (selectedPhrase.phraseTrack.modelTrack.isMuted()) {
          (menu.findItem(R.id.tvmnuplaytrack)).setEnabled(false);
          (menu.findItem(R.id.tvmnuplaytrackfromphrase)).setEnabled(false);
          (menu.findItem(R.id.tvmnuplayphrase)).setEnabled(false);
          (menu.findItem(R.id.tvmnuplaynote)).setEnabled(false);
          (menu.findItem(R.id.tvmnuplayallfromphrase)).setEnabled(false);
          (menu.findItem(R.id.tvmnuplayallfromnote)).setEnabled(false);
        }
        else {
          (menu.findItem(R.id.tvmnuplaytrack)).setEnabled(true);
          (menu.findItem(R.id.tvmnuplaytrackfromphrase)).setEnabled(true);
          (menu.findItem(R.id.tvmnuplayphrase)).setEnabled(true);
          (menu.findItem(R.id.tvmnuplaynote)).setEnabled(true);
          (menu.findItem(R.id.tvmnuplayallfromphrase)).setEnabled(true);
          (menu.findItem(R.id.tvmnuplayallfromnote)).setEnabled(true);
        }
    }
    else {
      inflater.inflate(R.menu.trackmgrcontextgroupmenu, menu);
      // The row comes from the adapter menu info when present, otherwise from the remembered
      // contextMenuListIndex.
      AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) menuInfo;
      int listIndex=0;
      if (info != null)
          listIndex=info.position;
        else
          listIndex=contextMenuListIndex;           
      
      menu.setHeaderTitle(sh.getTrackAtIndex(listIndex).getName());
      // Disable track delete
      MenuItem mi=menu.findItem(R.id.delTrack);
      // With fewer than two tracks, delete is disabled. Otherwise its enabled state is left as the
      // inflated menu defines it.
      if (sh.getTrackCount() < 2)
          mi.setEnabled(false);
      // Move bounds here compare the adapter row id in info.id with the first and last track
      // indexes.
      if (info.id == 0)
          menu.findItem(R.id.movetrackup).setEnabled(false);
        else
          menu.findItem(R.id.movetrackup).setEnabled(true);
        
        if (info.id == sh.getTrackCount()-1)
            menu.findItem(R.id.movetrackdown).setEnabled(false);
          else
            menu.findItem(R.id.movetrackdown).setEnabled(true);
      
      menu.findItem(R.id.filltophrase);
    }
  }
  
  /* Handles item selections */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Works out which list row the item applies to. Lane menus carry
    // TrackViewControllerContextMenuInfo and get -1, because their handlers find the track from
    // view tags instead. List menus use the adapter position, or contextMenuListIndex when there
    // is no info.
    int listIndex=0;
    // When track view is being used, the current track is that which was selected by the
    // user when the context menu was displayed
    TrackViewController.TrackViewNote selectedTVCNote=null;
    TrackViewController.TrackViewPhrase selectedTVCPhrase=null;
    StrumpyTrack selectedTrack=null;
    AdapterView.AdapterContextMenuInfo info=null;
    
  if (item.getMenuInfo() != null)
    if (item.getMenuInfo().getClass() == TrackViewController.TrackViewControllerContextMenuInfo.class)
      listIndex=-1;
    else {
      info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      if (info != null)
          listIndex=info.position;
        else
          listIndex=contextMenuListIndex;
    }
  else {
    info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    if (info != null)
        listIndex=info.position;
      else
        listIndex=contextMenuListIndex;
  }
  
  StrumpyTrack fromStrumpyTrack=null;
  StrumpyTrack toStrumpyTrack=null;  
  StrumpyTrack strumpyTrack=null;
  switch (item.getItemId()) {
    // currentStrumpyTrack is set before the dialog opens because the dialog's positive callback
    // renames that field. Any exception, such as a null info, skips the dialog.
    case R.id.renameTrack:
      try {
        currentStrumpyTrack=sh.getTrackAtIndex(info.position);
     	RenameTrackDialogFragment qtf=RenameTrackDialogFragment.newInstance(currentStrumpyTrack);
        qtf.show(getSupportFragmentManager(), "RenameTrackDialog");
      }
      catch (Exception x) {
          // Not in list, ignore request
        }
      // This refresh runs before the user confirms. The new name appears through the refresh in
      // onRenameTrackDialogPositiveClick.
      refreshTrackList();
      return true;
    case R.id.togglemutestatus:
      {
        strumpyTrack=sh.getTrackAtIndex(listIndex);

        if (strumpyTrack.isMuted())
          strumpyTrack.setMuted(false);
        else 
          strumpyTrack.setMuted(true);
        refreshTrackList();
        setPlayButtonState();
      }
      return true;
    case R.id.togglesolostatus:
      {
        strumpyTrack=sh.getTrackAtIndex(listIndex);

        if (strumpyTrack.isSolod())
          strumpyTrack.setSolod(false);
        else 
          strumpyTrack.setSolod(true);
        refreshTrackList(false);
        setPlayButtonState();
      }
      return true;
    // Removes by adapter position. Any failure, such as a missing row, is ignored and the list is
    // refreshed anyway.
    case R.id.delTrack:
      try {
        sh.removeTrackAtIndex(info.position);
      }
      catch (Exception x) {
        // Not in list, ignore request
      }
      refreshTrackList();
      return true;
    // Clears the delay, velocity and span overrides of this one track. The project-wide versions
    // are in the options menu.
    case R.id.clearovrrides:
      {
        strumpyTrack=sh.getTrackAtIndex(listIndex);

        strumpyTrack.clearDelayOverride();
        strumpyTrack.clearVelocityOverride();
        strumpyTrack.clearSpanOverride();
      }
      return true;
    case R.id.cleardelayovrrides:
      sh.getTrackAtIndex(listIndex).clearDelayOverride();
      return true;
    case R.id.clearspanovrrides:
      sh.getTrackAtIndex(listIndex).clearSpanOverride();
      return true;
    case R.id.clearvelovrrides:
      sh.getTrackAtIndex(listIndex).clearVelocityOverride();
      return true;
    // Swaps the track with the next one by removing it and inserting it one place later. For
    // [A,B,C,D], moving B from index 1 gives [A,C,B,D]. The current track is found again by
    // object, so the selection follows the track rather than the position.
    case R.id.movetrackdown:
        currentStrumpyTrack=sh.getCurrentStrumpyTrack();
        fromStrumpyTrack=sh.getTrackAtIndex(listIndex);
        sh.removeTrackAtIndex(listIndex);
        sh.addTrackAtIndex(listIndex+1, fromStrumpyTrack);
        int newIndex=sh.findTrackIndex(currentStrumpyTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    // Inserts one place earlier after removal, so for [A,B,C,D] moving C from index 2 gives
    // [A,C,B,D]. The current track's index is looked up again afterwards.
    case R.id.movetrackup:
        currentStrumpyTrack=sh.getCurrentStrumpyTrack();
        fromStrumpyTrack=sh.getTrackAtIndex(listIndex);
        sh.removeTrackAtIndex(listIndex);
        sh.addTrackAtIndex(listIndex-1, fromStrumpyTrack);
        newIndex=sh.findTrackIndex(currentStrumpyTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    // The copy is a clone renamed with a " - copy" suffix, so Bass becomes Bass - copy, and it is
    // given its own channels before being inserted at index 0. That shifts every other track down
    // one, so the current track's index is looked up again.
    case R.id.copytrackstart:
        currentStrumpyTrack=sh.getCurrentStrumpyTrack();
        fromStrumpyTrack=sh.getTrackAtIndex(listIndex);
        try {
            toStrumpyTrack=(StrumpyTrack) fromStrumpyTrack.clone();
            toStrumpyTrack.setName(fromStrumpyTrack.getName()+" - copy");
            setCopiedTrackMidiChannels(fromStrumpyTrack, toStrumpyTrack);
        }
        catch (Exception x) {
            //ignore
          }
        sh.addTrackAtIndex(0, toStrumpyTrack);
        newIndex=sh.findTrackIndex(currentStrumpyTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    case R.id.copytrackend:
        currentStrumpyTrack=sh.getCurrentStrumpyTrack();
        fromStrumpyTrack=sh.getTrackAtIndex(listIndex);
        try {
            toStrumpyTrack=(StrumpyTrack) fromStrumpyTrack.clone();
            toStrumpyTrack.setName(fromStrumpyTrack.getName()+" - copy");
          setCopiedTrackMidiChannels(fromStrumpyTrack, toStrumpyTrack);
        }
        catch (Exception x) {
			//ignore
		  }
        sh.addTrack(toStrumpyTrack);
        newIndex=sh.findTrackIndex(currentStrumpyTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    // Inserting at the source's own index puts the copy before it and pushes the source one place
    // later.
    case R.id.copytrackbefore:
        currentStrumpyTrack=sh.getCurrentStrumpyTrack();
        fromStrumpyTrack=sh.getTrackAtIndex(listIndex);
        try {
            toStrumpyTrack=(StrumpyTrack) fromStrumpyTrack.clone();
            toStrumpyTrack.setName(fromStrumpyTrack.getName()+" - copy");
            setCopiedTrackMidiChannels(fromStrumpyTrack, toStrumpyTrack);
        }
        catch (Exception x) {
            //ignore
          }
        sh.addTrackAtIndex(listIndex, toStrumpyTrack);
        newIndex=sh.findTrackIndex(currentStrumpyTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    // Inserting at index + 1 puts the copy directly after the source.
    case R.id.copytrackafter:
        currentStrumpyTrack=sh.getCurrentStrumpyTrack();
        fromStrumpyTrack=sh.getTrackAtIndex(listIndex);
        try {
            toStrumpyTrack=(StrumpyTrack) fromStrumpyTrack.clone();
            toStrumpyTrack.setName(fromStrumpyTrack.getName()+" - copy");
            setCopiedTrackMidiChannels(fromStrumpyTrack, toStrumpyTrack);
        }
        catch (Exception x) {
            //ignore
          }
        sh.addTrackAtIndex(listIndex+1, toStrumpyTrack);
        newIndex=sh.findTrackIndex(currentStrumpyTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    case R.id.movetracktostart:
        currentStrumpyTrack=sh.getCurrentStrumpyTrack();
        fromStrumpyTrack=sh.getTrackAtIndex(listIndex);
        sh.removeTrackAtIndex(listIndex);
        sh.addTrackAtIndex(0, fromStrumpyTrack);
        newIndex=sh.findTrackIndex(currentStrumpyTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    case R.id.movetracktoend:
        currentStrumpyTrack=sh.getCurrentStrumpyTrack();
        fromStrumpyTrack=sh.getTrackAtIndex(listIndex);
        sh.removeTrackAtIndex(listIndex);
        // After removal the count is one less, so inserting at getTrackCount() appends the track
        // at the end.
        sh.addTrackAtIndex(sh.getTrackCount(), fromStrumpyTrack);
        newIndex=sh.findTrackIndex(currentStrumpyTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    // Remembers the track and opens the sync dialog. onSyncToPhraseDialogPositiveClick refreshes
    // the views when the user confirms.
    case R.id.filltophrase:
        trackToSync=sh.getTrackAtIndex(listIndex);
        SyncToPhraseDialogFragment pdf=SyncToPhraseDialogFragment.newInstance(sh, trackToSync);
        pdf.show(getSupportFragmentManager(), "SyncToPhraseDialog");
      return true;
    // Marks the track current in both this activity and the handler, then opens the details dialog
    // for it. This refresh runs before any change, and the dialog's positive callback refreshes
    // again.
    case R.id.trackdetails:
      currentStrumpyTrack=sh.getTrackAtIndex(listIndex);
      sh.setCurrentTrack(listIndex);
      mtdf=ManageTrackDetailsDialogFragment.newInstance(sh, currentStrumpyTrack);
      
      mtdf.show(getSupportFragmentManager(), "ManageTrackDetailsDialog");
      refreshTrackList(false);
      setPlayButtonState();
      return true;
    // Lane-view counterpart. The track is found from the phrase stored in the lane view's tag and
    // then made current.
    case R.id.mnusettrackdetails:
    	selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        listIndex=sh.getTracks().indexOf(selectedTVCPhrase.phraseTrack.modelTrack);
    	sh.setCurrentTrack(listIndex);
        mtdf=ManageTrackDetailsDialogFragment.newInstance(sh, sh.getCurrentStrumpyTrack());      
        mtdf.show(getSupportFragmentManager(), "ManageTrackDetailsDialog");
        return true;
    case R.id.transposetrack:
        strumpyTrack=sh.getTrackAtIndex(listIndex);
        tdf=TransposeDialogFragment.newInstance(sh, strumpyTrack);
        tdf.show(getSupportFragmentManager(), "TransposeDialog");
      return true;
    case R.id.transposeProject:
      // Opens the transpose dialog with no track, unlike transposetrack, which passes the selected
      // one.
      tdf=TransposeDialogFragment.newInstance(sh, null);
      tdf.show(getSupportFragmentManager(), "TransposeDialog");
      return true;
    // Finds the phrase's index inside its track and makes that track current before
    // ChordPhraseActivity opens on that index. The result comes back through
    // editStrumpartLauncher.
    case R.id.mnueditphrase:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        StrumPart part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            int partIndex=selectedTrack.getStrumparts().indexOf(part);
           int trackIndex=sh.getTracks().indexOf(selectedTrack);
            sh.setCurrentTrack(trackIndex);
        launchChordPhraseEditApp(partIndex);
      return true;
    // Reorders phrases on the track object the lane shows. The full refresh rebuilds the lanes so
    // the new order is drawn.
    case R.id.movephrasetoend:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
      selectedTrack.movePartBottom(part);
      refreshTrackList();
      return true;
    case R.id.movephrasetostart:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
      selectedTrack.movePartTop(part);
      refreshTrackList();
      return true;
    case R.id.movephrasebefore:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
        selectedTrack.movePartUp(part);
        refreshTrackList();
        return true;
    case R.id.movephraseafter:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
        selectedTrack.movePartDown(part);
        refreshTrackList();
        return true;
     // Inserts a new phrase above the selected one, then opens the editor at the index the
     // selected phrase had before the insertion.
     case R.id.tvaddphrasebefore:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(selectedTrack);
        sh.setCurrentTrack(trackIndex);
            partIndex=selectedTrack.getStrumparts().indexOf(part);
        selectedTrack.addPartUp(part, getString(R.string.NewPhrase));
        launchChordPhraseEditApp(partIndex);
        return true;
     // Inserts a new phrase below the selected one, then opens the editor at the selected phrase's
     // index plus one.
     case R.id.tvaddphraseafter:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(selectedTrack);
        sh.setCurrentTrack(trackIndex);
            partIndex=selectedTrack.getStrumparts().indexOf(part);
        selectedTrack.addPartDown(part, getString(R.string.NewPhrase));
        launchChordPhraseEditApp(partIndex+1);
        return true;
     // Removes the phrase from the track's live part list by its index. An index of -1 makes
     // remove throw, which is ignored.
     case R.id.tvmnudelPhrase:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            ArrayList<StrumPart> parts=selectedTrack.getStrumparts();
        partIndex=parts.indexOf(part);
        
        try {
          parts.remove(partIndex);
        }
        catch (Exception x) {
            // Not in list, ignore request
          }
        refreshTrackList();
      return true;
     // Copies the phrase above itself and opens the editor at the original index. The copy-below
     // variant that follows opens at that index plus one.
     case R.id.tvcopyphrasebefore:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(selectedTrack);
        sh.setCurrentTrack(trackIndex);
            partIndex=selectedTrack.getStrumparts().indexOf(part);
        selectedTrack.copyPartUp(part);
        launchChordPhraseEditApp(partIndex);
        return true;
     case R.id.tvcopyphraseafter:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(selectedTrack);
        sh.setCurrentTrack(trackIndex);
            partIndex=selectedTrack.getStrumparts().indexOf(part);
        selectedTrack.copyPartDown(part);
        launchChordPhraseEditApp(partIndex+1);
        return true;
     // Copies the phrase to the start of the track and opens the editor at index 0.
     case R.id.tvcopyphrasetostart:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(selectedTrack);
        sh.setCurrentTrack(trackIndex);
            selectedTrack.getStrumparts().indexOf(part);
        selectedTrack.copyPartTop(part);
        launchChordPhraseEditApp(0);
        return true;
     case R.id.tvcopyphrasetoend:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        part=selectedTVCPhrase.part.getPart();
        selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(selectedTrack);
        sh.setCurrentTrack(trackIndex);
            parts=selectedTrack.getStrumparts();
        parts.indexOf(part);
        selectedTrack.copyPartBottom(part);
        // The copy is now the last phrase in the track
        launchChordPhraseEditApp(parts.size()-1);
        return true;
     // Lane-view copy. The clone of the lane's track goes in at the original's index, so the
     // original moves down one. For an original at 1, the copy sits at 1 and the original, now at
     // 2, becomes current.
     case R.id.tvcopytrackup:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        StrumpyTrack modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(modelTrack);
        try {
            toStrumpyTrack=(StrumpyTrack) modelTrack.clone();
            toStrumpyTrack.setName(modelTrack.getName()+" - copy");
            setCopiedTrackMidiChannels(modelTrack, toStrumpyTrack);
          }
          catch (Exception x) {
              //ignore
            }
        sh.addTrackAtIndex(trackIndex, toStrumpyTrack);
        newIndex=sh.findTrackIndex(modelTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
     // Inserting at index + 1 puts the copy below the original. The original keeps its index and
     // is made current.
     case R.id.tvcopytrackdown:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(modelTrack);
        try {
            toStrumpyTrack=(StrumpyTrack) modelTrack.clone();
            toStrumpyTrack.setName(modelTrack.getName()+" - copy");
            setCopiedTrackMidiChannels(modelTrack, toStrumpyTrack);
          }
          catch (Exception x) {
              //ignore
            }
        sh.addTrackAtIndex(trackIndex+1, toStrumpyTrack);
        newIndex=sh.findTrackIndex(modelTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
     case R.id.tvcopytracktostart:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(modelTrack);
        try {
            toStrumpyTrack=(StrumpyTrack) modelTrack.clone();
            toStrumpyTrack.setName(modelTrack.getName()+" - copy");
            setCopiedTrackMidiChannels(modelTrack, toStrumpyTrack);
          }
          catch (Exception x) {
              //ignore
            }
        sh.addTrackAtIndex(0, toStrumpyTrack);
        newIndex=sh.findTrackIndex(modelTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
     case R.id.tvcopytracktoend:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(modelTrack);
        try {
            toStrumpyTrack=(StrumpyTrack) modelTrack.clone();
            toStrumpyTrack.setName(modelTrack.getName()+" - copy");
            setCopiedTrackMidiChannels(modelTrack, toStrumpyTrack);
          }
          catch (Exception x) {
              //ignore
            }
        sh.addTrack(toStrumpyTrack);
        newIndex=sh.findTrackIndex(modelTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
     // Removes the track the pressed phrase belongs to, found by its position in the handler's
     // list.
     case R.id.tvmnudeltrack:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        sh.removeTrackAtIndex(sh.getTracks().indexOf(selectedTVCPhrase.phraseTrack.modelTrack));
        refreshTrackList();
      return true;
     // Lane-view moves follow the same remove-then-insert steps as the list moves, and the moved
     // track itself becomes current.
     case R.id.tvmovetrackup:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(modelTrack);
        sh.removeTrackAtIndex(trackIndex);
        sh.addTrackAtIndex(trackIndex-1, modelTrack);
        newIndex=sh.findTrackIndex(modelTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
     case R.id.tvmovetrackdown:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(modelTrack);
        sh.removeTrackAtIndex(trackIndex);
        sh.addTrackAtIndex(trackIndex+1, modelTrack);
        newIndex=sh.findTrackIndex(modelTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
     case R.id.tvmovetracktostart:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(modelTrack);
        sh.removeTrackAtIndex(trackIndex);
        sh.addTrackAtIndex(0, modelTrack);
        newIndex=sh.findTrackIndex(modelTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
     case R.id.tvmovetracktoend:
        selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
        modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
            trackIndex=sh.getTracks().indexOf(modelTrack);
        sh.removeTrackAtIndex(trackIndex);
        sh.addTrackAtIndex(sh.getTrackCount(), modelTrack);
        newIndex=sh.findTrackIndex(modelTrack);
        if (newIndex != -1)
            sh.setCurrentTrack(newIndex);
        refreshTrackList();
      return true;
    case R.id.tvmnusynctophrase:
      selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
      selectedTrack=selectedTVCPhrase.phraseTrack.modelTrack;
      pdf=SyncToPhraseDialogFragment.newInstance(sh, selectedTrack);
      pdf.show(getSupportFragmentManager(), "SyncToPhraseDialog");
      return true;
    // Plays one note. The highlight is cleared, a one-note handler is built, the buttons swap and
    // the note's lane is highlighted. In local mode any previous runner is told to stop before the
    // new one starts.
    case R.id.tvmnuplaynote:
    {
      tvc.notifyTrackInPlay(null);
      
      TrackViewController.TrackViewNote selectedNote=(TrackViewController.TrackViewNote) tvc.getTag(R.id.trackviewnoteviewtag);
      StrumpyHandler sh1=prepareToPlayNote(selectedNote);
      play.setEnabled(false);
      stop.setEnabled(true);

      tvc.notifyTrackInPlay(selectedNote.noteTrack);
      
      if (livePlayMode) {
        livePlay(sh1);
      }
      else {
        if (mfr != null)
          mfr.stopPlayer();

        play(sh1);
      }
    }
      return true;
    // Plays only the pressed phrase, once, on its own track.
    case R.id.tvmnuplayphrase:
    {
      tvc.notifyTrackInPlay(null);
      
      TrackViewController.TrackViewPhrase selectedPhrase1=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
      StrumpyHandler sh1=prepareToPlayPhrase(selectedPhrase1);
      play.setEnabled(false);
      stop.setEnabled(true);

      tvc.notifyTrackInPlay(selectedPhrase1.phraseTrack);
      
      if (livePlayMode) {
        livePlay(sh1);
      }
      else {
        if (mfr != null)
          mfr.stopPlayer();

        play(sh1);
      }
    }
      return true;
    // Plays the pressed phrase and every later phrase of the same track.
    case R.id.tvmnuplaytrackfromphrase:
    {
      tvc.notifyTrackInPlay(null);

      TrackViewController.TrackViewPhrase selectedPhrase1=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
     StrumpyHandler sh1=prepareToPlayTrackFromPhrase(selectedPhrase1);
      play.setEnabled(false);
      stop.setEnabled(true);

      tvc.notifyTrackInPlay(selectedPhrase1.phraseTrack);
      
      if (livePlayMode) {
        livePlay(sh1);
      }
      else {
        if (mfr != null)
          mfr.stopPlayer();

        play(sh1);
      }
    }
      return true;
    // Plays the whole track the pressed phrase belongs to.
    case R.id.tvmnuplaytrack:
    {
      tvc.notifyTrackInPlay(null);
      
      TrackViewController.TrackViewPhrase selectedPhrase1=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
     StrumpyHandler sh1=prepareToPlayTrack(sh, selectedPhrase1.phraseTrack);
      play.setEnabled(false);
      stop.setEnabled(true);
      
      tvc.notifyTrackInPlay(selectedPhrase1.phraseTrack);

      if (livePlayMode) {
        livePlay(sh1);
      }
      else {
        if (mfr != null)
          mfr.stopPlayer();

        play(sh1);
      }
    }
      return true;
    // Plays every lane from the phrase's start. No single lane is highlighted because all of them
    // play.
    case R.id.tvmnuplayallfromphrase:
    {
      tvc.notifyTrackInPlay(null);
      
      TrackViewController.TrackViewPhrase selectedPhrase1=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
      StrumpyHandler sh1=prepareToPlayAllTracksFromPhrase(selectedPhrase1);
      play.setEnabled(false);
      stop.setEnabled(true);
      
      if (livePlayMode) {
        livePlay(sh1);
      }
      else {
        if (mfr != null)
          mfr.stopPlayer();

        play(sh1);
      }
    }
      return true;
    // Plays every lane from the pressed note's start.
    case R.id.tvmnuplayallfromnote:
    {
      tvc.notifyTrackInPlay(null);
      
      TrackViewController.TrackViewNote selectedNote=(TrackViewController.TrackViewNote) tvc.getTag(R.id.trackviewnoteviewtag);
      StrumpyHandler sh1=prepareToPlayAllTracksFromNote(selectedNote);
      play.setEnabled(false);
      stop.setEnabled(true);
      
      if (livePlayMode) {
        livePlay(sh1);
      }
      else {
        if (mfr != null)
          mfr.stopPlayer();

        play(sh1);
      }
    }
      return true;
    case R.id.tvtransposetrack:
        selectedTVCNote=(TrackViewController.TrackViewNote) tvc.getTag(R.id.trackviewnoteviewtag);
        strumpyTrack=selectedTVCNote.noteTrack.modelTrack;
        tdf=TransposeDialogFragment.newInstance(sh, strumpyTrack);
        tdf.show(getSupportFragmentManager(), "TransposeDialog");
      return true;
    case R.id.tvtransposeProject:
        selectedTVCNote=(TrackViewController.TrackViewNote) tvc.getTag(R.id.trackviewnoteviewtag);
      tdf=TransposeDialogFragment.newInstance(sh, null);
      tdf.show(getSupportFragmentManager(), "TransposeDialog");
      return true;
    // Finds the lane's track and flips its mute flag. Only flags change, so the lanes are redrawn
    // without a rebuild.
    case R.id.tvtogglemutestatus:
      selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
      modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
      trackIndex=sh.getTracks().indexOf(modelTrack);
      strumpyTrack=sh.getTrackAtIndex(trackIndex);

        if (strumpyTrack.isMuted())
          strumpyTrack.setMuted(false);
        else 
          strumpyTrack.setMuted(true);
        refreshTrackList(false);
        setPlayButtonState();
      return true;
    case R.id.tvtogglesolostatus:
      selectedTVCPhrase=(TrackViewController.TrackViewPhrase) tvc.getTag(R.id.trackviewphraseviewtag);
      modelTrack=selectedTVCPhrase.phraseTrack.modelTrack;
      trackIndex=sh.getTracks().indexOf(modelTrack);
      strumpyTrack=sh.getTrackAtIndex(trackIndex);

      if (strumpyTrack.isSolod())
        strumpyTrack.setSolod(false);
      else 
        strumpyTrack.setSolod(true);
      refreshTrackList(false);
      setPlayButtonState();
    return true;
    }

  // Items not handled above store the resolved index for later menus and go to the superclass.
  contextMenuListIndex=listIndex;
  return super.onContextItemSelected(item);
}

  /**
   * Set play button state accordingly.
   */
  private void setPlayButtonState(){
    // Acts only in local mode while stop is disabled, that is, while nothing is playing. Play is
    // enabled exactly when the handler reports something to play, so muting everything disables
    // it.
    if (!livePlayMode && !stop.isEnabled()) {
      if (sh.noTracksToPlay()) 
        play.setEnabled(false);
      else 
        play.setEnabled(true);
    }    
  }
  
  /*
   * When tracks are copied, each track needs to get it's own MIDI Channel
   */
  private void setCopiedTrackMidiChannels(StrumpyTrack fromStrumpyTrack, StrumpyTrack newStrumpyTrack){
    // Each copy asks for a free channel. If none is free (-1) it shares the source's channel. The
    // secondary channel is requested only when the source is a dual instrument.
    int newMidiChannel = sh.getAvailableMidiChannel();
    if (newMidiChannel == -1)
        newStrumpyTrack.setPrimaryMidiChannel(fromStrumpyTrack.getPrimaryMidiChannel());
      else
        newStrumpyTrack.setPrimaryMidiChannel(newMidiChannel);
    if (fromStrumpyTrack.isDualInstrument()){
      newMidiChannel = sh.getAvailableMidiChannel();
      if (newMidiChannel == -1)
          newStrumpyTrack.setSecondaryMidiChannel(fromStrumpyTrack.getSecondaryMidiChannel());
        else
          newStrumpyTrack.setSecondaryMidiChannel(newMidiChannel);
    }    
  }
  
  /**
   * Exits this activity and returns to the project.
   */
  private void exitActivity(){
	    
	    // Saves first, then returns the handler to the caller as the result and finishes.
	    saveConfig();
	    
	    Bundle b = new Bundle();
	    b.putParcelable("strumpyHandler", sh);
	    Intent i = new Intent(ManageTrackListActivity.this, StrumpyActivity.class);
	    i.putExtras(b);  
	    setResult(RESULT_OK, i);
	    finish();
  }
  
  @Override
  public void onBackPressed() {
  	  exitActivity(); 
  }

  /**
   * Writes the project and version name to configFile. Nothing is written while configFile is
   * null, and write failures are dropped.
   */
  private void saveConfig(){
    try {
      if (configFile != null)
        sh.writeConfigFile(configFile, versionName);
    }
    catch (Exception x) {
      }
  }
  
  /** 
   * Handle activity being taken over by another, or resumed
   * 
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Saves on every pause, so edits reach disk when another activity or dialog activity takes
    // over.
    saveConfig();
  }
  
  /**
   * Lists channels as one-based labels for the zero-based string keys absent from
   * usedMidiChannelStore. With keys "0" and "9" present, it returns "2" to "9" and "11" to "16",
   * fourteen entries.
   */
  private String[] getAvailableMidiChannels(){
    ArrayList<String> channelList=new ArrayList<String>(16);
    
    for (int i=0; i<16; i++) {
      if (usedMidiChannelStore.get(i+"") == null)
          channelList.add((i+1)+"");
    }
    String[] channelArr=new String[channelList.size()];
    return channelList.toArray(channelArr);
  }
  
  /**
   * Writes the given handler, often a temporary slice, to the project's MIDI name, so song.cfg
   * gives song.mid. The handler's own mode and play position are used, and a write failure is
   * logged and returns false.
   */
  private boolean generateMidiFile(StrumpyHandler sh){
    
    try {
      String midiFilename=configFilename.substring(0, configFilename.lastIndexOf("."));
      midiFilename+=".mid"; 

      midiFile=new File(getFilesDir(), midiFilename); 

      FileOutputStream fos = null;
    
      // MODE_PRIVATE replaces any earlier file, so a partial playback overwrites the project MIDI
      // file. The email and export items regenerate it before use.
      fos=openFileOutput(midiFilename, MODE_PRIVATE);
      sh.saveAsMidiFile(fos, sh.isAsTwelveString(), true, true, sh.getPlayPosition());
      fos.close();
      return true;
    }
    catch (Exception x) {
      Log.i(TAG, "Failed to save midi file "+x);
      return false;
    }    
  }
  
  /**
   * Starts local playback only after the MIDI file is written. The runner gets the file path and
   * this activity and runs on its own new thread. Returns false without starting anything when the
   * write fails.
   */
  private boolean play(StrumpyHandler sh){
   
    if (generateMidiFile(sh)) {
      mfr=new MidiFileRunner(midiFile.getAbsolutePath(), this, findViewById(R.layout.managetracks));    
      Thread t=new Thread(mfr);
      t.start();
      return true;
    }
    else
      return false;
  }
  
  /**
   * MediaPlayer completion callback. An offset of -1 resets the cursor, the buttons return to
   * their stopped state, and the player is reset and released, so it cannot be used again.
   */
  public void onCompletion(MediaPlayer mp) {
    tvc.updatePlaybackPosition(-1);
    tvc.invalidate();

    play=(Button) findViewById(R.id.btnplay);
    stop=(Button) findViewById(R.id.btnstop);

    if (sh.noTracksToPlay()) 
      play.setEnabled(false);
    else 
      play.setEnabled(true);
      
    stop.setEnabled(false);

    mp.reset();
    mp.release();
     
  }
  
  /**
   * Writes the MIDI file, then sends it to the host and port from preferences on a single-thread
   * executor. The port is parsed with Integer.parseInt, so a non-numeric value throws out of this
   * method.
   */
  private void livePlay(StrumpyHandler sh){
    if (generateMidiFile(sh)) {
      String ipAddress=settings.getString(PREF_LIVE_PLAY_HOST_ADDR, "localhost");
      String port=settings.getString(PREF_LIVE_PLAY_PORT, "8080");
      
      LivePlayParams params=new LivePlayParams(ipAddress, Integer.parseInt(port), midiFile, context, getString(R.string.RemoteHostConn));
      LivePlayExecutorTask task=new LivePlayExecutorTask(params);

      ExecutorService executor = Executors.newSingleThreadExecutor();
      // Submit Task
      executor.submit(task);
      try {
        // The task runs on without the UI thread waiting for it, and its thread ends with it.
        executor.shutdown();
      }
      catch (Exception x) {
          //ignore
        }
    }
  }
  /**
   * Also writes the MIDI file first and skips the request if that fails. Then it sends a stop
   * request with no file. future.get() blocks the calling thread until the task returns a
   * LivePlayNativeResponse.
   */
  private void livePlayStop(StrumpyHandler sh){
    if (generateMidiFile(sh)) {
      String ipAddress=settings.getString(PREF_LIVE_PLAY_HOST_ADDR, "localhost");
      String port=settings.getString(PREF_LIVE_PLAY_PORT, "8080");
      String alertTitle=getString(R.string.RemoteHostConn);
      
      LivePlayParams params=new LivePlayParams(ipAddress, Integer.parseInt(port), null, context, alertTitle);
      LivePlayStopExecutorTask task=new LivePlayStopExecutorTask(params);

      ExecutorService executor = Executors.newSingleThreadExecutor();
      // Submit Task and get Future
      Future future=executor.submit(task);
      try {
        LivePlayNativeResponse lpnr=(LivePlayNativeResponse)future.get();
        executor.shutdownNow();
        
        // The exception is copied into a final local so the Runnable below can read it. Any error
        // is then shown in a dialog run on the main executor.
        final Exception taskex=lpnr.getException();
        
        // Report any failure on the main thread
        ContextCompat.getMainExecutor(context).execute(new Runnable() {
            @Override
            public void run() {
                if (taskex != null) {
                    try {
                        AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
                        builder.setMessage(taskex.toString());
                        builder.setTitle(alertTitle);
                        builder.setIcon(R.drawable.icon);
                        builder.setCancelable(true);
                        builder.show();
                    }
                    catch (Exception x) {
                        // ignore
                      }
                }
          }
        });
      }
      catch (Exception x) {
          //ignore
        }
    }
  }

/**
 * Keyed by zero-based channel number as a string, for example "0". getAvailableMidiChannels treats
 * any key it finds as a channel in use.
 */
private Hashtable<String, String> usedMidiChannelStore;

private void establishTrackLayoutDisplay() {
  
  // Builds the lane view inside the horizontal container and gives it the id that
  // onCreateContextMenu checks. It is initialised with the current handler and registered so long
  // presses on it open the lane menu.
  LinearLayout phraseSV= (LinearLayout) findViewById(R.id.trkdisphscroll);
  tvc=new TrackViewController(this, fragmentManager);
  tvc.setId(R.id.trackviewcontroller);
  tvc.setContentDescription(getString(R.string.TrackLanesContainer));
  tvc.initialize(sh);
  phraseSV.addView(tvc);
  registerForContextMenu(tvc);
}

@Override
protected void onActivityResult(
        int requestCode, int resultCode, Intent data) {
    // Only delegates to the superclass. Results from child activities arrive through the
    // registered launchers.
    super.onActivityResult(requestCode, resultCode, data);
}  

private void launchChordPhraseEditApp(int partIndex){
  // Passes the handler, the part index to open and the config file name to ChordPhraseActivity.
  // The result comes back through editStrumpartLauncher.
  Bundle b = new Bundle();
  b.putParcelable("strumpyHandler", sh); 
  b.putInt("selectedPart", partIndex);   
  // Editing tracks - put the file name in the bundle
  b.putString("configFile", configFilename);
  
  Intent i = new Intent(ManageTrackListActivity.this, ChordPhraseActivity.class);
  i.putExtras(b);  
  editStrumpartLauncher.launch(i);
}

/**
 * The cursor starts at 0 and runs for the lane's whole duration. The temporary handler copies
 * tempo and mode and holds the lane's model track object itself, not a clone.
 */
private StrumpyHandler prepareToPlayTrack(StrumpyHandler strumpyHandler, TrackViewController.TrackViewTrack tvt){
  StrumpyTrack currentStrumpyTrack=tvt.modelTrack;
  
  tvc.setPlaybackCursorOffset(0);
  tvc.setCalculatedPlaybackLengthInClicks(tvt.durationInClockTicks);
  
  tvc.setPlayElementSelected(true);
  
  StrumpyHandler sh1=new StrumpyHandler();
  sh1.setTempo(strumpyHandler.getTempo());
  sh1.setAsTwelveString(strumpyHandler.isAsTwelveString());
  sh1.addTrack(currentStrumpyTrack);
  return sh1;
}

/**
 * The cursor runs from the phrase's start to the track's end. For a 960-tick track with the phrase
 * at 384, the length is 576. The track is cloned and its parts are replaced by clones of this
 * phrase and every later lane phrase.
 */
private StrumpyHandler prepareToPlayTrackFromPhrase(TrackViewController.TrackViewPhrase phrase){
  StrumpyTrack currentStrumpyTrack=phrase.phraseTrack.modelTrack;
  
  tvc.setPlaybackCursorOffset(phrase.startClockTicks);
  tvc.setCalculatedPlaybackLengthInClicks(phrase.phraseTrack.durationInClockTicks - phrase.startClockTicks);

  tvc.setPlayElementSelected(true);
  
  ArrayList<TrackViewController.TrackViewPhrase> phraseList=phrase.phraseTrack.phraseList;
  int index=phraseList.indexOf(phrase);
  
  StrumpyHandler sh1=new StrumpyHandler();
  sh1.setTempo(sh.getTempo());
  sh1.setAsTwelveString(sh.isAsTwelveString());
  
  StrumPart strumPartCopy=null;
  StrumpyTrack strumpyTrackCopy=null;
  try {
    strumpyTrackCopy=(StrumpyTrack) currentStrumpyTrack.clone();
  }
  catch (Exception x) {
      //ignore
    }
  strumpyTrackCopy.getStrumparts().clear();
  List<TrackViewController.TrackViewPhrase> viewablePhrases=phraseList.subList(index, phraseList.size());
  
  for (int i=0; i<viewablePhrases.size(); i++) {
    StrumPart sp=viewablePhrases.get(i).part.getPart();
    try {
        strumPartCopy=(StrumPart) sp.clone();
      }
      catch (Exception x) {
          //ignore
        }
    // Each copied phrase is set to play once, with no group-end repeat count and no group start,
    // so no repeat grouping affects the slice.
    strumPartCopy.setRepeatCount(1);
    strumPartCopy.setGroupEndRepeatCount(0);
    strumPartCopy.setGroupStartPoint(false);
    strumpyTrackCopy.addStrumPart(strumPartCopy);
  }
  
  sh1.addTrack(strumpyTrackCopy);
  
  return sh1;  
}

/**
 * Builds a handler holding one clone of the track with a single clone of the selected phrase, set
 * to play once. The cursor covers just that phrase's ticks.
 */
private StrumpyHandler prepareToPlayPhrase(TrackViewController.TrackViewPhrase phrase){
  StrumPart selectedPart=phrase.part.getPart();
  StrumpyTrack currentStrumpyTrack=phrase.phraseTrack.modelTrack;
  
  tvc.setPlaybackCursorOffset(phrase.startClockTicks);
  tvc.setCalculatedPlaybackLengthInClicks(phrase.durationInClockTicks);

  tvc.setPlayElementSelected(true);
  
  StrumpyHandler sh1=new StrumpyHandler();
  sh1.setTempo(sh.getTempo());
  sh1.setAsTwelveString(sh.isAsTwelveString());
  
  StrumpyTrack strumpyTrackCopy=null;
  try {
    strumpyTrackCopy=(StrumpyTrack) currentStrumpyTrack.clone();
  }
  catch (Exception x) {
      //ignore
    }
  strumpyTrackCopy.getStrumparts().clear();
  StrumPart sp=selectedPart;
  StrumPart strumPartCopy=null;
  try {
      strumPartCopy=(StrumPart) sp.clone();
    }
    catch (Exception x) {
        //ignore
      }
  strumPartCopy.setRepeatCount(1);
  strumPartCopy.setGroupEndRepeatCount(0);
  strumPartCopy.setGroupStartPoint(false);
  strumpyTrackCopy.addStrumPart(strumPartCopy);
  
  sh1.addTrack(strumpyTrackCopy);
  
  return sh1;  
}

/**
 * Finds the longest lane by summing its phrase durations and turns the phrase start into a whole
 * percentage. A start of 480 in 1920 ticks gives 25, and 640 in 1920 gives 33.3, cut to 33. With
 * no ticks the start stays 0.
 */
private StrumpyHandler prepareToPlayAllTracksFromPhrase(TrackViewController.TrackViewPhrase phrase){
    
  tvc.setPlaybackCursorOffset(phrase.startClockTicks);

  float startClicks=phrase.startClockTicks;

  
  ArrayList<TrackViewController.TrackViewTrack> tracksToPlay=tvc.getTrackList();
  
  // Determine length in clock ticks
  float baseClicksMax=0;
  for (int i=0; i<tracksToPlay.size(); i++) {

    ArrayList<TrackViewController.TrackViewPhrase> phraseList=tracksToPlay.get(i).phraseList;
    // add up length of track
    float trackClicks=0;
    for (int routeJ=0; routeJ<phraseList.size(); routeJ++) {
      TrackViewController.TrackViewPhrase tmpTrackViewPhrase=phraseList.get(routeJ);
      trackClicks+=tmpTrackViewPhrase.durationInClockTicks;
    }
    if (trackClicks > baseClicksMax)
      baseClicksMax = trackClicks;
  }
  float playStart=0;
  if (baseClicksMax != 0)
    playStart=100*startClicks/baseClicksMax;
  
  // The cursor length is the longest lane minus the start, so 1920 − 480 gives 1440 ticks.
  tvc.setCalculatedPlaybackLengthInClicks((int)(baseClicksMax-startClicks));

  tvc.setPlayElementSelected(true);

  StrumpyHandler sh1=new StrumpyHandler();
  sh1.setTempo(sh.getTempo());
  sh1.setAsTwelveString(sh.isAsTwelveString());
  sh1.setPlayPosition((int)playStart);  
  
  StrumpyTrack strumpyTrackCopy=null;
  // Every lane's track is cloned into the temporary handler, whatever its mute or solo state.
  for (int i=0; i<tracksToPlay.size(); i++) {
      
      try {
        strumpyTrackCopy=(StrumpyTrack) tracksToPlay.get(i).modelTrack.clone();
      }
      catch (Exception x) {
          //ignore
        }
      
      sh1.addTrack(strumpyTrackCopy);
  }
  
  
  return sh1;  
}

/**
 * Clones the track and the note's phrase, clears the phrase's elements and adds only the selected
 * element object, which is not cloned. The cursor covers just that note's ticks.
 */
private StrumpyHandler prepareToPlayNote(TrackViewController.TrackViewNote note){
    TrackViewController.TrackViewPhrase phrase=note.notePhrase;
  StrumElement selectedNote=note.modelNote;
  StrumpyTrack currentStrumpyTrack=note.noteTrack.modelTrack;
  
  tvc.setPlaybackCursorOffset(note.startClockTicks);
  tvc.setCalculatedPlaybackLengthInClicks(note.durationInClockTicks);

  tvc.setPlayElementSelected(true);
  
  StrumpyHandler sh1=new StrumpyHandler();
  sh1.setTempo(sh.getTempo());
  sh1.setAsTwelveString(sh.isAsTwelveString());
  
  StrumpyTrack strumpyTrackCopy=null;
  try {
    strumpyTrackCopy=(StrumpyTrack) currentStrumpyTrack.clone();
  }
  catch (Exception x) {
      //ignore
    }
  strumpyTrackCopy.getStrumparts().clear();
  
  
  StrumPart strumPartCopy=null;
  try {
      strumPartCopy=(StrumPart) phrase.part.getPart().clone();
    }
    catch (Exception x) {
        //ignore
      }
  strumPartCopy.setRepeatCount(1);
  strumPartCopy.setGroupEndRepeatCount(0);
  strumPartCopy.setGroupStartPoint(false);
  strumPartCopy.getStrumElements().clear();
  strumPartCopy.addStrumElement(selectedNote);

  strumpyTrackCopy.addStrumPart(strumPartCopy);
  
  sh1.addTrack(strumpyTrackCopy);
  
  return sh1;
}

/**
 * Works like the phrase version but starts from the note. For example, a note at 960 in a longest
 * lane of 3840 ticks gives play position 25 and a cursor length of 2880. No element highlight is
 * cleared beyond the selection flag.
 */
private StrumpyHandler prepareToPlayAllTracksFromNote(TrackViewController.TrackViewNote note){
  float startClicks=note.startClockTicks;
  
  tvc.setPlaybackCursorOffset(note.startClockTicks);

  tvc.setPlayElementSelected(true);

  ArrayList<TrackViewController.TrackViewTrack> tracksToPlay=tvc.getTrackList();

  // Determine length in clock ticks
  float baseClicksMax=0;
  for (int i=0; i<tracksToPlay.size(); i++) {
    ArrayList<TrackViewController.TrackViewPhrase> phraseList=tracksToPlay.get(i).phraseList;
    // add up length of track
    float trackClicks=0;
    for (int routeJ=0; routeJ<phraseList.size(); routeJ++) {
      TrackViewController.TrackViewPhrase tmpTrackViewPhrase=phraseList.get(routeJ);
      trackClicks+=tmpTrackViewPhrase.durationInClockTicks;
    }
    if (trackClicks > baseClicksMax)
      baseClicksMax = trackClicks;
  }
  float playStart=0;
  if (baseClicksMax != 0)
    playStart=100*startClicks/baseClicksMax;
  
  tvc.setCalculatedPlaybackLengthInClicks((int)(baseClicksMax-startClicks));

  StrumpyHandler sh1=new StrumpyHandler();
  sh1.setTempo(sh.getTempo());
  sh1.setAsTwelveString(sh.isAsTwelveString());
  sh1.setPlayPosition((int)playStart);  
  
  StrumpyTrack strumpyTrackCopy=null;
  for (int i=0; i<tracksToPlay.size(); i++) {
      
      try {
        strumpyTrackCopy=(StrumpyTrack) tracksToPlay.get(i).modelTrack.clone();
      }
      catch (Exception x) {
          //ignore
        }
      
      sh1.addTrack(strumpyTrackCopy);
  }
  
  return sh1;
}

  public void onStrumElementEditDialogPositiveClick(StrumElementEditDialogFragment dialog) {

  // A phrase cannot start with a tie, so change it to a rest and warn the user
  ArrayList<StrumElement> strumPartElementList=dialog.getStrumPart().getStrumElements();
  if (strumPartElementList.size() > 0) {
    StrumElement firstStrumElement=strumPartElementList.get(0);
    if (firstStrumElement.getDirection() == StrumElement.TIE) {
      firstStrumElement.setDirection(StrumElement.REST_STRUM_DIRECTION);
	  Toast.makeText(context, getString(R.string.ToastWarnNoteTechniqueChange), Toast.LENGTH_LONG).show();
    }
  }    
    
    // Update the phrase track but don't regenerate all the model elements
    dialog.getTrackViewController().buildTrackLayout();
    dialog.getTrackViewController().postInvalidate();
  }

  /**
   * Renames the track stored when the rename item was chosen, not the track in the dialog's own
   * state.
   */
  public void onRenameTrackDialogPositiveClick(DialogFragment dialog) {
    RenameTrackDialogFragment rtdf=(RenameTrackDialogFragment)dialog;
    StrumpyTrack selectedTrack=currentStrumpyTrack;
    selectedTrack.setName(rtdf.getTrackName());
    refreshTrackList();
  }
  
  
  public void onManageTrackDetailsDialogPositiveClick(DialogFragment dialog) {
    refreshTrackList();
  }
  
  public void onSyncToPhraseDialogPositiveClick(DialogFragment dialog) {
    refreshTrackList();
  }

  /**
   * Called by the playback engine to update the playback position.
   * 
   * @param offset which element is currently being played.
   */
  public void updatePlaybackPosition(int offset) {
    // Forwards the playback offset to the lane view. onCompletion passes -1 to reset the cursor.
    tvc.updatePlaybackPosition(offset);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Keeps the menu. The email and export MIDI items are enabled only when the project MIDI file
    // is already on disk, and the mode item shows the mode it would switch to.
    optionsMenu=menu;
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.activitymenu, menu);
    
    // Actions are disabled if MIDI file for track does not exist
    MenuItem mi=menu.findItem(R.id.emailmidi);
    MenuItem expmi=menu.findItem(R.id.exportmidi);
    mi.setEnabled(false);
    expmi.setEnabled(false);
    midiFile=constructMidiFilePath();
    if (midiFile.exists()) {
      mi.setEnabled(true);
      expmi.setEnabled(true);
    }  

    MenuItem setModeMI=menu.findItem(R.id.setMode);
    if (asTwelveString) {
      setModeMI.setTitle(getString(R.string.MISetNormalMode));
      setModeMI.setTitleCondensed(getString(R.string.MISetNormalMode));
    }
    else {
      setModeMI.setTitle(getString(R.string.MISetEnhancedMode));
      setModeMI.setTitleCondensed(getString(R.string.MISetEnhancedMode));
    }
    return true;
  }

  /*
   * Set states of menu items based on whether the MIDI file exists 
   */
  @Override 
  public boolean onPrepareOptionsMenu (Menu menu) {
    // The check runs again every time the menu opens, because playback may have created the MIDI
    // file since the menu was built.
    MenuItem mi=menu.findItem(R.id.emailmidi);
    MenuItem expmi=menu.findItem(R.id.exportmidi);
    mi.setEnabled(false);
    expmi.setEnabled(false);
    midiFile=constructMidiFilePath(); // If the MIDI file does not exist, there is nothing to email or export
    if (midiFile.exists()) {
      mi.setEnabled(true);
      expmi.setEnabled(true);
    }
    
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
        case R.id.emailmidi:
          // The MIDI file is regenerated for the whole project from position 0 before sending, so
          // the attachment never holds a partial playback. A failed write ends the action
          // silently.
          midiFile=constructMidiFilePath();
          // Update MIDI file
          if (!generateMidiFile(0))
            return true;
          String attSubject=getString(R.string.EmailAttachmentPrefix)+" "+midiFile.getName();
          String attText=getString(R.string.EmailAttachmentPrefix)+" "+midiFile.getName();
          sendFileByEmail(defaultEmail, attSubject, attText, midiFile);
          
          play.setEnabled(true);
          if (!livePlayMode)
            stop.setEnabled(false);
          
          return true;
      case R.id.emailproject:
          // Email of project requires generation of a ".sey" file
          String configFileName2=configFile.getName();
          String exportFileName=configFileName2.substring(0, configFileName2.lastIndexOf("."));
          
          exportFileName+=".sey";
          String exportFilePath=exportFileName;
          File exportFile=new File(exportFilePath);
          
          FileOutputStream fos = null;

          try {
            saveConfig();
            fos=openFileOutput(exportFileName, MODE_PRIVATE);
            
            sh.exportConfigFile(configFile, fos);
            fos.close();
          }
          catch (Exception x) {
            }
          
          // Send the exported file by email
          attSubject=getString(R.string.EmailAttachmentPrefix)+" "+exportFile.getName();
          attText=getString(R.string.EmailAttachmentPrefix)+" "+exportFile.getName();
          sendFileByEmail(defaultEmail, attSubject, attText, exportFile);
          
          play.setEnabled(true);
          if (!livePlayMode)
            stop.setEnabled(false);
          
          return true;
      case R.id.exportmidi:
        // Update MIDI file
        if (!generateMidiFile(0))
          return true;
        launchFileFolderSearch(1);
        return true;
      case R.id.exportproject:
        // Locate suitable place to store the .sey file
        launchFileFolderSearch(0);
        return true;
      case R.id.editTempo:
        SetTempoDialogFragment stdf=SetTempoDialogFragment.newInstance(sh);
        stdf.show(getSupportFragmentManager(), "SetTempoDialog");
        return true;
      case R.id.transposeproject:
        TransposeDialogFragment.newInstance(sh, null).show(getSupportFragmentManager(), "TransposeDialog");
        return true;
      case R.id.setMode:
        // Flips the mode in this activity and in the handler together, then retitles the item with
        // the mode that the next press would choose.
        if (asTwelveString) {
          asTwelveString=false;
          sh.setAsTwelveString(false);
          item.setTitle(getString(R.string.MISetEnhancedMode));
          item.setTitleCondensed(getString(R.string.MISetEnhancedMode));
        }
        else {
          asTwelveString=true;
          sh.setAsTwelveString(true);
          item.setTitle(getString(R.string.MISetNormalMode));
          item.setTitleCondensed(getString(R.string.MISetNormalMode));
        }
         return true;
      // Track Actions
      case R.id.cleardelayovrrides:
        // These project-wide clears affect every track. No refresh follows.
        sh.clearDelayOverride();
        return true;
      case R.id.clearovrrides:
        sh.clearOverrides();
        return true;
      case R.id.clearspanovrrides:
        sh.clearSpanOverride();
        return true;
      case R.id.clearvelovrrides:
        sh.clearVelocityOverride();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Indicate that a file is to be sent by email.
   * 
   * @param address
   * @param subject
   * @param text
   * @param file
   */
  private void sendFileByEmail(String address, String subject, String text, File file){
    // Sends the file with ACTION_SEND. If no activity handles that intent with an octet-stream
    // type, a toast is shown and nothing is sent.
    String[] TO = {address};
    
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("application/octet-stream");
    
	PackageManager pm=context.getPackageManager();
	List<ResolveInfo> mailClients=null;
	
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    	mailClients=pm.queryIntentActivities(emailIntent,
        PackageManager.ResolveInfoFlags.of(0)
    	);
    } else {
        //noinspection deprecation
        mailClients=pm.queryIntentActivities(emailIntent,0);
    }
	if (mailClients.size() == 0) {
	    	  String msg="No email app available/configured on device";
	    	  Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	    	  return;
	}
    
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    try {
      String filename=file.getName();
      
      // The attachment is always looked up by name under the private files directory and exposed
      // as a FileProvider content Uri with a read grant, so the receiving app can open it. If that
      // fails, the email goes without an attachment.
      File fileLocation=new File(this.getFilesDir()+"/"+filename);
      emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // getUriForFile throws IllegalArgumentException unless a provider with this authority is
      // declared and covers the files directory. That case falls into the catch below.
      Uri path=FileProvider.getUriForFile(context,
                          "uk.co.mivavan.strumpypro.fileprovider", fileLocation);

      emailIntent.putExtra(Intent.EXTRA_STREAM, path);
    }
    catch (Exception x) {
      // Exceptions are logged 
      Log.i(TAG, "Failed to set attachment URI");
    }
    
    // NEW_TASK lets the chooser start from the stored Context as well as from an activity.
    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  

    context.startActivity(Intent.createChooser(emailIntent, getString(R.string.SendEmailChooserTitle)));
    }

  /**
   * Builds the MIDI file's location without creating the file, so song.cfg gives files/song.mid.
   * As a side effect it sets midiFileName, which later steps depend on.
   */
  private File constructMidiFilePath(){
	    String midiFilePath=null;
        String baseFilename=configFilename.substring(0, configFilename.lastIndexOf("."));
        
        midiFileName=baseFilename+".mid";
        midiFilePath=midiFileName;
        File multiFile=new File(this.getFilesDir(), midiFilePath);
        return multiFile;
  }
  
  /**
   * Export type chosen before the picker opens: 0 for the project .sey file, 1 for the MIDI file.
   * folderChooserLauncher reads it when the result arrives.
   */
  private int exportFileType;

  
  /**
   * Initiate the process for storing the file chosen by use.
   * Initialises the required dialog
   * @param targetFileType
   */
  private void launchFileFolderSearch(int targetFileType){
	  // From API 29 the system document picker opens with a suggested name and MIME type. Older
	  // releases check external storage and use LocateStorageActivity in mode 1, which returns a
	  // directory.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { 
		  exportFileType=targetFileType;
	      Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);
	      intent.addCategory(Intent.CATEGORY_OPENABLE);
          String exportFilePath=null;
          String baseFilename=null;
		  if (exportFileType==0) {
	          baseFilename=configFilename.substring(0, configFilename.lastIndexOf("."));
	          
	          String workingFilename=baseFilename+".sey";
	          exportFilePath=workingFilename;
	          intent.setType("application/sey");
		  }
		  else {
	          // The MIDI name comes from midiFileName, so a constructMidiFilePath call must come
	          // first. The exportmidi item makes it through generateMidiFile(0).
	          baseFilename=midiFileName.substring(0, midiFileName.lastIndexOf("."));
	          
	          String workingFilename=baseFilename+".mid";
	          exportFilePath=workingFilename;
		      intent.setType("audio/midi"); // MIDI file
		  }
	      intent.putExtra(Intent.EXTRA_TITLE, exportFilePath);
	      try {
	    	  folderChooserLauncher.launch(intent);
	      }
	      catch (ActivityNotFoundException x) {
	          // Shown when no activity can handle ACTION_CREATE_DOCUMENT.
	          AlertDialog NAalert = new AlertDialog.Builder(this).create();
	          NAalert.setTitle(R.string.ExternalApplicationDelectionTitle);
	          NAalert.setMessage(getString(R.string.IntentActivityNotFound));
	          NAalert.show();
	      }
	  }
	  else {
	      // Storage Available?
	      if(!AndroidHelper.isExternalStorageAvailable()) {
	          AlertDialog NAalert = new AlertDialog.Builder(this).create();
	    
	          NAalert.setMessage(getString(R.string.ALRTExStorNA) );
	          NAalert.show();    
	          return;
	      }
	  
	      Bundle b=new Bundle();
	      b.putInt("mode", 1);
	      b.putInt("exportfiletype", targetFileType);

	      Intent i=new Intent(ManageTrackListActivity.this, LocateStorageActivity.class);
	      i.putExtras(b);
	    
	      locateStorageLauncher.launch(i);
	  }
  }
  
  /**
   * Writes <base>.sey into the chosen directory, replacing any file of that name. Failures are
   * reported in an alert.
   */
  private void handleProjectFileExport(File outputDir){
        // Copy existing track order file
        File sourceFile=configFile;
        String baseFilename=configFilename.substring(0, configFilename.lastIndexOf("."));
        
        String workingFilename=baseFilename+".sey";
        String targetFilePath=workingFilename;

        File targetFile=new File(outputDir, targetFilePath);

        try {
        	FileOutputStream fos = new FileOutputStream(targetFile);
                      
        	sh.exportConfigFile(sourceFile, fos);
        	fos.close();                      
        }
        catch (Exception x) {
        	AlertDialog NAalert = new AlertDialog.Builder(this).create();

        	NAalert.setMessage(getString(R.string.OperationFailed)+x.toString() );
        	NAalert.show();
          return;
        }
  }
  
  /**
   * Exports the current MIDI file under its own name into the chosen directory. Failures are
   * reported in an alert.
   */
  private void handleMidiFileExport(File outputDir){
        // Copy existing MIDI file
        File sourceFile=midiFile;
        
        String targetFilePath=sourceFile.getName();

        File targetFile=new File(outputDir, targetFilePath);

        try {
        	FileOutputStream fos = new FileOutputStream(targetFile);
        	sh.exportMidiFile(sourceFile, fos);
        	fos.close();                      
        }
        catch (Exception x) {
        	AlertDialog NAalert = new AlertDialog.Builder(this).create();

        	NAalert.setMessage(getString(R.string.OperationFailed)+x.toString() );
        	NAalert.show();
        }
  }
  
  /**
   * Recreate the project MIDI file starting at the given play position
   * @return true if the file was written
   */
  private boolean generateMidiFile(int playPos){
    
    // Unlike the handler overload, this writes the whole project with this activity's mode flag
    // and the given start position, ignoring the handler's stored play position. It also resets
    // midiFile and midiFileName.
    try {
      midiFile=constructMidiFilePath(); 

      FileOutputStream fos = null;
    
      fos=openFileOutput(midiFileName, MODE_PRIVATE);
      sh.saveAsMidiFile(fos, asTwelveString, true, true, playPos);
      fos.close();
      return true;
    }
    catch (Exception x) {
      Log.i(TAG, "Failed to save midi file "+x);
      return false;
    }    
  }

  /**
   * @return true if the tracks are being displayed in List (i.e. text) format 
   */
  public boolean getTrackDisplayFormatIsList(){
	// Public accessor for the display format, true in list format and false in lane format.
	return trackDisplayFormatIsList;  
  }

  /**
   * @return true if the playback cursor should be shown
   */
  public boolean showPlayBackCursor(){
	// Public accessor for the cursor flag set by the format and cursor toggles.
	return showPlayBackCursor;  
  }
}
