package com.obvivio.birt.data.api.dataset;

import com.obvivio.birt.data.util.SimpleRow;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Computes the rows of a derived data set.
 */
public interface DerivedDataSetCalculator
{

	/**
	 * Output column names, in the order of each row's values.
	 */
	String[] getColumnNames( ) throws DataException;

	/**
	 * The next row, or null after the last.
	 */
	SimpleRow next( ) throws DataException;

	void close( ) throws DataException;
}
