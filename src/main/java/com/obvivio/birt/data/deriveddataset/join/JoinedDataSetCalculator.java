/*
 * Turns a join query into a chain of row sources that hand out one row at a time. On the first
 * call of getColumnNames or next, prepare parses the query text, opens the starting data set and
 * wraps each join around the result so far, so later calls only pull from the outermost source.
 * Every join except side by side first reads both of its inputs in full into DiskSortedStacks,
 * which may spill to temporary files. Those stacks go into the shared stacks list so close can
 * release them. Columns are named by their query names, such as o::id, and a name that cannot be
 * found raises a DataException naming that column.
 */
package com.obvivio.birt.data.deriveddataset.join;

import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculator;
import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;
import com.obvivio.birt.data.deriveddataset.join.parser.Condition;
import com.obvivio.birt.data.deriveddataset.join.parser.JoinClause;
import com.obvivio.birt.data.deriveddataset.join.parser.JoinQuery;
import com.obvivio.birt.data.deriveddataset.join.parser.JoinQueryTextParser;
import com.obvivio.birt.data.util.SimpleRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.util.DiskSortedStack;

/**
 * Computes the rows of a joined data set. The query is parsed on first use. The joins run in
 * document order, each taking the previous one's output as its left side, and the result holds the
 * query's selected columns.
 */
public class JoinedDataSetCalculator implements DerivedDataSetCalculator
{

	/**
	 * Rows a sort stack keeps in memory before it writes them to temporary files.
	 */
	static final int BUFFER_SIZE = 1000;

	private DerivedDataSetDesign design;
	private String[] columnNames;
	/**
	 * Outermost source of the chain. It stays null until prepare has finished, so it also tells
	 * whether the query has been parsed; a parse that throws leaves it null, and the next call
	 * parses again.
	 */
	private RowSource source;
	/**
	 * Every sort stack opened by any join of the chain, including joins nested inside later ones.
	 */
	private List<DiskSortedStack> stacks = new ArrayList<DiskSortedStack>( );

	public JoinedDataSetCalculator( DerivedDataSetDesign design )
	{
		this.design = design;
	}

	public String[] getColumnNames( ) throws DataException
	{
		// Parsing happens here or in next, so an error in the query text shows up on whichever of
		// the two is called first.
		prepare( );
		return columnNames;
	}

	public SimpleRow next( ) throws DataException
	{
		prepare( );
		return source.next( );
	}

	public void close( ) throws DataException
	{
		try
		{
			// Stacks are added only when a sorting join reads its first row, so closing before any
			// next closes nothing.
			for ( int i = 0; i < stacks.size( ); i++ )
			{
				stacks.get( i ).close( );
			}
			stacks.clear( );
		}
		catch ( IOException e )
		{
			throw new DataException( "data.engine.WriteTempError", e );
		}
	}

	private void prepare( ) throws DataException
	{
		if ( source != null )
		{
			return;
		}
		JoinQuery query = JoinQueryTextParser.parse( design.getQueryText( ) );
		List<String> selectedColumns = new ArrayList<String>( );
		String[] columns = query.getSelectedColumns( );
		for ( int i = 0; i < columns.length; i++ )
		{
			// Empty names and repeats are dropped and the first occurrence keeps its place. For
			// the selection o::cust o::id o::cust, the result columns are o::cust, o::id.
			if ( columns[i] != null && columns[i].length( ) > 0
					&& !selectedColumns.contains( columns[i] ) )
			{
				selectedColumns.add( columns[i] );
			}
		}
		columnNames = selectedColumns.toArray( new String[0] );

		JoinClause[] joins = query.getJoins( );
		// With no joins, the starting data set is read straight into the selected columns.
		// Otherwise it supplies only the columns the first join's left side needs.
		RowSource rows = openDataSet( query.getStartingDataSetName( ),
				joins.length == 0 ? columnNames : joins[0].getLeftSelectedColumns( ) );
		for ( int i = 0; i < joins.length; i++ )
		{
			// select reorders the previous output to this join's left columns. The next join's
			// left list can mix columns of both earlier sides, for example B::x, A::y, A::k, B::k.
			rows = new JoinedRows( joins[i],
					select( rows, joins[i].getLeftSelectedColumns( ) ),
					openDataSet( joins[i].getRightDataSetName( ),
							joins[i].getRightSelectedColumns( ) ) );
		}
		// The last select drops the columns that were needed only as join keys and puts the rest
		// in the selected order.
		source = select( rows, columnNames );
	}

