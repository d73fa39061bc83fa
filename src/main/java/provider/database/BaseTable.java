/*
 * Tables extending this contract inherit a non-null, auto-incrementing integer primary key column
 * named _id.
 */
package provider.database;

import app.provider.annotation.Column;

public interface BaseTable extends Record {
    @Column(type = Column.Type.INTEGER, primaryKey = true, autoIncrement = true, notNull = true)
    String _ID = "_id";
}
