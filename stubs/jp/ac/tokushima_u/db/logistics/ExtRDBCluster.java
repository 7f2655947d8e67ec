/*
 * Stand-in for the maker's jp.ac.tokushima_u.db.logistics.ExtRDBCluster:
 * the databases a table lives in. Only what the scival classes and their example call.
 */
package jp.ac.tokushima_u.db.logistics;

import java.sql.SQLException;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * ExtRDB cluster: changes run on every member, look-ups ask the first
 *
 * @param <T>
 */
public class ExtRDBCluster<T extends ExtRDB> {

    final List<T> members;

    /**
     * @param members
     */
    @SafeVarargs
    public ExtRDBCluster(T... members) {
        this.members = List.of(members);
    }

    /**
     * @param fields
     * @param from
     * @param where
     * @param orderBy
     * @return the rows, each field as text
     * @throws SQLException
     */
    public List<List<String>> select(PgRDB.Fields fields, PgRDB.From from, PgRDB.Where where, PgRDB.OrderBy orderBy) throws SQLException {
        return members.get(0).execute("" + fields + from + where + orderBy, where.parameters);
    }
}
