package com.ibm.tyto.instrumentation;

/**
 * Marks the start of one timed SQL statement.
 */
public class InstrumentationToken {

    private final String sql;

    private final long start = System.currentTimeMillis();

    /**
     * Starts the clock.
     *
     * @param sql the statement being timed
     */
    public InstrumentationToken(String sql) {
        this.sql = sql;
    }

    /**
     * @return the milliseconds since the token was made
     */
    public int getTimeTaken() {
        return (int) (System.currentTimeMillis() - start);
    }

    /**
     * @return the statement being timed
     */
    public String getSql() {
        return sql;
    }
}
