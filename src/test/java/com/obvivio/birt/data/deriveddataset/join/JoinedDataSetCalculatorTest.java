/*
 * Runs whole join queries through the factory's calculator against data sets held in memory and
 * compares the output rows, written out with Arrays.toString. The helpers build the XML text the
 * parser reads, and the starting data set is always orders under alias o. shop supplies inputs in
 * which the order with cust 40 has no customer and customer 30 has no order. Most tests sort the
 * rows as strings, so the order in which the merge produces them does not matter. In string order,
 * [3, null] comes before [30, Bob] because a comma sorts before a digit.
 */
package com.obvivio.birt.data.deriveddataset.join;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculator;
import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;
import com.obvivio.birt.data.util.SimpleRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.junit.Test;

public class JoinedDataSetCalculatorTest
{

	/**
	 * Input data sets held in memory, as the engine would hand them in.
	 */
	private static class Design implements DerivedDataSetDesign
	{

		private String queryText;
		private Map<String, String[]> columns = new HashMap<String, String[]>( );
		private Map<String, List<SimpleRow>> rows = new HashMap<String, List<SimpleRow>>( );

		Design( String queryText )
		{
			this.queryText = queryText;
		}

		/**
		 * Replaces any data set of the same name. Each values array becomes one row, in the order
		 * given.
		 */
		Design add( String name, String[] columnNames, Object[]... values )
		{
			columns.put( name, columnNames );
			rows.put( name, new ArrayList<SimpleRow>( ) );
			for ( int i = 0; i < values.length; i++ )
			{
				rows.get( name ).add( new SimpleRow( values[i] ) );
			}
			return this;
		}

		public String getQueryText( )
		{
			return queryText;
		}

		public String[] getColumnNames( String dataSetName )
		{
			return columns.get( dataSetName );
		}

		/**
		 * Each call gives a fresh iterator, so a data set opened twice, as orders is in the
		 * self-join test, starts from its first row both times.
		 */
		public Iterator<SimpleRow> getRows( String dataSetName )
		{
			return rows.get( dataSetName ).iterator( );
		}
	}

	private static String query( String columns, String joins )
	{
		String selected = "";
		for ( String column : columns.split( " " ) )
		{
			selected += "<Column>" + column + "</Column>";
		}
		return "<JoinQuery><selectColumns>" + selected + "</selectColumns><joins>"
				+ "<startingDataSet name=\"orders\" alias=\"o\"/>" + joins + "</joins></JoinQuery>";
	}

	private static String join( String type, String dataSet, String conditions )
	{
		String[] nameAndAlias = dataSet.split( " " );
		// dataSet holds the name, then the alias, separated by one space.
		return "<join><type>" + type + "</type><dataSet name=\"" + nameAndAlias[0]
				+ "\" alias=\"" + nameAndAlias[1] + "\"/><on>" + conditions + "</on></join>";
	}

	private static String condition( String left, String operator, String right )
	{
		return "<condition><operator>" + operator + "</operator><leftColumn>" + left
				+ "</leftColumn><rightColumn>" + right + "</rightColumn></condition>";
	}

	private static Design shop( String queryText )
	{
		return new Design( queryText ).add( "orders", new String[]{ "id", "cust" },
				new Object[]{ 1, 10 },
				new Object[]{ 2, 20 },
				new Object[]{ 30, 20 },
				new Object[]{ 3, 40 } ).add( "customers", new String[]{ "id", "name" },
				new Object[]{ 20, "Bob" },
				new Object[]{ 10, "Ann" },
				new Object[]{ 30, "Cy" } );
	}

	private static List<String> rows( DerivedDataSetDesign design ) throws DataException
	{
		// close is reached only when every row has been read without an error.
		DerivedDataSetCalculator calculator = new JoinedDataSetCalculatorFactory( ).getCalculator( design );
		List<String> result = new ArrayList<String>( );
		for ( SimpleRow row = calculator.next( ); row != null; row = calculator.next( ) )
		{
			result.add( Arrays.toString( row.getFieldValues( ) ) );
		}
		calculator.close( );
		return result;
	}

	private static List<String> sorted( List<String> rows )
	{
		Collections.sort( rows );
		return rows;
	}

	private static List<String> joinShop( String type ) throws DataException
	{
		return sorted( rows( shop( query( "o::id c::name",
				join( type, "customers c", condition( "o::cust", "eq", "c::id" ) ) ) ) ) );
	}

	@Test
	public void innerKeepsMatchingPairs( ) throws DataException
	{
		// Orders with cust 10, 20, 20 and 40 meet customer ids 20, 10 and 30. Only cust 40 finds
		// no customer.
		assertEquals( Arrays.asList( "[1, Ann]", "[2, Bob]", "[30, Bob]" ), joinShop( "inner" ) );
	}

	@Test
	public void leftOuterAddsUnmatchedLeftRows( ) throws DataException
	{
		assertEquals( Arrays.asList( "[1, Ann]", "[2, Bob]", "[3, null]", "[30, Bob]" ),
				joinShop( "leftOuter" ) );
	}

	@Test
	public void rightOuterAddsUnmatchedRightRows( ) throws DataException
	{
		assertEquals( Arrays.asList( "[1, Ann]", "[2, Bob]", "[30, Bob]", "[null, Cy]" ),
				joinShop( "rightOuter" ) );
	}

