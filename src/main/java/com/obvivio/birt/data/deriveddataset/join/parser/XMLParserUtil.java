package com.obvivio.birt.data.deriveddataset.join.parser;

import java.nio.charset.StandardCharsets;

public class XMLParserUtil
{

	/**
	 * The text's UTF-8 bytes, for the XML parser to read.
	 */
	public static byte[] getUTFByteArray( String text )
	{
		// Always UTF-8, whatever the platform default; null text throws NullPointerException.
		return text.getBytes( StandardCharsets.UTF_8 );
	}
}
