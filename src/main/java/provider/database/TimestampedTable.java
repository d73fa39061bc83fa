/*
 * Adds creation and modification time columns to the _id contract, both non-null integers flagged
 * as having defaults; onPostCreate fills them with epoch milliseconds.
 */
package provider.database;

import app.provider.annotation.Column;

public interface TimestampedTable extends BaseTable {
    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, notNull = true)
    String _DATE_CREATED = "_date_created";

    @Column(type = Column.Type.INTEGER, hasDefaultValue = true, notNull = true)
    String _DATE_MODIFIED = "_date_modified";
}
