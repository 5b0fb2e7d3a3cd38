/*
 * Shows a modal, read-only dialog describing one printer listing, built from a map of string
 * properties. The constructor first builds two titled GridBag panels and an OK button row,
 * creating every label and text field, and only then fills those fields, so populateFields relies
 * on buildLayout having run. Every value is read through getProperty, which URL-decodes and trims
 * it and turns a missing or empty entry into an empty string. The map button's listener is handed
 * this dialog, and getGeocodeUrl builds its link from the address properties and from the text
 * left in the hidden geo location field.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.destination.BoundDestination.BINDING_TYPE;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.TextUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class PrinterDetailsDialog extends JDialog
{
    public static final long serialVersionUID = 1L;

    /**
     * Owner window, kept so buildLayout can place the dialog relative to it.
     */
    Dialog        parent           = null;
    /**
     * Source of every displayed value; a null map makes every field show empty text rather than
     * failing.
     */
    Map<String, String>    properties       = null;

    JLabel        printerNameLabel = null;
    JTextField    printerNameField = null;

    JLabel        printerNumberLabel = null;
    JTextField    printerNumberField = null;

    JLabel        ippURLLabel      = null;
    JTextField    ippURLField      = null;

    JLabel        lanURLLabel      = null;
    JTextField    lanURLField      = null;

    JLabel         statusLabel     = null;
    JTextField     statusField     = null;

    JLabel         networkLabel    = null;   
    JTextField     networkField    = null;

    JLabel         ezPrintLabel    = null;
    JTextField     ezPrintField    = null;
    
    JLabel         companyLabel    = null;
    JTextField     companyField    = null;
    JTextField     address1Field   = null;
    JTextField     address2Field   = null;
    JTextField     address3Field   = null;

    JLabel         vicinityLabel   = null;
    JTextField     vicinityField   = null;

    JLabel         geoLocationLabel= null;
    JTextField     geoLocationField= null;
    JButton        mapButton       = null;
    
    JLabel         descriptionLabel= null;
    JTextField     descriptionField= null;

    JLabel         optionsLabel    = null;
    JTextField     optionsField    = null;

    JLabel         cryptoLabel     = null;
    JTextField     cryptoField     = null;
    
    JLabel         privacyLabel    = null;
    JTextField     privacyField    = null;
    
    JLabel         anonymityLabel  = null;
    JTextField     anonymityField  = null;
    
    JLabel         bindingTypeLabel= null;
    JTextField     bindingTypeField= null;

    JLabel         modelLabel      = null;
    JTextField     modelField      = null;

   /**
    * The true argument makes the dialog modal. buildLayout must run before populateFields, because
    * the fields that populateFields writes to are only created while the panels are built;
    * reversing the calls would hit null fields.
    */
   public PrinterDetailsDialog(Dialog parent, Map<String,String> properties)
   {
       super(parent, true);

       this.parent = parent;
       this.properties = properties;
       buildLayout();
      
       populateFields();
   }

   private void populateFields()
   {
       // getProperty never returns null, so the equals("1") tests below are safe even when a key
       // is absent, and an absent flag reads as "not 1".
       printerNameField.setText(getProperty("print_alias"));
       // A 12-character number is shown in groups, for example "123456789012" becomes
       // "123-456-789-012"; any other length, including a missing value, is shown unchanged.
       printerNumberField.setText(formatPrinterNumber(getProperty("print_alias_num")));
       ippURLField.setText(getProperty("ipp_url"));
       lanURLField.setText(getProperty("ipp_url_lan"));

       // Only the exact decoded and trimmed value "1" means offline; "0", "true", junk or a
       // missing key all show Online. The LAN-only flag below follows the same rule.
       statusField.setText(getProperty("force_offline").equals("1") ? "Offline" : "Online");
       networkField.setText(getProperty("print_lan_only").equals("1") ? "LAN printing only" : "Accessible on Internet");
       // Derived from the XML held in the swProperties value; any parse failure shows Disabled.
       ezPrintField.setText(isEzPrintEnabled() ? "Enabled" : "Disabled");
       
       // The print_crypto flag is what decides whether encryption is shown at all; user_crypto and
       // force_crypto only add the trailing parts of the text.
       boolean userCrypto = getProperty("user_crypto").equals("1");
       boolean printCrypto = getProperty("print_crypto").equals("1");
       boolean forceCrypto = getProperty("force_crypto").equals("1");
       String algorithm = getProperty("key_algorithm");
       // A key counts as present when its decoded, trimmed value is non-empty; formatEncryption
       // uses this to flag a numbered algorithm with no key.
       boolean keyExists = getProperty("public_key").length() > 0;
       
       cryptoField.setText(formatEncryption(userCrypto, printCrypto, forceCrypto, algorithm, keyExists));
       
       privacyField.setText(PRIVACY_LEVEL.fromLabelIgnoreCase(getProperty("print_release_mode")).getLocalizedName());
       // Two spellings of the key are accepted: the underscore form is tried first, and the
       // camel-case form is used only when the first is absent or empty.
       String anonymityLevelValue = getProperty("printer_anonymity_level");
       // Because getProperty turns null into "", the emptiness test is what actually triggers the
       // fallback lookup.
       if (anonymityLevelValue == null || anonymityLevelValue.length() == 0)
       {
           anonymityLevelValue = getProperty("printerAnonymityLevel"); // alternate name
       }
       if (anonymityLevelValue != null && anonymityLevelValue.length() != 0)
       {
           try
           {
               // The level must parse as a decimal integer after trimming; text such as "high"
               // lands in the catch and is shown inside the unrecognized-value marker so the raw
               // value stays visible.
               anonymityField.setText(Destination.ANONYMITY_LEVEL.fromLevel(Integer.parseInt(anonymityLevelValue)).getLocalizedName());
           }
           catch (NumberFormatException nfe)
           {
               anonymityField.setText("<unrecognized value: " + anonymityLevelValue + ">");
           }
       }
       else
       {
           anonymityField.setText("<unknown>");
       }
       // The key order here is the reverse of the anonymity lookup: the camel-case key wins and
       // the underscore key is the fallback.
       String bindingTypeValue = getProperty("printerBindingType");
       if (bindingTypeValue == null || bindingTypeValue.length() == 0)
       {
           bindingTypeValue = getProperty("printer_binding_type"); // alternate name
       }
       if (bindingTypeValue != null && bindingTypeValue.length() != 0)
       {
           bindingTypeField.setText(BINDING_TYPE.fromLabel(bindingTypeValue).localize());
       }
       else
       {
           bindingTypeField.setText("<unknown>");
       }
       
       companyField.setText(getProperty("org_name"));

       // The street lines and the city line are packed upward into the three address fields so no
       // blank line sits between filled ones. For example, empty addr1, addr2 "Suite 4", city
       // "Oslo", country "NO" puts "Suite 4" in the first field, "Oslo NO" in the second and
       // leaves the third empty.
       String addr1 = getProperty("print_addr1");
       String addr2 = getProperty("print_addr2");
       String city = getProperty("print_city");
       String province = getProperty("print_prov");
       String country = getProperty("print_country");
       String address3 = formatAddress(city, province, country);

       // Every branch sets all three fields, so none keeps text from an earlier state.
       if (addr1.length() > 0)
       {
           address1Field.setText(addr1);

           if (addr2.length() > 0)
           {
               address2Field.setText(addr2);

               if (address3.length() > 0)
               {
                   address3Field.setText(address3);
               }
               else
               {
                   address3Field.setText("");
               }
           }
           else
           {
               if (address3.length() > 0)
               {
                   address2Field.setText(address3);
               }
               else
               {
                   address2Field.setText("");
               }

               address3Field.setText("");

           }
       }
       else
       {
           if (addr2.length() > 0)
           {
               address1Field.setText(addr2);

               if (address3.length() > 0)
               {
                   address2Field.setText(address3);
               }
               else
               {
                   address2Field.setText("");
               }
           }
           else
           {
        	   if (address3.length() > 0)
               {
        		   address1Field.setText(address3);
               }
               else
               {
            	   address1Field.setText("");
               }
               
               address2Field.setText("");

           }

           address3Field.setText("");
       }

       vicinityField.setText(getProperty("print_loc"));
       // The raw coordinates stay in this field even though it is hidden, because the latitude and
       // longitude getters read them back from here when the map link is built.
       geoLocationField.setText(getProperty("geo_location"));
       if (geoLocationField.getText().length() == 0)
       {
       }
       
       // the geo location itself is kept hidden; only the map button shows
       geoLocationLabel.setVisible(false);
       geoLocationField.setVisible(false);
       // The button is both disabled and hidden when there are no coordinates, so an empty
       // location never yields a map link with the "0" fallbacks.
       mapButton.setEnabled(geoLocationField.getText().length() != 0);
       mapButton.setVisible(geoLocationField.getText().length() != 0);

       descriptionField.setText(getProperty("print_desc"));

       String driverName = getProperty("driver_names");
       // A driver name of "n/a" in any letter case appends a universal-driver note to the model
       // text; otherwise the model is shown alone, possibly as an empty string.
       modelField.setText(getProperty("print_model")
               + ("n/a".equalsIgnoreCase(driverName) ? "  (PrintSpots\u00AE Universal Driver)" : ""));

       // An empty value means no page limit; the text is not checked to be a number and is shown
       // as given.
       String maxPages = getProperty("max_pgs");

       // Written with the literal first, though getProperty's non-null result would make either
       // order work.
       boolean colour = "1".equals(getProperty("colour"));

       optionsField.setText(formatOptions(maxPages, colour));
   }

   /**
    * Returns true only when the swProperties value is non-empty, parses successfully, and the
    * handler reports that use is allowed; every other path falls through to false.
    */
   private boolean isEzPrintEnabled()
   {
       String swPropertiesXML = getProperty("swProperties");
       if (swPropertiesXML != null && swPropertiesXML.length() > 0)
       {
           // parse 
           AllowUseXmlHandler handler = new AllowUseXmlHandler(this);
           // An XML declaration is prepended because the stored value is only a fragment; the
           // parser then sees a complete UTF-8 document.
           StringReader r = new StringReader(
                   "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n"
                   + swPropertiesXML);

           try
           {
               TextUtil.parse(r, handler);
               // Returning from inside the try means a handler result is only trusted when parsing
               // finished without an exception.
               return handler.isAllowUse();
           }
           catch (Exception e)
           {
               // ignore parse exceptions
           }
       }

       return false;
   }

   /**
    * Joins the parts as "city, province country", adding each separator only when parts exist on
    * both sides. For example "Toronto", "ON", "Canada" gives "Toronto, ON Canada"; an empty city
    * gives "ON Canada"; only a country gives "Canada"; all empty gives "".
    */
   private String formatAddress(String city, String province, String country)
   {
       StringBuilder sb = new StringBuilder(32);

       if (city != null && city.length() > 0)
       {
           sb.append(city);
       }

       // The comma goes only between city and province, never before the country.
       if ((city != null && city.length() > 0)
               && (province != null && province.length() > 0))
       {
           sb.append(", ");
       }

       if (province != null && province.length() > 0)
       {
           sb.append(province);
       }

       // The single space before the country is needed when either city or province came before
       // it.
       if (((city != null && city.length() > 0)
               || (province != null && province.length() > 0))
               && (country != null && country.length() > 0))
       {
           sb.append(" ");
       }

       if (country != null && country.length() > 0)
       {
           sb.append(country);
       }

       return sb.toString();
   }

   /**
    * The required argument receives the print_crypto flag and force receives force_crypto. When
    * required is false the whole result is "Not enabled" and the other arguments are ignored.
    * Otherwise the text is "algorithm - REQUIRED|OPTIONAL - user part", for example algorithm "2",
    * no key, forced, unlicensed user gives "AES-128 (key missing?!) - REQUIRED - User not
    * licensed".
    */
   private String formatEncryption(boolean user, boolean required, boolean force, String algorithm, boolean keyExists)
   {
     StringBuilder sb = new StringBuilder(32);
     
     if (!required) 
     {
       sb.append("Not enabled");
     } else {
       // Starting at 0 means an empty or non-numeric algorithm value is reported as "No algorithm"
       // rather than as an unknown code.
       int algo = 0;
       
       try
       {
         algo = Integer.parseInt(algorithm);
       }
       catch (NumberFormatException nfe)
       {
         // ignore
       }
       
       switch (algo)
       {
         case 1:
         {
           sb.append("3DES");
           break;
         }
         case 2:
         {
           sb.append("AES-128");
           break;
         }
         case 0:
         {
           sb.append("No algorithm");
           break;
         }
         // Any other parsed number, including negatives, is echoed back so the raw code is
         // visible, for example "Unknown algorithm (7)".
         default:
         {
           sb.append("Unknown algorithm (" + algo + ")");
         }
       }
       
       // Only the two named algorithms need a key, so the missing-key note is never added for 0 or
       // unknown codes.
       if ((algo == 1
               || algo == 2) 
            && !keyExists)
       {
         sb.append(" (key missing?!)");
       }
       
       sb.append(" - ");
       if (force)
       {
         sb.append("REQUIRED");
       } else {
         sb.append("OPTIONAL");
       }
       sb.append(" - ");
       if (user)
       {
         sb.append("User OK");
       } else {
         sb.append("User not licensed");
       }
     }
     
     return sb.toString();
   }
   
   /**
    * Splits a 12-character printer number into dash-separated groups of three.
    */
   private String formatPrinterNumber(String in)
   {
       // getProperty hands over "" rather than null, so the length test never meets a null here;
       // any length other than exactly 12 is returned unchanged.
       if (in.length() != 12)
           return in;

       StringBuilder sb = new StringBuilder();
       sb.append(in.substring(0, 3));
       sb.append('-');

       sb.append(in.substring(3, 6));
       sb.append('-');

       sb.append(in.substring(6, 9));
       sb.append('-');

       sb.append(in.substring(9, 12));

       return sb.toString();
   }

   /**
    * Produces "<=50 pages     Color" for pages "50" and colour true, or "No page limit     Black &
    * White" for an empty page value and no colour; the five spaces separate the two parts inside
    * one text field.
    */
   private String formatOptions(String pages, boolean colour)
   {
       StringBuilder sb = new StringBuilder();

       if (pages != null && pages.length() > 0)
       {
           sb.append("<=");
           sb.append(pages);
           sb.append(" pages");
       }
       else
       {
           sb.append("No page limit");
       }

       sb.append("     ");
       sb.append(colour ? "Color" : "Black & White");

       return sb.toString();
   }

   /**
    * Returns the URL-decoded, trimmed property value, or an empty string.
    */
   private String getProperty(String name)
   {
       // Missing map, missing key and empty value all collapse to "", which lets callers test
       // length() and call equals without null checks.
       if (properties == null) return "";

       String propertyValue = properties.get(name);
       if (propertyValue == null || propertyValue.length() == 0)
       {
           return "";
       }

       // Decoding happens before trimming, so encoded spaces are removed too: "%20Lobby+2%20"
       // decodes to " Lobby 2 " and is returned as "Lobby 2".
       String propertyUrlDecoded = decode(propertyValue);
       return propertyUrlDecoded.trim();
   }

   /**
    * Creating the three panels also creates every field that populateFields later fills.
    */
   private void buildLayout()
   {
       this.setTitle("Printer Listing Information");

       JPanel accessibilityPanel = createAccessibilityPanel();
       JPanel locationPanel = createLocationPanel();
       JPanel buttonPanel = createButtonPanel();

       // BoxLayout lines children up by their X alignment, so all three panels share left
       // alignment to keep their edges flush.
       accessibilityPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
       locationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
       buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

       Container contentPane = getContentPane();
       contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

       // The glue between panels shares out any extra height when the dialog is enlarged, while
       // the 25-pixel strut keeps a fixed gap above the button row.
       contentPane.add(Box.createVerticalGlue());
       contentPane.add(accessibilityPanel);
       contentPane.add(Box.createVerticalGlue());
       contentPane.add(locationPanel);
       contentPane.add(Box.createVerticalGlue());
       contentPane.add(Box.createVerticalStrut(25));
       contentPane.add(buttonPanel);

       // pack runs before populateFields, so the size comes from the 40-column preferred widths of
       // the fields rather than from the text they will hold.
       pack();

       UIUtilities.enforceWindowSize(getSize(), this);

       // Placing the dialog must follow pack, since its final size is needed to position it over
       // the owner.
       setLocationRelativeTo(parent);
       setResizable(true);
   }

   /**
    * Builds the seven-row Accessibility grid: labels sit right-aligned in column 0 and each
    * read-only, borderless field spans columns 1 to 3 and takes all extra width.
    */
   private JPanel createAccessibilityPanel()
   {
       GridBagConstraints c = new GridBagConstraints();
       GridBagLayout layout = new GridBagLayout();
       JPanel p = new JPanel(layout);

       printerNameLabel = new JLabel("Printer Name:");
       printerNameField = new JTextField(40);
       printerNameField.setEditable(false);
       // Removing the border together with setEditable(false) makes each field read as plain
       // selectable text rather than as an input box.
       printerNameField.setBorder(BorderFactory.createEmptyBorder());

       printerNumberLabel = new JLabel("Printer Number:");
       printerNumberField = new JTextField(40);
       printerNumberField.setEditable(false);
       printerNumberField.setBorder(BorderFactory.createEmptyBorder());

       ippURLLabel = new JLabel("IPP URL:");
       ippURLField = new JTextField(40);
       ippURLField.setEditable(false);
       ippURLField.setBorder(BorderFactory.createEmptyBorder());

       lanURLLabel = new JLabel("LAN URL:");
       lanURLField = new JTextField(40);
       lanURLField.setEditable(false);
       lanURLField.setBorder(BorderFactory.createEmptyBorder());

       networkLabel = new JLabel("Network:");
       networkField = new JTextField(40);
       networkField.setEditable(false);
       networkField.setBorder(BorderFactory.createEmptyBorder());

       ezPrintLabel = new JLabel("EZ-Print\u2122:");
       ezPrintField = new JTextField(40);
       ezPrintField.setEditable(false);
       ezPrintField.setBorder(BorderFactory.createEmptyBorder());

       statusLabel = new JLabel("Status:");
       statusField = new JTextField(40);
       statusField.setEditable(false);
       statusField.setBorder(BorderFactory.createEmptyBorder());
       
       p.setBorder(BorderFactory.createTitledBorder(
    		   new EtchedTopLineBorder(), "Accessibility"));

       // The same constraints object is reused for every component; each block resets all settings
       // it relies on, because setConstraints copies the values at the time of the call.
       c.insets = new Insets(2, 3, 2, 3);

       c.gridx = 0;
       c.gridy = 0;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(printerNameLabel, c);

       c.gridx = 1;
       c.gridy = 0;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(printerNameField, c);

       c.gridx = 0;
       c.gridy = 1;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(printerNumberLabel, c);

       c.gridx = 1;
       c.gridy = 1;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(printerNumberField, c);

       c.gridx = 0;
       c.gridy = 2;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(ippURLLabel, c);

       c.gridx = 1;
       c.gridy = 2;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(ippURLField, c);

       c.gridx = 0;
       c.gridy = 3;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(lanURLLabel, c);

       c.gridx = 1;
       c.gridy = 3;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(lanURLField, c);

       c.gridx = 0;
       c.gridy = 4;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(networkLabel, c);

       c.gridx = 1;
       c.gridy = 4;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(networkField, c);

       c.gridx = 0;
       c.gridy = 5;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(ezPrintLabel, c);

       c.gridx = 1;
       c.gridy = 5;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(ezPrintField, c);

       c.gridx = 0;
       c.gridy = 6;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(statusLabel, c);

       c.gridx = 1;
       c.gridy = 6;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(statusField, c);

       // The order of adding does not decide placement here, since every component already has its
       // grid position registered with the layout.
       p.add(printerNameLabel);
       p.add(printerNameField);

       p.add(printerNumberLabel);
       p.add(printerNumberField);

       p.add(ippURLLabel);
       p.add(ippURLField);

       p.add(lanURLLabel);
       p.add(lanURLField);

       p.add(networkLabel);
       p.add(networkField);

       p.add(ezPrintLabel);
       p.add(ezPrintField);

       p.add(statusLabel);
       p.add(statusField);

       return p;
   }

   /**
    * Builds the Location and Description grid. The three address fields sit under the company row
    * without labels, a 5-pixel strut in row 4 separates the address from the rows below, and the
    * map button sits in column 4 beside the first address line.
    */
   private JPanel createLocationPanel()
   {
       GridBagConstraints c = new GridBagConstraints();
       GridBagLayout layout = new GridBagLayout();
       JPanel p = new JPanel(layout);
       
       companyLabel = new JLabel("Company:");
       companyField = new JTextField(40);
       companyField.setEditable(false);
       companyField.setBorder(BorderFactory.createEmptyBorder());

       address1Field = new JTextField(40);
       address1Field.setEditable(false);
       address1Field.setBorder(BorderFactory.createEmptyBorder());

       address2Field = new JTextField(40);
       address2Field.setEditable(false);
       address2Field.setBorder(BorderFactory.createEmptyBorder());

       address3Field = new JTextField(40);
       address3Field.setEditable(false);
       address3Field.setBorder(BorderFactory.createEmptyBorder());

       // The strut is given its own grid row so the gap between the address block and the vicinity
       // row does not depend on the insets alone.
       Component spacer = Box.createVerticalStrut(5);

       vicinityLabel = new JLabel("Vicinity:");
       vicinityField = new JTextField(40);
       vicinityField.setEditable(false);
       vicinityField.setBorder(BorderFactory.createEmptyBorder());
       
       geoLocationLabel = new JLabel("GEO Location:");
       geoLocationField = new JTextField(40);
       geoLocationField.setEditable(false);
       geoLocationField.setBorder(BorderFactory.createEmptyBorder());
       
       mapButton = new JButton();
       mapButton.setMargin(new Insets(0,1,0,1));
       // The icon is loaded relative to this class's package, so the image file must be packaged
       // beside the class.
       ImageIcon icon = new ImageIcon(
               this.getClass().getResource("map-pin.gif"));
       ImageIcon button = icon;
       // A negative size argument asks getScaledInstance to keep the aspect ratio: square or tall
       // icons are scaled to 15 pixels high, wide icons to 15 pixels wide, so the longer side is
       // always 15 pixels.
       if (((double)icon.getIconWidth()/(double)icon.getIconHeight()) <= 1.0) {
           button = new ImageIcon(icon.getImage().getScaledInstance(-15, 15, Image.SCALE_SMOOTH));
       } else {
           button = new ImageIcon(icon.getImage().getScaledInstance(15, -15, Image.SCALE_SMOOTH));
       }
       mapButton.setIcon(button);
       mapButton.setToolTipText("Display in Google Maps\u2122");

       descriptionLabel = new JLabel("Description:");
       descriptionField = new JTextField(40);
       descriptionField.setEditable(false);
       descriptionField.setBorder(BorderFactory.createEmptyBorder());

       modelLabel = new JLabel("Model:");
       modelField = new JTextField(40);
       modelField.setEditable(false);
       modelField.setBorder(BorderFactory.createEmptyBorder());

       optionsLabel = new JLabel("Options:");
       optionsField = new JTextField(40);
       optionsField.setEditable(false);
       optionsField.setBorder(BorderFactory.createEmptyBorder());

       cryptoLabel = new JLabel("Encryption:");
       cryptoField = new JTextField(40);
       cryptoField.setEditable(false);
       cryptoField.setBorder(BorderFactory.createEmptyBorder());

       privacyLabel = new JLabel("Privacy Mode:");
       privacyField = new JTextField(40);
       privacyField.setEditable(false);
       privacyField.setBorder(BorderFactory.createEmptyBorder());

       anonymityLabel = new JLabel("Anonymity Level:");
       anonymityField = new JTextField(40);
       anonymityField.setEditable(false);
       anonymityField.setBorder(BorderFactory.createEmptyBorder());

       bindingTypeLabel = new JLabel("Binding Type:");
       bindingTypeField = new JTextField(40);
       bindingTypeField.setEditable(false);
       bindingTypeField.setBorder(BorderFactory.createEmptyBorder());

       p.setBorder(BorderFactory.createTitledBorder(new EtchedTopLineBorder(),
               "Location and Description"));

       c.insets = new Insets(2, 3, 2, 3);

       c.gridx = 0;
       c.gridy = 0;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(companyLabel, c);

       c.gridx = 1;
       c.gridy = 0;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(companyField, c);

       c.gridx = 1;
       c.gridy = 1;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(address1Field, c);

       c.gridx = 1;
       c.gridy = 2;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(address2Field, c);

       c.gridx = 1;
       c.gridy = 3;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(address3Field, c);

       c.gridx = 0;
       c.gridy = 4;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(spacer, c);

       c.gridx = 0;
       c.gridy = 5;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(vicinityLabel, c);

       c.gridx = 1;
       c.gridy = 5;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(vicinityField, c);

       c.gridx = 0;
       c.gridy = 6;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(geoLocationLabel, c);

       c.gridx = 1;
       c.gridy = 6;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(geoLocationField, c);

       // Column 4 lies just past the span of the address fields, and its zero weight keeps the
       // button at its natural size while the fields take the extra width.
       c.gridx = 4;
       c.gridy = 1;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(mapButton, c);
       
       c.gridx = 0;
       c.gridy = 7;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(descriptionLabel, c);

       c.gridx = 1;
       c.gridy = 7;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(descriptionField, c);

       c.gridx = 0;
       c.gridy = 8;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(modelLabel, c);

       c.gridx = 1;
       c.gridy = 8;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(modelField, c);

       c.gridx = 0;
       c.gridy = 9;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(optionsLabel, c);

       c.gridx = 1;
       c.gridy = 9;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(optionsField, c);

       c.gridx = 0;
       c.gridy = 10;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(cryptoLabel, c);

       c.gridx = 1;
       c.gridy = 10;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(cryptoField, c);

       c.gridx = 0;
       c.gridy = 11;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(privacyLabel, c);

       c.gridx = 1;
       c.gridy = 11;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(privacyField, c);
       
       c.gridx = 0;
       c.gridy = 12;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(anonymityLabel, c);

       c.gridx = 1;
       c.gridy = 12;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(anonymityField, c);

       c.gridx = 0;
       c.gridy = 13;
       c.gridwidth = 1;
       c.anchor = GridBagConstraints.EAST;
       c.weightx = 0.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.NONE;
       layout.setConstraints(bindingTypeLabel, c);

       c.gridx = 1;
       c.gridy = 13;
       c.gridwidth = 3;
       c.anchor = GridBagConstraints.WEST;
       c.weightx = 1.0;
       c.weighty = 0.0;
       c.fill = GridBagConstraints.HORIZONTAL;
       layout.setConstraints(bindingTypeField, c);

       p.add(companyLabel);
       p.add(companyField);
       p.add(address1Field);
       p.add(address2Field);
       p.add(address3Field);
       p.add(spacer);
       p.add(vicinityLabel);
       p.add(vicinityField);
       p.add(geoLocationLabel);
       p.add(geoLocationField);
       p.add(mapButton);
       p.add(descriptionLabel);
       p.add(descriptionField);
       p.add(modelLabel);
       p.add(modelField);
       p.add(optionsLabel);
       p.add(optionsField);
       p.add(cryptoLabel);
       p.add(cryptoField);
       p.add(privacyLabel);
       p.add(privacyField);
       p.add(anonymityLabel);
       p.add(anonymityField);
       p.add(bindingTypeLabel);
       p.add(bindingTypeField);
       
       // The listener is given this dialog, which exposes getGeocodeUrl to it.
       mapButton.addActionListener(new GeoLocationActionListener(this));

       return p;
   }

   /**
    * Returns the URL of the geocode page for this printer's address
    * and geo location.
    * 
    * @return String
    */
   final String getGeocodeUrl()
   {
       String url = "http://";
       String env = AppEnvironment.getInstance().getEnvironmentLabel().toLowerCase();
       if (env.length() > 0)
       {
           // environment prefix, if any
           url += env + "-";
       }
       String address = getFullAddress();
       try
       {
           // Encoding turns spaces into "+" and commas into "%2C", so the address can be a single
           // query parameter; the latitude and longitude are appended without encoding.
           address = URLEncoder.encode(address, "UTF-8");
       }
       catch (UnsupportedEncodingException e)
       {
           // will not happen
       }
       url += "www.listing-service.example/system/googlegeocode.jsp?address=" + address
           + "&lat=" + getLatitude()
           + "&lon=" + getLongitude()
           ;
       
       return url;
   }
   
   /**
    * Returns concatenation of local address information in a form 
    * suitable for passing to Google Geocode.
    * 
    * @return String
    */
   private String getFullAddress()
   {
       String addr1 = getProperty("print_addr1");
       String addr2 = getProperty("print_addr2");
       String city = getProperty("print_city");
       String province = getProperty("print_prov");
       String country = getProperty("print_country");
       String cityLine = formatAddress(city, province, country);
       
       String fullAddressString = addr1;
       if (addr2.length() > 0)
       {
           fullAddressString += ", " + addr2;
       }
       if (cityLine.length() > 0)
       {
           fullAddressString += ", " + cityLine;
       }
       
       return fullAddressString;
   }
   
   /**
    * @return The latitude portion of the stored geo location
    */
   private String getLatitude()
   {
       // Splits at the first comma: "45.5,-73.6" yields "45.5". Only the text is split; no number
       // parsing or range check takes place.
       String geo = geoLocationField.getText();
       if (geo.length() > 0)
       {
           int comma = geo.indexOf(",");
           if (comma > -1)
           {
               return geo.substring(0, comma);
           }
       }
       return "0";
   }
   
   /**
    * @return The longitude portion of the stored geo location
    */
   private String getLongitude()
   {
       String geo = geoLocationField.getText();
       if (geo.length() > 0)
       {
           int comma = geo.indexOf(",");
           if (comma > -1)
           {
               // Everything after the first comma is returned, so a space after the comma is kept
               // in the longitude text.
               return geo.substring(comma + 1);
           }
       }
       return "0";
   }
   
   /**
    * Builds a single right-aligned OK button; the leading horizontal glue pushes it to the right
    * edge.
    */
   private JPanel createButtonPanel()
   {
       JPanel p = new JPanel();
       p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

       JButton b = new JButton("OK");

       p.add(Box.createHorizontalGlue());
       p.add(b);

       b.addActionListener(new CloseDialogActionListener(this));
       b.setDefaultCapable(true);

       // Registering it as the root pane's default button lets Enter close the dialog through the
       // same listener as a click.
       this.getRootPane().setDefaultButton(b);

       return p;
   }

   /**
    * URL-decodes the input as UTF-8; returns it unchanged on failure.
    */
   static String decode(String input)
   {
       try
       {
           return URLDecoder.decode(input, "UTF-8");
       }
       catch (UnsupportedEncodingException e)
       {
           // can't happen
       }
       catch (Exception e)
       {
           // ignore
       }

       return input;
   }
}
