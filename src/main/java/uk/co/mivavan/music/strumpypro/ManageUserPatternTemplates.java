/*
 * Shows the names of the user patterns held in a PatternRepository and deletes one pattern, or all
 * of them, after a yes/no confirmation. Every delete attempt, whether it succeeds, fails or
 * throws, ends by rebuilding the list from the repository, so the view shows what is left.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

/**
 * Lists the user patterns saved with "save as pattern" and deletes one or all of them.
 */
public class ManageUserPatternTemplates extends FragmentActivity {

    private static final String TAG = "ManageUserPatterns";
    private PatternRepository pr = null;
    private ListView patternList = null;
    private PatternNameListAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manageuserpatterns);
        // The repository is given a user directory and a built-in directory under the files
        // directory; only USER_PATTERNS is touched here.
        pr = new PatternRepository(getFilesDir() + "/userpatterns", getFilesDir() + "/strumpypatterns");
        patternList = findViewById(R.id.userpatternlist);
        refreshPatternList();

        patternList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped row before the confirmation is shown.
                adapter.setSelectedPos(position);
                // Final so the dialog callback can use the tapped name.
                final String name = adapter.getItem(position);
                confirm(getString(R.string.DeletePatternCheck) + " " + name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A false result and an exception are both only logged; the list is
                            // refreshed either way.
                            if (!pr.delete(name, PatternRepository.USER_PATTERNS))
                                Log.i(TAG, "Pattern " + name + " not deleted");
                        } catch (Exception e) {
                            Log.i(TAG, "Pattern " + name + " not deleted " + e);
                        }
                        refreshPatternList();
                    }
                });
            }
        });

        findViewById(R.id.BDeleteAll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirm(getString(R.string.DeleteAllPatternsCheck), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (!pr.deleteAll(PatternRepository.USER_PATTERNS))
                                Log.i(TAG, "Not every pattern was deleted");
                        } catch (Exception e) {
                            Log.i(TAG, "Patterns not deleted " + e);
                        }
                        refreshPatternList();
                    }
                });
            }
        });
    }

    private void refreshPatternList() {
        // A new adapter is built from the current names each time rather than the old one being
        // updated.
        adapter = new PatternNameListAdapter(this, R.layout.userpatternlistviewitem,
                Arrays.asList(pr.getPatternNames(PatternRepository.USER_PATTERNS)));
        patternList.setAdapter(adapter);
    }

    private void confirm(String message, DialogInterface.OnClickListener onYes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
        builder.setMessage(message);
        builder.setTitle(getString(R.string.TemplatePatternTypeUser));
        builder.setIcon(R.drawable.icon);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.YES), onYes);
        // No has no listener, so it just closes the dialog.
        builder.setNegativeButton(getString(R.string.No), null);
        builder.show();
    }
}
