/*
 * Stand-in for the maker's jp.ac.tokushima_u.db.common.PgRDB:
 * only the parts of PostgreSQL statements that the scival classes build.
 * Each part gives its SQL text by toString(); values stay parameters of prepared statements.
 */
package jp.ac.tokushima_u.db.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * PostgreSQL statement parts
 *
 */
public class PgRDB {

    /**
     * a text column
     */
    public static class Column {

        /**
         * column name
         */
        public final String name;
        boolean not_null = false;

        /**
         * @param name column name
         */
        public Column(String name) {
            this.name = name;
        }

        /**
         * mark NOT NULL
         *
         * @return this column
         */
        public Column notNull() {
            not_null = true;
            return this;
        }

        /**
         * @return the column's definition in CREATE TABLE
         */
        public String definition() {
            return name + " text" + (not_null ? " NOT NULL" : "");
        }

        /**
         * @param v value
         * @return the text kept in the table for v
         */
        protected String toText(Object v) {
            return v == null ? null : v.toString();
        }

        /**
         * @param v value
         * @return the value of this column
         */
        public Value createValue(Object v) {
            return new Value(this, toText(v));
        }

        /**
         * @param v value
         * @return the condition: this column = v
         */
        public Value eq(Object v) {
            return createValue(v);
        }
    }

    /**
     * a column and its text
     */
    public static class Value {

        /**
         * column
         */
        public final Column column;

        /**
         * text kept in the column
         */
        public final String text;

        Value(Column column, String text) {
            this.column = column;
            this.text = text;
        }
    }

    /**
     * a part of a statement: toString() gives its SQL text
     */
    public static class Clause {

        final String sql;

        Clause(String sql) {
            this.sql = sql;
        }

        @Override
        public String toString() {
            return sql;
        }
    }

    /**
     * WHERE: all conditions hold
     */
    public static class Where extends Clause {

        /**
         * the texts of the conditions, in their order
         */
        public final List<String> parameters = new ArrayList<>();

        /**
         * @param conditions from Column.eq
         */
        public Where(Value... conditions) {
            super(Arrays.stream(conditions).map(c -> c.column.name + " = ?").collect(Collectors.joining(" AND ", " WHERE ", "")));
            for (var c : conditions) {
                parameters.add(c.text);
            }
        }
    }

    /**
     * @param prefix
     * @param columns
     * @return prefix and the column names, comma separated
     */
    public static String names(String prefix, Column... columns) {
        return Arrays.stream(columns).map(c -> c.name).collect(Collectors.joining(", ", prefix, ""));
    }

    /**
     * SELECT columns
     */
    public static class Fields extends Clause {

        /**
         * @param columns
         */
        public Fields(Column... columns) {
            super(names("SELECT ", columns));
        }
    }

    /**
     * FROM table
     */
    public static class From extends Clause {

        /**
         * @param table table name
         */
        public From(String table) {
            super(" FROM " + table);
        }
    }

    /**
     * ORDER BY columns
     */
    public static class OrderBy extends Clause {

        /**
         * @param columns
         */
        public OrderBy(Column... columns) {
            super(names(" ORDER BY ", columns));
        }
    }
}
