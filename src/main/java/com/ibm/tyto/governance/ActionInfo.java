package com.ibm.tyto.governance;

/**
 * Who performs a change set action, and why; recorded on the action's history entry.
 */
public class ActionInfo {
	private final String _user;
	private final String _comment;

	/**
	 * @param user the user performing the action, or null
	 * @param comment a comment on the action, or null
	 */
	public ActionInfo(String user, String comment) {
		_user = user;
		_comment = comment;
	}

	/**
	 * @return the user performing the action, or null
	 */
	public String getUser() {
		return _user;
	}

	/**
	 * @return the comment on the action, or null
	 */
	public String getComment() {
		return _comment;
	}
}
