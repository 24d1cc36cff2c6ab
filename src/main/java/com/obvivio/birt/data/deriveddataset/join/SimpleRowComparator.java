/*
 * Orders rows by their key columns, taking the first row's keys from keyIndexes1 and the second
 * row's from keyIndexes2, so rows of different layouts can be compared. Keys are compared in turn,
 * and the first non-zero result decides.
 */
package com.obvivio.birt.data.deriveddataset.join;

import com.obvivio.birt.data.util.SimpleRow;

import java.io.Serializable;
import java.util.Comparator;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;

class SimpleRowComparator implements Comparator<SimpleRow>, Serializable
{

	private int[] keyIndexes1;
	private int[] keyIndexes2;

	SimpleRowComparator( int[] keyIndexes1, int[] keyIndexes2 )
	{
		this.keyIndexes1 = keyIndexes1;
		this.keyIndexes2 = keyIndexes2;
	}

	public int compare( SimpleRow o1, SimpleRow o2 )
	{
		Object[] row1 = o1.getFieldValues( );
		Object[] row2 = o2.getFieldValues( );

		for ( int i = 0; i < keyIndexes1.length; i++ )
		{
			// Two nulls count as equal for this key.
			if ( row1[keyIndexes1[i]] == null && row2[keyIndexes2[i]] == null )
			{
				continue;
			}

			int result = 0;
			try
			{
				result = ScriptEvalUtil.compare( row1[keyIndexes1[i]],
						row2[keyIndexes2[i]] );
			}
			catch ( DataException e )
			{
				// A key whose values cannot be compared counts as equal, because
				// Comparator.compare may not throw the checked DataException.
				continue;
			}

			if ( result != 0 )
			{
				return result;
			}
		}

		return 0;
	}
}
