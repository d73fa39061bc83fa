/*
 * Key-value settings store kept in one table of a content provider, with static helpers that read
 * and write rows through the ContentResolver. On first creation the provider inserts a random UID
 * row; the encrypting helpers hash that UID with MD5 into an AES key and store ciphertext as
 * Base36 text, so encrypted reads and writes need that row under the same authority. Plain helpers
 * store and return strings unchanged, and every write goes through upsertValue.
 */
package d.sp.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.crypto.AesCipher;
import app.crypto.Base36;
import app.provider.ProviderUtils;
import app.provider.SerializedProvider;
import app.provider.TableProvider;
import app.provider.annotation.Column;
import app.provider.annotation.Table;
import provider.database.TimestampedTable;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SimpleSettingsProvider extends SerializedProvider {

    /**
     * The fixed file name is used only when the superclass returns null or an empty string; a
     * non-empty name from the superclass wins.
     */
    @Override
    protected String getDatabaseFileName() {
        final String databaseFileName = super.getDatabaseFileName();

	    return TextUtils.isEmpty(databaseFileName)
                    ? "simple-settings.8f0c7dd3-8671-464d-982e-fa8d93658938.sqlite"
                    : databaseFileName;
    }

    /**
     * Returns the base class itself, not getClass(), so a subclass reports SimpleSettingsProvider
     * unless it overrides this.
     */
    @Override
    protected Class<?>[] getProviderClasses() {
        return new Class<?>[] { SimpleSettingsProvider.class };
    }

    /**
     * You must ensure to call super.onPostCreate(db) when overriding this method.
     */
    @Override
    protected void onPostCreate(SQLiteDatabase db) {
        super.onPostCreate(db);

        // One timestamp feeds both date columns, so the UID row starts with created equal to
        // modified.
        long now = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put(Settings.COLUMN_KEY, Settings.KEY_UID);
        // getSeed draws 512 bytes from SecureRandom's seed generator; Base36 turns them into text
        // for the TEXT column, and getSecretKey decodes them back.
        cv.put(Settings.COLUMN_VALUE, Base36.encodeBase36(SecureRandom.getSeed(512)));
        cv.put(TimestampedTable._DATE_CREATED, now);
        cv.put(TimestampedTable._DATE_MODIFIED, now);

        // The custom _UID value also serves as master key for all the other settings.
        db.insert(Settings.TABLE_NAME, null, cv);
    }

    /**
     * Table schema plus static accessors: the annotated constants define the columns, _ID and the
     * timestamp columns come from TimestampedTable, and the private constructor blocks instances
     * from outside.
     */
    @Table(Settings.TABLE_NAME)
    public static class Settings implements TimestampedTable {

        public static final String TABLE_NAME = "simple_settings";

        private Settings() {
        }

        /**
         * The key has NOT NULL but no unique flag; writes rely on upsertValue updating before
         * inserting, and reads take the first matching row.
         */
        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_KEY = "key";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        public static final String KEY_PREFIX = "8ceade41-9d23-45b6-ae22-fe4f163f0c7d_";

        /**
         * Key under which onPostCreate stores the Base36 UID that getSecretKey reads back.
         */
        public static final String KEY_UID = KEY_PREFIX + "uid";

        /**
         * Stores toString() of the value encrypted under the given class's authority; a null value
         * skips encryption and stores null.
         */
        public static void putValue(Context context, Class<? extends SimpleSettingsProvider> clazz, String key, Object value) {
            putEncryptedString(context, clazz, key, value != null ? value.toString() : null);
        }

        /**
         * Unlike the overload taking a class, this one stores plain text under the
         * SimpleSettingsProvider authority.
         */
        public static void putValue(Context context, String key, Object value) {
            putString(context, key, value != null ? value.toString() : null);
        }

        public static void putValueDefault(Context context, String key, Object value) {
            putValue(context, SimpleSettingsProvider.class, key, value);
        }

        public static void putEncryptedString(Context context, Class<? extends SimpleSettingsProvider> clazz, String key, String value) {
            putEncryptedString(context, TableProvider.getAuthority(context, clazz), key, value);
        }

        /**
         * Key is the MD5 hash of the stored UID bytes; value.getBytes() uses the platform default
         * charset, and Base36 makes the ciphertext fit the TEXT column. If MD5 is unavailable the
         * error is logged and nothing is written.
         */
        public static void putEncryptedString(Context context, String authority, String key, String value) {
            String valueToUse = value;

            if (value != null) {
                try {
                    // getSecretKey throws NullPointerException on an empty UID; only
                    // NoSuchAlgorithmException is caught here, so that exception propagates and no
                    // write happens.
                    final byte[] secretKey = AesCipher.hashOnce("MD5", getSecretKey(context, authority));
                    byte[] encrypted = AesCipher.encryptWithSignature(context, 1, secretKey, value.getBytes());
                    valueToUse = Base36.encodeBase36(encrypted);
                } catch (final NoSuchAlgorithmException exception) {
                    Log.e("D::SP::0.1.6", exception.getMessage(), exception);
                    return;
                }
            }

            upsertValue(context, authority, key, valueToUse);
        }

        public static void putString(Context context, String key, String value) {
            putString(context, SimpleSettingsProvider.class, key, value);
        }

        public static void putString(Context context, Class<? extends SimpleSettingsProvider> clazz, String key, String value) {
            upsertValue(context, TableProvider.getAuthority(context, clazz), key, value);
        }

        /**
         * Reads the UID row under the given authority and decodes it from Base36; an empty
         * decoding is reported as the declared NullPointerException.
         */
        public static final byte[] getSecretKey(Context context, String authority) throws NullPointerException {
            final byte[] uid = Base36.decodeBase36(getString(context, authority, KEY_UID, null));
            if (uid.length == 0) throw new NullPointerException("It's NOT null, but empty.");
            return uid;
        }

        /**
         * Returns the stored text as is, ciphertext or not, from the default authority.
         */
        public static String getRawValue(Context context, String key) {
            return getString(context, key, null);
        }

        public static String getString(Context context, Class<? extends SimpleSettingsProvider> clazz, String key, String defaultValue) {
            return getString(context, TableProvider.getAuthority(context, clazz), key, defaultValue);
        }

        public static String getString(Context context, String key, String defaultValue) {
            return getString(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        /**
         * The cursor is closed in finally even when the first row's value is returned early; a
         * null cursor or no matching row yields defaultValue.
         */
        public static String getString(Context context, String authority, String key, String defaultValue) {
            Cursor cursor = null;

            try {
                // sqlEscapeString turns the key into a quoted SQL literal, so keys containing
                // quotes still match exactly.
                cursor = context.getContentResolver().query(
                        ProviderUtils.buildTableUri(authority, Settings.class),
                        new String[] { Settings.COLUMN_VALUE },
                        Settings.COLUMN_KEY + '=' + DatabaseUtils.sqlEscapeString(key),
                        null,
                        null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex(Settings.COLUMN_VALUE));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return defaultValue;
        }

        /**
         * Reverses putEncryptedString: null or empty stored text gives null, otherwise MD5 of the
         * UID as key, Base36 decode, decrypt, then bytes to String with the platform default
         * charset.
         */
        public static String getDecryptedString(Context context, String authority, String key) {
            final String valueFromProvider = getString(context, authority, key, null);

            if (TextUtils.isEmpty(valueFromProvider)) return null;

            try {
                final byte[] secretKey = AesCipher.hashOnce("MD5", getSecretKey(context, authority));
                byte[] rawBytes = Base36.decodeBase36(valueFromProvider);
                byte[] decrypted = AesCipher.decryptWithSignature(context, 1, secretKey, rawBytes, null);
                return new String(decrypted);
            } catch (final NoSuchAlgorithmException exception) {
                Log.e("D::SP::0.1.6", exception.getMessage(), exception);
                return null;
            }
        }

        public static long getLong(Context context, String key, long defaultValue) {
            return getLong(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        public static long getLong(Context context, Class<? extends SimpleSettingsProvider> clazz, String key, long defaultValue) {
            return getLong(context, TableProvider.getAuthority(context, clazz), key, defaultValue);
        }

        /**
         * Works only with values written by the encrypting setters. Example: putValue(ctx,
         * SimpleSettingsProvider.class, k, 42L) stores encrypted "42", and this returns 42;
         * decrypted non-numeric text makes parseLong throw NumberFormatException.
         */
        public static long getLong(Context context, String authority, String key, long defaultValue) {
            final String valueFromProvider = getDecryptedString(context, authority, key);
            return TextUtils.isEmpty(valueFromProvider) ? defaultValue : Long.parseLong(valueFromProvider);
        }

        public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
            return getBoolean2(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        public static boolean getBoolean2(Context context, Class<? extends SimpleSettingsProvider> clazz, String key, boolean defaultValue) {
            return getDecryptedBoolean(context, TableProvider.getAuthority(context, clazz), key, defaultValue);
        }

        /**
         * Reads unencrypted text, pairing with putString and the class-less putValue; getBoolean2
         * is the encrypted counterpart.
         */
        public static boolean getBoolean(Context context, String key, boolean defaultValue) {
            return getBoolean(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        public static boolean getBoolean(Context context, Class<? extends SimpleSettingsProvider> clazz, String key, boolean defaultValue) {
            return getBooleanValue(context, TableProvider.getAuthority(context, clazz), key, defaultValue);
        }

        /**
         * parseBoolean gives true only for "true" in any letter case; any other non-empty text,
         * Base36 ciphertext included, gives false rather than defaultValue.
         */
        public static boolean getBooleanValue(Context context, String authority, String key, boolean defaultValue) {
            final String valueFromProvider = getString(context, authority, key, null);
            return TextUtils.isEmpty(valueFromProvider) ? defaultValue : Boolean.parseBoolean(valueFromProvider);
        }

        public static boolean getDecryptedBoolean(Context context, String authority, String key, boolean defaultValue) {
            final String valueFromProvider = getDecryptedString(context, authority, key);
            return TextUtils.isEmpty(valueFromProvider) ? defaultValue : Boolean.parseBoolean(valueFromProvider);
        }

        /**
         * Updates the value of every row with this key first; the key joins the ContentValues only
         * for the insert, because only a new row needs it.
         */
        public static void upsertValue(Context context, String authority, String key, String value) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(Settings.COLUMN_VALUE, value);
            final Uri tableUri = ProviderUtils.buildTableUri(authority, Settings.class);

            final String whereClause = Settings.COLUMN_KEY + " = " + DatabaseUtils.sqlEscapeString(key);
            final int count = context.getContentResolver().update(tableUri, contentValues, whereClause, null);

            // Example: the first write of "theme" updates 0 rows and inserts; later writes update
            // that row and skip the insert.
            if (count <= 0) {
                contentValues.put(Settings.COLUMN_KEY, key);
                context.getContentResolver().insert(tableUri, contentValues);
            }
        }
    }
}
