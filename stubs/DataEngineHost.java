// Stand-in for the data engine that loads the joined data set plug-in: it reads a query file and
// CSV input data sets, runs the factory's calculator and prints the joined rows.
// Usage: java -cp "target/classes:target/dependency/*" stubs/DataEngineHost.java QUERY NAME=FILE ...

import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculator;
import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;
import com.obvivio.birt.data.deriveddataset.join.JoinedDataSetCalculatorFactory;
import com.obvivio.birt.data.util.SimpleRow;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;

public class DataEngineHost implements DerivedDataSetDesign
{

	private String queryText;
	private Map<String, List<String>> files = new HashMap<String, List<String>>( );

	public String getQueryText( )
	{
		return queryText;
	}

	public String[] getColumnNames( String dataSetName ) throws DataException
	{
		return lines( dataSetName ).get( 0 ).split( ",", -1 );
	}

	public Iterator<SimpleRow> getRows( String dataSetName ) throws DataException
	{
		List<SimpleRow> rows = new ArrayList<SimpleRow>( );
		List<String> lines = lines( dataSetName );
		for ( int i = 1; i < lines.size( ); i++ )
		{
			String[] fields = lines.get( i ).split( ",", -1 );
			Object[] values = new Object[fields.length];
			for ( int j = 0; j < fields.length; j++ )
			{
				values[j] = value( fields[j] );
			}
			rows.add( new SimpleRow( values ) );
		}
		return rows.iterator( );
	}

	private List<String> lines( String dataSetName ) throws DataException
	{
		if ( !files.containsKey( dataSetName ) )
		{
			throw new DataException( "data.engine.UndefinedDataSet", dataSetName );
		}
		return files.get( dataSetName );
	}

	private static Object value( String field )
	{
		if ( field.isEmpty( ) )
		{
			return null;
		}
		if ( field.matches( "-?\\d+" ) )
		{
			return Integer.valueOf( field );
		}
		if ( field.matches( "-?\\d*\\.\\d+" ) )
		{
			return Double.valueOf( field );
		}
		return field;
	}

	private static String line( Object[] values )
	{
		StringBuilder line = new StringBuilder( );
		for ( int i = 0; i < values.length; i++ )
		{
			line.append( i == 0 ? "" : "," ).append( values[i] == null ? "" : values[i] );
		}
		return line.toString( );
	}

	public static void main( String[] args ) throws Exception
	{
		DataEngineHost design = new DataEngineHost( );
		design.queryText = new String( Files.readAllBytes( Paths.get( args[0] ) ), "UTF-8" );
		for ( int i = 1; i < args.length; i++ )
		{
			String[] nameAndPath = args[i].split( "=", 2 );
			List<String> lines = new ArrayList<String>( );
			for ( String line : Files.readAllLines( Paths.get( nameAndPath[1] ) ) )
			{
				if ( !line.isEmpty( ) )
				{
					lines.add( line );
				}
			}
			design.files.put( nameAndPath[0], lines );
		}
		DerivedDataSetCalculator calculator = new JoinedDataSetCalculatorFactory( ).getCalculator( design );
		try
		{
			System.out.println( line( calculator.getColumnNames( ) ) );
			for ( SimpleRow row = calculator.next( ); row != null; row = calculator.next( ) )
			{
				System.out.println( line( row.getFieldValues( ) ) );
			}
		}
		catch ( DataException e )
		{
			System.err.println( e.getMessage( ) );
			calculator.close( );
			System.exit( 1 );
		}
		calculator.close( );
	}
}
