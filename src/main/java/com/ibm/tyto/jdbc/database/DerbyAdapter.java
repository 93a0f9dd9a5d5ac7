package com.ibm.tyto.jdbc.database;

import com.ibm.ws.fabric.support.collections.ConcurrentAutoMap;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class DerbyAdapter extends AbstractDatabaseAdapter {

    protected boolean isDerby() {
        return true;
    }

    protected boolean usesAutoKeys() {
        return false;
    }

    /**
     * One holder per sequence name, created on first request. Creating one reserves a block in the
     * database.
     */
    private final ConcurrentAutoMap<String, KeyHolder> keyGen = new ConcurrentAutoMap<String, KeyHolder>() {
        public KeyHolder create(String sequence) {
            return new KeyHolder(sequence);
        }
    };

    /**
     * hands out ids from a sequence table by reserving them a block at a time;
     * each instance of the holder represents a single block
     */
    private class KeyHolder {

        private static final int BLOCK_SIZE = 500;
        private final String sequence;
        private final int sentinel;
        private int next;

        KeyHolder(String seq) {
            this.sequence = seq;

            // get the next id to hand out by reserving a block of ids, in a transaction of its
            // own: a rollback of the caller's transaction must not give the block out again
            TransactionTemplate own = new TransactionTemplate(
                    new DataSourceTransactionManager(getJdbcTemplate().getDataSource()));
            own.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            this.next = (Integer) own.execute(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus status) {
                    return reserveKeyBlock();
                }
            });
            this.sentinel = this.next + BLOCK_SIZE;
        }

        /**
         * Synchronized so callers sharing a holder never get the same id. When the block is used
         * up, a fresh holder with a new block takes its place in the map and serves this request.
         */
        public synchronized Integer next() {
            if (next == sentinel) {
                keyGen.replace(sequence, this, new KeyHolder(sequence));
                return generatePrimaryKey(sequence, null);
            }

            return next++;
        }

        /**
         * grab a range of ids to dole out to sequences
         *
         * @return the first id in the range
         */
        private int reserveKeyBlock() {
            // Optimistic reservation: the update only matches if id is still the value just read.
            // If another writer moved it, no row changes and the loop retries.
            while (true) {
                String select = "SELECT id FROM " + sequence;
                final int blockStart = getJdbcTemplate().queryForInt(select);
                // With a stored id of 1000, this holder hands out 1000 through 1499.
                int nextBlockStart = blockStart + BLOCK_SIZE + 1;    // next in the sequence
                String update = "UPDATE " + sequence + " SET id = " + nextBlockStart + "WHERE id = " + blockStart;
                final boolean success = getJdbcTemplate().update(update) == 1;

                if (success) {
                    return blockStart;
                }
                else {
                    continue;   // someone else grabbed this key block, get another one
                }
            }
        }
    }

    protected Integer generatePrimaryKey(String sequence, String table) {
        KeyHolder generator = keyGen.get(sequence);
        return generator.next();
    }
}
