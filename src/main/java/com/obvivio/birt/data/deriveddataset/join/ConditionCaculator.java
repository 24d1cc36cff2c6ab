/*
 * Tests whether a pair of rows, one from each side of a join, satisfies every join condition.
 * Condition i compares field keyIndexes1[i] of the first row with field keyIndexes2[i] of the
 * second through ScriptEvalUtil.compare, then checks the sign of the result against the operator.
 * The conditions are ANDed, and the first one that fails ends the test.
 */
package com.obvivio.birt.data.deriveddataset.join;

import com.obvivio.birt.data.deriveddataset.join.parser.Condition;
import com.obvivio.birt.data.util.SimpleRow;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;

public class ConditionCaculator
{

	private Condition[] conditions;
	/**
	 * Parallel to conditions: entry i is the field position in the first row for condition i, and
	 * keyIndexes2 holds the matching position in the second row.
	 */
	private int[] keyIndexes1;
	private int[] keyIndexes2;

	public ConditionCaculator( Condition[] conditions, int[] keyIndexes1,
			int[] keyIndexes2 )
	{
		this.conditions = conditions;
		this.keyIndexes1 = keyIndexes1;
		this.keyIndexes2 = keyIndexes2;
	}

	/**
	 * Returns true for an empty condition array. An operator code outside the six known ones
	 * matches no case and so never rejects a pair. A DataException from a comparison propagates to
	 * the caller.
	 */
	public boolean caculator( SimpleRow row1, SimpleRow row2 )
			throws DataException
	{
		Object[] fields1 = row1.getFieldValues( );
		Object[] fields2 = row2.getFieldValues( );

		for ( int i = 0; i < this.conditions.length; i++ )
		{
			switch(conditions[i].getOperator( ))
			{
				case Condition.OPERATOR_EQUAL:
					// Equality goes through ScriptEvalUtil.compare as the other operators and
					// SimpleRowComparator do, so null equals null alone and 1 equals 1.0.
					if ( ScriptEvalUtil.compare( fields1[keyIndexes1[i]],
							fields2[keyIndexes2[i]] ) != 0 )
					{
						return false;
					}
					break;
				case Condition.OPERATOR_NOT_EQUAL:
					if ( ScriptEvalUtil.compare( fields1[keyIndexes1[i]],
							fields2[keyIndexes2[i]] ) == 0 )
					{
						return false;
					}
					break;
				case Condition.OPERATOR_GREATOR:
					if ( ScriptEvalUtil.compare( fields1[keyIndexes1[i]],
							fields2[keyIndexes2[i]] ) <= 0 )
					{
						return false;
					}
					break;
					
				case Condition.OPERATOR_GREATOR_EQUAL:
					if ( ScriptEvalUtil.compare( fields1[keyIndexes1[i]],
							fields2[keyIndexes2[i]] ) < 0 )
					{
						return false;
					}
					break;
					
				case Condition.OPERATOR_LESS:
					if ( ScriptEvalUtil.compare( fields1[keyIndexes1[i]],
							fields2[keyIndexes2[i]] ) >= 0 )
					{
						return false;
					}
					break;
					
				case Condition.OPERATOR_LESS_EQUAL:
					if ( ScriptEvalUtil.compare( fields1[keyIndexes1[i]],
							fields2[keyIndexes2[i]] ) > 0 )
					{
						return false;
					}
					break;
			}
		}
		return true;
	}

}
