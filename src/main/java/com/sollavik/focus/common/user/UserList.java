package com.sollavik.focus.common.user;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.ConfigKey;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user list maintains the set of users that can access the
 * application.  Each user has a user ID, a password and a role.
 * The list can be stored to the configuration manager for
 * persistant storage.
 *
 */
public class UserList
{
    //store user credentials in a user ID keyed hashtable
    private Map<String, UserCredential> users = null;

    public UserList()
    {
      initializeList();
    }

    private void initializeList()
    {
        Level loggingLevel = Level.FINEST;
        Logger.log(loggingLevel, "This is UserList.initializeList()");

    	// The map is synchronized, but iterating its views still needs the map's own lock, as
    	// hasOperator takes.
    	users = Collections.synchronizedMap(new HashMap<String, UserCredential>());
    	ConfigSettings store = null;
		// If the store cannot be obtained the application is shut down. Any other failure while
		// loading users also triggers shutdown(false).
		try {
			store = ConfigManager.getStore();
		} catch (Throwable t) {
			// If we could not get the store, then we cannot continue. 
			AppEnvironment.shutdown(false);
		}
    	try
    	{
    		// store internal user information
    		//get the number of users
    		int numUsers = store.getInt(ConfigSettings.numOfUsers); 
    		
    		Logger.log(loggingLevel, "Handling local users, count: " + numUsers);
    		for (int i = 0; i < numUsers; i++)
    		{
    			UserCredential uc = new UserCredential();
    			uc.userId = UserList.readConfigValue(ConfigSettings.userID, i);
    			uc.password = UserList.readConfigValue(ConfigSettings.userPassword, i);
    			uc.role = UserList.readConfigValue(ConfigSettings.userClassName, i);
    			// Keyed by user ID, so a duplicate ID in a later slot replaces the earlier one. A
    			// slot that fails to read leaves null fields, including a null key.
    			users.put(uc.userId, uc);
    		}

    	} 
    	catch (ConfigKeyException ck)
    	{
    		Logger.log(Level.FINER, "While initializing user list, caught exception: " + ck.getClass().getName() + ": " + ck.getMessage());
    	} 
    	catch (Throwable t) {
    		AppEnvironment.shutdown(false);
		}
    }

    /**
     * Save the list of users to the configuration manager.
     * This will also save the previous number of users so
     * it can remove the additional fields if required (ie,
     * the user list gets smaller).
     */
    public static void saveUsers(List<UserCredential> users, int previousCount)
    {
    	// Create arrays to write to config store
    	int userlistSize = users.size();
    	String[] nameToWrite = new String[userlistSize];
    	String[] pwToWrite = new String[userlistSize];
    	String[] classNameToWrite = new String[userlistSize];

    	for (int i = 0; i < userlistSize; i++)
    	{
    		UserCredential c = users.get(i);
    		nameToWrite[i] = c.userId;
    		pwToWrite[i] = c.password;
    		classNameToWrite[i] = c.role;
    	}
    	ConfigManager.getStore().setStringArrayValue(ConfigSettings.userID, nameToWrite);
    	ConfigManager.getStore().setStringArrayValue(
    			ConfigSettings.userPassword, pwToWrite);
    	ConfigManager.getStore().setStringArrayValue(
    			ConfigSettings.userClassName, classNameToWrite);
		// The count is written after the arrays it describes.
		ConfigManager.getStore().setIntOption(ConfigSettings.numOfUsers, userlistSize);

        // clean up extra data
        for (int i=userlistSize; i<previousCount; i++)
        {
            ConfigManager.getStore().loadFile(ConfigSettings.userID.name + i);
            ConfigManager.getStore().loadFile(ConfigSettings.userPassword.name + i);
            ConfigManager.getStore().loadFile(ConfigSettings.userClassName.name + i);
        }
    }
    
    
    /**
     * roles and passwords must be at least as long as users, and roles[ii] must be non-null for
     * every entry that is kept.
     */
    public static void saveUserList(String[] users, String[] roles, String[] passwords) throws ConfigKeyException
    {
    	Logger.log(Level.FINER, "This is saveUserList().");
    	ConfigSettings configSettings = ConfigManager.getStore();
    	
    	// Save the previous number of users.  That way, if the user list gets smaller 
    	// we'll know how many fields to remove.
    	int prevUsersCount = configSettings.getInt(ConfigSettings.numOfUsers);   

    	List<UserCredential> usersList = new ArrayList<UserCredential>(); 
    	
    	for (int ii = 0; ii < users.length; ii++)
    	{
    		// A user list entry must have a useful name and password to be considered for addition.
    		if (users[ii] == null
    		 || users[ii].equalsIgnoreCase("") 
    		 || users[ii].equalsIgnoreCase(" ")
    		 || passwords[ii] == null 
    		 || passwords[ii].equalsIgnoreCase("") 
    		 || passwords[ii].equalsIgnoreCase(" "))
    		    continue;
    			
    		UserCredential c = new UserCredential();

    		// must trim the strings
    		c.userId = users[ii].trim();
    		// UserList treats role as class names internally, hence we call it className here
    		c.role = roles[ii].trim();
    		c.password = passwords[ii].trim();

    		usersList.add(c);
    	}
    	
		// Create arrays to write to config store
    	int userlistSize = usersList.size();
    	String[] nameToWrite = new String[userlistSize];
    	String[] pwToWrite = new String[userlistSize];
    	String[] classNameToWrite = new String[userlistSize];

    	for (int ii = 0; ii < userlistSize; ii++)
    	{
    		nameToWrite[ii] = usersList.get(ii).userId;
    		pwToWrite[ii] = usersList.get(ii).password;
    		classNameToWrite[ii] = usersList.get(ii).role;
    	}
    	
    	configSettings.setStringArrayValue(ConfigSettings.userID, nameToWrite);
    	configSettings.setStringArrayValue(ConfigSettings.userPassword, pwToWrite);
    	configSettings.setStringArrayValue(ConfigSettings.userClassName, classNameToWrite);

    	// Store the number of users
    	Logger.log(Level.FINER, "Writing NUMOFUSERS: " + userlistSize);
    	configSettings.setIntOption(ConfigSettings.numOfUsers, userlistSize);

        // delete any remains...
    	if (usersList != null && userlistSize < prevUsersCount)
    	{
    	    for (int ii = userlistSize; ii < prevUsersCount; ii++)
    	    {
    	        configSettings.loadFile(ConfigSettings.userID.name + ii);
    	        configSettings.loadFile(ConfigSettings.userPassword.name + ii); 
    	        configSettings.loadFile(ConfigSettings.userClassName.name + ii);
    	    }
    	}
		
		// Ensure data is flushed to persistent store
		configSettings.flush();
    }

