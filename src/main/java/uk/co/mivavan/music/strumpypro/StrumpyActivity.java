package uk.co.mivavan.music.strumpypro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;

public class StrumpyActivity extends FragmentActivity
{
	// Resources used to find string values etc..
	private Resources res = null; 

	// Logging tag.
	private final String TAG = this.getClass().getSimpleName();

	// Music Player
	private MediaPlayer mediaPlayer = null;

	// Background thread for playing a MIDI file.
	private MidiFileRunner mfr = null;


	// Dialog for creating a new project
	private EditText newProjectDialog_TXProjectName = null;
	private Spinner newProjectDialog_SPTemplate = null;
	private Button newProjectDialog_BOK = null;
	private Button newProjectDialog_BCANC = null;

	// Dialog for renaming the imported project file. It already exists.
	private EditText altDlg_TXProjectName = null;
	private Button altDlg_TXProjectName_BOK = null;
	private Button altDlg_TXProjectName_BCANC = null;
	
	// GUI FIelds
	private boolean refreshSamples = true;
	private boolean previewPatternsRaw = false;
	private boolean livePlayMode = false;
	private Context auc = this;	// Get the context.
	private Dialog dialog = null;
	private Menu optionsMenu = null;
	private ListView lv = null;

	// Preference key values.
	public static final String PREFERENCES_KEY          		= "StrumpyPreferences";
	public static final String PREF_EMAIL_KEY           		= "DefaultEmail";
	public static final String PREF_SAMPLE_REFRESH_KEY 			= "SampleRefresh";
	public static final String PREF_PREVIEW_PATTERN_KEY 		= "PreviewPatternOption";
	public static final String PREF_LIVE_PLAY_MODE 				= "LivePlayMode";
	public static final String PREF_LIVE_PLAY_HOST_ADDR 		= "LivePlayHostAddress";
	public static final String PREF_LIVE_PLAY_PORT      		= "LivePlayPort";
	private SharedPreferences settings 							= null;
	
	// Stores an alternative project name (if existing project is re-imported). Used in case of activity recreation
	private String alternativeProjectName = null;
	
	// Store the file being imported that we want a different project name for...
	private File selectedImportFile = null;
	
	// Project name list.
    String[] filenameList;
    
	// Template file name list.
	String templateFilenameList[] = null;
	
	// Store application folder.
	File appFolder = null;
	
	// Assets folder.
	AssetManager assetManager = null;

	// Strumpy handler for the selected project.
	StrumpyHandler sh = new StrumpyHandler();
	
	// List of all strumpy configuration files.
    File[] configFiles;
    File[] templateFiles;

	// Activity result constants
	private static final int OPEN_PROJECT_FILE_ACTION = 0;
	
    // Mode passed to the locate storage activity.
	public final int LOCATE_STORAGE_ITEM = OPEN_PROJECT_FILE_ACTION;
	
	// Reference to this activity.
	private Activity thisActivity;
	
	// Activity result launcher. Used to bring up external file selection activity.
	private ActivityResultLauncher<Intent> locateStorageLauncher;
	// Activity result launcher. Used to allow external file selection activity.
	private ActivityResultLauncher<Intent> projectFileChooserLauncher;

