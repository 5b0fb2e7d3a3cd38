/*
 * Saves user lists through UserList.saveUserList into settings installed once per class, then
 * checks them through a new UserList. The super admin is checked through its own two settings, not
 * the list. After the class, the code waits for the background settings writer to remove its
 * backup.
 */
package com.sollavik.focus.common.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The user list kept in the settings: password and role checks, and the super admin.
 */
public class UserListTest {

    @ClassRule
    public static TemporaryFolder programData = new TemporaryFolder();

    @BeforeClass
    public static void installSettings() throws Exception {
        TestProgramData.install(programData.getRoot());
    }

    /**
     * The settings writer writes in the background and keeps a backup in the working directory
     * meanwhile; one left by an ended JVM would be restored over the next test's settings.
     */
    @AfterClass
    public static void awaitSettingsWriter() throws Exception {
        // The backup's path is the default settings file name plus .bak, relative to the working
        // directory.
        File backup = new File(ConfigManager.getDefaultFileName() + ".bak");
        // Waits a fixed second, then up to fifty checks 100 ms apart, so about six seconds at
        // most. If the backup is still there after that, it returns without failing.
        Thread.sleep(1000);
        for (int i = 0; i < 50 && backup.exists(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void savedUsersAreCheckedByPasswordAndRole() throws Exception {
        // Names, roles and passwords are parallel arrays matched by index. " ann " is later found
        // as ann, and cid's blank password does not pass the check.
        UserList.saveUserList(new String[] { " ann ", "bob", "cid" }, new String[] { "Administrator", "Operator", "Operator" },
                new String[] { "pw1", "pw2", " " });
        UserList users = new UserList();
        assertTrue(users.checkPassword("ann", "pw1"));
        assertFalse(users.checkPassword("ann", "pw2"));
        assertFalse(users.checkPassword("cid", " "));
        assertTrue(users.checkCredentials("bob", "pw2", "Operator"));
        assertFalse(users.checkCredentials("bob", "pw2", "Administrator"));
        assertTrue(users.hasOperator());

        // A second save replaces the whole list: bob is gone, and no operator is left.
        UserList.saveUserList(new String[] { "ann" }, new String[] { "Administrator" }, new String[] { "pw1" });
        users = new UserList();
        assertNull(users.getUser("bob"));
        assertFalse(users.hasOperator());
        assertEquals(1, users.getUsers().size());
    }

    @Test
    public void superAdminIsCheckedAgainstItsOwnSettings() {
        ConfigManager.getStore().setStringValue(ConfigSettings.superAdminID, "root");
        ConfigManager.getStore().setStringValue(ConfigSettings.superAdminPassword, "s3cret");
        assertTrue(UserList.verifySuperAdmin("root", "s3cret"));
        assertFalse(UserList.verifySuperAdmin("root", "other"));
        assertFalse(UserList.verifySuperAdmin("ann", "s3cret"));
        // The super admin's credentials are not an entry in the user list.
        assertFalse(new UserList().checkPassword("root", "s3cret"));
    }
}