    /**
     * Any failure yields null instead of propagating, so one bad slot does not stop the load.
     */
    private static String readConfigValue(ConfigKey key, int slot) 
    {
		try {
			return ConfigManager.getStore().getStringAt(key, slot);
		} catch (Throwable t) {
			return null;
		}
    }

    /**
     * An unknown user gives false. Comparison is exact and case-sensitive, and a null pass gives
     * false.
     */
    public synchronized boolean checkPassword(String userId, String pass)
    {
        UserCredential uc = users.get(userId);
        if (uc == null)
        	return false;
        return uc.password.equals(pass); 
    }

    /**
     * Role is compared exactly and case-sensitively, in addition to the password.
     */
    public synchronized boolean checkCredentials(String userId, String pass, String className)
    {
    	UserCredential uc = users.get(userId);
        if (uc == null)
        	return false;
        // UserList treats role as class names internally, hence we call it className here 
        return uc.password.equals(pass) && uc.role.equals(className);
    }

    public synchronized List<UserCredential> getUsers()
    {
    	// A copy in HashMap order, not stored slot order; changes to it do not reach the map.
    	List<UserCredential> usersList = new ArrayList<UserCredential>(users.values());
        return usersList;
    }

    public synchronized UserCredential getUser(String user)
    {
    	// Null or empty IDs return null without a lookup.
    	if (user != null && !user.equals("")) 
    	{
    		return users.get(user);
    	}
    	
    	return null;
    }

    /**
     * Checked against the separate super-admin keys, not the users map. Both ID and password must
     * match, and a missing key gives false.
     */
    public static boolean verifySuperAdmin(String userId, String pass)
    {
        try
        {
            String id = ConfigManager.getStore().getString(ConfigSettings.superAdminID);
            String password = ConfigManager.getStore().getString(ConfigSettings.superAdminPassword);

            if (id != null && id.equals(userId))
            {
                if (password != null && password.equals(pass))
                {
                    return true;
                }
            }
        } catch (ConfigKeyException e)
        {
            Logger.log(Level.FINER, "While verifying SuperAdmin credentials, caught exception: " + e.getClass().getName() + ": " + e.getMessage());
        }

        return false;
    }

    public synchronized boolean hasOperator()
    {
        // Taken on the map itself because iterating a synchronized map's values requires it.
        synchronized(users)
        {
            for (UserCredential creds : users.values())
            {
                if (creds.role.equals("Operator"))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
