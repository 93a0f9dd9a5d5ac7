package com.ibm.tyto.governance.events;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener for automatic publishing of governed commits. Automatic publishing is off: change sets
 * go through submit, approve and publish, so the listener only logs each commit.
 */
public final class AutoPublishListener implements GovernanceEventEmitter.Listener {
	private static final Log LOG = LogFactory.getLog(AutoPublishListener.class);

	private static final AutoPublishListener INSTANCE = new AutoPublishListener();

	private AutoPublishListener() {
	}

	/**
	 * @return the single instance
	 */
	public static AutoPublishListener getInstance() {
		return INSTANCE;
	}

	public void governedCommit(GovernanceEvent event) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Governed commit journaled in " + event.getChangeSet() + "; not published automatically");
		}
	}
}