	/**
	 * An input data set reduced to the given "ds::column" columns, each found by the part after
	 * the separator.
	 */
	private RowSource openDataSet( String dataSetName, String[] columns )
			throws DataException
	{
		String[] inputColumns = design.getColumnNames( dataSetName );
		final int[] indexes = new int[columns.length];
		for ( int i = 0; i < columns.length; i++ )
		{
			// The input's column names carry no data set prefix, so the part before the separator
			// is cut off for the lookup. The error, however, names the full query column.
			indexes[i] = indexOf( inputColumns,
					columns[i].substring( columns[i].indexOf( JoinQueryTextParser.COLUMN_SEPERATOR )
							+ JoinQueryTextParser.COLUMN_SEPERATOR.length( ) ),
					columns[i] );
		}
		// getRows is called while the chain is built, but rows are only taken from the iterator as
		// next asks for them.
		final Iterator<SimpleRow> rows = design.getRows( dataSetName );
		return new RowSource( columns )
		{

			SimpleRow next( )
			{
				return rows.hasNext( ) ? select( rows.next( ), indexes ) : null;
			}
		};
	}

	private static RowSource select( final RowSource rows, String[] columns )
			throws DataException
	{
		final int[] indexes = new int[columns.length];
		for ( int i = 0; i < columns.length; i++ )
		{
			// This matches the full query name exactly, because every RowSource carries query
			// names rather than input names.
			indexes[i] = indexOf( rows.columns, columns[i], columns[i] );
		}
		return new RowSource( columns )
		{

			SimpleRow next( ) throws DataException
			{
				SimpleRow row = rows.next( );
				return row == null ? null : select( row, indexes );
			}
		};
	}

	private static SimpleRow select( SimpleRow row, int[] indexes )
	{
		Object[] values = new Object[indexes.length];
		for ( int i = 0; i < indexes.length; i++ )
		{
			// Each output row gets a new array, and a repeated index copies the same value twice.
			values[i] = row.getFieldValues( )[indexes[i]];
		}
		return new SimpleRow( values );
	}

	private static int indexOf( String[] columns, String name, String column )
			throws DataException
	{
		for ( int i = 0; i < columns.length; i++ )
		{
			if ( columns[i].equals( name ) )
			{
				return i;
			}
		}
		throw new DataException( "data.derivedDataSet.columnNotExist",
				new Object[]{
					column
				} );
	}

	/**
	 * Rows under named columns, read one at a time; null after the last.
	 */
	private static abstract class RowSource
	{

		/**
		 * Query names, one for each value of every row this source returns, in the same order.
		 */
		String[] columns;

		RowSource( String[] columns )
		{
			this.columns = columns;
		}

		abstract SimpleRow next( ) throws DataException;
	}

	/**
	 * The output of one join: its left selected columns, then its right selected columns. Both
	 * sides are sorted by the leading eq conditions and merged group by group; every pair of two
	 * matching groups is tested against all the conditions.
	 */
	private class JoinedRows extends RowSource
	{

		private int joinType;
		private RowSource left;
		private RowSource right;
		private int[] leftKeys;
		private int[] rightKeys;
		private ConditionCaculator caculator;
		private SimpleRowComparator comparator;
		private SortedDataSe leftGroups;
		private SortedDataSe rightGroups;
		/**
		 * The current run of rows sharing one key, taken from each sorted side. It is null once
		 * that side is used up.
		 */
		private SimpleRow[] leftGroup;
		private SimpleRow[] rightGroup;
		/**
		 * Joined rows a merge step has made but next has not yet returned.
		 */
		private LinkedList<SimpleRow> pending = new LinkedList<SimpleRow>( );

		JoinedRows( JoinClause join, RowSource left, RowSource right )
				throws DataException
		{
			super( concat( left.columns, right.columns ) );
			this.joinType = join.getJoinType( );
			this.left = left;
			this.right = right;
			Condition[] conditions = join.getConditions( );
			int[] allLeftKeys = new int[conditions.length];
			int[] allRightKeys = new int[conditions.length];
			int equalCount = 0;
			for ( int i = 0; i < conditions.length; i++ )
			{
				allLeftKeys[i] = indexOf( left.columns,
						conditions[i].getLeftColumnName( ),
						conditions[i].getLeftColumnName( ) );
				allRightKeys[i] = indexOf( right.columns,
						conditions[i].getRightColumnName( ),
						conditions[i].getRightColumnName( ) );
				// equalCount keeps growing only while every condition so far is eq, so it counts
				// the leading run of eq conditions. For eq, lt it is 1; for gt, eq it is 0, so the
				// rows are sorted by no key and the eq is tested pair by pair.
				if ( equalCount == i
						&& conditions[i].getOperator( ) == Condition.OPERATOR_EQUAL )
				{
					equalCount++;
				}
			}
			// The calculator gets every condition, the leading eq ones too, even though they
			// already served as sort keys.
			caculator = new ConditionCaculator( conditions, allLeftKeys, allRightKeys );
			leftKeys = Arrays.copyOf( allLeftKeys, equalCount );
			rightKeys = Arrays.copyOf( allRightKeys, equalCount );
			// Compares a left row with a right row on the paired key columns, to decide which
			// group is lower.
			comparator = new SimpleRowComparator( leftKeys, rightKeys );
		}

