/*
 * Declares an Activity with no members, so it keeps Activity's default behaviour unchanged.
 */
package uk.co.mivavan.music.strumpypro;

import android.app.Activity;

public class ShowSettingsActivity extends Activity
{
}
