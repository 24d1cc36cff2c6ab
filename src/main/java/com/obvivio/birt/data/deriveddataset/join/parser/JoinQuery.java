/*
 * Result of parsing a join query: the starting data set's name, alias and index, the join clauses
 * in document order, and the selected column names as written.
 */
package com.obvivio.birt.data.deriveddataset.join.parser;

import java.util.ArrayList;
import java.util.List;

public class JoinQuery
{

	String startingDataSetName;
	String index;
	String dataSetAlias;
	List<JoinClause> joins = new ArrayList<JoinClause>( );
	List<String> selectedColumns ;
	
	public JoinQuery()
	{
		this.selectedColumns = new ArrayList<String>();
	}

	public String getStartingDataSetName( )
	{
		return startingDataSetName;
	}

	public void setStartingDataSetName( String startingDataSetName )
	{
		this.startingDataSetName = startingDataSetName;
	}

	public void setIndex( String Index )
	{
		this.index = Index;
	}

	public String getStartingDataSetAlias( )
	{
		return dataSetAlias;
	}

	public void setDataSetAlias( String dataSetAlias )
	{
		this.dataSetAlias = dataSetAlias;
	}

	/**
	 * Accepts null, empty and duplicate names; JoinQueryTextParser.getAllUsedColumns drops those
	 * when the columns are routed to the join clauses.
	 */
	public void addSelectedColumn( String columnName )
	{
		this.selectedColumns.add( columnName );
	}

	public String[] getSelectedColumns( )
	{
		return selectedColumns.toArray(new String[0]);
	}

	public void addJoinClause( JoinClause join )
	{
		this.joins.add( join );
	}

	public JoinClause[] getJoins( )
	{
		return joins.toArray(new JoinClause[0]);
	}

	public String getIndex( )
	{
		return index;
	}

}
