package com.zaldevik.bl.sql;

import javax.sql.DataSource;

/**
 * Creates a DataSource for the database named by the given filename.
 */
public interface DataSourceFactory {
    DataSource newDataSource(String filename);
}
