/*
 * Shows a dialog for choosing a stored strum pattern, either built-in or user-made, listing its
 * elements and playing a preview of each pattern the user taps. onCreateDialog reads the handler
 * and strum part from the fragment arguments and loads the preview preference. It also wires the
 * buttons and both lists, and fills the name list from a PatternRepository rooted in the app's
 * files folder. Tapping a name loads that pattern's elements and handler from the repository,
 * refreshes the element list and calls playPattern, which renders a MIDI file and starts a
 * MidiFileRunner on a new thread. On OK the host, which must implement
 * SelectPatternDialogListener, is called back and can read getSelectedPatternElements.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SelectPatternDialogFragment extends DialogFragment {

	private SelectPatternDialogListener mListener = null;
	private Button BOK = null;
	private Button BCANC = null;
	private AlertDialog alertDialog = null;
	/**
	 * STRUMPY_PATTERNS means built-in patterns and USER_PATTERNS means user patterns. The initial
	 * icon set below must match this value.
	 */
	private int currentPatternType = PatternRepository.STRUMPY_PATTERNS;
	private ImageButton ibPatternType = null;
	/**
	 * Stays null until the user taps a pattern or toggles the pattern type; a toggle sets it to an
	 * empty array.
	 */
	private StrumElement[] selectedPatternElements = null;
	/**
	 * -1 means nothing is selected yet; the item-click handler checks it to enable OK on the first
	 * pick, and the type toggle sets it back to -1.
	 */
	private int selectedPatternIdx = -1;
	private PatternRepository pr = null;
	private ListView patternNames = null;
	private ListView elementTypeView = null;
	/**
	 * When true, previews play the pattern exactly as stored, without copying the caller's chord
	 * notes, delay, velocity, tempo or track settings into it.
	 */
	private boolean previewPatternsRaw= false;
	private SharedPreferences settings = null;
	public final static String PREFERENCES_KEY = "StrumpyPreferences";
	public final static String PREF_PREVIEW_PATTERN_KEY = "PreviewPatternOption";
	/**
	 * Holds the latest preview player so the next preview can release it if it is still playing.
	 */
	private MidiFileRunner mfr = null;
	private StrumpyHandler sh = null;
	private StrumPart strumPart = null;

	/**
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface SelectPatternDialogListener {
		public void onSelectPatternDialogPositiveClick(
				SelectPatternDialogFragment dialog);
	}

	/**
	 * Both parcelables go into the fragment arguments so onCreateDialog can read them back from
	 * there rather than from constructor fields.
	 */
	public static SelectPatternDialogFragment newInstance(
			StrumpyHandler sh, StrumPart sp) {
		SelectPatternDialogFragment frag = new SelectPatternDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("strumpyhandler", sh);
		args.putParcelable("strumpart", sp);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		sh = (StrumpyHandler) getArguments().getParcelable("strumpyhandler");
		strumPart = (StrumPart) getArguments().getParcelable("strumpart");
		settings = getContext().getSharedPreferences(PREFERENCES_KEY,
				Context.MODE_PRIVATE);
		// The preference is stored as a string; a missing key falls back to "false", and any value
		// other than "true" (case ignored) leaves raw preview off.
		String previewPatternsVal = settings.getString(
				PREF_PREVIEW_PATTERN_KEY, "false");
		if (previewPatternsVal.equalsIgnoreCase("true")) {
			previewPatternsRaw = true;
		} else {
			previewPatternsRaw = false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.SelectPatternDlgTitle);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dlgpatternselection,
				null);
		builder.setView(dialogLayout);

		BOK = (Button) dialogLayout.findViewById(R.id.BOK);
		BCANC = (Button) dialogLayout.findViewById(R.id.BCANCEL);
		// OK starts disabled so the host cannot be called back before a pattern is chosen; the
		// first item click enables it.
		BOK.setEnabled(false);
		BOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Send the positive button event back to the host activity
				mListener.onSelectPatternDialogPositiveClick(SelectPatternDialogFragment.this);
				// The host callback runs before dismissal, so the host can read the selection
				// while the fragment is still showing.
				alertDialog.dismiss();
			}
		});

		BCANC.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		// Every new dialog starts on built-in patterns, matching the icon set on the next lines;
		// the toggle depends on the icon and this value staying in step.
		currentPatternType = PatternRepository.STRUMPY_PATTERNS;
		ibPatternType = (ImageButton) dialogLayout
				.findViewById(R.id.ibpatterntype);
		ibPatternType.setImageResource(R.drawable.ic_launcher_strumpy_pro);

		// initialise pattern repository
		File filesFolder = getContext().getFilesDir();
		String userPatternsDir = filesFolder + "/userpatterns";
		String strumpyPatternsDir = filesFolder + "/strumpypatterns";
		// Both folders sit under the app's private files directory, with the user folder passed
		// first and the built-in folder second.
		pr = new PatternRepository(userPatternsDir, strumpyPatternsDir);

		/*
		 * Toggle between user and built-in patterns, clearing the
		 * current selection and reloading the pattern list.
		 */
		ibPatternType.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between user and built-in patterns, updating the icon and its
				// accessibility text; the default branch keeps the type but still clears the
				// selection below.
				switch (currentPatternType) {
				case PatternRepository.USER_PATTERNS:
					ibPatternType
							.setImageResource(R.drawable.ic_launcher_strumpy_pro);
					ibPatternType.setContentDescription(getString(
							R.string.TemplatePatternTypeBuiltIn));
					currentPatternType = PatternRepository.STRUMPY_PATTERNS;
					break;
				case PatternRepository.STRUMPY_PATTERNS:
					ibPatternType
							.setImageResource(R.drawable.ic_user_templates);
					ibPatternType.setContentDescription(getString(
							R.string.TemplatePatternTypeUser));

					currentPatternType = PatternRepository.USER_PATTERNS;
					break;
				default:
					break;
				}
				// cannot select a stale element
				BOK.setEnabled(false);
				// Resetting to -1 makes the next item click enable OK again, and the empty element
				// array clears the element list.
				selectedPatternIdx = -1;
				selectedPatternElements = new StrumElement[0];
				resetPatternList();
				refreshPatternList(selectedPatternElements);
			}
		});

		/* initialise list view */
		patternNames = (ListView) dialogLayout
				.findViewById(R.id.patternnamelist);

		elementTypeView = (ListView) dialogLayout
				.findViewById(R.id.patternelementlist);

		selectedPatternIdx = -1;
		patternNames.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {

				// Show the chosen pattern's name, its elements, and preview it.
				String patternName = ((TextView) view).getText()
						.toString();
				// The row text is both the dialog title and the key passed to the repository, so
				// list rows must show names exactly as the repository returns them.
				alertDialog.setTitle(patternName);
				// Enable OK on the first selection
				if (selectedPatternIdx == -1) {
					BOK.setEnabled(true);
				} else {
					patternNames.getFirstVisiblePosition();
					patternNames.getLastVisiblePosition();
				}
				selectedPatternIdx = position;
				// Elements and handler are looked up by name in the current pattern type, so a
				// toggle between taps changes which folder is searched.
				selectedPatternElements = pr.getPatternElements(patternName, currentPatternType);
				refreshPatternList(selectedPatternElements);
				StrumpyHandler h = pr.getPatternHandler(patternName, currentPatternType);
				playPattern(h);
			}
		});

		// initialise pattern list view
		resetPatternList();

		alertDialog = builder.create();
		return alertDialog;
	}

	// Override the Fragment.onAttach() method to instantiate the
	// SelectPatternDialogListener
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the SelectPatternDialogListener so we can send events to the
			// host
			mListener = (SelectPatternDialogListener) context;
		} catch (ClassCastException e) {
			// The context doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString()
					+ " must implement SelectPatternDialogListener");
		}
	}

	private void resetPatternList() {
		// Rebuilds the name adapter from scratch for the current pattern type; it is called at
		// creation and after each toggle.
		String[] patternNamesList = pr.getPatternNames(currentPatternType);
		patternNames.setAdapter(new ArrayAdapter<String>(this.getContext(),
				R.layout.patternnamelistviewitem, R.id.textItem,
				patternNamesList));
		patternNames.invalidate();
		// For accessibility, add a prefix for pattern names
		for (int i = 0; i < patternNamesList.length; i++) {
			// Each row is built through the adapter so its TextView can be given a content
			// description that prefixes the pattern name.
			TextView t = (TextView) patternNames.getAdapter().getView(i, null, patternNames);
			t.setContentDescription("@string/PatternListItemPrefix " + t.getText());
		}

	}

	/*
	 * Refresh list of elements
	 */
	private void refreshPatternList(StrumElement[] selectedPatternElements) {

		// The array is copied into an ArrayList because the adapter takes a list; an empty array
		// gives an empty list and clears the element view.
		ArrayList<StrumElement> ob = new ArrayList<StrumElement>(
				Arrays.asList(selectedPatternElements));
		PatternListAdapter adapter = new PatternListAdapter(getContext(),
				R.layout.patternelmlistview, ob);
		this.elementTypeView.setAdapter(adapter);
		this.elementTypeView.invalidate();
	}

	/**
	 * Uses track 0 and its strum part 0 of the pattern's handler. Unless raw preview is on, it
	 * first copies the caller's strum and track settings into them, then writes the result to a
	 * MIDI file and plays it.
	 */
	private void playPattern(StrumpyHandler handler) {
		StrumpyTrack t = handler.getTrackAtIndex(0);
		StrumpyTrack ct = sh.getCurrentStrumpyTrack();
		// Both cancel modes are forced on first; in the non-raw branch they are overwritten from
		// the current track, so they stay on only for raw previews or when the caller's part has
		// no notes.
		t.setPrimaryInstrumentCancelEnhMode(true);
		t.setSecondaryInstrumentCancelEnhMode(true);

		StrumPart s = t.getStrumparts().get(0);
		// Both conditions are needed: the user must not want raw previews, and the caller's strum
		// part must have notes to lend; otherwise the pattern plays its own notes and settings.
		if (!previewPatternsRaw && strumPart.areNotesSet()) {
			s.setNormalizedChordNotes(strumPart.getNormalizedChordNotes());
			s.setMinimumStrumDelayPercent(strumPart
					.getMinimumStrumDelayPercent());
			s.setMaximumStrumDelayPercent(strumPart
					.getMaximumStrumDelayPercent());
			s.setMinimumStrumVelocity(strumPart.getMinimumStrumVelocity());
			s.setMaximumStrumVelocity(strumPart.getMaximumStrumVelocity());
			s.setStrumVelocityType(strumPart.getStrumVelocityType());

			// tempo
			handler.setTempo(sh.getTempo());

			// track:
			t.setDualInstrument(ct.isDualInstrument());
			// Instrument, name, pan, volume, channels and second-instrument settings all come from
			// the handler's current track, so the preview sounds like the track being edited.
			t.setMidiInstrument(ct.getMidiInstrument());
			t.setName(ct.getName());
			t.setPan(ct.getPan());
			t.setVol(ct.getVol());
			t.setPrimaryMidiChannel(ct.getPrimaryMidiChannel());
			t.setSecondInstrumentDelay(ct.getSecondInstrumentDelay());
			t.setSecondInstrumentPan(ct.getSecondInstrumentPan());
			t.setSecondInstrumentVol(ct.getSecondInstrumentVol());
			t.setSecondMidiInstrument(ct.getSecondMidiInstrument());
			t.setSecondaryMidiChannel(ct.getSecondaryMidiChannel());
			t.setPrimaryInstrumentCancelEnhMode(ct
					.isPrimaryInstrumentCancelEnhMode());
			t.setSecondaryInstrumentCancelEnhMode(ct
					.isSecondaryInstrumentCancelEnhMode());

		}

		// kill any earlier player
		if (mfr != null && mfr.isPlaying())
			mfr.releaseMediaPlayer();
		// Each preview overwrites the same private file, pattern.mid, so only one preview file
		// exists at a time.
		try {
			FileOutputStream fos = getContext().openFileOutput("pattern.mid",
					Context.MODE_PRIVATE);

			// set as twelve string if required
			handler.saveAsMidiFile(fos, sh.isAsTwelveString(), false, false);
			// The stream is closed before the runner is built so the file is complete when
			// playback reads it.
			fos.close();

			// The path is rebuilt from getFilesDir because openFileOutput writes into that folder.
			File f = new File(getContext().getFilesDir(), "pattern.mid");
			String picked = f.getAbsolutePath();

			// Playback runs on its own thread so the dialog stays responsive, and the runner is
			// kept in mfr for release on the next preview.
			mfr = new MidiFileRunner(picked, null, null);
			new Thread(mfr).start();
		} catch (Exception e) {
		}
	}

	/**
	 * OK is only enabled after a tap, so during the OK callback this holds the elements of the
	 * last tapped pattern.
	 */
	public StrumElement[] getSelectedPatternElements() {
		return selectedPatternElements;
	}

	public void setMidiFileRunner(MidiFileRunner mfr) {
		this.mfr = mfr;
	}
}
