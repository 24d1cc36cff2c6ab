/*
 * Describes one step of a join chain: the join type code, the right data set's name, alias and
 * index, the columns each side must supply, and the join conditions. The parser fills it while
 * reading a join element, and JoinQueryTextParser.populateSelectedColumns adds the selected
 * columns once all joins are read.
 */
package com.obvivio.birt.data.deriveddataset.join.parser;

import java.util.ArrayList;
import java.util.List;

public class JoinClause
{

	private int joinType;
	private String rightDataSetName;
	private String rightDataSetAlias;

	private String rightIndex;

	private List<String> leftSelectedColumns = new ArrayList<String>( );
	private List<String> rightSelectedColumns = new ArrayList<String>( );
	private List<Condition> conditions = new ArrayList<Condition>( );

	public String getRightDataSetName( )
	{
		return rightDataSetName;
	}

	/**
	 * Ignores null, empty and already present names, and keeps the order of first insertion.
	 * addRightSelectedColumn follows the same rules.
	 */
	public void addLeftSelectedColumn( String columnName )
	{
		if ( columnName == null || columnName.length( ) == 0 )
			return;

		for ( int i = 0; i < leftSelectedColumns.size( ); i++ )
		{
			if ( columnName.equals( leftSelectedColumns.get( i ) ) )
			{
				return;
			}
		}

		leftSelectedColumns.add( columnName );
	}

	public void addRightSelectedColumn( String columnName )
	{
		if ( columnName == null || columnName.length( ) == 0 )
			return;

		for ( int i = 0; i < rightSelectedColumns.size( ); i++ )
		{
			if ( columnName.equals( rightSelectedColumns.get( i ) ) )
			{
				return;
			}
		}
		rightSelectedColumns.add( columnName );
	}

	public void setRightDataSetName( String rightDataSetName )
	{
		this.rightDataSetName = rightDataSetName;
	}

	public int getJoinType( )
	{
		return joinType;
	}

	public void setJoinType( int joinType )
	{
		this.joinType = joinType;
	}

	/**
	 * Each of these getters returns a fresh array built from its list, so changes to that array do
	 * not reach this clause.
	 */
	public String[] getLeftSelectedColumns( )
	{
		return leftSelectedColumns.toArray( new String[0] );
	}

	public String getRightDataSetAlias( )
	{
		return rightDataSetAlias;
	}

	public void setRightDataSetAlias( String rightDataSetAlias )
	{
		this.rightDataSetAlias = rightDataSetAlias;
	}

	public String[] getRightSelectedColumns( )
	{
		return rightSelectedColumns.toArray( new String[0] );
	}

	public Condition[] getConditions( )
	{
		return conditions.toArray( new Condition[0] );
	}

	/**
	 * Equality conditions go to the front and all others to the back. For adds of gt A, eq B and
	 * eq C, the list becomes eq C, eq B, gt A, and ConditionCaculator checks them in that order.
	 */
	public void addCondition( Condition condition )
	{
		if ( condition.getOperator( ) == Condition.OPERATOR_EQUAL )
		{
			this.conditions.add( 0, condition );
		}
		else
		{
			this.conditions.add( condition );
		}

	}

	public String getRightIndex( )
	{
		return rightIndex;
	}

	public void setRightIndexe( String rightIndex )
	{
		this.rightIndex = rightIndex;
	}

}
