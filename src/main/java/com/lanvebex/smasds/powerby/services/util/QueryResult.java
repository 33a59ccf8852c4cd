package com.lanvebex.smasds.powerby.services.util;

import java.util.Iterator;
import java.util.Objects;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.QueryIterator;

/**
 * Iterable version of QueryIterator for convenient 'for each' constructs.
 */
public final class QueryResult implements Iterable<BusinessObjectWithSelect>, AutoCloseable, Iterator<BusinessObjectWithSelect> {
	/**
	 * Encapsulated ENOVIA Query iterator.
	 */
	private QueryIterator queryIterator;

	/**
	 * Creates a new QueryResult from an ENOVIA QueryIterator.
	 * 
	 * @param queryIterator query iterator returned by ENOVIA query business object
	 *                      API
	 */
	public QueryResult(QueryIterator queryIterator) {
		// A null iterator is rejected at construction.
		this.queryIterator = Objects.requireNonNull(queryIterator);
	}

	@Override
	public void close() throws Exception {
		this.queryIterator.close();
	}

	@Override
	public Iterator<BusinessObjectWithSelect> iterator() {
		// Returns itself, so a second for-each does not restart.
		return this;
	}

	@Override
	public boolean hasNext() {
		return this.queryIterator.hasNext();
	}

	@Override
	public BusinessObjectWithSelect next() {
		try {
			return this.queryIterator.next();
		} catch (Exception e) {
			// Checked failures are wrapped because Iterator.next cannot throw them.
			throw new RuntimeException(e);
		}
	}
}
