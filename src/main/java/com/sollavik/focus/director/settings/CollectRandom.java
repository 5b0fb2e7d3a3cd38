/*
 * Modal dialog used to gather a random seed. collectSeed() shows it and blocks until the dialog is
 * disposed, then returns null or the seed depending on exitStatus. The canvas gets this dialog and
 * the percent label, and confirm() sets exitStatus to 1 and takes the seed from the canvas; the
 * Cancel button sets exitStatus to 0.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CollectRandom extends JDialog implements ActionListener {

  public CollectRandom(JDialog parent) {
    // Being modal makes setVisible(true) in collectSeed() block until dispose().
    super( parent, true );
    setTitle( DirectorSettings.getUIStrings().getString( "CollectRandomTitle" ));
    setResizable( false );

    JPanel labelPanel = new JPanel(new GridLayout(2, 1));
    labelPanel.setName( "LabelPanel" ); //$NON-NLS-1$
    JLabel instructionLabel =
        new JLabel( DirectorSettings.getUIStrings().getString( "PressKeysInstructionLabel" ));
    instructionLabel.setName( "InstructionLabel" ); //$NON-NLS-1$
    JLabel percentLabel = new JLabel( "0 %" ); //$NON-NLS-1$
    percentLabel.setName( "PercentLabel" ); //$NON-NLS-1$
    labelPanel.add( instructionLabel );
    // GridLayout ignores the South constraint, so the percent label simply fills the second row.
    labelPanel.add( "South", percentLabel ); //$NON-NLS-1$
    canvas = new CollectRandomCanvas( this, percentLabel, 320 );

    JButton cancelButton =
        new JButton( DirectorSettings.getUIStrings().getString( "CancelButtonLabel" ));
    cancelButton.setName( "CancelButton" ); //$NON-NLS-1$
    cancelButton.addActionListener( this );

    getContentPane().add( "North", labelPanel ); //$NON-NLS-1$
    getContentPane().add( "Center", canvas ); //$NON-NLS-1$
    getContentPane().add( "South", cancelButton ); //$NON-NLS-1$
    pack();

    // Replaces the size chosen by pack() with a fixed 405 by 400.
    Dimension newSize = new Dimension( 400 + 5, 400 );
    setSize( newSize );
    UIUtilities.enforceWindowSize( newSize, this );
    
    // center this window
    UIUtilities.centerWindow( this );
    UIUtilities.limitWindowToScreen( this );
    addWindowListener( new CollectRandomWindowListener( this ));
  }

  public static byte[] collectSeed(JDialog parent) {
    CollectRandom dialog = new CollectRandom( parent );
    dialog.setVisible( true );

    // exitStatus starts at 0, so null is returned unless confirm() or another caller set a
    // different value before the dialog closed.
    if( dialog.exitStatus == 0 ) {
      return null;
    } else {
      return dialog.seed;
    }
  }

  public void actionPerformed(ActionEvent e) {
    // A JButton's action command defaults to its text, so this matches the localized Cancel label.
    if( e.getActionCommand().equals( DirectorSettings.getUIStrings().getString( "CancelButtonLabel" ))) {
      exitStatus = 0;
      dispose();
    }
  }

  /**
   * exitStatus and the seed are set before dispose(), so they are ready when setVisible returns in
   * collectSeed().
   */
  public void confirm() {
    exitStatus = 1;
    seed = canvas.getSeed();
    dispose();
  }


  public static final long serialVersionUID = 1L;
  CollectRandomCanvas canvas;
  public int exitStatus;
  public byte[] seed;
}