	@Test
	public void fullOuterAddsBoth( ) throws DataException
	{
		assertEquals( Arrays.asList( "[1, Ann]", "[2, Bob]", "[3, null]", "[30, Bob]", "[null, Cy]" ),
				joinShop( "fullOuter" ) );
	}

	@Test
	public void sideBySidePairsRowsInInputOrder( ) throws DataException
	{
		// Side by side does not sort, so rows keep input order and are compared unsorted. The
		// fourth order has no customer to pair with.
		assertEquals( Arrays.asList( "[1, Bob]", "[2, Ann]", "[30, Cy]", "[3, null]" ),
				rows( shop( query( "o::id c::name", join( "sideBySide", "customers c", "" ) ) ) ) );
	}

	@Test
	public void otherOperatorWithoutEqualTestsEveryPair( ) throws DataException
	{
		// The test is cust < id. Cust 10 is below 20 and 30, and cust 20 is below 30 for both
		// orders that have it; cust 40 is below none.
		assertEquals( Arrays.asList( "[1, Bob]", "[1, Cy]", "[2, Cy]", "[30, Cy]" ),
				sorted( rows( shop( query( "o::id c::name",
						join( "inner", "customers c", condition( "o::cust", "lt", "c::id" ) ) ) ) ) ) );
	}

	@Test
	public void otherOperatorAppliesWithinEqualGroups( ) throws DataException
	{
		// Because gt comes first, there is no sort key. Only order 30 with cust 20 meets both
		// conditions, against Bob.
		assertEquals( Arrays.asList( "[30, Bob]" ),
				rows( shop( query( "o::id c::name", join( "inner", "customers c",
						condition( "o::id", "gt", "c::id" ) + condition( "o::cust", "eq", "c::id" ) ) ) ) ) );
	}

	@Test
	public void chainJoinsADataSetToItselfUnderAliases( ) throws DataException
	{
		// The second join matches orders to themselves under alias o2. Customer 20 has orders 2
		// and 30, and o.id < o2.id leaves only o=2 with o2=30.
		Design design = shop( query( "c::name o2::id o::id",
				join( "inner", "customers c", condition( "o::cust", "eq", "c::id" ) )
						+ join( "inner", "orders o2",
								condition( "c::id", "eq", "o2::cust" ) + condition( "o::id", "lt", "o2::id" ) ) ) );
		DerivedDataSetCalculator calculator = new JoinedDataSetCalculatorFactory( ).getCalculator( design );
		// The column names come from this calculator, but rows builds a second calculator from the
		// same design.
		assertArrayEquals( new String[]{ "c::name", "o2::id", "o::id" }, calculator.getColumnNames( ) );
		assertEquals( Arrays.asList( "[Bob, 30, 2]" ), rows( design ) );
	}

	@Test
	public void noJoinReducesTheStartingDataSet( ) throws DataException
	{
		// The repeated o::cust is dropped, so each row has two values.
		assertEquals( Arrays.asList( "[10, 1]", "[20, 2]", "[20, 30]", "[40, 3]" ),
				rows( shop( query( "o::cust o::id o::cust", "" ) ) ) );
	}

	@Test
	public void nullKeysOnBothSidesMatch( ) throws DataException
	{
		Design design = new Design( query( "o::id c::name",
				join( "fullOuter", "customers c", condition( "o::cust", "eq", "c::id" ) ) ) )
				.add( "orders", new String[]{ "id", "cust" }, new Object[]{ 1, null }, new Object[]{ 2, 10 } )
				.add( "customers", new String[]{ "id", "name" }, new Object[]{ null, "Zed" } );
		// A null cust meets a null customer id. Order 2 finds no customer with id 10, and no
		// customer is left unmatched.
		assertEquals( Arrays.asList( "[1, Zed]", "[2, null]" ), sorted( rows( design ) ) );
	}

	@Test
	public void columnMissingFromTheInputIsNamed( )
	{
		try
		{
			// Customers have no phone column, so the lookup fails while the chain is built, on the
			// first next.
			rows( shop( query( "o::id c::phone",
					join( "inner", "customers c", condition( "o::cust", "eq", "c::id" ) ) ) ) );
			fail( );
		}
		catch ( DataException e )
		{
			assertTrue( e.getMessage( ), e.getMessage( ).contains( "\"c::phone\" does not exist" ) );
		}
	}

	@Test
	public void rowsBeyondTheSortBufferGoThroughTemporaryFiles( ) throws DataException
	{
		// 3007 rows on each side, several times the buffer. Customers are given in reverse order,
		// so the ascending output can only come from sorting.
		int count = JoinedDataSetCalculator.BUFFER_SIZE * 3 + 7;
		Object[][] orders = new Object[count][];
		Object[][] customers = new Object[count][];
		for ( int i = 0; i < count; i++ )
		{
			orders[i] = new Object[]{ i, i };
			customers[i] = new Object[]{ count - 1 - i, "n" + ( count - 1 - i ) };
		}
		List<String> result = rows( new Design( query( "o::id c::name",
				join( "inner", "customers c", condition( "o::cust", "eq", "c::id" ) ) ) )
				.add( "orders", new String[]{ "id", "cust" }, orders )
				.add( "customers", new String[]{ "id", "name" }, customers ) );
		assertEquals( count, result.size( ) );
		for ( int i = 0; i < count; i++ )
		{
			assertEquals( "[" + i + ", n" + i + "]", result.get( i ) );
		}
	}
}