	// Template spinner selection listener for the new project dialog (no action taken).
	private AdapterView.OnItemSelectedListener newProjectDialog_SpinnerSelListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	
	/**
   	 * This method called when application loads.
   	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Initialize the activity
		thisActivity = this;
		
		// Launchers must be registered before the activity reaches STARTED. That is why both are
		// created here, in onCreate, and not where they are launched.
		locateStorageLauncher = registerForActivityResult
		(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() 
				{
					@Override
					public void onActivityResult(ActivityResult result) 
					{
						if(result.getResultCode() == Activity.RESULT_OK)
						{	// Check the file selected.
							Bundle b = result.getData().getExtras();
							// Replaces the current handler with the one returned by
							// LocateStorageActivity, before the file is checked.
							sh = (StrumpyHandler)(b.getParcelable("strumpyHandler"));
							File fileBefore = (File)(b.getSerializable("selectedfile"));
							// The extension check ignores case, so "tune.sey" and "TUNE.SEY" are
							// both accepted. Anything else only gets an alert and is not imported.
							if (!fileBefore.getName().toUpperCase().endsWith(".SEY"))
							{	// Notify user if wrong extension for input file.
				       			AlertDialog alertDialog = new AlertDialog.Builder(StrumpyActivity.this).create();
				       			alertDialog.setMessage(getString(R.string.BadProjFileExtension));
				       			alertDialog.show();
							}
							else
							{	// Handle import of Strumpy Project file.
								handleProjectFileImport(fileBefore);
							}
						}
					}
				}
		);
		
		
		
		projectFileChooserLauncher = registerForActivityResult
		(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() 
				{
					@Override
					public void onActivityResult(ActivityResult result) 
					{
						if(result.getResultCode() == Activity.RESULT_OK)
						{
							Uri uri = result.getData().getData();         
							handleProjectFileImport(uri);	// Manage import of the selected file
						}
					}
				}
		);


		// Restores the pending import state saved in onSaveInstanceState. The keys must match the
		// ones written there.
		if (savedInstanceState != null)
		{	// Re-instate it if it was created previously.
			alternativeProjectName = savedInstanceState.getString("altProjectName");
			selectedImportFile = (File)savedInstanceState.getSerializable("selectedImportFile");
		}
		// Set the view to the Main Activity
		setContentView(R.layout.main);

		assetManager = getAssets();	// Initialize the asset manager.

		// Get preferences
		settings = getSharedPreferences(StrumpyActivity.PREFERENCES_KEY, MODE_PRIVATE);
		// Preferences are stored as the strings "true" or "false", not as booleans. A missing key
		// defaults to refreshing samples; the other two options default to off.
		if (settings.getString(PREF_SAMPLE_REFRESH_KEY, "true").equalsIgnoreCase("true") == true)
		{	// true; Refresh samples
			refreshSamples = true;
		}
		else
		{	// false; Don't refresh sample every time program is restarted.
			refreshSamples = false;
		}
		if (settings.getString(PREF_PREVIEW_PATTERN_KEY, "false").equalsIgnoreCase("true") == true)
		{	// Preview template patterns in raw midi format only.
			previewPatternsRaw = true;
		}
		else
		{	// Preview template patterns in formatted midi format only.
			previewPatternsRaw = false;
		}
		if (settings.getString(PREF_LIVE_PLAY_MODE, "false").equalsIgnoreCase("true") == true)
		{	// Live Play Mode Enabled
			livePlayMode = true;
		}
		else
		{	// Live Play Mode Disabled
			livePlayMode = false;
		}
		
		// Patterns are reinstalled on every create. Samples are only reinstalled when the refresh
		// option is on.
		installStrumpyPatterns();
		
		if (refreshSamples == true)
		{	// Install the sample files provided in the assets folder.
			installSamples();
		}

		// Get a list of the configuration files.
		filenameList = getConfigFiles();

    	// Get reference
       	lv = (ListView) findViewById(android.R.id.list);

        // Register a callback to be invoked when an item in this AdapterView
        // has been clicked.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            // onItemClick method is called when user clicks on item in list
            public void onItemClick(AdapterView<?> a, View v, int p, long id) 
            {
            	// Refresh the config file list to find out which project we've selected.
				filenameList = getConfigFiles();
				// Get the project file name
				File dashboardFile = configFiles[p];		

				// Open the track list for the selected project.
				sh = new StrumpyHandler();
				launchMainApp(dashboardFile);
            }
        });

        // Associates context menu with list view
        registerForContextMenu(lv);

        // Create an adapter to describe how the items are displayed.
        // In this case the adapter creates the views used by the ListView.

        // ArrayAdapter is given our current context, the id of the layout used to create the views,
        // the id of the TextView in the layout that shows the text for the item,
        // and our array with all the data.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.projectlistviewitem, R.id.textItem, filenameList);

        // Set the entire adapter on the ListView.
        lv.setAdapter(aa);

		// Show the new project dialog.
		Button BNewProject = (Button)findViewById(R.id.BNewProject);
		BNewProject.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				NewProjectDialogFragment npd = NewProjectDialogFragment.newInstance();
				npd.show(getSupportFragmentManager(), "NewProjectDialog");
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("altProjectName", alternativeProjectName);
		outState.putSerializable("selectedImportFile", selectedImportFile);
		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Handle UI when we return to this activity
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Rebuilds the project list each time the activity returns, so projects added or removed
		// elsewhere show up. This also runs straight after onCreate.
		filenameList = getConfigFiles();
		// Create an adapter to describe how the items are displayed.
        // In this case the adapter creates the views used by the ListView.
        // ArrayAdapter is given our current context, the id of the layout used to create the views,
        // the id of the TextView in the layout that shows the text for the item,
        // and our array with all the data.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.projectlistviewitem, R.id.textItem, filenameList);
        lv.setAdapter(aa);
	}

	/**
	 * @return the template file names in the assets folder, or null if they cannot be read.
	 */
	private String[] getTemplateList()
	{
		String templateFilenameList[] = null;
		try
		{	// Read file templates out of assets folder.
			templateFilenameList = assetManager.list("templates");	
		}
		catch (Exception e)
		{
		}
		return templateFilenameList;
	}
	
