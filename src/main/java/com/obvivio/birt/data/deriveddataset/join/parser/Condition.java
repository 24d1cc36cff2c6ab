/*
 * Holds one join condition: a left column, a right column and an operator code. It also converts
 * operator codes between their int form, 0 to 5, and the short text used in the query XML.
 */
package com.obvivio.birt.data.deriveddataset.join.parser;

public class Condition
{
	public static final int OPERATOR_EQUAL = 0;
	public static final int OPERATOR_NOT_EQUAL = 1;
	public static final int OPERATOR_GREATOR = 2;
	public static final int OPERATOR_GREATOR_EQUAL = 3;
	public static final int OPERATOR_LESS = 4;
	public static final int OPERATOR_LESS_EQUAL = 5;

	public static final String STRING_OPERATOR_EQUAL = "eq";
	public static final String STRING_OPERATOR_NOT_EQUAL = "ne";
	public static final String STRING_OPERATOR_GREATOR = "gt";
	public static final String STRING_OPERATOR_GREATOR_EQUAL = "ge";
	public static final String STRING_OPERATOR_LESS = "lt";
	public static final String STRING_OPERATOR_LESS_EQUAL = "le";

	/**
	 * Maps a code back to its text, for example 3 to "ge"; any code outside 0 to 5 gives null.
	 */
	public static String getOperatorCode( int operatorCode )
	{
		switch ( operatorCode )
		{
			case OPERATOR_EQUAL :
				return STRING_OPERATOR_EQUAL;

			case OPERATOR_NOT_EQUAL :
				return STRING_OPERATOR_NOT_EQUAL;

			case OPERATOR_GREATOR :
				return STRING_OPERATOR_GREATOR;

			case OPERATOR_GREATOR_EQUAL :
				return STRING_OPERATOR_GREATOR_EQUAL;

			case OPERATOR_LESS :
				return STRING_OPERATOR_LESS;

			case OPERATOR_LESS_EQUAL :
				return STRING_OPERATOR_LESS_EQUAL;

			default :
				return null;
		}
	}

	/**
	 * Text matching is exact and case-sensitive, so "EQ" or " eq " is not recognised. Unknown
	 * text, including null, gives -1, which the query parser turns into an error.
	 */
	public static int getOperatorCode( String operator )
	{
		if ( STRING_OPERATOR_EQUAL.equals( operator ) )
		{
			return OPERATOR_EQUAL;
		}

		else if ( STRING_OPERATOR_NOT_EQUAL.equals( operator ) )
		{
			return OPERATOR_NOT_EQUAL;
		}

		else if ( STRING_OPERATOR_GREATOR.equals( operator ) )
		{
			return OPERATOR_GREATOR;
		}

		else if ( STRING_OPERATOR_GREATOR_EQUAL.equals( operator ) )
		{
			return OPERATOR_GREATOR_EQUAL;
		}

		else if ( STRING_OPERATOR_LESS.equals( operator ) )
		{
			return OPERATOR_LESS;
		}

		else if ( STRING_OPERATOR_LESS_EQUAL.equals( operator ) )
		{
			return OPERATOR_LESS_EQUAL;
		}
		return -1;
	}

	/**
	 * Names are expected in the dataSet::column form, since the parser routes each condition
	 * column by that prefix and rejects names without one.
	 */
	private String leftColumnName;
	private String rightColumnName;
	/**
	 * Starts at 0, so a condition whose operator is never set means equality.
	 */
	private int operator;

	public String getLeftColumnName( )
	{
		return leftColumnName;
	}

	public void setLeftColumnName( String leftColumnName )
	{
		this.leftColumnName = leftColumnName;
	}

	public String getRightColumnName( )
	{
		return rightColumnName;
	}

	public void setRightColumnName( String rightColumnName )
	{
		this.rightColumnName = rightColumnName;
	}

	public int getOperator( )
	{
		return operator;
	}

	public void setOperator( int operator )
	{
		this.operator = operator;
	}

}
