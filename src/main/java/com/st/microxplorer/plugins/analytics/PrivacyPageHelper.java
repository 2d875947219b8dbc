/*
 * Builds one horizontal row of privacy links: an intro label, an info icon, and two labels styled
 * as hyperlinks that open fixed web pages in the system browser. getPrivacyLinkPanel is the entry
 * point; each call creates fresh components and replaces InfoIcon. The link styling is light-blue
 * text, a hand cursor and a one-pixel bottom matte border that acts as an underline.
 */
package com.st.microxplorer.plugins.analytics;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class to place the Data collection notice and Terms of Use links and the corresponding icon in MX.
 */
class PrivacyPageHelper {

  private static final String TERM_OF_USE = "https://www.vendor.example/common/terms-of-use.html";
  private static String URL_Dcin = "https://www.vendor.example/common/privacy-portal/privacy-notices/data-collection-information-notice.html";
  /**
   * Reassigned on every icon() call, so only the latest icon is kept.
   */
  private ImageIcon InfoIcon;
  private static final Logger log = LogManager.getLogger(
        PrivacyPageHelper.class.getName());

  JPanel getPrivacyLinkPanel() {
    // Make jlabel intro Text
    JLabel PrivacyIntroLabel = new JLabel("  For details please see our ");
    // Create horizontal box to align everything horizontally 
    JPanel PrivacyLinkPanel = new JPanel();
    PrivacyLinkPanel.setLayout(new BoxLayout(PrivacyLinkPanel, BoxLayout.LINE_AXIS));
    PrivacyLinkPanel.add(PrivacyIntroLabel);
    PrivacyLinkPanel.add(icon());
    PrivacyLinkPanel.add(getDcinLabel());
    PrivacyLinkPanel.add(new JLabel(" "));
    PrivacyLinkPanel.add(new JLabel(" and "));
    PrivacyLinkPanel.add(getTermsLabel());
    // Left alignment lets a vertical BoxLayout parent line this row up with its sibling panels.
    PrivacyLinkPanel.setAlignmentX(Component.LEFT_ALIGNMENT); 
    return PrivacyLinkPanel;
  }
    
  private JLabel icon() {
    // make jlabel icon
    JLabel Icon = new JLabel("");
    // The icon size is passed through STGuiConst.resizeInt rather than used as a raw pixel count.
    InfoIcon = new ImageIcon(IconsList.PaneInfo
                    .getImage(STGuiConst.resizeInt(18.0)));
    Icon.setIcon(InfoIcon);
    return Icon;
  }
    
  private JLabel getDcinLabel() {
    // make jlabel link
    JLabel dataLinkLabel = new JLabel("Data collection information notice ");
    dataLinkLabel.setForeground(STGraphicChart.LightBlue.getColor());
    dataLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // mouseClicked fires after a press and release on the label, so one click opens the notice
    // page once.
    dataLinkLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
          showPrivacyPage(URL_Dcin);
      }
    });
    // Insets of 0, 0, 1, 0 draw only a bottom line in the link colour, which gives the underline
    // look.
    Border bottomBorder = BorderFactory.createMatteBorder(0, 0, 1, 0,STGraphicChart.LightBlue.getColor());
    dataLinkLabel.setBorder(bottomBorder); 
    return dataLinkLabel;
  }
    
  private JLabel getTermsLabel() {
    // make second jlabel link
    JLabel termsLinkLabel = new JLabel("Terms of Use.");
    termsLinkLabel.setForeground(STGraphicChart.LightBlue.getColor());
    termsLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    termsLinkLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
          showPrivacyPage(TERM_OF_USE);
      }
    });
    Border bottomBorder = BorderFactory.createMatteBorder(0, 0, 1, 0,STGraphicChart.LightBlue.getColor());
    termsLinkLabel.setBorder(bottomBorder);
    return termsLinkLabel;
  }
    
  /**
   * Where Desktop is not supported, a click does nothing. A malformed URI or an IOException from
   * the browser launch is logged rather than propagated to the dialog.
   */
  private void showPrivacyPage(String path){
    try {
      if (Desktop.isDesktopSupported()) {
          Desktop.getDesktop().browse(new URI(path));
      }
    } catch (URISyntaxException | IOException ex) {
      log.error("Error in privacy links " + ex);
    }
  }
}
