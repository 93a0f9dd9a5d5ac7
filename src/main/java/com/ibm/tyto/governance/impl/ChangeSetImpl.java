package com.ibm.tyto.governance.impl;

import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A change set held in a session: its state and history links are read and written there.
 */
public class ChangeSetImpl extends ChangeSet {
	private static final String ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";

	private final IPersistedInternal _thing;
	private final TripleStore _wts;

	private ChangeSetImpl(IPersistedInternal thing, TripleStore wts) {
		super(CUri.create(thing.getURI()));
		_thing = thing;
		_wts = wts;
	}

	/**
	 * Creates a DRAFT change set in the session.
	 */
	public static ChangeSetImpl create(InstanceAccess session, TripleStore wts) {
		final ChangeSetImpl changeSet = new ChangeSetImpl(Things.create(session, "changeSet-",
				ChangeSetOntology.CHANGE_SET_TYPE), wts);
		changeSet.setCurrentState(Status.DRAFT);
		return changeSet;
	}

	/**
	 * Loads a stored change set into the session.
	 *
	 * @throws com.galvofen.framework.model.NotFoundException if there is none with the id
	 */
	public static ChangeSetImpl load(String changeSetId, InstanceAccess session, TripleStore wts) {
		return new ChangeSetImpl((IPersistedInternal) session.createLoadOperation(
				CUri.create(changeSetId)).setMustExist(true).load(), wts);
	}

	/**
	 * @return the state in the session
	 */
	public Status getCurrentState() {
		return Status.toStatus(Things.text(_thing, ChangeSetOntology.CHANGE_SET_STATE_PROPERTY));
	}

	/**
	 * Replaces the state in the session.
	 */
	public void setCurrentState(Status state) {
		Things.set(_thing, ChangeSetOntology.CHANGE_SET_STATE_PROPERTY, state.getOntologyValue());
	}

	/**
	 * Links a history entry to this change set in the session.
	 */
	public void addChangeHistory(CUri changeHistoryId) {
		final Set<CUri> ids = new LinkedHashSet<CUri>();
		for (Object value : Things.values(_thing, ChangeSetOntology.HAS_HISTORY_PROPERTY)) {
			ids.add(CUri.create(Things.asText(value)));
		}
		ids.add(changeHistoryId);
		Things.set(_thing, ChangeSetOntology.HAS_HISTORY_PROPERTY, ids);
	}

	/**
	 * @return the stored changes of the objects this change set tracks, each since its record's
	 *         base version
	 */
	public GovernedChanges allGovernedChanges() {
		final TripleQuery query = new TripleQuery();
		final QueryArc belongsIn = query.arc("cr", "belongs-in", "cs");
		final QueryArc changeOf = query.arc("cr", "change-of", "tlo");
		final QueryArc basedOn = query.arc("cr", "based-on", "base");
		belongsIn.getPredicate().setExact(ANY_URI, ChangeSetOntology.BELONGS_IN_PROPERTY);
		belongsIn.getObject().setExact(ANY_URI, getId());
		changeOf.getPredicate().setExact(ANY_URI, ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY);
		basedOn.getPredicate().setExact(ANY_URI, ChangeSetOntology.BASE_VERSION_PROPERTY);
		query.setEffectiveAt(_wts.getCurrentVersion());
		query.addResult("tlo");
		query.addResult("base");

		final Map<CUri, Long> baseVersions = new LinkedHashMap<CUri, Long>();
		final TripleResultSet results = _wts.resultsForQuery(query);
		while (results.next()) {
			baseVersions.put(CUri.create(results.getLexical(1)), Long.valueOf(results.getLexical(2)));
		}
		return new GovernedChanges(_wts, baseVersions);
	}
}
