package com.obvivio.birt.data.api.dataset;

import com.obvivio.birt.data.util.SimpleRow;

import java.util.Iterator;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * A derived data set as the engine hands it in: the query text and the input data sets.
 */
public interface DerivedDataSetDesign
{

	/**
	 * The join query as XML text; JoinedDataSetCalculator parses it on first use.
	 */
	String getQueryText( );

	/**
	 * The columns of an input data set.
	 */
	String[] getColumnNames( String dataSetName ) throws DataException;

	/**
	 * The rows of an input data set, each lined up with its columns.
	 */
	Iterator<SimpleRow> getRows( String dataSetName ) throws DataException;
}
