// Stand-in for the framework's MySQLClient: one JDBC connection, through MariaDB's driver.
package io.renvaza.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MySQLClient {
    private final MySQLConfig mConfig;
    private Connection mConnection;

    public MySQLClient(MySQLConfig config) {
        mConfig = config;
    }

    /** Connects unless connected; IOException when the server cannot be reached. */
    public void connect() throws IOException {
        if (mConnection == null) {
            try {
                mConnection = DriverManager.getConnection(mConfig.getUrl(), mConfig.getUser(), mConfig.getPassword());
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    public Connection getConnection() {
        return mConnection;
    }

    public void close() {
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (SQLException ignored) {
        }
        mConnection = null;
    }
}
