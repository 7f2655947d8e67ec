/*
 * Stand-in for the maker's jp.ac.tokushima_u.db.logistics.ExtRDB:
 * one PostgreSQL database over JDBC, and its tables, whose rows each carry an age.
 * Only what the scival classes and their example call.
 */
package jp.ac.tokushima_u.db.logistics;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * Extensive PostgreSQL RDB
 *
 */
public class ExtRDB {

    /**
     * the bigint NOT NULL column that every ExtRDB table has first
     */
    public static final PgRDB.Column c_age = new PgRDB.Column("age").notNull();

    final String url;
    Connection connection;

    /**
     * @param url JDBC URL with user and password
     */
    public ExtRDB(String url) {
        this.url = url;
    }

    record Statement(String sql, List<?> parameters) {
    }

    Connection connect() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(url);
        }
        return connection;
    }

    /**
     * run one statement
     *
     * @return the rows it gives, each field as text
     */
    List<List<String>> execute(String sql, List<?> parameters) throws SQLException {
        var rows = new ArrayList<List<String>>();
        try (var ps = connect().prepareStatement(sql)) {
            for (int i = 0; i < parameters.size(); i++) {
                ps.setObject(i + 1, parameters.get(i));
            }
            if (!ps.execute()) {
                return rows;
            }
            try (var rs = ps.getResultSet()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    var row = new ArrayList<String>();
                    for (int c = 1; c <= n; c++) {
                        row.add(rs.getString(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * run statements in one transaction, rolled back on error
     */
    void transaction(List<Statement> statements) throws SQLException {
        var conn = connect();
        conn.setAutoCommit(false);
        try {
            for (var s : statements) {
                execute(s.sql(), s.parameters());
            }
            conn.commit();
        } catch (SQLException ex) {
            conn.rollback();
            throw ex;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    /**
     * print an SQL error and its chain
     *
     * @param out
     * @param where where it happened
     * @param ex
     */
    public static void printSQLError(PrintStream out, String where, SQLException ex) {
        out.println(where + ":");
        for (var e = ex; e != null; e = e.getNextException()) {
            out.println("\t" + e.getSQLState() + " " + e.getMessage());
        }
    }

    /**
     * base of value containers
     */
    public static class CommonValues {
    }

    /**
     * a text column whose values pass through a handler
     */
    public static class ExtRDBColumn extends PgRDB.Column {

        final Function<Object, String> handler;

        /**
         * @param name column name
         * @param handler gives the text kept for a value
         */
        public ExtRDBColumn(String name, Function<Object, String> handler) {
            super(name);
            this.handler = handler;
        }

        @Override
        protected String toText(Object v) {
            return v == null ? null : handler.apply(v);
        }
    }

    /**
     * a table: age, then text columns; changes are queued until flush
     */
    public static class ExtRDBTable {

        final String name;
        final PgRDB.Column[] columns;
        ExtRDBCluster<? extends ExtRDB> cluster;
        final List<Statement> queue = new ArrayList<>();

        /**
         * @param name table name
         * @param columns
         */
        public ExtRDBTable(String name, PgRDB.Column... columns) {
            this.name = name;
            this.columns = columns;
        }

        /**
         * @return table name
         */
        public String getTable() {
            return name;
        }

        /**
         * bind to the cluster and create the table where it is missing
         *
         * @param cluster
         * @param renew drop the table first
         * @return true when the table was created
         */
        public boolean create(ExtRDBCluster<? extends ExtRDB> cluster, boolean renew) {
            this.cluster = cluster;
            if (renew) {
                onEachMember("DROP TABLE IF EXISTS " + name);
            }
            var definition = new StringJoiner(", ", "CREATE TABLE " + name + " (age bigint NOT NULL, ", ")");
            for (var c : columns) {
                definition.add(c.definition());
            }
            boolean created = false;
            for (var db : cluster.members) {
                try {
                    if (db.execute("SELECT to_regclass(?)", List.of(name)).get(0).get(0) == null) {
                        db.execute(definition.toString(), List.of());
                        created = true;
                    }
                } catch (SQLException ex) {
                    printSQLError(System.err, "ExtRDBTable.create: " + name, ex);
                }
            }
            return created;
        }

        void onEachMember(String sql) {
            for (var db : cluster.members) {
                try {
                    db.execute(sql, List.of());
                } catch (SQLException ex) {
                    printSQLError(System.err, sql, ex);
                }
            }
        }

        /**
         * @param unique
         * @param columns
         * @return index name
         */
        public String createIndex(boolean unique, PgRDB.Column... columns) {
            String index = PgRDB.names(name + "_", columns).replace(", ", "_") + "_idx";
            onEachMember("CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + index
                    + PgRDB.names(" ON " + name + " (", columns) + ")");
            return index;
        }

        /**
         * @param column
         * @param unique
         * @return index name
         */
        public String createIndex(PgRDB.Column column, boolean unique) {
            return createIndex(unique, column);
        }

        /**
         * @param index a unique index on NOT NULL columns
         */
        public void setReplicaIdentity(String index) {
            onEachMember("ALTER TABLE " + name + " REPLICA IDENTITY USING INDEX " + index);
        }

        /**
         * queue: delete the rows that where selects
         *
         * @param where
         */
        public void delete(PgRDB.Where where) {
            queue.add(new Statement("DELETE FROM " + name + where, where.parameters));
        }

        /**
         * queue: delete the rows that where selects, then insert rows aged age, age+1, ...
         *
         * @param age
         * @param where
         * @param rows each the values of one row, all of the same columns
         */
        public void deleteAndMultipleInsert(long age, PgRDB.Where where, List<? extends List<PgRDB.Value>> rows) {
            delete(where);
            if (rows.isEmpty()) {
                return;
            }
            var parameters = new ArrayList<Object>();
            var tuples = new StringJoiner(", ");
            for (var row : rows) {
                parameters.add(age++);
                for (var v : row) {
                    parameters.add(v.text);
                }
                tuples.add("(?" + ", ?".repeat(row.size()) + ")");
            }
            var cns = rows.get(0).stream().map(v -> v.column).toArray(PgRDB.Column[]::new);
            queue.add(new Statement(PgRDB.names("INSERT INTO " + name + " (age, ", cns) + ") VALUES " + tuples, parameters));
        }

        /**
         * run the queue in order, in one transaction on each member
         */
        public void flush() {
            var statements = new ArrayList<>(queue);
            queue.clear();
            for (var db : cluster.members) {
                try {
                    db.transaction(statements);
                } catch (SQLException ex) {
                    printSQLError(System.err, "ExtRDBTable.flush: " + name, ex);
                }
            }
        }
    }
}