	/**
	 * @return the sorted project names (configuration file names without extension).
	 */
	private String[] getConfigFiles()
	{
		// Get a list of the configuration files.
		appFolder = getFilesDir();
		configFiles = appFolder.listFiles(
			new FilenameFilter() 
			{
				public boolean accept(File dir, String name) 
				{
					// The match is case-sensitive, so a file named "song.XML" is never listed as a
					// project.
					return name.endsWith(".xml");
				}
			}
		);
		// File sorting compares full pathnames. The names shown keep this order, which is not
		// the order of the names sorted as strings ("My Song 2.xml" sorts before "My Song.xml"):
		// the click and context menu handlers index configFiles by list position.
		Arrays.sort(configFiles);

		String[] projectNames = new String[configFiles.length];
		for (int i = 0; i < configFiles.length; i++) 
		{
			File f = configFiles[i];
			String fileName = f.getName();
			// The filter guarantees a ".xml" suffix, so lastIndexOf never returns -1 here. Only
			// the last extension is stripped: "song.v2.xml" becomes "song.v2".
			projectNames[i] = fileName.substring(0, fileName.lastIndexOf("."));
		}
		return projectNames;
	}
	
	/**
	 * Do copies of samples, MP3 files to local resource area.
	 */
	private void installSamples()
	{
		try
		{	// Read file samples out of assets folder and install them in the filesystem.
			String filenameList[] = assetManager.list("samples");
			for (int i = 0; i < filenameList.length; i++)
			{
				String filename = filenameList[i];
				// Samples are written to the root of the files folder, the same folder
				// getConfigFiles() scans. Only names ending in ".xml" show up as projects.
				File outFile = new File(getFilesDir(), filename);
				FileUtilities.copy(assetManager, "samples/"+filename, outFile);
			}
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Install the default patterns from the assets folder.
	 */
	private void installStrumpyPatterns()
	{
		try
		{	// Build strumpypatterns directory (if need be) and put default patterns there.
			String filenameList[] = assetManager.list("patterns");
			File strumpyPatternsDir =  new File(getFilesDir().getAbsolutePath() + "/strumpypatterns");
			if (strumpyPatternsDir.exists() == false)
			{
				strumpyPatternsDir.mkdir();
			}
			else
			{	// Remove any existing patterns in the files area that may be here.
				// Everything already in strumpypatterns is deleted first. Any file there that is
				// not in assets/patterns is lost on each launch. delete() does not remove a
				// subdirectory that still has content.
				File file[] = strumpyPatternsDir.listFiles();
				for (int i=0; i < file.length; i++)
				{
					file[i].delete();
				}
			}

			for (int i = 0; i < filenameList.length; i++)
			{
				String filename = filenameList[i];
				File outFile = new File(strumpyPatternsDir, filename);
				FileUtilities.copy(assetManager, "patterns/"+filename, outFile);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * When user has long pressed a project name in the list.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Set the title
		menu.setHeaderTitle(filenameList[info.position]);
	}
	
	/**
     * User has selected an option from the project context menu.
     */	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) 
		{
			case R.id.delproj:
			{	// Delete project
				// Passes the file and the display name at the same position, so the confirm dialog
				// names the project being deleted.
				deleteProject(configFiles[info.position], filenameList[info.position]); 
				return true;
			}
			default:
			{
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	private void deleteProject(final File fileName, String name)
	{
		// A final local copy is needed because the anonymous click listener below uses it.
		final ListView lv = (ListView) findViewById(android.R.id.list);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(auc, android.R.style.Theme_Dialog));
		builder.setMessage(getString(R.string.DeleteProjectCheck) + " " + name);
		builder.setTitle(getString(R.string.DeleteProjectDlgTitle));
		builder.setIcon(R.drawable.icon);
		builder.setCancelable(true);

		builder.setPositiveButton(getString(R.string.YES),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Remove the configuration file.
						fileName.delete();
						
						// Get a list of the configuration files.
						filenameList = getConfigFiles();
				       	ArrayAdapter<String> aa = (ArrayAdapter<String>)lv.getAdapter();
				       	aa = new ArrayAdapter<String>(auc, R.layout.projectlistviewitem, R.id.textItem, filenameList);
				       	lv.setAdapter(aa);
				       	lv.invalidate();
					}
				});

		builder.setNegativeButton(getString(R.string.No),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which)
			{
				// Do nothing
			}
		});
		builder.show();
	}
	
