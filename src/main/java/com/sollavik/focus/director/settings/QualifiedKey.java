package com.sollavik.focus.director.settings;

/**
 * Represents a qualified key made of a prefix, a scope, a name and a suffix.
 */
public class QualifiedKey
{
	public String prefix = "";
	public String scope = "";
	public String name = "";
	public String suffix = "";

	public QualifiedKey()
	{
	}

    public QualifiedKey(String prefix, String scope, String name, String suffix)
	{
        this.prefix = prefix;
        this.scope = scope;
        this.name = name;
        this.suffix = suffix;
	}

	/**
	 * Checks to see if this key is a usable key.
	 * @return true if this is a valid key
	 */
	public boolean isValid()
	{
		//no checks at the moment
		return true;
	}

	/**
	 * Convert this key to a string, the string will omit any "field" parts that are empty.
	 * The prefix is followed by ";", the scope by ":" and the name by the "@" delimiter.
	 * This method omits the suffix.
	 * @return the key without its suffix
	 */
    public String toKeyString()
   	{
   		// A key with only a name, such as "n", becomes "n@"; one with all parts becomes "p;s:n@".
   		StringBuilder temp = new StringBuilder();

   		if (prefix != null && prefix.length() > 0)
   		{
   			temp.append(prefix).append(";");
   		}

   		if (scope != null && scope.length() > 0)
   		{
   			temp.append(scope).append(":");
   		}

   		if (name != null && name.length() > 0)
   		{
   			temp.append(name);
   		}

   		// The trailing "@" is always written, even when every part is empty.
   		temp.append("@");

   		return temp.toString();
   	}

	/**
	 * Only the first ";" and then the first ":" split the string, so "p;s:a:b@" gives scope "s"
	 * and name "a:b". The suffix is never parsed and stays empty, and a null sourceStr throws.
	 */
	public static QualifiedKey parse(String sourceStr)
	{
		String prefix = "";
		String scope = "";
		String name = "";
		String suffix = "";

		String temp = sourceStr;

		if (temp.indexOf(";") > -1)
		{
			prefix = temp.substring(0, temp.indexOf(";"));
			temp = temp.substring(temp.indexOf(";")+1);
		}

		if (temp.indexOf(":") > -1)
		{
			scope = temp.substring(0, temp.indexOf(":"));
			temp = temp.substring(temp.indexOf(":")+1);
		}

		// Only one trailing "@" is removed; toKeyString output round-trips when the parts contain
		// no delimiters.
		if(temp.endsWith("@"))
		{
			temp = temp.substring(0,temp.length()-1);
		}

		name = temp;

		return new QualifiedKey(prefix, scope, name, suffix);
	}


    public String toString()
    {
    	return toKeyString() + suffix;
    }

    @Override
	public boolean equals( Object obj )
    {
        if ( obj == null )
        {
        	return false;
        }
        else if ( obj instanceof QualifiedKey == false )
        {
        	return false;
        }

        QualifiedKey key = (QualifiedKey) obj;

        // Each field matches when both values are equal or both are null.
        if ( prefix != null && prefix.equals(key.prefix) == false )
        {
        	return false;
        }

        if ( scope != null && scope.equals(key.scope) == false )
        {
        	return false;
        }

        if ( name != null && name.equals(key.name) == false )
        {
        	return false;
        }

        if ( suffix != null && suffix.equals(key.suffix) == false )
        {
        	return false;
        }

        if ( prefix == null && key.prefix != null )
        {
        	return false;
        }

        if ( scope == null && key.scope != null )
        {
        	return false;
        }

        if ( name == null && key.name != null )
        {
        	return false;
        }

        if ( suffix == null && key.suffix != null )
        {
        	return false;
        }
        return true;
    }

    @Override
	public int hashCode() {
    	// Hashes the string form; keys that are equal give the same string, so the contract holds
    	// for keys built from these fields.
    	return toString().hashCode();
    }
}
