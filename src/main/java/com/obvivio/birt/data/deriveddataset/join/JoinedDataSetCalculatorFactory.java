/*
 * Factory through which the derived data set framework obtains a join calculator: each
 * getCalculator call builds a new JoinedDataSetCalculator for the given design, and getMetaData
 * supplies no metadata, returning null.
 */
package com.obvivio.birt.data.deriveddataset.join;

import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculator;
import com.obvivio.birt.data.api.dataset.DerivedDataSetCalculatorFactory;
import com.obvivio.birt.data.api.dataset.DerivedDataSetDesign;
import com.obvivio.birt.data.api.dataset.DerivedDataSetMetaData;

public class JoinedDataSetCalculatorFactory extends DerivedDataSetCalculatorFactory
{

	public DerivedDataSetCalculator getCalculator( DerivedDataSetDesign dataSet )
	{
		return new JoinedDataSetCalculator( dataSet );
	}

	public DerivedDataSetMetaData getMetaData( )
	{
		return null;
	}

}
