// Stand-in for the application server's unit-of-work API (only what this library and Spring call).
package com.ibm.wsspi.uow;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Hands out the unit-of-work manager. This stand-in's manager runs each action at once on the
 * calling thread; it holds no resources, so there is nothing to commit or roll back.
 */
public final class UOWManagerFactory {

    private static final UOWManager MANAGER = new InlineUOWManager();

    private UOWManagerFactory() {
    }

    /**
     * @return the unit-of-work manager
     */
    public static UOWManager getUOWManager() {
        return MANAGER;
    }

    /** One unit of work: its type, rollback mark and registered synchronizations. */
    private static final class Unit {
        private final int _type;
        private boolean _rollbackOnly;
        private final List<Synchronization> _syncs = new ArrayList<Synchronization>();

        Unit(int type) {
            _type = type;
        }
    }

    private static final class InlineUOWManager implements UOWManager {
        private static final int STATUS_ACTIVE = 0;
        private static final int STATUS_NONE = 5;
        private static final int TYPE_LOCAL = 0;

        private final ThreadLocal<Unit> _current = new ThreadLocal<Unit>();

        public int getUOWStatus() {
            return _current.get() == null ? STATUS_NONE : STATUS_ACTIVE;
        }

        public int getUOWType() {
            Unit unit = _current.get();
            return unit == null ? TYPE_LOCAL : unit._type;
        }

        public void setUOWTimeout(int uowType, int timeout) {
            // nothing runs long enough here to time out
        }

        public void runUnderUOW(int uowType, boolean join, UOWAction action) throws UOWActionException {
            Unit outer = _current.get();
            if (join && outer != null && outer._type == uowType) {
                run(action);
                return;
            }
            Unit unit = new Unit(uowType);
            _current.set(unit);
            boolean failed = true;
            try {
                run(action);
                failed = false;
            } finally {
                _current.set(outer);
                int status = failed || unit._rollbackOnly ? Status.STATUS_ROLLEDBACK : Status.STATUS_COMMITTED;
                for (Synchronization sync : unit._syncs) {
                    sync.afterCompletion(status);
                }
            }
        }

        private static void run(UOWAction action) throws UOWActionException {
            try {
                action.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new UOWActionException(e);
            }
        }

        public void registerInterposedSynchronization(Synchronization sync) {
            _current.get()._syncs.add(sync);
        }

        public void setRollbackOnly() {
            _current.get()._rollbackOnly = true;
        }
    }
}
