package com.ibm.tyto.governance.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends governance events to its listeners, in the caller's thread.
 */
public class GovernanceEventEmitter {

	/**
	 * Receives governance events.
	 */
	public interface Listener {

		/**
		 * @param event a governed commit that has been applied
		 */
		void governedCommit(GovernanceEvent event);
	}

	private final List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

	/**
	 * @param listener a listener to call on each event
	 */
	public void register(Listener listener) {
		_listeners.add(listener);
	}

	/**
	 * Calls every registered listener with the event.
	 */
	public void sendGovernedCommitEvent(GovernanceEvent event) {
		for (Listener listener : _listeners) {
			listener.governedCommit(event);
		}
	}
}
