package com.lanvebex.smasds.powerby.services.util;

import java.util.Iterator;
import java.util.Objects;

import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;

/**
 * Iterable version of ExpansionIterator for convenient 'for each' constructs.
 */
public final class ExpansionResult implements Iterable<RelationshipWithSelect>, AutoCloseable, Iterator<RelationshipWithSelect> {
	/**
	 * Encapsulated ENOVIA Expansion iterator.
	 */
	private ExpansionIterator expansionIterator;

	/**
	 * Creates a new ExpansionResult from an ENOVIA ExpansionIterator.
	 * 
	 * @param expansionIterator expansion iterator returned by ENOVIA expand
	 *                          business object API
	 */
	public ExpansionResult(ExpansionIterator expansionIterator) {
		// A null iterator is rejected at construction.
		this.expansionIterator = Objects.requireNonNull(expansionIterator);
	}

	@Override
	public void close() throws Exception {
		this.expansionIterator.close();
	}

	@Override
	public Iterator<RelationshipWithSelect> iterator() {
		// Returns itself, so the result can be walked only once.
		return this;
	}

	@Override
	public boolean hasNext() {
		return this.expansionIterator.hasNext();
	}

	@Override
	public RelationshipWithSelect next() {
		try {
			return this.expansionIterator.next();
		} catch (Exception e) {
			// Checked failures are wrapped because Iterator.next cannot throw them.
			throw new RuntimeException(e);
		}
	}
}
