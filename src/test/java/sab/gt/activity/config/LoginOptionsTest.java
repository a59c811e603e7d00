package sab.gt.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Login options: the server ("FARM") setting a person points the app at another server with. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class LoginOptionsTest {

    @Test
    public void farmTakesNameAtHostPortCompletesADashedNameAndRefusesOtherText() {
        LoginOptionsActivity activity = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        PreferenceFragmentCompat options = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) options = (PreferenceFragmentCompat) f;
        }
        assertNotNull("no login options shown", options);
        EditTextPreference farm = options.findPreference("FARM");
        assertNotNull("no FARM setting", farm);

        assertTrue(farm.callChangeListener("iserver@127.0.0.1:7778"));
        assertTrue(farm.callChangeListener("iserver"));
        assertTrue("clearing the setting is allowed", farm.callChangeListener(""));
        assertFalse(farm.callChangeListener("iserver@127.0.0.1:port"));
        assertFalse(farm.callChangeListener("two words"));

        assertFalse("a dashed name alone is completed, not taken as typed", farm.callChangeListener("qa-7"));
        assertEquals("qa-7@qa1.farm.example:4000", farm.getText());
    }
}
