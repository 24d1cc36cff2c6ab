/*
 * Checks what JoinQueryTextParser.parse makes of query text: the starting data set, each join's
 * type and alias, and the selected columns it hands to each join of a chain. It also checks the
 * DataException messages for malformed or unexpected text and the NullPointerException for null
 * text. The JOINS fixture joins A to B inner on A::k eq B::k, then C under alias c left outer with
 * no condition.
 */
package com.obvivio.birt.data.deriveddataset.join.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.birt.data.engine.core.DataException;
import org.junit.Test;

public class JoinQueryTextParserTest
{

	/**
	 * A and B are referred to by name and C by its alias c, so column prefixes follow whichever of
	 * the two is set.
	 */
	private static final String JOINS = "<joins><startingDataSet name=\"A\"/>"
			+ "<join><type>inner</type><dataSet name=\"B\"/><on><condition><operator>eq</operator>"
			+ "<leftColumn>A::k</leftColumn><rightColumn>B::k</rightColumn></condition></on></join>"
			+ "<join><type>leftOuter</type><dataSet name=\"C\" alias=\"c\"/></join></joins>";

	private static String query( String columns, String joins )
	{
		return "<JoinQuery><selectColumns>" + columns + "</selectColumns>" + joins + "</JoinQuery>";
	}

	private static void assertFails( String text, String message )
	{
		try
		{
			JoinQueryTextParser.parse( text );
			fail( text );
		}
		catch ( DataException e )
		{
			assertTrue( e.getMessage( ), e.getMessage( ).contains( message ) );
		}
	}

	@Test
	public void columnsAreHandedToTheJoinsOfAChain( ) throws DataException
	{
		JoinQuery query = JoinQueryTextParser.parse( query(
				"<Column>c::z</Column><Column>B::x</Column><Column>A::y</Column>", JOINS ) );
		JoinClause[] joins = query.getJoins( );
		assertEquals( "A", query.getStartingDataSetName( ) );
		assertEquals( 2, joins.length );
		assertEquals( JoinQueryTextParser.INNER_JOIN, joins[0].getJoinType( ) );
		assertEquals( JoinQueryTextParser.LEFT_JOIN, joins[1].getJoinType( ) );
		assertEquals( "c", joins[1].getRightDataSetAlias( ) );
		// Each side lists the selected columns it owns, in query order, then the join's own key
		// columns. The second join's left side is the first join's output, so it holds B::x and
		// A::y from the selection, then the keys A::k and B::k.
		assertArrayEquals( new String[]{ "A::y", "A::k" }, joins[0].getLeftSelectedColumns( ) );
		assertArrayEquals( new String[]{ "B::x", "B::k" }, joins[0].getRightSelectedColumns( ) );
		assertArrayEquals( new String[]{ "B::x", "A::y", "A::k", "B::k" }, joins[1].getLeftSelectedColumns( ) );
		assertArrayEquals( new String[]{ "c::z" }, joins[1].getRightSelectedColumns( ) );
	}

	@Test
	public void malformedOrUnexpectedTextFailsWithAJoinMessage( )
	{
		// The text stops mid-element, so the XML itself cannot be read.
		assertFails( "<JoinQuery><joins>", "Failed to parse Join Query" );
		assertFails( query( "", "<union/>" ), "Failed to parse Join Query. \"Unexpected element: union\"" );
		assertFails( query( "", JOINS.replace( "<condition>", "<where/><condition>" ) ),
				"Join Query. \"Unexpected element: where\"" );
		assertFails( query( "", JOINS.replace( "<operator>", "<note/><operator>" ) ),
				"Join Query. \"Unexpected element: note\"" );
		// The operator text is not trimmed, so " eq" with a leading space is rejected.
		assertFails( query( "", JOINS.replace( ">eq<", "> eq<" ) ), "Unknown operator:  eq" );
	}

	@Test
	public void joinTypeMustBeGivenAndKnown( )
	{
		assertFails( query( "", JOINS.replace( "inner", "" ) ), "Missing element: type" );
		// An empty type and an unknown type fail with different messages.
		assertFails( query( "", JOINS.replace( "inner", "cross" ) ), "Unknown join type: cross" );
	}

	@Test
	public void columnOfNoNamedDataSetOrWithNoPrefixFails( )
	{
		assertFails( query( "<Column>D::x</Column>", JOINS ), "The column \"D::x\" does not exist" );
		// A prefix that names no data set, and a column with no prefix, both fail with the
		// column's full text.
		assertFails( query( "<Column>x</Column>", JOINS ), "The column \"x\" does not exist" );
	}

	@Test
	public void nullTextThrowsNullPointerException( ) throws DataException
	{
		try
		{
			// Null text fails before any parsing, with its own message rather than a
			// DataException.
			JoinQueryTextParser.parse( null );
			fail( );
		}
		catch ( NullPointerException e )
		{
			assertEquals( "The join query text is null.", e.getMessage( ) );
		}
	}
}
