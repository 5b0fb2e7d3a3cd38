/*
 * Holds one user's ID, password and role as public fields, with equality over all three fields and
 * a hash taken from the text form.
 */
package com.sollavik.focus.common.user;

/**
 * Holds the user ID, password and role of a user.
 *
 */
public class UserCredential
{
	public String userId = null;
	public String password = null;
	public String role = null;

    public UserCredential() {
    }

    public boolean isStandardRole()
    {
        // The comparison is exact and case-sensitive; a null role fails every test and so counts
        // as not standard.
        if ("User".equals(role) ||
            "Operator".equals(role) ||
            "Administrator".equals(role) ||
            "Owner".equals(role) ||
            "API Integration".equals(role))
        {
            return true;
        }

        // role is unknown
        return false;
    }

	@Override
	public String toString()
	{
		return "ClassName:" + role + "-UserID:" + userId + "-Password:" + password;
	}
	
	@Override
	public boolean equals(Object userCred)
	{
		if (null == userCred)
			return false;
		if (userCred instanceof UserCredential)
		{
			UserCredential uc = (UserCredential)userCred;
			
			// A null field matches only a null field; these checks let the later equals calls run
			// on non-null fields only.
			if (userId == null && uc.userId != null)
				return false;
			
			if (password == null && uc.password != null)
				return false;
			
			if (role == null && uc.role != null)
				return false;
			
			if (userId != null && !userId.equals(uc.userId))
				return false;
			
			if (password != null && !password.equals(uc.password))
				return false;
			
			if (role != null && !role.equals(uc.role))
				return false;
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() 
	{
	    // Equal credentials give identical strings here, nulls printing as "null", so the hash
	    // agrees with equals.
	    return this.toString().hashCode();
	}
}
