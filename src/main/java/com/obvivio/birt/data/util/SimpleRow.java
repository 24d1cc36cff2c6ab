package com.obvivio.birt.data.util;

import org.eclipse.birt.data.engine.olap.data.util.IStructure;
import org.eclipse.birt.data.engine.olap.data.util.IStructureCreator;

/**
 * A row of field values. Its creator rebuilds it from those values, so a DiskSortedStack can write
 * rows to temporary files and read them back.
 */
public class SimpleRow implements IStructure
{

	private Object[] fieldValues;

	public SimpleRow( Object[] fieldValues )
	{
		// The array is kept, not copied; getFieldValues returns it.
		this.fieldValues = fieldValues;
	}

	public Object[] getFieldValues( )
	{
		return fieldValues;
	}

	public static IStructureCreator getCreator( )
	{
		return new IStructureCreator( )
		{

			public IStructure createInstance( Object[] fields )
			{
				// Rows read back from temporary files wrap the array handed in.
				return new SimpleRow( fields );
			}
		};
	}
}