		SimpleRow next( ) throws DataException
		{
			// Rows are paired by position without sorting. When one side runs out first, its
			// columns are null: four orders against three customers end with [3, null].
			if ( joinType == JoinQueryTextParser.SIDEBYSIDE_JOIN )
			{
				SimpleRow leftRow = left.next( );
				SimpleRow rightRow = right.next( );
				return leftRow == null && rightRow == null ? null : join( leftRow,
						rightRow );
			}
			try
			{
				// On the first call, both inputs are read to the end before any row is returned.
				if ( leftGroups == null )
				{
					leftGroups = sort( left, leftKeys );
					rightGroups = sort( right, rightKeys );
					leftGroup = leftGroups.pop( );
					rightGroup = rightGroups.pop( );
				}
				// A merge step may add nothing, as an inner join does for an unmatched group, so
				// the loop runs until a row is pending or both sides are used up. In the second
				// case poll returns null.
				while ( pending.isEmpty( ) && ( leftGroup != null || rightGroup != null ) )
				{
					mergeGroups( );
				}
			}
			catch ( IOException e )
			{
				throw new DataException( "data.engine.WriteTempError", e );
			}
			return pending.poll( );
		}

		private SortedDataSe sort( RowSource rows, int[] keys )
				throws IOException, DataException
		{
			// Keys are paired with themselves, so the comparator orders rows of one side.
			SimpleRowComparator keyComparator = new SimpleRowComparator( keys, keys );
			DiskSortedStack stack = new DiskSortedStack( BUFFER_SIZE,
					false,
					keyComparator,
					SimpleRow.getCreator( ) );
			// The stack is registered before any row is pushed, so close still reaches it if
			// reading the input fails.
			stacks.add( stack );
			for ( SimpleRow row = rows.next( ); row != null; row = rows.next( ) )
			{
				stack.push( row );
			}
			return new SortedDataSe( stack, keyComparator );
		}

		/**
		 * Joins the current left and right groups when their keys match, or hands out the lower
		 * group alone, then moves past the groups it used.
		 */
		private void mergeGroups( ) throws IOException, DataException
		{
			// A side that is used up counts as greater, so only the other side's group is handled.
			// For example, a null left group gives 1, and the right group is emitted alone.
			int result = leftGroup == null ? 1 : rightGroup == null ? -1
					: comparator.compare( leftGroup[0], rightGroup[0] );
			boolean keepLeft = joinType == JoinQueryTextParser.LEFT_JOIN
					|| joinType == JoinQueryTextParser.FULL_JOIN;
			boolean keepRight = joinType == JoinQueryTextParser.RIGHT_JOIN
					|| joinType == JoinQueryTextParser.FULL_JOIN;
			// This stays empty once the right side is used up. Result is then -1, so no loop below
			// touches it.
			boolean[] rightMatched = new boolean[rightGroup == null ? 0
					: rightGroup.length];
			for ( int i = 0; result <= 0 && i < leftGroup.length; i++ )
			{
				boolean matched = false;
				// Within two groups whose keys match, every pair is tested against all conditions,
				// so matching keys can still produce no joined row.
				for ( int j = 0; result == 0 && j < rightGroup.length; j++ )
				{
					if ( caculator.caculator( leftGroup[i], rightGroup[j] ) )
					{
						pending.add( join( leftGroup[i], rightGroup[j] ) );
						matched = rightMatched[j] = true;
					}
				}
				if ( !matched && keepLeft )
				{
					pending.add( join( leftGroup[i], null ) );
				}
			}
			for ( int j = 0; result >= 0 && j < rightGroup.length; j++ )
			{
				if ( !rightMatched[j] && keepRight )
				{
					pending.add( join( null, rightGroup[j] ) );
				}
			}
			// The lower group advances, or both on a tie. With orders cust 40 against customer id
			// 30, result is above 0, so Cy is emitted alone for right or full joins and only the
			// right side moves on.
			if ( result <= 0 )
			{
				leftGroup = leftGroups.pop( );
			}
			if ( result >= 0 )
			{
				rightGroup = rightGroups.pop( );
			}
		}

		/**
		 * A missing side gives nulls for its columns.
		 */
		private SimpleRow join( SimpleRow leftRow, SimpleRow rightRow )
		{
			Object[] values = new Object[columns.length];
			if ( leftRow != null )
			{
				// The left row is expected to hold exactly left.columns.length values, followed by
				// the right row's values.
				System.arraycopy( leftRow.getFieldValues( ), 0, values, 0,
						left.columns.length );
			}
			if ( rightRow != null )
			{
				System.arraycopy( rightRow.getFieldValues( ), 0, values,
						left.columns.length, right.columns.length );
			}
			return new SimpleRow( values );
		}
	}

	private static String[] concat( String[] first, String[] second )
	{
		String[] result = Arrays.copyOf( first, first.length + second.length );
		System.arraycopy( second, 0, result, first.length, second.length );
		return result;
	}
}
