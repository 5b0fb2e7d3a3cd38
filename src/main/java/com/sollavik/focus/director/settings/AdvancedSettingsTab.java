/*
 * Builds and manages one shared Swing panel whose JTabbedPane holds up to ten settings tabs, each
 * itself a single shared instance from getInstance(). Which tabs are shown depends on boolean
 * flags read from the config store (in createTabPanel, refreshSelection and validateSettings) or
 * from a DirectorSettings object (applyTabVisibility). collect and apply move settings between one
 * DirectorSettings object and every tab, and validateSettings stops at the first enabled tab that
 * fails its check. Tab selection is put on the Swing event queue through SelectTabRunnable, and
 * openHelp picks its page from the selected tab.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.exceptions.ConfigKeyException;
import com.sollavik.serialnumber.SerialNumber;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The advanced settings panel holding the settings tabs.
 * 
 */

public class AdvancedSettingsTab extends JPanel {

	public static final long			serialVersionUID		= 1L;
	/**
	 * Created lazily by getInstance() and then returned to every caller.
	 */
	private static AdvancedSettingsTab	instance				= null;

	/**
	 * Help page URLs, set by loadSettings() to the help base path plus a page name; openHelp()
	 * adds a language query to them, and they stay null if loading throws before they are
	 * assigned.
	 */
	public String						communicationHelpURL;
	public String						processingHelpURL;
	public String						printersHelpURL;
	public String						securityHelpURL;
	public String						proxyHelpURL;
	public String						importSettingsURL;
	public String						loggingHelpURL;
	public String						usersHelpURL;
	public String						sslHelpURL;
	public String						printValetHelpURL;
	public String						zeroConfHelpURL;
	public String						qosHelpURL;

	/**
	 * Replaced with a new pane on every createTabPanel() call, so after resetTabs() any earlier
	 * pane is no longer part of this panel.
	 */
	JTabbedPane							tabbedPane;
	TransactionRegistry					session;
	/**
	 * Passed to SerialNumber.verify in refreshSelection(); no code here changes it from its
	 * initial value.
	 */
	private String						serialNumber			= "NONE";	//$NON-NLS-1$

	boolean								doUpdate				= true;
	/**
	 * Previously selected tab. refreshSelection() reselects it when its tab is still enabled, and
	 * null means there is no earlier selection. It is package-visible, so other classes in the
	 * package can set it.
	 */
	Component							oldComponent			= null;

	/**
	 * Builds the tab layout.
	 */
	protected AdvancedSettingsTab() {		
		
		// The whole layout is built during construction, so the config store and help path must be
		// readable by then; a config read failure in loadSettings() shuts the application down
		// from inside this constructor.
		buildLayout();			

	}

