/*
 * Tests the wallpaper's settings screen beside a WallpaperHost that runs the wallpaper, opening
 * the screen through the settings activity that the wallpaper's service metadata names. Before
 * each test it records, from the freshly started service, every field whose name starts with the
 * lowercase "pref_" as the defaults, then opens the screen and keeps its list view and shared
 * preferences. Tests find rows by key, click them through the list, idle the main looper and take
 * the latest dialog. After a stored change they run the looper 40 ms and read the wallpaper's
 * field of the same name by reflection to see that the value reached it.
 */
package com.brivetro.clockscreenfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen as the wallpaper picker opens it, beside a running wallpaper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class)
public class ClassicWatchRSettingsTest {
    /**
     * Hosted with no extra rows; only its service's fields are read here, never its pixels.
     */
    private WallpaperHost wallpaper;
    private ClassicWatchRSettings settings;
    private ListView list;
    private SharedPreferences prefs;
    /** What the wallpaper holds before the screen first opens: the defaults it uses. */
    private final Map<String, Object> defaults = new HashMap<>();

    @Before
    public void open() throws Exception {
        // Zero extra rows makes the surface exactly the display's size.
        wallpaper = new WallpaperHost(0);
        // Read before the screen opens, so these are the values the wallpaper starts with and not
        // ones the screen has written; the uppercase static PREF_ key constants fail the
        // case-sensitive prefix test.
        for (Field f : ClassicWatchR.class.getDeclaredFields()) {
            if (f.getName().startsWith("pref_")) {
                defaults.put(f.getName(), f.get(wallpaper.service));
            }
        }
        // Resolves the settings activity from the service's metadata, as the picker's Settings
        // button does.
        settings = WallpaperHost.openSettings(RuntimeEnvironment.getApplication());
        list = settings.getListView();
        prefs = settings.getPreferenceManager().getSharedPreferences();
    }

