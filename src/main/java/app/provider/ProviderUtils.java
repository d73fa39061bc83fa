/*
 * Builds content URIs, MIME type strings and CREATE TABLE statements from Record classes described
 * by the Table and Column annotations. Authorities come from a class's Table annotation through
 * resolveAuthority, and both URI builders use that authority as their single path segment.
 * createTableSql reads the annotations by reflection, using public static final String fields
 * marked Column whose values are the column names. It writes column definitions first, then a
 * table-level primary key clause, foreign key clauses and trailing options, in a fixed order.
 * getBooleanQueryParameter reads flag parameters from URIs.
 */
package app.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import app.provider.annotation.Column;
import app.provider.annotation.Table;
import provider.database.Record;
import d.sp.util.SqlJoiner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ProviderUtils {


    // Utility constants
    public static final String TRUE_STRING = Boolean.TRUE.toString();


    public static String itemMimeType(String tableAuthority) {
        // ContentResolver.CURSOR_ITEM_BASE_TYPE is "vnd.android.cursor.item", so authority "notes"
        // gives "vnd.android.cursor.item/vnd.notes". dirMimeType builds its string the same way
        // from "vnd.android.cursor.dir".
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + tableAuthority;
    }

    public static String dirMimeType(String tableAuthority) {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + tableAuthority;
    }

    public static Uri buildContentUri(String contentAuthority, Class<? extends Record> cls) {
        final Uri.Builder builder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(contentAuthority);

        return builder.appendPath(getAuthority(cls)).build();
    }

    public static Uri buildTableUri(String contentAuthority, Class<? extends Record> cls) {
        final Uri.Builder builder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(contentAuthority);

        return builder.appendPath(getAuthority(cls)).build();
    }

    public static String getAuthority(Class<? extends Record> recordType) {
        // recordType must carry the Table annotation; without it resolveAuthority receives null.
        return resolveAuthority(recordType.getAnnotation(Table.class));
    }

    public static String resolveAuthority(Table record) {
        // An explicit auth wins; otherwise the table name, lowercased with the default locale, is
        // used.
        return TextUtils.isEmpty(record.auth()) ? record.value().toLowerCase() : record.auth();
    }


    //region SQL Generation
    public static String createTableSql(Class<?> recordClass, boolean[] pOutForeignKeys) {
        // Returns null when the class is not a Record, lacks Table, or has no public Column field.
        // pOutForeignKeys, when given with a length above zero, is an out flag in slot 0: it is
        // reset to false here and set to true once any foreign key is written.
        if (!Record.class.isAssignableFrom(recordClass)) {
            return null;
        }

        if (!recordClass.isAnnotationPresent(Table.class)) {
            return null;
        }

        if (pOutForeignKeys != null && pOutForeignKeys.length > 0) {
            pOutForeignKeys[0] = false;
        }

        // The three builders stay null until first needed, and a null builder means that clause is
        // left out.
        final Table record = recordClass.getAnnotation(Table.class);

        final StringBuilder result;
        final StringBuilder primaryKeySb;
        final StringBuilder foreignKeySb;

        final List<String> declaredColumnNames;

        {
            StringBuilder temp = null;

            StringBuilder keyTemp = null;
            StringBuilder foreignKeyTemp = null;

            List<String> tempList = new ArrayList<>();

            // First pass. It collects, lowercased, the names of Column fields declared directly in
            // this class that are public static final Strings, and silently skips any other field.
            // These names let the second pass drop inherited columns that this class redefines.
            for (Field field : recordClass.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Column.class)) {
                    continue;
                }

                final int modifiers = field.getModifiers();

                if (!Modifier.isPublic(modifiers)
                        || !Modifier.isStatic(modifiers)
                        || !Modifier.isFinal(modifiers)) {
                    // Not using `public static final`
                    continue;
                }

                if (field.getType() != String.class) {
                    // Not string
                    continue;
                }

                String columnName;
                try {
                    field.setAccessible(true);

                    // field.get(null) reads the static value; a null value makes toString throw
                    // NullPointerException.
                    columnName = field.get(null).toString();
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }

                tempList.add(columnName.toLowerCase(Locale.getDefault()));
            }

            declaredColumnNames = tempList;

            // Second pass, over public fields including inherited ones, in the order reflection
            // returns them, which becomes the column order. Unlike the first pass, a Column field
            // that is not static final or not a String is a hard error rather than a skip.
            for (final Field field : recordClass.getFields()) {
                if (!field.isAnnotationPresent(Column.class)) {
                    continue;
                }

                final int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || !Modifier.isFinal(modifiers)) {
                    throw new RuntimeException("Not using `static final`: " + field.getName());
                }

                if (field.getType() != String.class) {
                    throw new RuntimeException("Not string: " + field.getName());
                }

                String columnName;
                try {
                    field.setAccessible(true);

                    columnName = field.get(null).toString();
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }

                // Inherited columns are skipped when this class declares the same name
                if (field.getDeclaringClass() != recordClass
                        && declaredColumnNames.contains(columnName.toLowerCase(Locale.getDefault()))) {
                    continue;
                }

                // The first accepted column opens the statement, and each later column is preceded
                // by ", ".
                if (temp == null) {
                    String virtualTable = record.virtualTable();

                    // An empty virtualTable gives a plain table. Otherwise a virtual table is
                    // created with that module, and its argument list starts with a tokenize
                    // option built from the tokenizer and its arguments, followed by a comma
                    // before the first column.
                    if (TextUtils.isEmpty(virtualTable)) {
                        // We are a regular table
                        temp = new StringBuilder(SqlJoiner.join(new Object[]{
                                "CREATE", "TABLE",
                                "IF", "NOT", "EXISTS",
                                record.value(),
                                '('
                        }));
                    } else {
                        // Try to support virtual tables
                        temp = new StringBuilder(SqlJoiner.join(new Object[]{
                                "CREATE", "VIRTUAL", "TABLE",
                                "IF", "NOT", "EXISTS",
                                record.value(),
                                "USING",
                                virtualTable,
                                '(',
                                "tokenize=" + record.virtualTableTokenizer() + " " + record.virtualTableTokenizerArgs() + ","
                        }));
                    }

                } else {
                    // Going to add a column
                    temp.append(", ");
                }

                Column recordColumn = field.getAnnotation(Column.class);

                // Each definition starts with the column name and declared type, for example
                // "title TEXT". Constraints follow in this order: primary key, not null, unique,
                // default, extra statements.
                temp.append(columnName + " " + recordColumn.type());

                // An auto-increment column becomes an inline PRIMARY KEY AUTOINCREMENT only if it
                // is also marked primaryKey. It never joins the table-level key, and its
                // foreignKey flag is never read.
                if (recordColumn.autoIncrement()) {
                    if (recordColumn.primaryKey()) {
                        // Use auto-increment
                        temp.append(" PRIMARY KEY");
                        temp.append(" AUTOINCREMENT");
                    }
                } else {
                    if (recordColumn.primaryKey()) {
                        // Non-auto-increment key columns gather into one composite clause: columns
                        // a and b marked primaryKey give PRIMARY KEY (a, b) after the column list.
                        if (keyTemp == null) {
                            keyTemp = new StringBuilder(SqlJoiner.join(new Object[]{
                                    "PRIMARY", "KEY",
                                    '('
                            }));
                        } else {
                            keyTemp.append(", ");
                        }

                        keyTemp.append(columnName);
                    }

                    if (recordColumn.foreignKey()) {

                        if (pOutForeignKeys != null && pOutForeignKeys.length > 0) {
                            pOutForeignKeys[0] = true;
                        }

                        // The referenced class must carry the Table annotation; its value, the
                        // table name rather than the authority, is what gets referenced.
                        final String tableName = recordColumn.foreignKeyReferenceTable()
                                .getAnnotation(Table.class).value();

                        if (foreignKeyTemp == null) {
                            foreignKeyTemp = new StringBuilder();
                        } else {
                            foreignKeyTemp.append(", ");
                        }

                        // Each foreign key adds one clause of the form FOREIGN KEY (col)
                        // REFERENCES table(column), and several clauses are joined with ", ".
                        foreignKeyTemp.append(SqlJoiner.join(new Object[]{
                                "FOREIGN", "KEY",
                                '('}));

                        foreignKeyTemp.append(columnName);
                        foreignKeyTemp.append(") ");

                        foreignKeyTemp.append("REFERENCES ");
                        foreignKeyTemp.append(tableName);
                        foreignKeyTemp.append('(');

                        foreignKeyTemp.append(recordColumn.foreignKeyReferenceColumn());
                        foreignKeyTemp.append(')');
                    }
                }

                if (recordColumn.notNull()) {
                    temp.append(" NOT NULL");
                }

                if (recordColumn.unique()) {
                    temp.append(" UNIQUE");
                }

                if (recordColumn.hasDefaultValue()) {
                    // The default is written unquoted, exactly as the annotation returns it, and
                    // only for TEXT, INTEGER and REAL. Any other type gets no DEFAULT even when
                    // hasDefaultValue is set.
                    switch (recordColumn.type()) {
                        case TEXT:
                            temp.append(" DEFAULT " + recordColumn.defaultValueAsString());
                            break;
                        case INTEGER:
                            temp.append(" DEFAULT " + recordColumn.defaultValueAsLong());
                            break;
                        case REAL:
                            temp.append(" DEFAULT " + recordColumn.defaultValueAsDouble());
                            break;
                        default:
                            break;
                    }
                }

                if (!TextUtils.isEmpty(recordColumn.extraStatements())) {
                    temp.append(" " + recordColumn.extraStatements());
                }
            }

            result = temp;
            primaryKeySb = keyTemp;
            foreignKeySb = foreignKeyTemp;
        }

        // The final order is: column definitions, the primary key clause closed here, foreign
        // keys, table-level column extra statements, the closing parenthesis, WITHOUT ROWID if
        // requested, table extra statements, then a semicolon.
        if (result != null) {
            if (primaryKeySb != null) {
                primaryKeySb.append(')');

                result.append(", ");
                result.append(primaryKeySb);
            }

            if (foreignKeySb != null) {
                result.append(", ");
                result.append(foreignKeySb);
            }

            if (!TextUtils.isEmpty(record.columnsExtraStatements())) {
                result.append(", ");
                result.append(record.columnsExtraStatements());
            }

            result.append(')');

            if (record.withoutRowId()) {
                result.append(" ");

                result.append(SqlJoiner.join(new Object[]{
                        "WITHOUT",
                        "ROWID"
                }));
            }

            if (!TextUtils.isEmpty(record.extraStatements())) {
                result.append(" ");
                result.append(record.extraStatements());
            }

            result.append(';');
        }

        return result == null ? null : result.toString();
    }
    //endregion


    /**
     * A convenience method to retrieve the corresponding boolean parameter using
     * its key. Only {@code "true"} and {@code "1"} are read as {@code true};
     * any other present value is {@code false}.
     *
     * @param uri      the URI to query.
     * @param key      the key whose associated value is to be returned.
     * @param failTrue the value returned when the parameter is missing
     * @return the boolean value to which the specified key is mapped,
     * or {@code failTrue} if the key is not mapped to any value.
     */
    public static boolean getBooleanQueryParameter(Uri uri, String key, boolean failTrue) {
        // Only a missing key returns failTrue. A key present with an empty value, as in ?key=,
        // reads as false.
        final String value = uri.getQueryParameter(key);

        if (value == null) {
            return failTrue;
        }

        // TRUE_STRING is the lowercase "true" and equals() is case-sensitive, so "True" or "TRUE"
        // read as false.
        return TRUE_STRING.equals(value) || Integer.toString(1).equals(value);
    }

}
