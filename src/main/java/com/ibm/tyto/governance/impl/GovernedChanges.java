package com.ibm.tyto.governance.impl;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.uri.CUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The changes of a change set: for each top-level object, the difference between its statements
 * at its base version and now in the working store.
 */
public class GovernedChanges {
	private final TripleStore _wts;
	private final Map<CUri, Long> _baseVersions;

	/**
	 * @param wts the working store
	 * @param baseVersions the base version of each top-level object
	 */
	public GovernedChanges(TripleStore wts, Map<CUri, Long> baseVersions) {
		_wts = wts;
		_baseVersions = baseVersions;
	}

	/**
	 * @return the changes as inserts and deletes, to make them in another store
	 */
	public TripleChanges asTripleChanges() {
		final List<Arc> inserts = new ArrayList<Arc>();
		final List<Arc> deletes = new ArrayList<Arc>();
		diff(inserts, deletes);
		final TripleChanges changes = new TripleChanges();
		changes.setInserts(inserts);
		changes.setDeletes(deletes);
		return changes;
	}

	/**
	 * @return the operations that undo the changes in the working store
	 */
	public Collection<ChangeOperation> asChangeOpsForUndo() {
		final List<Arc> inserts = new ArrayList<Arc>();
		final List<Arc> deletes = new ArrayList<Arc>();
		diff(inserts, deletes);
		final List<ChangeOperation> undo = new ArrayList<ChangeOperation>();
		for (Arc arc : inserts) {
			undo.add(ChangeOperation.retractArc(arc.getSubject(), arc.getPredicate(), arc.getObject()));
		}
		for (Arc arc : deletes) {
			undo.add(ChangeOperation.assertArc(arc.getSubject(), arc.getPredicate(), arc.getObject()));
		}
		return undo;
	}

	private void diff(List<Arc> inserts, List<Arc> deletes) {
		for (Map.Entry<CUri, Long> entry : _baseVersions.entrySet()) {
			final Set<Arc> before = arcs(entry.getValue().longValue(), entry.getKey());
			for (Arc arc : arcs(TripleStore.CURRENT_VERSION, entry.getKey())) {
				if (!before.remove(arc)) {
					inserts.add(arc);
				}
			}
			deletes.addAll(before);
		}
	}

	private Set<Arc> arcs(long version, CUri subject) {
		final Set<Arc> arcs = new LinkedHashSet<Arc>();
		for (Statement statement : _wts.allStatementsForSubject(version, subject)) {
			arcs.add(statement.getArc());
		}
		return arcs;
	}
}
