/*
 * Drives ConditionCaculator through a single condition whose left column is index 0 of the left
 * row and whose right column is index 1 of the right row. The filler values in the other slots are
 * never compared.
 */
package com.obvivio.birt.data.deriveddataset.join;

import static org.junit.Assert.assertEquals;

import com.obvivio.birt.data.deriveddataset.join.parser.Condition;
import com.obvivio.birt.data.util.SimpleRow;

import org.eclipse.birt.data.engine.core.DataException;
import org.junit.Test;

public class ConditionCaculatorTest
{

	/**
	 * Only the operator is set on the condition, because the calculator is handed the column
	 * indexes directly.
	 */
	private static boolean meets( String operator, Object left, Object right ) throws DataException
	{
		Condition condition = new Condition( );
		condition.setOperator( Condition.getOperatorCode( operator ) );
		return new ConditionCaculator( new Condition[]{ condition }, new int[]{ 0 }, new int[]{ 1 } )
				.caculator( new SimpleRow( new Object[]{ left, "unused" } ),
						new SimpleRow( new Object[]{ "unused", right } ) );
	}

	@Test
	public void eachOperatorComparesLeftWithRight( ) throws DataException
	{
		String[] operators = { "eq", "ne", "gt", "ge", "lt", "le" };
		// Whether 1 op 2, 2 op 2 and 3 op 2 hold, operator by operator.
		boolean[][] expected = {
				{ false, true, false },
				{ true, false, true },
				{ false, false, true },
				{ false, true, true },
				{ true, false, false },
				{ true, true, false } };
		for ( int i = 0; i < operators.length; i++ )
		{
			for ( int left = 1; left <= 3; left++ )
			{
				assertEquals( operators[i] + " " + left, expected[i][left - 1],
						meets( operators[i], left, 2 ) );
			}
		}
	}

	@Test
	public void equalityIsNullSafeAndMatchesNumbersOfAnyType( ) throws DataException
	{
		assertEquals( true, meets( "eq", null, null ) );
		assertEquals( false, meets( "eq", null, 2 ) );
		assertEquals( false, meets( "eq", 2, null ) );
		// An Integer 1 matches a Double 1.0, so eq compares numbers by value, whatever their
		// class.
		assertEquals( true, meets( "eq", 1, 1.0 ) );
	}
}
