/*
 * Takes a StrumpyHandler parcel and a part index, then edits that StrumPart of the handler's
 * current track through a repeat-count spinner, buttons, a context menu and dialogs. Each dialog's
 * positive-click callback writes into the part, or only redraws when the dialog was handed the
 * element itself, and then calls refresh. Play builds a MIDI file holding only this phrase with
 * generateMidiFile. That file is played locally through MidiFileRunner or sent to the live-play
 * host, as the live-play preference decides. The whole handler is written to the config file on
 * pause and on exit, and exitActivity returns it as the result.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Edits one phrase of the current track: its notes, chord, strum pattern, repeat count and the
 * overrides of each strum element. Back returns the edited handler as "strumpyHandler".
 */
public class ChordPhraseActivity extends AppCompatActivity implements OnCompletionListener,
        NotePickerDialogFragment.NotePickerDialogListener,
        GenChordNotesDialogFragment.GenChordNotesDialogListener,
        SelectPatternDialogFragment.SelectPatternDialogListener,
        SetVelocityOverrideDialogFragment.SetVelocityOverrideDialogListener,
        SetDelayOverrideDialogFragment.SetDelayOverrideDialogListener,
        SetSpanOverrideDialogFragment.SetSpanOverrideDialogListener,
        SetPitchBendOverrideDialogFragment.SetPitchBendOverrideDialogListener {

    private static final String TAG = "ChordPhraseActivity";

    private StrumpyHandler sh = null;
    private StrumPart strumPart = null;
    private File configFile = null;
    private File midiFile = null;
    private String versionName = "";
    private boolean livePlayMode = false;
    private SharedPreferences settings = null;
    private MidiFileRunner mfr = null;
    private StrumElementAdapter elementAdapter = null;
    private GuitarChordVisualizer visualizer = null;
    private Button play = null;
    private Button stop = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while phrases are edited and played.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        sh = extras.getParcelable("strumpyHandler");
        // A handler saved by onSaveInstanceState wins over the intent's copy, so edits made before
        // the activity was recreated are kept.
        if (savedInstanceState != null)
            sh = savedInstanceState.getParcelable("strumpyHandler");
        // The part is read by index from the handler's current track, and the same index is used
        // for a restored handler.
        strumPart = sh.getCurrentStrumpyTrack().getStrumparts().get(extras.getInt("selectedPart"));
        // The config name is relative to the app's files directory, and its base name also names
        // the phrase MIDI file.
        configFile = new File(getFilesDir(), extras.getString("configFile"));

        // The version name is written into the config on save; if the lookup fails it stays "".
        try {
            PackageInfo pinfo;
            // Newer platforms take the PackageInfoFlags overload, older ones the int flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            versionName = pinfo.versionName;
        } catch (Exception ex) { }

        settings = getSharedPreferences("StrumpyPreferences", MODE_PRIVATE);
        // The preference is a string, and only "true" in any letter case turns live play on; a
        // missing value means off.
        livePlayMode = settings.getString(ConfigEditorActivity.PREF_LIVE_PLAY_MODE, "false").equalsIgnoreCase("true");

        setContentView(R.layout.chordphrase);
        setTitle(strumPart.getName());
        visualizer = findViewById(R.id.guitarchord);

        ListView elementList = findViewById(R.id.strumelementlist);
        // The adapter is built on the part's own element list, so changes to that list show after
        // notifyDataSetChanged.
        elementAdapter = new StrumElementAdapter(this, R.layout.strumelementlistitem, strumPart.getStrumElements());
        elementList.setAdapter(elementAdapter);
        // A long press on an element opens strumelementmenu, handled in onContextItemSelected.
        registerForContextMenu(elementList);
        // Runs after the adapter is set, because refresh notifies it.
        refresh();

        final StrumRepeatCountModel repeatCountModel = new StrumRepeatCountModel();
        Spinner repeatCount = findViewById(R.id.sprepeatcount);
        repeatCount.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                repeatCountModel.getValues()));
        // The current count is looked up as a string among the model's values to choose the
        // starting entry.
        repeatCount.setSelection(repeatCountModel.getIndex("" + strumPart.getRepeatCount()));
        repeatCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Entries map to counts from 1: position 0 stores 1, position 2 stores 3.
                strumPart.setRepeatCount(pos + 1);
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        findViewById(R.id.btnpicknotes).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            NotePickerDialogFragment.newInstance(strumPart, livePlayMode).show(getSupportFragmentManager(), "NotePicker");
        }});
        findViewById(R.id.btngenchord).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            GenChordNotesDialogFragment.newInstance(strumPart).show(getSupportFragmentManager(), "GenChordNotes");
        }});
        findViewById(R.id.btnselectpattern).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            SelectPatternDialogFragment.newInstance(sh, strumPart).show(getSupportFragmentManager(), "SelectPattern");
        }});
        play = findViewById(R.id.btnplayphrase);
        stop = findViewById(R.id.btnstopphrase);
        // Stop is enabled only while something may be playing; play and onCompletion toggle it.
        stop.setEnabled(false);
        play.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (livePlayMode)
                livePlay(strumPart);
            else
                play(strumPart);
        }});
        stop.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // In live mode the host is asked to stop; otherwise the local runner stops, and the
            // buttons are reset in both cases.
            if (livePlayMode)
                livePlayStop();
            else if (mfr != null)
                mfr.stopPlayer();
            play.setEnabled(true);
            stop.setEnabled(false);
        }});
        findViewById(R.id.btndone).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            exitActivity();
        }});
    }

    /**
     * Shows the phrase's notes and elements after a change.
     */
    private void refresh() {
        try {
            // A failure to read or show the notes is only logged, so the element list still
            // refreshes.
            visualizer.setNoteNames(strumPart.getNormalizedChordNotes().toArray(new String[0]));
        } catch (Exception e) {
            Log.i(TAG, "Notes not shown " + e);
        }
        elementAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.strumelementmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position indexes the same list the adapter shows.
        StrumElement element = strumPart.getStrumElements().get(info.position);
        switch (item.getItemId()) {
            // Each override dialog gets the element itself, and its callback below only redraws.
            case R.id.setvelocityoverride:
                SetVelocityOverrideDialogFragment.newInstance(element).show(getSupportFragmentManager(), "SetVelocityOverride");
                return true;
            case R.id.setdelayoverride:
                SetDelayOverrideDialogFragment.newInstance(element).show(getSupportFragmentManager(), "SetDelayOverride");
                return true;
            case R.id.setspanoverride:
                SetSpanOverrideDialogFragment.newInstance(element).show(getSupportFragmentManager(), "SetSpanOverride");
                return true;
            case R.id.setpitchbend:
                SetPitchBendOverrideDialogFragment.newInstance(element).show(getSupportFragmentManager(), "SetPitchBendOverride");
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onNotePickerDialogPositiveClick(NotePickerDialogFragment dialog) {
        // The picked names are copied into a new list before they are stored on the part.
        strumPart.setNormalizedChordNotes(new ArrayList<String>(Arrays.asList(dialog.getNoteNames())));
        refresh();
    }

    @Override
    public void onGenChordNotesDialogPositiveClick(GenChordNotesDialogFragment dialog) {
        // The generator settings are stored on the part along with the notes they produced.
        strumPart.setChordRoot(dialog.getChordRootModel());
        strumPart.setChordType(dialog.getChordTypeModel());
        strumPart.setOctave(dialog.getOctaveModel());
        strumPart.setNoteCount(dialog.getNoteCountModel());
        strumPart.setInversion(dialog.getInversionModel());
        strumPart.setNoteSequence(dialog.getChordNoteSequenceModel());
        ArrayList<String> notes = dialog.getAdjustedNoteNames();
        // Pads the notes to six entries with the default value, so three generated notes gain
        // three defaults.
        while (notes.size() < 6)
            notes.add(NoteSetModel.DEFAULT_NOTE_VALUE);
        strumPart.setNormalizedChordNotes(notes);
        refresh();
    }

    @Override
    public void onSelectPatternDialogPositiveClick(SelectPatternDialogFragment dialog) {
        // The list is cleared in place rather than replaced, so the adapter, which holds this
        // list, shows the new elements.
        ArrayList<StrumElement> elements = strumPart.getStrumElements();
        elements.clear();
        try {
            // Clones are stored so that later overrides on this part leave the pattern's own
            // elements unchanged; if cloning fails, the elements copied before the failure stay.
            for (StrumElement element : dialog.getSelectedPatternElements())
                elements.add((StrumElement) element.clone());
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "Pattern not copied", e);
        }
        refresh();
    }

    @Override
    public void onSetVelocityOverrideDialogPositiveClick(SetVelocityOverrideDialogFragment dialog) {
        // The dialog has already changed the element, so only the list needs redrawing.
        refresh();
    }

    @Override
    public void onSetDelayOverrideDialogPositiveClick(SetDelayOverrideDialogFragment dialog) {
        refresh();
    }

    @Override
    public void onSetSpanOverrideDialogPositiveClick(SetSpanOverrideDialogFragment dialog) {
        refresh();
    }

    @Override
    public void onSetPitchBendOverrideDialogPositiveClick(SetPitchBendOverrideDialogFragment dialog) {
        refresh();
    }

    /**
     * Writes the phrase alone, in the current track's settings, to <project>_phrase.mid, as the
     * lanes view prepares a phrase to play.
     */
    private boolean generateMidiFile(StrumPart part) {
        try {
            // Builds a handler that holds only the tempo, the twelve-string flag and a clone of
            // the current track emptied of its parts.
            StrumpyHandler sh1 = new StrumpyHandler();
            sh1.setTempo(sh.getTempo());
            sh1.setAsTwelveString(sh.isAsTwelveString());
            StrumpyTrack trackCopy = (StrumpyTrack) sh.getCurrentStrumpyTrack().clone();
            trackCopy.getStrumparts().clear();
            StrumPart partCopy = (StrumPart) part.clone();
            // The copy plays once, with its group settings cleared, so the repeat and group
            // settings of the edited part don't apply to the preview.
            partCopy.setRepeatCount(1);
            partCopy.setGroupEndRepeatCount(0);
            partCopy.setGroupStartPoint(false);
            trackCopy.addStrumPart(partCopy);
            sh1.addTrack(trackCopy);

            String name = configFile.getName();
            // For example, "song.xml" gives "song_phrase.mid"; a name without a dot makes
            // substring throw, and the catch returns false.
            midiFile = new File(getFilesDir(), name.substring(0, name.lastIndexOf(".")) + "_phrase.mid");
            FileOutputStream fos = new FileOutputStream(midiFile);
            sh1.saveAsMidiFile(fos, sh1.isAsTwelveString(), true, true, 0);
            fos.close();
            return true;
        } catch (Exception x) {
            Log.i(TAG, "Failed to save midi file " + x);
            return false;
        }
    }

    void play(StrumPart part) {
        // Stops any earlier player before the same file is rewritten.
        if (mfr != null)
            mfr.stopPlayer();
        if (generateMidiFile(part)) {
            // This activity is the host, so it gets onCompletion, which re-enables play;
            // MidiFileRunner posts positions only to other activity types.
            mfr = new MidiFileRunner(midiFile.getAbsolutePath(), this, null);
            new Thread(mfr).start();
            play.setEnabled(false);
            stop.setEnabled(true);
        }
    }

    void livePlay(StrumPart part) {
        // Play stays enabled in live mode; only stop is switched on.
        if (generateMidiFile(part)) {
            // The UI thread does not wait for the host's answer.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new LivePlayExecutorTask(livePlayParams(midiFile)));
            // shutdown lets the submitted task run to its end and then frees the executor's
            // thread.
            executor.shutdown();
            stop.setEnabled(true);
        }
    }

    private void livePlayStop() {
        // Waits for the stop answer on the calling thread; a null response means the task threw.
        LivePlayNativeResponse response = runLivePlayTask(new LivePlayStopExecutorTask(livePlayParams(null)));
        if (response != null && response.getException() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(response.getException().toString());
            builder.setTitle(R.string.RemoteHostConn);
            builder.setIcon(R.drawable.icon);
            builder.setCancelable(true);
            builder.show();
        }
    }

    /** The live-play host and port from the settings, with the file to send (none for stop). */
    private LivePlayParams livePlayParams(File file) {
        // Defaults are localhost and 8080; a port that is not a number makes parseInt throw.
        return new LivePlayParams(settings.getString(ConfigEditorActivity.PREF_LIVE_PLAY_HOST_ADDR, "localhost"),
                Integer.parseInt(settings.getString(ConfigEditorActivity.PREF_LIVE_PLAY_PORT, "8080")),
                file, this, getString(R.string.RemoteHostConn));
    }

    private LivePlayNativeResponse runLivePlayTask(Callable<LivePlayNativeResponse> task) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get blocks until the task finishes, and shutdownNow in finally frees the thread on
            // every path.
            return executor.submit(task).get();
        } catch (Exception x) {
            return null;
        } finally {
            executor.shutdownNow();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        play.setEnabled(true);
        stop.setEnabled(false);
    }

    private void saveConfig() {
        try {
            // Writes the whole handler, not just this phrase, and only logs a failure.
            sh.writeConfigFile(configFile, versionName);
        } catch (Exception ex) {
            Log.i(TAG, "Failed to save project " + ex);
        }
    }

    private void exitActivity() {
        // Saves before returning, so the config and the returned handler agree.
        saveConfig();
        Bundle bundle = new Bundle();
        bundle.putParcelable("strumpyHandler", sh);
        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does the same as Done, so edits are never dropped by leaving.
        exitActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where it replaces the intent's handler.
        outState.putParcelable("strumpyHandler", sh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps edits when the user leaves the app without pressing Done.
        saveConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases the local player so playback ends with the activity.
        if (mfr != null)
            mfr.stopPlayer();
    }
}
