package com.ibm.tyto.governance;

/**
 * A history entry of a change set: one state transition.
 */
public interface ChangeHistory {

	/**
	 * The action a history entry records, with the transition it makes.
	 */
	enum ChangeSetAction {
		SUBMIT(ChangeSet.Status.DRAFT, ChangeSet.Status.PENDING),
		APPROVE(ChangeSet.Status.PENDING, ChangeSet.Status.APPROVED),
		DEFER(ChangeSet.Status.APPROVED, ChangeSet.Status.DRAFT),
		REJECT(ChangeSet.Status.PENDING, ChangeSet.Status.DRAFT),
		CANCEL(ChangeSet.Status.DRAFT, ChangeSet.Status.CANCELLED),
		PUBLISH(ChangeSet.Status.APPROVED, ChangeSet.Status.PUBLISHED);

		private final ChangeSet.Status _from;
		private final ChangeSet.Status _to;

		private ChangeSetAction(ChangeSet.Status from, ChangeSet.Status to) {
			_from = from;
			_to = to;
		}

		/**
		 * @return the action that moves a change set from one state to the other
		 * @throws IllegalArgumentException if no action makes that transition
		 */
		public static ChangeSetAction actionOf(ChangeSet.Status from, ChangeSet.Status to) {
			for (ChangeSetAction action : values()) {
				if (action._from == from && action._to == to) {
					return action;
				}
			}
			throw new IllegalArgumentException("No action goes from " + from + " to " + to);
		}
	}
}
