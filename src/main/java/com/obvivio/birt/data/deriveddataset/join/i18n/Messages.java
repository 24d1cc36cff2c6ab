package com.obvivio.birt.data.deriveddataset.join.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the join's own messages, read from messages.properties beside this class.
 */
public class Messages
{

	/**
	 * Loaded with the class; a missing bundle makes the class fail to load.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle( "com.obvivio.birt.data.deriveddataset.join.i18n.messages" );

	public static String getString( String key )
	{
		// An unknown key throws MissingResourceException.
		return RESOURCE_BUNDLE.getString( key );
	}

	public static String getFormattedString( String key, Object[] arguments )
	{
		return MessageFormat.format( getString( key ), arguments );
	}
}
