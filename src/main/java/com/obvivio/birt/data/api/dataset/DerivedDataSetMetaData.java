package com.obvivio.birt.data.api.dataset;

/**
 * Metadata of a derived data set kind. No member is used.
 */
public interface DerivedDataSetMetaData
{
}
