package com.sollavik.focus.common.util;

/**
 * Plain name/value pair: a setting's name and its default value. Both fields are public and
 * mutable, and defaultValue may hold any object.
 */
public class ConfigKey
{	
	public String name;
	public Object defaultValue;
	/** The name, under the spelling some callers use. */
	public final String key;
	
	public ConfigKey(String name, Object value)
	{
		this.name = name;
		this.defaultValue = value;
		this.key = name;
	}
}
