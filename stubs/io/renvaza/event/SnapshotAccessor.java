// Stand-in for the framework's SnapshotAccessor: snapshots in one table, each under an id with its
// snapshot time, holding numbered entries of named types.
package io.renvaza.event;

import io.renvaza.util.Bundle;
import io.renvaza.util.MySQLClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotAccessor {
    public interface TransactionHandler {
        void execute(SnapshotAccessor accessor) throws Throwable;
    }

    private final MySQLClient mClient;
    private final String mTable;
    private final Map<String, Integer> mIndexes = new HashMap<>();
    private long mId;
    private long mSnapshotTime;

    public SnapshotAccessor(MySQLClient client, String table) {
        mClient = client;
        mTable = table;
    }

    /** Creates the table when it is missing. */
    public void init() throws SQLException {
        try (PreparedStatement statement = prepare("CREATE TABLE IF NOT EXISTS $table (id BIGINT NOT NULL,"
                + " snapshot_time BIGINT NOT NULL, type VARCHAR(64) NOT NULL, idx INT NOT NULL,"
                + " data LONGBLOB NOT NULL, PRIMARY KEY (id, type, idx))")) {
            statement.execute();
        }
    }

    /** Runs the handler in one transaction, replacing what the id held. */
    public void executeTransaction(long id, long snapshotTime, TransactionHandler handler) throws Throwable {
        Connection connection = mClient.getConnection();
        connection.setAutoCommit(false);
        try (PreparedStatement statement = prepare("DELETE FROM $table WHERE id = ?", id)) {
            statement.executeUpdate();
            mId = id;
            mSnapshotTime = snapshotTime;
            mIndexes.clear();
            handler.execute(this);
            connection.commit();
        } catch (Throwable e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /** Stores the next entry of the type under the transaction's id. */
    public void save(String type, byte[] data) throws SQLException {
        int index = mIndexes.merge(type, 1, Integer::sum) - 1;
        try (PreparedStatement statement = prepare("INSERT INTO $table VALUES (?, ?, ?, ?, ?)",
                mId, mSnapshotTime, type, index, data)) {
            statement.executeUpdate();
        }
    }

    public SnapshotEntry load(long id, String type, int index) throws SQLException {
        try (PreparedStatement statement = prepare("SELECT data FROM $table WHERE id = ? AND type = ? AND idx = ?",
                id, type, index)) {
            ResultSet rs = statement.executeQuery();
            return rs.next() ? new SnapshotEntry(rs.getBytes(1)) : null;
        }
    }

    /** The latest snapshot. */
    public Bundle loadTypes() throws SQLException {
        return loadTypesBefore(Long.MAX_VALUE);
    }

    /** The latest snapshot whose id is below the event id. */
    public Bundle loadTypesBefore(long eventId) throws SQLException {
        try (PreparedStatement statement = prepare("SELECT MAX(id) FROM $table WHERE id < ?", eventId)) {
            ResultSet rs = statement.executeQuery();
            rs.next();
            long id = rs.getLong(1);
            return rs.wasNull() ? new Bundle() : loadTypes(id);
        }
    }

    /** The snapshot's last event id, snapshot time and each type's item count; empty when none. */
    public Bundle loadTypes(long id) throws SQLException {
        Bundle bundle = new Bundle();
        try (PreparedStatement statement = prepare("SELECT type, COUNT(*), MAX(snapshot_time) FROM $table"
                + " WHERE id = ? GROUP BY type", id)) {
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                bundle.put(rs.getString(1), rs.getLong(2));
                bundle.put("last-event-id", id);
                bundle.put("snapshot-time", rs.getLong(3));
            }
        }
        return bundle;
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = mClient.getConnection().prepareStatement(sql.replace("$table", mTable));
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
