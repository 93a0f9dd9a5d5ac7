package com.galvofen.wsf.modelstore.impl;

/**
 * Tells the submitters whose changes are applied as they are, without the installed strategy.
 */
public final class TrustedSubmitter {

    private TrustedSubmitter() {
    }

    /**
     * @param submitter the submitter of changes, or null
     * @return true for the store's own submitter of reverts
     */
    public static boolean isTrustedSubmitter(String submitter) {
        return "system_revert".equals(submitter);
    }
}
