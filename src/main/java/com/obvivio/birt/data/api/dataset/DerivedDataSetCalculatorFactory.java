package com.obvivio.birt.data.api.dataset;

/**
 * The engine's entry to a derived data set: it hands in the design and reads the calculator's rows.
 */
public abstract class DerivedDataSetCalculatorFactory
{

	/**
	 * Gives the calculator that computes rows for the given design.
	 */
	public abstract DerivedDataSetCalculator getCalculator(
			DerivedDataSetDesign dataSet );

	public abstract DerivedDataSetMetaData getMetaData( );
}
