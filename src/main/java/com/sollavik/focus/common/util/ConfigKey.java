package com.sollavik.focus.common.util;

/**
 * Plain name/value pair. Both fields are public and mutable, and value may hold any object.
 */
public class ConfigKey
{	
	public String name;
	public Object value;
	
	public ConfigKey(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}
}
