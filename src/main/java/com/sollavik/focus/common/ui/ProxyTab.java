package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ProxySettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.IOException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Base of a settings tab for the HTTP proxy: it holds the controls for the proxy address, port and
 * credentials, which the subclass creates and lays out, and does the work common to the programs:
 * loading and saving through the subclass's display/collect hooks, validating the manual entries,
 * and probing through the proxy as entered.
 */
public abstract class ProxyTab extends JPanel
{
    private static final long serialVersionUID = 1L;

    // The site the proxy test reaches through the proxy, as ProxySettings' test does.
    private static final String PROBE_HOST = "www.vendor.example";

    protected LocalizedStrings uistrings;
    protected String serviceControlName;

    protected JLabel proxyURLLabel;
    protected JLabel proxyPortLabel;
    protected JLabel userNameLabel;
    protected JLabel password1Label;
    protected JLabel password2Label;

    protected JCheckBox enableProxyCheckBox;
    protected JTextField proxyURLField;
    protected JTextField proxyPortField;
    protected JTextField userNameField;
    protected JPasswordField password1Field;
    protected JPasswordField password2Field;
    protected JButton testButton;

    /**
     * These run before the subclass's own field initializers. The hooks must not depend on those
     * fields, and a field they set that also has an initializer is overwritten afterwards.
     */
    protected ProxyTab()
    {
        loadStrings();
        buildLayout();
        addListeners();
    }

    protected abstract void loadStrings();

    protected abstract void buildLayout();

    protected abstract void addListeners();

    protected abstract void updateControlStates();

    public abstract void displaySettings(ServerSettings settings);

    public abstract void collectSettings(ServerSettings settings);

    /**
     * Brings the tab to the front, so a refused entry can be seen.
     */
    protected abstract void registerPanel(JPanel tab);

    /**
     * The window that owns this tab's messages.
     */
    protected abstract JDialog getDialog();

    protected abstract LocalizedStrings getStrings();

    public void loadSettings(ServerSettings settings)
    {
        displaySettings(settings);
    }

    public void saveSettings(ServerSettings settings)
    {
        collectSettings(settings);
    }

    /**
     * True if the proxy settings shown differ from the original ones, which the service only takes
     * up when it restarts.
     */
    public boolean requiresRestart(ServerSettings original)
    {
        // collectSettings writes into this same object, so the original values are kept here
        // first.
        boolean enabled = original.httpProxyEnabled;
        boolean autoDiscovery = original.httpProxyAutoDiscoveryEnabled;
        String url = original.httpProxyURL;
        int port = original.httpProxyPort;
        String userName = original.httpProxyUserName;
        String password = original.httpProxyPassword;

        // The shown values are collected over the original ones, compared, and the original ones
        // put back.
        collectSettings(original);
        // collectSettings must leave the URL, user name and password non-null, since equals is
        // called on them.
        boolean changed = (original.httpProxyEnabled != enabled) || (original.httpProxyAutoDiscoveryEnabled != autoDiscovery)
                || !original.httpProxyURL.equals(url) || (original.httpProxyPort != port)
                || !original.httpProxyUserName.equals(userName) || !original.httpProxyPassword.equals(password);

        original.httpProxyEnabled = enabled;
        original.httpProxyAutoDiscoveryEnabled = autoDiscovery;
        original.httpProxyURL = url;
        original.httpProxyPort = port;
        original.httpProxyUserName = userName;
        original.httpProxyPassword = password;
        return changed;
    }

    /**
     * Checks the manual entries while they can be edited: the proxy address must be a name without
     * blanks and both passwords must match. A refused entry is shown with its message and gets the
     * focus.
     */
    public boolean validateSettings()
    {
        // A disabled address field means the manual entries are not in use, so nothing is checked.
        if (!proxyURLField.isEnabled())
        {
            return true;
        }
        String message;
        JComponent field;
        // After trimming, the address must be one or more non-blank characters. "proxy host" is
        // refused, and so is a blank field.
        if (!proxyURLField.getText().trim().matches("\\S+"))
        {
            message = AppEnvironment.getErrorMessage("ProxyURLErr");
            field = proxyURLField;
        }
        else if (!Arrays.equals(password1Field.getPassword(), password2Field.getPassword()))
        {
            message = getStrings().getString("ProxyPasswordMismatchErr");
            field = password2Field;
        }
        else
        {
            return true;
        }
        // The tab is brought to the front first so the field that gets the focus can be seen.
        registerPanel(this);
        JOptionPane.showMessageDialog(getDialog(), message, serviceControlName, JOptionPane.WARNING_MESSAGE);
        field.requestFocus();
        return false;
    }

    /**
     * The proxy settings as entered, not yet saved. A port that is not a number throws
     * NumberFormatException.
     */
    protected ProxySettings getProxySettings()
    {
        ProxySettings ps = new ProxySettings();
        ps.setProxyEnabled(enableProxyCheckBox.isSelected());
        ps.setProxyUrl(proxyURLField.getText().trim());
        ps.setProxyPort(Integer.parseInt(proxyPortField.getText().trim()));
        ps.setProxyUser(userNameField.getText().trim());
        // The password is taken as typed, not trimmed like the other fields, so outer blanks
        // count.
        ps.setProxyPassword(new String(password1Field.getPassword()));
        return ps;
    }

    /**
     * Requests the probe site through the proxy as entered, over http (port 80) or https (port
     * 443).
     *
     * @return the HTTP status code of the answer, or 0 if no answer came
     */
    protected int resolvePort(boolean isHttp)
    {
        HttpClient httpClient = new HttpClient();
        httpClient.setRequestMethod("GET");
        // The URL carries no port, so the scheme's default applies.
        httpClient.setUrl((isHttp ? "http" : "https") + "://" + PROBE_HOST);
        // A port that is not a number throws NumberFormatException here, outside the try. It
        // reaches the caller instead of giving 0.
        httpClient.setProxySettings(getProxySettings());
        try
        {
            httpClient.connect();
            return httpClient.getResponseCode();
        }
        catch (IOException e)
        {
            // 0 is no HTTP status code, so it cannot be mistaken for an answer.
            return 0;
        }
        finally
        {
            // Being in finally, this runs after an answer and after an IOException alike.
            HttpUtil.cleanupHandler(httpClient);
        }
    }
}