	/**
	 * Load the selected project and open its track list.
	 */
	private void launchMainApp(File dashboardFile)
	{
		Bundle bundle = new Bundle();
		// Load the XML configuration file and pass to main activity.
		bundle.putString("configFile", dashboardFile.getName());

		try
		{	// Load the project configuration into the handler.
			// openFileInput takes a bare name and resolves it inside getFilesDir(), which is where
			// dashboardFile came from.
			FileInputStream inputstream = this.openFileInput(dashboardFile.getName());
			sh.loadConfigFile(inputstream, null);
			inputstream.close();
		}
		catch (Exception e)
		{
			// A load failure is only logged. The track list still opens with the handler in
			// whatever state loading left it.
			Log.i(TAG, "Failed to load Strumpy Handler: " + e.toString());
		}

		// Pass the loaded handler on.
		bundle.putParcelable("strumpyHandler", sh);

		// Manage tracklist.
		Intent manageTrackList = new Intent(this, ManageTrackListActivity.class);
		manageTrackList.putExtras(bundle);
		this.startActivity(manageTrackList);
	}

	/**
   	 * This method creates the preferences menu and sets the default
   	 * values of the menu upon load of the activity. This method will be called
   	 * once, the first time the user presses the menu button.
   	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		optionsMenu = menu;
	 	MenuInflater inflater = getMenuInflater();
	 	inflater.inflate(R.menu.strumpymenu, menu);
	 	MenuItem item = menu.findItem(R.id.refreshsampleoption);
	 	// Each title offers the opposite of the current state, meaning the action the next tap
	 	// performs. The toggle cases below keep this pairing.
	 	if (refreshSamples == true)
	 	{
	 		item.setTitle(getString(R.string.MISetNoRefreshSamples));
	 		item.setTitleCondensed(getString(R.string.MISetNoRefreshSamples));
	 	}
	 	else
	 	{
	 		item.setTitle(getString(R.string.MISetRefreshSamples));
	 		item.setTitleCondensed(getString(R.string.MISetRefreshSamples));
	 	}
	 	MenuItem templatePreviewMenuItem = menu.findItem(R.id.templatepreviewoption);
	 	if (previewPatternsRaw == true)
	 	{
	 		templatePreviewMenuItem.setTitle(getString(R.string.MISetNoPreviewPatternsRaw));
	 		templatePreviewMenuItem.setTitleCondensed(getString(R.string.MISetNoPreviewPatternsRaw));
	 	}
	 	else
	 	{
	 		templatePreviewMenuItem.setTitle(getString(R.string.MISetPreviewPatternsRaw));
	 		templatePreviewMenuItem.setTitleCondensed(getString(R.string.MISetPreviewPatternsRaw));
	 	}
	 	MenuItem livePlayModeMenuItem = menu.findItem(R.id.liveplaymode);
	 	if (livePlayMode == true)
	 	{
	 		livePlayModeMenuItem.setTitle(getString(R.string.MISetNoLivePlayMode));
	 		livePlayModeMenuItem.setTitleCondensed(getString(R.string.MISetNoLivePlayMode));
	 	}
	 	else
	 	{
	 		livePlayModeMenuItem.setTitle(getString(R.string.MISetLivePlayMode));
	 		livePlayModeMenuItem.setTitleCondensed(getString(R.string.MISetLivePlayMode));
	 	}
	 	return true;
	}
   
    /**
   	 * This method is called whenever an item from the menu is clicked.
   	 * @param item - item.
   	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case R.id.about:
			{	// Set the about menu
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.dlg_about, null);
				((TextView)textEntryView.findViewById(R.id.aboutTitle)).setText(getString(R.string.AboutTitle));
				TextView versionCode = (TextView)textEntryView.findViewById(R.id.aboutVersion);
				PackageManager manager = this.getPackageManager();
				String vCode = "";
				try 
				{
					PackageInfo info;
					// API 33 added the PackageInfoFlags overload and deprecated the int-flag one.
					// Older devices must keep the int form.
					if (Build.VERSION.SDK_INT >= 33)
					{
						info = manager.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
					}
					else
					{
						info = manager.getPackageInfo(getPackageName(), 0);
					}
					vCode = getString(R.string.AboutVersionTxt) + info.versionName;
				}
				catch(Exception e)
				{
				}
				versionCode.setText(vCode);
				((TextView)textEntryView.findViewById(R.id.emailContact)).setText(getString(R.string.AboutEmailContact));
				AlertDialog alertDialog = new AlertDialog.Builder(this).setView(textEntryView).create();
				alertDialog.show();
				
				return true;
			}			
			case R.id.refreshsampleoption:
			{	// Refresh sample option.
				String refreshSamplesState = "";
				if (refreshSamples == true)
				{	// No refresh samples
					refreshSamples = false;
					refreshSamplesState = getString(R.string.MISetRefreshSamples);
					item.setTitle(refreshSamplesState);
					item.setTitleCondensed(refreshSamplesState);
				}
				else
				{	// Refresh samples.
					refreshSamples = true;
					refreshSamplesState = getString(R.string.MISetNoRefreshSamples);
					item.setTitle(refreshSamplesState);
					item.setTitleCondensed(refreshSamplesState);
				}
				SharedPreferences.Editor editor = getSharedPreferences(StrumpyActivity.PREFERENCES_KEY, MODE_PRIVATE).edit();
				// Boolean.toString gives "true" or "false", which onCreate reads back with
				// equalsIgnoreCase. The new value only affects sample installation on the next
				// create.
				editor.putString(PREF_SAMPLE_REFRESH_KEY, Boolean.toString(refreshSamples));
				// commit() writes synchronously, so the value is on disk before this returns.
				editor.commit();
				return true;
			}
			case R.id.templatepreviewoption:
			{
				String templatePreviewState = "";
				// Template Pattern Preview option.
				if (previewPatternsRaw == true)
				{	// Not raw MIDI preview
					previewPatternsRaw = false;
					templatePreviewState = getString(R.string.MISetPreviewPatternsRaw);
					item.setTitle(templatePreviewState);
					item.setTitleCondensed(templatePreviewState);
				}
				else
				{	// Raw MIDI preview
					previewPatternsRaw = true;
					templatePreviewState = getString(R.string.MISetNoPreviewPatternsRaw);
					item.setTitle(templatePreviewState);
					item.setTitleCondensed(templatePreviewState);
				}
				SharedPreferences.Editor editor = getSharedPreferences(StrumpyActivity.PREFERENCES_KEY, MODE_PRIVATE).edit();
				editor.putString(PREF_PREVIEW_PATTERN_KEY, Boolean.toString(previewPatternsRaw));
				editor.commit();
				return true;
			}
			case R.id.importproject:
			{	// Import a project file selected by the user.
				// Q is API 29. From there on the system picker is used and returns a content Uri.
				// Older devices use LocateStorageActivity, which returns a File.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{	// Use the system document picker
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					// Every type is offered. Unlike the pre-29 path, this route does not check the
					// ".sey" extension.
					intent.setType("*/*");
					// Launch the operation to request a file be opened/selected. Result goes to the file handler once returned.
					try
					{
						projectFileChooserLauncher.launch(intent);
					}
					catch(ActivityNotFoundException ex)
					{
						// Present user with warning of error
						AlertDialog alertDialog = new AlertDialog.Builder(this).create();
						alertDialog.setTitle(R.string.ExternalApplicationDelectionTitle);
						alertDialog.setMessage(getString(R.string.IntentActivityNotFound));
						alertDialog.show();
					}
				}
				else
				{
					// Use our own file chooser
					launchLocateStorageActivity();	
				}
				return true;
			}
			case R.id.setemailaddress:
			{	// Let the user edit the default email address.
				SharedPreferences settings = this.getSharedPreferences(StrumpyActivity.PREFERENCES_KEY, MODE_PRIVATE);
				// With nothing saved, the field is prefilled with the prompt text. Pressing OK
				// unchanged would store that text.
				String savedEmail = settings.getString(StrumpyActivity.PREF_EMAIL_KEY, this.getString(R.string.EnterEmailAddressPrompt));

				// ---Edit email address popup---
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.edit_email_alert_layout, null);
				dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.BTNEditEmailTitle)
				.setView(textEntryView)
				.setNegativeButton(R.string.BTNEditEmailCancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// User clicked cancel, nothing to do
					}
				})
				.setPositiveButton(R.string.BTNEditEmailOk, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						/* User clicked OK so save the address */
						EditText edittext = (EditText)((Dialog)dialog).findViewById(R.id.editemailtxt);
						String emailAddress  =  edittext.getText().toString();
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(StrumpyActivity.PREF_EMAIL_KEY, emailAddress);
						editor.commit();
					}
				})
				.create();
				dialog.show();
				((EditText)dialog.findViewById(R.id.editemailtxt)).setText(savedEmail);
				return true;
			}
			case R.id.manageuserpatterns:
			{	// Manage user patterns.
				Bundle bundle = new Bundle();
				Intent manageUserPatterns = new Intent(this, ManageUserPatternTemplates.class);
				manageUserPatterns.putExtras(bundle);
				this.startActivity(manageUserPatterns);
				return true;
			}
			case R.id.configureliveplaymode:
			{	// Host address and port used for live play.
				// Final so the positive button listener can read it. It shadows the settings
				// field.
				final SharedPreferences settings = this.getSharedPreferences(StrumpyActivity.PREFERENCES_KEY, MODE_PRIVATE);
				String savedHost = settings.getString(PREF_LIVE_PLAY_HOST_ADDR, this.getString(R.string.EnterHostAddressPrompt));
				String savedPort = settings.getString(PREF_LIVE_PLAY_PORT, this.getString(R.string.EnterPortAddressPrompt));

				// ---Edit live play host popup---
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.configure_live_play, null);
				dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.BTNEditConfigureLivePlayTitle)
				.setView(textEntryView)
				.setNegativeButton(R.string.BTNEditClpCancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// User clicked cancel, nothing to do
					}
				})
				.setPositiveButton(R.string.BTNEditcClpOk, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						/* User clicked OK so save host and port */
						Dialog alertDialog = (Dialog)dialog;
						EditText editHost = (EditText)alertDialog.findViewById(R.id.edithostaddr);
						EditText editPort = (EditText)alertDialog.findViewById(R.id.editport);
						
						String hostAddress  =  editHost.getText().toString();
						String port  =  editPort.getText().toString();
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(StrumpyActivity.PREF_LIVE_PLAY_HOST_ADDR, hostAddress);
						editor.putString(StrumpyActivity.PREF_LIVE_PLAY_PORT, port);
						editor.commit();
					}
				})
				.create();
				dialog.show();
				((EditText)dialog.findViewById(R.id.edithostaddr)).setText(savedHost);
				((EditText)dialog.findViewById(R.id.editport)).setText(savedPort);
				return true;
			}
			case R.id.liveplaymode:	
			{	// Live Play Mode option.
				String livePlayModeState = "";
				if (livePlayMode == true)
				{	// Disable Live Play Mode
					livePlayMode = false;
					livePlayModeState = getString(R.string.MISetLivePlayMode);
					item.setTitle(livePlayModeState);
					item.setTitleCondensed(livePlayModeState);
				}
				else
				{	// Enable Live Play Mode
					livePlayMode = true;
					livePlayModeState = getString(R.string.MISetNoLivePlayMode);
					item.setTitle(livePlayModeState);
					item.setTitleCondensed(livePlayModeState);
				}
				SharedPreferences.Editor editor = getSharedPreferences(StrumpyActivity.PREFERENCES_KEY, MODE_PRIVATE).edit();
				editor.putString(PREF_LIVE_PLAY_MODE, Boolean.toString(livePlayMode));
				editor.commit();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}


	
	/**
	 * Launch our own file chooser to select a project file from external storage.
	 */
	private void launchLocateStorageActivity()
	{
		if (AndroidHelper.isExternalStorageAvailable() == false)
		{	// No external memory, cannot proceed.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.ALRTExStorNA));
			alertDialog.show();
		}
		else
		{
			// Existing activity.
			Bundle bundle = new Bundle();
			// LOCATE_STORAGE_ITEM equals OPEN_PROJECT_FILE_ACTION (0). It tells
			// LocateStorageActivity what it is choosing for.
			bundle.putInt("mode", LOCATE_STORAGE_ITEM);
			Intent locateStorageIntent = new Intent(this, LocateStorageActivity.class);
			locateStorageIntent.putExtras(bundle);
			locateStorageLauncher.launch(locateStorageIntent);
		}
	}
	
	/**
	 * Results are handled by the activity result launchers; this only defers to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Results from both pickers arrive through the launchers registered in onCreate, not
		// through this method.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void handleProjectFileImport(Uri uri)
	{
		try
		{
			// Get File Descriptor and InputStream with which to read from.
			ParcelFileDescriptor parcelFileDescriptor = 
					thisActivity.getContentResolver().openFileDescriptor(uri, "r");		
			
			String displayName;
			Cursor returnCursor = 
			getContentResolver().query(uri, null, null, null, null);
			// Only the first row is read. If the provider has no DISPLAY_NAME column,
			// getColumnIndexOrThrow throws and the import is reported as failed.
			returnCursor.moveToFirst();
			int nameIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
			displayName = returnCursor.getString(nameIndex);
			returnCursor.close();

			// Build file names.
			String displayPrefix = displayName.substring(0, displayName.lastIndexOf(".")); 
			// Build file details
			String configFileName = displayPrefix + ".xml";
			
			// AutoCloseInputStream is a FileInputStream, which matches doImport, and closing it
			// also closes the descriptor. getStatSize() returns -1 when the size is unknown.
			doImport(new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor),
					parcelFileDescriptor.getStatSize(), configFileName);
		}
		catch(Exception e)
		{	// Failed to copy file over.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.ImportOperationFailed) + e.toString());
			alertDialog.show();
		}
	}
	
	
	/**
	 *  Handle the import of a Strumpy project file (sey)
	 *  Used before API 29, with our own file chooser.
	 */
	private void handleProjectFileImport(File fileBefore)
	{
		// Get name of input external storage file.
		String fName = fileBefore.getName();

		// Build file names.
		String displayPrefix = fName.substring(0, fName.lastIndexOf(".")); 
		// Build file details
		String configFileName = displayPrefix + ".xml";			
		long size = fileBefore.length();
		try
		{
			// The stream is opened inside the try, so a missing or unreadable file shows the
			// failure alert.
			doImport(new FileInputStream(fileBefore), size, configFileName);
		}
		catch(Exception e)
		{	// Failed to copy file over.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.ImportOperationFailed) + e.toString());
			alertDialog.show();
		}
		
	}

	/**
	 * Import the original or an alternate file name.
	 * @param configFIS stream of the project file being imported
	 * @param externalFileSize size of the project file being imported
	 * @param configFileName target configuration file name
	 * @throws Exception 
	 */
	private void doImport(FileInputStream configFIS, long externalFileSize, String configFileName) throws Exception
	{
		File configFile = new File(getFilesDir(), configFileName);
		// An existing project of that name is never overwritten here. The still-open stream and
		// size are handed to the dialog fragment, and this method does not close the stream.
		if (configFile.exists() == true)
		{	// Project name already in use; let the user deal with it in a dialog.
			// Cleared so that a name chosen for an earlier clash is not reused for this one.
			alternativeProjectName = null;
			ProjectNameInUseDialogFragment pniduf = ProjectNameInUseDialogFragment.newInstance(configFIS, externalFileSize, lv);
			pniduf.show(getSupportFragmentManager(), "ProjectNameInUseDialog");
		}
		else
		{	// Reached target, we can safely write the file.
			// Only reached when the target file does not exist, so MODE_PRIVATE creates a new
			// private file in getFilesDir().
			FileOutputStream configFOS = openFileOutput(configFileName, MODE_PRIVATE);
			try
			{
				StrumpyHandler.importConfigFile(configFIS, externalFileSize, configFOS);
			}
			catch (Exception e)
			{	// A refused file leaves no empty project behind.
				configFOS.close();
				configFile.delete();
				throw e;
			}
			// Re-build file list and re-write listview array.
			filenameList = getConfigFiles();
	       	ListView lv = (ListView) findViewById(android.R.id.list);
	       	ArrayAdapter<String> aa = (ArrayAdapter<String>)lv.getAdapter();
	       	aa = new ArrayAdapter<String>(auc, R.layout.projectlistviewitem, R.id.textItem, filenameList);
	       	lv.setAdapter(aa);
	       	lv.invalidate();
		}		
	}
}
