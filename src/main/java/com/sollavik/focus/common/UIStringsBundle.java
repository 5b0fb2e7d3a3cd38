/*
 * Supplies the fixed English text for GUI labels, buttons, messages and setting values as a table
 * of key and text pairs. The table lives in one instance field, and getContents hands it to the
 * inherited bundle code. Nothing in this class changes the table after construction, and there is
 * no lookup logic here.
 */
package com.sollavik.focus.common;

/**
 * User interface-only strings used at run time for GUIs.  Always create
 * any UI strings in classes derived from this class.
 */
public class UIStringsBundle extends TextResourceBundle {
    private Object[][] contents = new Object[][] {
	{"CopyrightStatement",
	    "Copyright " + '\u00a9' + " 2014 Examplesoft Ltd.  All rights reserved."},
	{"LogCopyrightStatement",
	    "Copyright (C) 2014 Examplesoft Ltd.  All rights reserved.  " +
	    "This software contains technology that is covered by U.S. and international patents, including U.S. Patents " +
	    "7,007,093, 6,990,527 and 7,249,188."},
	{"PDSName",
	    "Print Delivery Station"},
	{"PDHName",
	    "Print Delivery Hub"},
	{"DrPrintName",
	    "Dr.Print\u2122"},
	{"PleaseWaitTitle",
	    "Please wait..."},
	{"OKButtonLabel",
	    "OK"},
	{"CancelButtonLabel",
	    "Cancel"},
	{"YesButtonLabel",
	    "Yes"},
	{"NoButtonLabel",
	    "No"},
	{"CutActionText",
	    "Cut"},
	{"CopyActionText",
	    "Copy"},
	{"PasteActionText",
	    "Paste"},
	{"DeleteActionText",
	    "Delete"},	    
	{"SelectButtonLabel",
	    "Select"},
	{"WorkingPleaseWaitMessage",
	    "Working; please wait..."},
	{"StartingServiceWaitMessage",
	    "Starting service; please wait..."},
	{"CouldNotStartUI",
	    "This program could not connect to its service, so it must close."},
	{"UnableToStartUI",
	    "This program could not be started:"},
	{"UnexpectedErrorUI",
	    "This program met an unexpected error and must close:"},
	
	{"PrintMode_Manual",
	    "Manual"},
	{"PrintMode_Automatic",
	    "Automatic"},
	
	{"LogLevel_OFF",
	    "OFF"},
	{"LogLevel_SEVERE",
	    "SEVERE"},
	{"LogLevel_WARNING",
	    "WARNING"},
	{"LogLevel_INFO",
	    "INFO"},
	{"LogLevel_CONFIG",
	    "CONFIG"},
	{"LogLevel_FINE",
	    "FINE"},
	{"LogLevel_FINER",
	    "FINER"},
	{"LogLevel_FINEST",
	    "FINEST"},
	{"AnonymityLevel_None",
            "None"},
	{"AnonymityLevel_Optional",
            "Optional"},
	{"AnonymityLevel_Anonymous",
            "Anonymous"},
        {"AnonymityLevel_Minimal",
            "Minimal"},
        {"AnonymityLevel_Anonymous+Minimal",
            "Anonymous+Minimal"},
	{"PrivacyPolicy_None",
            "None"},
        {"PrivacyPolicy_Optional",
            "Optional"},
	{"PrivacyPolicy_General Delivery",
            "General Delivery"},
        {"PrivacyPolicy_Members Only",
            "Members Only"},
        {"PrivacyPolicy_Operators Only",
            "Operators Only"},
	
	{"BindingType_Exclusive",
	    "Exclusive"},
	{"BindingType_Shared",
	    "Shared"},
	{"DuplexingType_Not Managed",
	    "Not Managed"},
	{"DuplexingType_Single Sided Only",
	    "Single Sided Only"},
	{"DuplexingType_Double Sided Only",
	    "Double Sided Only"},
	{"DuplexingType_Default to Single Sided",
	    "Default to Single Sided"},
	{"DuplexingType_Default to Double Sided",
	    "Default to Double Sided"},
	{"HTTPAuthenticationType_None",
	    "None"},
	{"HTTPAuthenticationType_HTTP Basic",
	    "HTTP Basic"},
	{"HTTPAuthenticationType_HTTP Digest",
	    "HTTP Digest"},
	{"PrinterAssociation_<no printers>",
            "<no printers>"},
        {"PrinterAssociation_<all printers>",
            "<all printers>"}
    };

    ///////////////////////////////
    // ResourceBundle Overrides: //
    ///////////////////////////////

    public Object[][] getContents() {
	// Returns the field's own array instance, not a copy. Any change a caller makes to a row
	// therefore changes the text this bundle serves.
	return contents;
    }
}
