/*
 * Reads rows from a DiskSortedStack in groups. Each pop returns the run of consecutive rows that
 * the comparator finds equal to the run's first row, or null once the stack is empty. The
 * constructor loads one row ahead into lastRow, so the end of a run is found without losing the
 * row that ended it.
 */
package com.obvivio.birt.data.deriveddataset.join;

import com.obvivio.birt.data.util.SimpleRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.birt.data.engine.olap.data.util.DiskSortedStack;

public class SortedDataSe
{

	private DiskSortedStack diskSortedStack = null;
	private SimpleRow lastRow = null;
	private Comparator<SimpleRow> comparator = null;

	public SortedDataSe( DiskSortedStack diskSortedStack,
			Comparator<SimpleRow> comparator ) throws IOException
	{
		this.diskSortedStack = diskSortedStack;
		this.comparator = comparator;
		lastRow = (SimpleRow) diskSortedStack.pop( );
	}

	public SimpleRow[] pop( ) throws IOException
	{
		if ( lastRow == null )
		{
			return null;
		}

		List<SimpleRow> rowList = new ArrayList<SimpleRow>( );
		rowList.add( lastRow );

		SimpleRow row = (SimpleRow) diskSortedStack.pop( );

		// Each candidate is compared with the run's first row. Equal rows that are not adjacent in
		// the stack's order end up in separate groups.
		while ( row != null && comparator.compare( lastRow, row ) == 0 )
		{
			rowList.add( row );
			row = (SimpleRow) diskSortedStack.pop( );
		}
		lastRow = row;
		return rowList.toArray(new SimpleRow[0]);
	}
}
