package provider.database;

/**
 * BaseTable extends this, so every table type here is a Record.
 */
public interface Record { // Marker interface.
}
