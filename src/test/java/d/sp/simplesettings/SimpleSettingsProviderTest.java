/*
 * Robolectric tests of the settings provider's static Settings helpers and of UkSettings, run
 * against the real application context. setUp gives the host package a fixed signing certificate
 * before each test, because encrypted values depend on it. The tests store values, then read them
 * back with and without defaults, and check that an encrypted long is not stored as its plain
 * text. They also check that Base36 round-trips byte arrays, including leading zero and negative
 * bytes, and that UkSettings writes where the provider's raw lookup does not see it.
 */
package d.sp.simplesettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.crypto.Base36;
import java.math.BigInteger;

import pirate.UkSettings;

@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Encrypted values are keyed to the package's signing certificate: give the host one.
        PackageInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        // Doing this in @Before means every test, and both the put and the get inside it, see the
        // same certificate.
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
    }

    @Test
    public void plainValuesUpsertAndDefaults() {
        SimpleSettingsProvider.Settings.putValue(context, "name", "first");
        // The second put for the same key replaces the first, so the read returns "second" and not
        // the older value.
        SimpleSettingsProvider.Settings.putValue(context, "name", "second");
        assertEquals("second", SimpleSettingsProvider.Settings.getString(context, "name", null));
        assertEquals("fallback", SimpleSettingsProvider.Settings.getString(context, "missing", "fallback"));

        SimpleSettingsProvider.Settings.putValue(context, "flag", true);
        assertTrue(SimpleSettingsProvider.Settings.getBoolean(context, "flag", false));
        assertFalse(SimpleSettingsProvider.Settings.getBoolean(context, "missing", false));
    }

    @Test
    public void encryptedValuesAreStoredUnreadableAndReadBack() {
        // Passing a Class picks the encrypted put overload, yet getLong still returns 42 while the
        // raw stored text differs from "42".
        SimpleSettingsProvider.Settings.putValue(context, SimpleSettingsProvider.class, "count", 42L);
        assertEquals(42L, SimpleSettingsProvider.Settings.getLong(context, "count", 0L));
        assertNotEquals("42", SimpleSettingsProvider.Settings.getRawValue(context, "count"));
        assertEquals(7L, SimpleSettingsProvider.Settings.getLong(context, "missing", 7L));
    }

    @Test
    public void base36KeepsLeadingSignBytesOfCiphertext() {
        // Each case starts with a byte that a plain BigInteger round trip drops or reinterprets: a
        // leading zero, a leading negative byte, and all zeros.
        for (byte[] data : new byte[][]{{0, 1}, {-1, -128, 5}, {0, 0}})
            assertArrayEquals(data, Base36.decodeBase36(Base36.encodeBase36(data)));
        // Text that the encoder wrote before it kept sign bytes reads as it did.
        assertArrayEquals(new BigInteger("z1", 36).toByteArray(), Base36.decodeBase36("z1"));
    }

    @Test
    public void ukSettingsKeepsItsOwnStore() {
        assertFalse(UkSettings.isPirateMode(context));
        UkSettings.setPirateMode(context, true);
        assertTrue(UkSettings.isPirateMode(context));
        // Pirate mode was set through UkSettings, but the provider holds no raw value under that
        // key, so the two stores are separate.
        assertNull(SimpleSettingsProvider.Settings.getRawValue(context, "security.pirate_mode"));
    }
}