    /** Clicks the settings row of this key and returns the dialog it opens. */
    private Dialog click(String key) {
        // A row is matched by its preference key; performItemClick needs the row's view, so the
        // adapter builds one.
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                // Idling lets the click's work and the dialog's showing finish before the dialog
                // is looked up.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                // For a row that opens no dialog, such as a checkbox, this is whatever dialog was
                // shown last, or null; callers of such rows ignore it.
                return ShadowDialog.getLatestDialog();
            }
        }
        // An unknown key fails the test instead of returning null.
        throw new AssertionError("no row for " + key);
    }

    /**
     * Works only where the preference key is also the field's name, which the tests assume for
     * every key they pass.
     */
    private Object wallpaperField(String key) throws Exception {
        return ClassicWatchR.class.getDeclaredField(key).get(wallpaper.service);
    }

    @Test
    public void screenHasARowForEveryKeyTheWallpaperReadsAndTheAd() throws Exception {
        // Collects the string values of the public static PREF_ constants, the keys the wallpaper
        // reads.
        Set<String> read = new HashSet<>();
        for (Field f : ClassicWatchR.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("PREF_")) {
                read.add((String) f.get(null));
            }
        }
        // Never read: the rating and version keys. Edited in the text dialog: the two texts.
        read.remove(ClassicWatchR.PREF_RATEIT);
        read.remove(ClassicWatchR.PREF_VERSION_CODE);
        read.remove(ClassicWatchR.PREF_TEXT_UP);
        read.remove(ClassicWatchR.PREF_TEXT_DOWN);
        // The two text keys have no rows of their own; the single text-dialog row stands in for
        // both.
        read.add("pref_text_dialog");
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((Preference) list.getAdapter().getItem(i)).getKey());
        }
        // Set equality fails on a missing row and on an extra one alike.
        assertEquals(read, shown);
        assertTrue(settings.findViewById(R.id.adView) instanceof AdView);
        // The ad sits in the same container as the list, not inside it.
        assertSame(list.getParent(), settings.findViewById(R.id.adView).getParent());
    }

    @Test
    public void eachPictureListShowsItsRowsAndStoresTheTappedPosition() throws Exception {
        Set<Class<?>> lists = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Picture lists are ListPreference subclasses; plain ListPreference rows are tested
            // elsewhere.
            if (!(item instanceof ListPreference) || item.getClass() == ListPreference.class) {
                continue;
            }
            lists.add(item.getClass());
            String key = ((Preference) item).getKey();
            // Each subclass exposes its row names in a public "entries" field, read by reflection.
            String[] names = (String[]) item.getClass().getField("entries").get(item);
            int stored = Integer.parseInt(prefs.getString(key, null));

            ListView rows = ((AlertDialog) click(key)).getListView();
            // Every row must be laid out as a child, so child count equals entry count.
            assertEquals(key, names.length, rows.getChildCount());
            for (int row = 0; row < names.length; row++) {
                assertNotNull(key, ((ImageView) rows.getChildAt(row).findViewById(R.id.ivIcon)).getDrawable());
                assertEquals(names[row], ((TextView) rows.getChildAt(row).findViewById(R.id.tvNamesValue)).getText().toString());
                assertEquals(key, row == stored, ((RadioButton) rows.getChildAt(row).findViewById(R.id.rbCheck)).isChecked());
            }
            // Always changes the value: with 5 entries and 2 stored it taps row 4; with 4 stored
            // it taps row 0.
            int choice = stored == names.length - 1 ? 0 : names.length - 1;
            rows.getChildAt(choice).performClick();

            assertFalse(key, ShadowDialog.getLatestDialog().isShowing());
            // The tapped position is stored as a string.
            assertEquals(key, String.valueOf(choice), prefs.getString(key, null));
            WallpaperHost.run(40);
            assertEquals(key, choice, wallpaperField(key));
        }
        // Counts distinct subclasses, not rows.
        assertEquals(11, lists.size());
    }

    @Test
    public void unknownStoredValueChecksNoRowAndAVetoedTapStoresNothing() {
        // "9" matches no row's position, so no radio button is checked.
        prefs.edit().putString(ClassicWatchR.PREF_CASE, "9").commit();
        ListView rows = ((AlertDialog) click(ClassicWatchR.PREF_CASE)).getListView();
        for (int row = 0; row < rows.getChildCount(); row++) {
            assertFalse(((RadioButton) rows.getChildAt(row).findViewById(R.id.rbCheck)).isChecked());
        }

        // A listener returning false vetoes the change; it replaces whichever listener the screen
        // had set.
        settings.findPreference(ClassicWatchR.PREF_CASE).setOnPreferenceChangeListener((p, v) -> false);
        rows.getChildAt(1).performClick();
        // The dialog still closes on a vetoed tap, yet "9" stays stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("9", prefs.getString(ClassicWatchR.PREF_CASE, null));
    }

    @Test
    public void textDialogShowsStoredOrDefaultTextsAndSavesBothOnOk() throws Exception {
        Dialog dialog = click("pref_text_dialog");
        EditText up = dialog.findViewById(R.id.editTextUp);
        EditText down = dialog.findViewById(R.id.editTextDown);
        // With nothing stored, the fields show the title and summary strings.
        assertEquals(settings.getString(R.string.pref_logo_title), up.getText().toString());
        assertEquals(settings.getString(R.string.pref_logo_summury), down.getText().toString());

        up.setText("TWELVE");
        // An empty text is stored as "" rather than left out.
        down.setText("");
        dialog.findViewById(R.id.rlOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("TWELVE", prefs.getString(ClassicWatchR.PREF_TEXT_UP, null));
        assertEquals("", prefs.getString(ClassicWatchR.PREF_TEXT_DOWN, null));
        WallpaperHost.run(40);
        assertEquals("TWELVE", wallpaperField("pref_text_up"));
        assertEquals("", wallpaperField("pref_text_down"));

        // Closing without OK keeps what was stored.
        dialog = click("pref_text_dialog");
        up = dialog.findViewById(R.id.editTextUp);
        assertEquals("TWELVE", up.getText().toString());
        assertEquals("", ((EditText) dialog.findViewById(R.id.editTextDown)).getText().toString());
        up.setText("OTHER");
        // Cancelling discards the edit in the field.
        dialog.cancel();
        assertEquals("TWELVE", prefs.getString(ClassicWatchR.PREF_TEXT_UP, null));
    }

    @Test
    public void checkBoxesAndListsStoreTheWallpapersDefaultsAndChoices() throws Exception {
        // Counts the plain checkbox and plain list rows whose stored values are compared with the
        // wallpaper's defaults.
        int plain = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String key = ((Preference) item).getKey();
            if (item.getClass() == CheckBoxPreference.class) {
                // Exact class tests leave out the picture-list subclasses; the stored values are
                // already there on first opening, so the screen writes the defaults itself.
                assertEquals(key, defaults.get(key), prefs.getBoolean(key, false));
                plain++;
            } else if (item.getClass() == ListPreference.class && !key.equals(ClassicWatchR.PREF_DATE_LANGUAGE)) {
                // The stored string parsed to an int must equal the wallpaper's int default.
                assertEquals(key, defaults.get(key), Integer.parseInt(prefs.getString(key, null)));
                plain++;
            }
        }
        assertEquals(16, plain);
        // The weekday language has no default: it follows the device's language.
        assertFalse(prefs.contains(ClassicWatchR.PREF_DATE_LANGUAGE));

        // A checkbox row toggles on click, so the stored value turns true.
        click(ClassicWatchR.PREF_GLASS_ENABLE);
        assertTrue(prefs.getBoolean(ClassicWatchR.PREF_GLASS_ENABLE, false));
        ListView choices = ((AlertDialog) click(ClassicWatchR.PREF_CLOCK_ALIGN)).getListView();
        // Clicking the third row of the alignment dialog stores "2".
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", prefs.getString(ClassicWatchR.PREF_CLOCK_ALIGN, null));
        WallpaperHost.run(40);
        assertEquals(true, wallpaper.service.pref_glass_enable);
        assertEquals(2, wallpaper.service.pref_clock_align);
    }
}
