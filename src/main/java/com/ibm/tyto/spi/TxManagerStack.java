/*
 * Chooses, and caches for the whole process, a factory that turns a TxModel into a Spring
 * PlatformTransactionManager. On first use, create checks for the WebSphere UOW classes and picks
 * a UOW-aware factory if both load, or a fallback otherwise. The choice is kept in a static
 * AtomicReference that all callers share. If the UOW factory fails at runtime, the reference is
 * switched to the fallback for later calls. Both factories return null for SPRING_IN_VM.
 */
package com.ibm.tyto.spi;

import com.ibm.wsspi.uow.UOWManagerFactory;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.jta.WebSphereUowTransactionManager;

/**
 * Very basic class to establish and maintain the caching for "stackable"
 * transaction manager applications. Will figure out if UOWManager is
 * available, and if so, configure one. Otherwise, it will fall back to
 * standing up an InVM transaction manager (or naught).
 *
 */
class TxManagerStack {

    private static final Logger LOG = Logger.getLogger(TxManagerStack.class
            .getName());

    private static final AtomicReference<PlatformTxManagerFactory> TX_MGR_FACTORY = new AtomicReference<PlatformTxManagerFactory>();

    private static final TxManagerStack INSTANCE = new TxManagerStack();

    static TxManagerStack getInstance() {
        return INSTANCE;
    }

    /**
     * A null model returns null without choosing a factory.
     */
    PlatformTransactionManager create(TxModel model) {
        if (model == null) {
            return null;
        }

        PlatformTxManagerFactory factory = TX_MGR_FACTORY.get();

        if (factory == null) {
            factory = bestGuess();
            LOG.fine("Establishing " + factory + " based on facilities available.");
            // compareAndSet keeps whichever factory another thread stored first, but this call
            // still uses its own guess.
            TX_MGR_FACTORY.compareAndSet(null, factory);
        }

        try {
            return factory.create(model);
        } catch (PlatformSpecificFailure psf) {
            LOG.log(Level.SEVERE, "System appeared to support " + factory
                    + ", but failed at runtime", psf);
            // if we've failed on the UOW manager, let's fall back for a
            // permanent-ish ride down this road.
            FallbackFactory fallback = new FallbackFactory();
            // The swap happens only if the failing factory is still the current one. This call
            // itself falls through and returns null; only later calls use the fallback.
            TX_MGR_FACTORY.compareAndSet(factory, fallback);
        } catch (UnknownTxModel unknownTxModel) {
            // An unhandled TxModel value is turned into an Error instead of a checked exception.
            throw new Error("Developer omission of support for TxModel " + model);
        }
        return null;
    }

    private PlatformTxManagerFactory bestGuess() {
        PlatformTxManagerFactory factory;

        // Both classes must load, the Spring UOW manager and the WebSphere UOWManager, before the
        // UOW-aware factory is chosen.
        if (checkClassAvailable("org.springframework.transaction.jta.WebSphereUowTransactionManager") &&
                checkClassAvailable("com.ibm.wsspi.uow.UOWManager")) {
            factory = new UowAwareFactory();
        } else {
            LOG.fine("Either Spring 2.5 or UOWManager unavailable; defaulting to IN-VM transaction management.");
            factory = new FallbackFactory();
        }
        return factory;
    }

    /**
     * Class.forName both loads and initializes the class. NoClassDefFoundError is caught
     * separately because a class can be present while something it depends on is missing.
     */
    private boolean checkClassAvailable(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            LOG.fine("Found " + clazz.getName());
            return true;
        } catch (Exception e) {
            LOG.info("Did not find " + className);
        } catch (NoClassDefFoundError e) {
            LOG.info("Problem with " + className + ": " + e.getMessage());
        }
        return false;
    }

    static class UnknownTxModel extends Exception {

    }

    static class PlatformSpecificFailure extends Exception {

        PlatformSpecificFailure(Throwable cause) {
            super(cause);
        }
    }

    private static abstract class PlatformTxManagerFactory {

        abstract PlatformTransactionManager create(final TxModel model) throws PlatformSpecificFailure, UnknownTxModel;
    }

    private static class UowAwareFactory extends PlatformTxManagerFactory {

        @Override
        PlatformTransactionManager create(final TxModel model) throws PlatformSpecificFailure, UnknownTxModel {
            // SPRING_IN_VM yields null; only the two JTA models get a manager, and any other value
            // is rejected.
            if (TxModel.SPRING_IN_VM == model) {
                return null;
            } else if (!((TxModel.JTA_SERVERSIDE == model) || (TxModel.JTA_J2EE == model))) {
                throw new UnknownTxModel();
            }
            WebSphereUowTransactionManager uowTxManager = new WebSphereUowTransactionManager();

            if (TxModel.JTA_SERVERSIDE == model) {
                try {
                    // Only JTA_SERVERSIDE attaches a UOWManager from UOWManagerFactory; JTA_J2EE
                    // leaves it unset before afterPropertiesSet.
                    uowTxManager.setUowManager(UOWManagerFactory.getUOWManager());
                } catch (NoClassDefFoundError ncdfe) {
                    // Turning the linkage error into PlatformSpecificFailure makes create switch
                    // the shared factory to the fallback.
                    throw new PlatformSpecificFailure(ncdfe);
                }
            }
            // Spring default timeouts are in seconds, so transactions default to five minutes.
            uowTxManager.setDefaultTimeout(300);
            // Called directly because this manager is created outside a Spring container, which
            // would otherwise run this initialization.
            uowTxManager.afterPropertiesSet();
            return uowTxManager;
        }

        @Override
        public String toString() {
            return "UOWManager based JTA XA Transaction Manager";
        }
    }

    private static class FallbackFactory extends PlatformTxManagerFactory {

        @Override
        PlatformTransactionManager create(final TxModel model) throws UnknownTxModel {
            // With the fallback in place, every known model returns null, and the JTA models also
            // log a severe message.
            if (TxModel.SPRING_IN_VM == model) {
                return null;
            }

            // Both JTA models get null plus a severe log.
            if ((TxModel.JTA_SERVERSIDE == model) || (TxModel.JTA_J2EE == model)) {
                LOG.severe("A request was made for TxModel " + model + " but fallback mechanism is currently in place");
                return null;
            }
            throw new UnknownTxModel();
        }

        @Override
        public String toString() {
            return "Fallback Transaction Manager";
        }
    }
}