	private void buildLayout() {
		// The panel is hidden while its children are replaced; making it visible again is left to
		// callers.
		this.setVisible( false );
		// Clears the previous glue and tab panel so that a rebuild from resetTabs() does not stack
		// a second tab panel below the first.
		this.removeAll();
		
		// Vertical glue above and below the tab panel shares out any spare height equally, which
		// keeps the tabs vertically centred.
		this.setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ));
		this.add( Box.createVerticalGlue());
		// createTabPanel() also calls refreshSelection(), so every layout build queues a tab
		// selection.
		this.add( createTabPanel());
		this.add( Box.createVerticalGlue());
		
		// set supported help URLs
		loadSettings();
	}
	
	/**
	 * The first call builds the full layout, which can show an error dialog and shut the
	 * application down if the settings cannot be loaded.
	 */
	public static AdvancedSettingsTab getInstance() {
		if( instance == null ) {
			instance = new AdvancedSettingsTab();
		}
		
		return instance;
	}

	/**
	 * Each child tab refreshes its own content first, then buildLayout() creates a new tabbed pane
	 * and re-adds those same instances according to the current config flags.
	 */
	public void resetTabs() {
		ListenerCommunicationTab.getInstance().rebuild();
		PrintProcessingTab.getInstance().rebuild();				
		SecurityTab.getInstance().reload();
		DirectorLogTab.getInstance().rebuild();
		UserListTab.getInstance().refresh();
		DirectorSSLTab.getInstance().refresh();
		DirectorProxyTab.getInstance().reload();
		PrintValetTab.getInstance().reload();
		ZeroConfTab.getInstance().rebuild();
		QoSTab.getInstance().reload();
		
		buildLayout();
	}
	
	/**
	 * Chooses a tab to select and queues the choice. If the serial number passes verify, it keeps
	 * the previous tab when that tab is still enabled and otherwise falls back to the security
	 * tab. If verify fails, only the security tab is chosen, and only when it is enabled. For
	 * example, if oldComponent is the print processing tab and its flag is false, the final else
	 * queues the security tab.
	 */
	public void refreshSelection() {
		boolean listenerEnabled = true;
		boolean processingEnabled = true;
		boolean securityEnabled = true;
		boolean loggingEnabled = true;
		boolean usersEnabled = true;
		boolean sslEnabled = true;
		boolean proxyEnabled = true;
		boolean pvEnabled = true;
		boolean zcEnabled = true;
		boolean qosEnabled = true;
		// The ten reads share one try block, so a throw leaves that flag and every later one at
		// true while earlier ones keep what they read. For example, if the logging read throws,
		// the listener, processing and security flags come from config and the logging to QoS
		// flags stay true.
		try {
			listenerEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableListenerTab );	
			processingEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableProcessingTab );
			securityEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableSecurityTab );
			loggingEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableLoggingTab );
			usersEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableUsersTab );
			sslEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableSSLTab );
			proxyEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableProxyTab );
			pvEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enablePrintValetTab );
			zcEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableZeroConfTab );
			qosEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableQoSTab );
		}
		catch( Throwable e ) {			
		}
		
		if( SerialNumber.verify( serialNumber )) {
			// With no earlier selection, the listener tab is preferred and the security tab comes
			// next; if both are disabled, nothing is queued.
			if( oldComponent == null ) {
				try {
					if( listenerEnabled) {
						// invokeLater runs the selection only after the current event has
						// finished, so when it runs during a build, the tabbed pane is already
						// filled and placed.
						SwingUtilities.invokeLater( new SelectTabRunnable( this, ListenerCommunicationTab.getInstance()));
					} else if( securityEnabled ) {
						SwingUtilities.invokeLater( new SelectTabRunnable( this, SecurityTab.getInstance()));
					}
				}
				catch( Throwable e ) { }
			} else if( oldComponent == ListenerCommunicationTab.getInstance() && listenerEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == PrintProcessingTab.getInstance() && processingEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == SecurityTab.getInstance() && securityEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == DirectorLogTab.getInstance() && loggingEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == UserListTab.getInstance() && usersEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == DirectorSSLTab.getInstance() && sslEnabled) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == DirectorProxyTab.getInstance() && proxyEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == PrintValetTab.getInstance() && pvEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == ZeroConfTab.getInstance() && zcEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else if( oldComponent == QoSTab.getInstance() && qosEnabled ) {
				SwingUtilities.invokeLater( new SelectTabRunnable( this, oldComponent ));
			} else {
				// Reached when oldComponent is a disabled tab or matches none of the tabs; the
				// security tab is queued even if it is disabled, and selectTab then ignores the
				// failure.
				SwingUtilities.invokeLater( new SelectTabRunnable( this, SecurityTab.getInstance()));	
			}
		} else {	// Select the 'Security' tab.
			// In this branch, only the security tab is ever offered.
			try {
				if( securityEnabled ) {
					SwingUtilities.invokeLater( new SelectTabRunnable( this, SecurityTab.getInstance()));
				}
			}
			catch( Throwable e ) { }				
		}	
	}
	
	
	/**
	 * Loads the settings and sets the help URLs.
	 * 
	 * @return The settings immediately after being loaded.
	 */
	private DirectorSettings loadSettings() {

		// A fresh DirectorSettings is loaded only to prove the configuration can be read;
		// buildLayout() ignores the returned value.
		DirectorSettings newSettings = new DirectorSettings();
		try {
			newSettings.load();
			
			// set the help url
			String helpPath = AppEnvironment.getInstance().getHelpUrl();
			// Page names are appended directly to the help path, so base path H gives
			// Hdirector_with_firewall.htm; any separator must already end H.
			communicationHelpURL = helpPath + "director_with_firewall.htm";
			processingHelpURL = helpPath + "print_processing_overview.htm";
			securityHelpURL = helpPath + "setting_encryption_security_in_director.htm";
			usersHelpURL = helpPath + "users.htm";
			sslHelpURL = helpPath + "ssl.htm";
			loggingHelpURL = helpPath + "logging.htm";
			proxyHelpURL = helpPath + "proxy.htm";
			printValetHelpURL = helpPath + "printValet.htm";
			zeroConfHelpURL = helpPath + "zeroConf.htm";
			qosHelpURL = helpPath + "qos.htm";
		} catch (ConfigKeyException e) {			
			// The modal message appears before shutdown, so the user sees why the application is
			// closing. Any other Throwable shuts down without a message.
			JOptionPane.showMessageDialog( this, AppEnvironment.getErrorMessage( "ConfigReadErr" ).toString(), AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE );
			Logger.log( Level.FINER, e.getMessage(), e );
			AppEnvironment.shutdown( false );

		} catch ( Throwable t) {
			AppEnvironment.shutdown( false );
		}
		// Returned even after a failed load if shutdown returns, and in that case it may hold only
		// partly loaded values.
		return newSettings;
	}

	/**
	 * Creates the panel holding the tabs.
	 * 
	 * @return JPanel
	 */
	private JPanel createTabPanel() {
		// A single GridBag cell with weights of 1.0 and BOTH fill lets the tabbed pane take all
		// the space, with one pixel of inset on the left and right.
		JPanel pnlTabs = new JPanel();

		GridBagLayout panelGridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		pnlTabs.setLayout(panelGridBag);

		c.insets = new Insets(0, 1, 0, 1);
		tabbedPane = new JTabbedPane();

		boolean listenerEnabled = true;
		boolean processingEnabled = true;
		boolean securityEnabled = true;
		boolean loggingEnabled = true;
		boolean usersEnabled = true;
		boolean sslEnabled = true;
		boolean proxyEnabled = true;
		boolean pvEnabled = true;
		boolean zcEnabled = true;
		boolean qosEnabled = true;
		// These reads follow the same rule as in refreshSelection(): a throw leaves the failing
		// flag and every later flag at true.
		try {
			listenerEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableListenerTab );	
			processingEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableProcessingTab );
			securityEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableSecurityTab );
			loggingEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableLoggingTab );
			usersEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableUsersTab );
			sslEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableSSLTab );
			proxyEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableProxyTab );
			pvEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enablePrintValetTab );
			zcEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableZeroConfTab );
			qosEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableQoSTab );
		}
		catch( Throwable e ) {			
		}
		
		// The order of these blocks sets the tab order: listener, processing, security, logging,
		// users, SSL, proxy, print valet, zero conf, QoS.
		if( listenerEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("ListenerCommunicationTabLabel"), ListenerCommunicationTab.getInstance() ); 		//$NON-NLS-1$	
		} else {
			// The singleton is still created even though its tab is hidden, because collect(),
			// apply() and resetTabs() use every tab whether it is shown or not.
			ListenerCommunicationTab.getInstance();			
		}
		
		if( processingEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("PrintProcessingTabLabel"), PrintProcessingTab.getInstance() );			//$NON-NLS-1$
		} else {
			PrintProcessingTab.getInstance();
		}
		
		if( securityEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("SecurityTabLabel"), SecurityTab.getInstance() );						//$NON-NLS-1$
		} else {
			SecurityTab.getInstance();
		}
		
		if( loggingEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("LoggingTabLabel"), DirectorLogTab.getInstance() );					//$NON-NLS-1$
		} else {
			DirectorLogTab.getInstance();
		}
		
		if( usersEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("UsersTabLabel"), UserListTab.getInstance() );
		} else {
			UserListTab.getInstance();
		}
		
		if( sslEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("SSLTabLabel"), DirectorSSLTab.getInstance() );
		} else {
			DirectorSSLTab.getInstance();
		}
		
		if( proxyEnabled ) { 
			addTab(DirectorSettings.getUIStrings().getString("ProxyTabLabel"), DirectorProxyTab.getInstance()); //$NON-NLS-1$
		} else {
			DirectorProxyTab.getInstance();
		}
		
		if( pvEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("PrintValetTabLabel"), PrintValetTab.getInstance());
		} else {
			PrintValetTab.getInstance();
		}
		
		if( zcEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("ZeroConfTabLabel"), ZeroConfTab.getInstance());
		} else {
			ZeroConfTab.getInstance();
		}
			
		if( qosEnabled ) {
			addTab(DirectorSettings.getUIStrings().getString("QoSTabLabel"), QoSTab.getInstance());
		} else {
			QoSTab.getInstance();
		}


		// Fill out the entire tab panel.
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		pnlTabs.add(tabbedPane, c);

		// JTabbedPane selects the first tab as soon as one is added. Attaching the listener only
		// after all tabs are in place keeps that automatic selection from reaching it.
		tabbedPane.addChangeListener(new AdvancedSettingsChangeListener( this ));

		// The selection is only queued here, so it runs after this pane has been returned and
		// added to the panel.
		refreshSelection();

		return pnlTabs;
	}

	/**
	 * The dialog is first told to show this panel, then the tab is selected. setSelectedComponent
	 * throws IllegalArgumentException for a component not in the pane; that exception is
	 * swallowed, so asking for a hidden tab does nothing.
	 */
	public void selectTab( Component c ) {
		DirectorSettingsDialog.getInstance().selectTab(this);
		try{
			tabbedPane.setSelectedComponent( c );
		} catch( Exception ex ) {
		}
	}
	
	public void refresh() {
		refreshSecurity();		
		
	}

	/**
	 * Delegates a call to stop the security tab's update timer.
	 */
	public void onSecurityChanged() {
		SecurityTab.getInstance().stopUpdateTimer();
	}
	
	/**
	 * The SSL tab copies ports from the listener tab before the security tab updates its timer
	 * state.
	 */
	final void refreshSecurity() {
		DirectorSSLTab.getInstance().syncPortsFromListenerTab();
		SecurityTab.getInstance().updateTimerState();		
	}

	/**
	 * Open the appropriate web page based upon the selected tab.
	 */
	public void openHelp() {
		// The selected component is compared with each tab instance in turn. A match opens that
		// tab's URL with ?userLang= and the locale string added, so a de_DE locale gives
		// …ssl.htm?userLang=de_DE. If nothing matches, no page is opened.
		Component selected = tabbedPane.getSelectedComponent();
		if (selected.equals(ListenerCommunicationTab.getInstance())) {
			UIUtilities.openUrl(communicationHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		} else if (selected.equals(PrintProcessingTab.getInstance())) {
			UIUtilities.openUrl(processingHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		} else if (selected.equals(SecurityTab.getInstance())) {
			UIUtilities.openUrl(securityHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		} else if (selected.equals(UserListTab.getInstance())) {
			UIUtilities.openUrl(usersHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		} else if (selected.equals(DirectorLogTab.getInstance())) {
			UIUtilities.openUrl(loggingHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		} else  if (selected.equals(DirectorSSLTab.getInstance())) {
			UIUtilities.openUrl(sslHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		} else if (selected.equals(DirectorProxyTab.getInstance())) {
			UIUtilities.openUrl(proxyHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());
		} else if (selected.equals(PrintValetTab.getInstance())) {
			UIUtilities.openUrl(printValetHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		} else if (selected.equals(ZeroConfTab.getInstance())) {
			UIUtilities.openUrl(zeroConfHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		} else if (selected.equals(QoSTab.getInstance())) {
			UIUtilities.openUrl(qosHelpURL +
					"?userLang=" + AppEnvironment.getLocale().toString());				//$NON-NLS-1$
		}
	}

	/**
	 * Collects the settings of all tabs into the given settings.
	 * 
	 * @return The settings just collected.
	 */
	public DirectorSettings collect(DirectorSettings settings) {

		// Every tab writes into the same settings object, including hidden tabs, and the same
		// object is returned. The security tab is the one that uses collectSettings rather than
		// saveSettings.
		Logger.log( Level.FINER, "This is AdvancedSettingsTab.collect()." ); //$NON-NLS-1$

		ListenerCommunicationTab.getInstance().saveSettings( settings );
		PrintProcessingTab.getInstance().saveSettings( settings );
		SecurityTab.getInstance().collectSettings( settings );
		DirectorLogTab.getInstance().saveSettings( settings );
		UserListTab.getInstance().saveSettings( settings );
		DirectorSSLTab.getInstance().saveSettings( settings );
		DirectorProxyTab.getInstance().saveSettings(settings);
		PrintValetTab.getInstance().saveSettings( settings );
		
		// Zero conf is saved only when the settings already say its tab is enabled, as set by the
		// caller or by a tab that ran earlier in this sequence.
		if( settings.enableZeroConfTab ) {
			ZeroConfTab.getInstance().saveSettings( settings );
		}
		
		QoSTab.getInstance().saveSettings( settings );
		
		Logger.log( Level.FINER, "... AdvancedSettingsTab.collect() is completing." ); //$NON-NLS-1$

		return settings;
	}

	/**
	 * Applies settings to all panels.
	 */
	public void apply(DirectorSettings settings) {
		// Every tab is loaded whether or not it is shown, and the tabs are then added or removed
		// to match the settings.
		ListenerCommunicationTab.getInstance().loadSettings( settings );
		PrintProcessingTab.getInstance().loadSettings( settings );
		SecurityTab.getInstance().loadSettings(settings);
		DirectorLogTab.getInstance().loadSettings(settings);
		UserListTab.getInstance().loadSettings( settings );
		DirectorSSLTab.getInstance().loadSettings( settings );
		DirectorProxyTab.getInstance().loadSettings( settings );
		PrintValetTab.getInstance().loadSettings( settings );
		ZeroConfTab.getInstance().loadSettings( settings );
		QoSTab.getInstance().loadSettings( settings );
		
		applyTabVisibility( settings );
	}

	/**
	 * addTab() appends, so a re-enabled tab lands at the end rather than in its usual place. For
	 * example, if security was removed and is enabled again while logging through QoS are present,
	 * it appears after QoS.
	 */
	private void applyTabVisibility( DirectorSettings settings ) {
		if( settings.enableListenerTab ) {
			addTab(DirectorSettings.getUIStrings().getString("ListenerCommunicationTabLabel"), ListenerCommunicationTab.getInstance() ); //$NON-NLS-1$
		} else {
			removeTab( ListenerCommunicationTab.getInstance() );
		}
		if( settings.enableProcessingTab ) {
			addTab(DirectorSettings.getUIStrings().getString("PrintProcessingTabLabel"), PrintProcessingTab.getInstance() );		//$NON-NLS-1$
		} else {
			removeTab( PrintProcessingTab.getInstance() );
		}
		if( settings.enableSecurityTab ) {
			addTab(DirectorSettings.getUIStrings().getString("SecurityTabLabel"), SecurityTab.getInstance() );					//$NON-NLS-1$
		} else {
			removeTab( SecurityTab.getInstance() );
		}
		if( settings.enableLoggingTab ) {
			addTab(DirectorSettings.getUIStrings().getString("LoggingTabLabel"), DirectorLogTab.getInstance() );				//$NON-NLS-1$
		} else {
			removeTab( DirectorLogTab.getInstance() );
		}
		if( settings.enableUsersTab ) {
			addTab(DirectorSettings.getUIStrings().getString("UsersTabLabel"), UserListTab.getInstance() );
		} else {
			removeTab( UserListTab.getInstance() );
		}
		if( settings.enableSSLTab ) {
			addTab(DirectorSettings.getUIStrings().getString("SSLTabLabel"), DirectorSSLTab.getInstance() );
		} else {
			removeTab( DirectorSSLTab.getInstance() );
		}
		if( settings.enableProxyTab ) {
			addTab(DirectorSettings.getUIStrings().getString("ProxyTabLabel"), DirectorProxyTab.getInstance() ); //$NON-NLS-1$
		} else {
			removeTab( DirectorProxyTab.getInstance() );
		}
		if( settings.enablePrintValetTab ) {
			addTab(DirectorSettings.getUIStrings().getString("PrintValetTabLabel"), PrintValetTab.getInstance() );
		} else {
			removeTab( PrintValetTab.getInstance() );
		}
		if( settings.enableZeroConfTab ) {
			addTab(DirectorSettings.getUIStrings().getString("ZeroConfTabLabel"), ZeroConfTab.getInstance() );
		} else {
			removeTab( ZeroConfTab.getInstance() );
		}
		if( settings.enableQoSTab ) {
			addTab(DirectorSettings.getUIStrings().getString("QoSTabLabel"), QoSTab.getInstance() );
		} else {
			removeTab( QoSTab.getInstance() );
		}
	}

	/**
	 * Compares by reference against a snapshot of the pane's components. Returns true after a
	 * removal, false if the tab was absent, and false with a log entry if the removal throws.
	 */
	private boolean removeTab( Component c ) {
		// Only remove the tab if it is currently present.
		Component [] tabs = tabbedPane.getComponents();

		synchronized( tabs ) {		

			for( Component tab : tabs ) {
				if( tab == c ) {			
					try {
						tabbedPane.remove( c );
						return true;
					} catch( Throwable t ) {
						Logger.log( Level.FINER, "Unexpected problem removing a tab: " + c.getName() ); //$NON-NLS-1$
						return false;
					}
				}
			}
		}		
		return false;
	}

	/**
	 * Calling it twice is harmless: if the component is already in the pane, it returns true
	 * without changing the title or position. In every case the result is true.
	 */
	private boolean addTab( String tabName, Component tab ) {
		Component [] tabs = tabbedPane.getComponents();

		synchronized( tabs ) {

			for( Component c : tabs ) {
				if( c == tab ) {
					return true;
				}
			}
		}

		// New tabs always go after the existing ones.
		tabbedPane.add( tabName, tab );

		return true;
	}

	/**
	 * Validates the settings of the enabled tabs.
	 * 
	 * @return True if the settings validate, false otherwise.
	 */
	public boolean validateSettings() {

		// Enabled state comes from the config store, not from the tabs currently shown, and the
		// same rule applies: a failed read leaves the failing flag and every later flag at true.
		boolean listenerEnabled = true;
		boolean processingEnabled = true;
		boolean securityEnabled = true;
		boolean loggingEnabled = true;
		boolean usersEnabled = true;
		boolean sslEnabled = true;
		boolean proxyEnabled = true;
		boolean pvEnabled = true;
		boolean zcEnabled = true;
		boolean qosEnabled = true;
		try {
			listenerEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableListenerTab );	
			processingEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableProcessingTab );
			securityEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableSecurityTab );
			loggingEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableLoggingTab );
			usersEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableUsersTab );
			sslEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableSSLTab );
			proxyEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableProxyTab );
			pvEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enablePrintValetTab );
			zcEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableZeroConfTab );
			qosEnabled = ConfigManager.getStore().getBoolean( ConfigSettings.enableQoSTab );
		}
		catch( Throwable e ) {			
		}
		
		if( listenerEnabled ) {
			if (!ListenerCommunicationTab.getInstance().validateSettings()) {
				return false;
			}
		}
		
		if( processingEnabled ) {
			if (!PrintProcessingTab.getInstance().validateSettings()) {
				return false;
			}
		}
		
		// Logging is checked before security, unlike the tab order. Because the method returns at
		// the first failure, the tabs after a failing one are not checked.
		if( loggingEnabled ) {
			if (!DirectorLogTab.getInstance().validateInput()) {
				return false;
			}
		}
		
		if( securityEnabled ) {
			if (!SecurityTab.getInstance().validateSettings()) {
				return false;
			}
		}
		
		if( usersEnabled ) {
			// Some tabs use different checks: users use isAvailable, print valet uses isSupported,
			// and zero conf uses canApply.
			if( !UserListTab.getInstance().isAvailable() ) {
				return false;
			}
		}
		
		if( sslEnabled ) {
			if (!DirectorSSLTab.getInstance().validateSettings()) {
				return false;
			}		
		}
		
		if( proxyEnabled ) {
			if( !DirectorProxyTab.getInstance().validateSettings() ) {
				return false;
			}
		}
		
		if( pvEnabled ) {
			if( !PrintValetTab.getInstance().isSupported() ) {
				return false;
			}
		}
		
		if( zcEnabled ) {
			if( !ZeroConfTab.getInstance().canApply() ) {
				return false;
			}
		}
		
		if( qosEnabled ) {
			if( !QoSTab.getInstance().validateSettings() ) {
				return false;
			}
		}
		
		return true;
	}

}
