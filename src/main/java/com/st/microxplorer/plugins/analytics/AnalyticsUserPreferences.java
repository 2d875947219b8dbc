/*
 * Adds a preferences tab whose single checkbox holds a pending analytics choice until the dialog
 * commits it. The checkbox's item listener copies each toggle into analyticsState, and
 * commitChanges applies that field through AnalyticsAPI. initializeGui and cancelChanges reset the
 * checkbox from the live AnalyticsAPI state, which also resets the field through the same
 * listener. The no-argument constructor registers a "user_analytics" command-line command that
 * changes the setting at once, bypassing the commit step.
 */
package com.st.microxplorer.plugins.analytics;

import com.st.components.util.CommandLineListener;
import com.st.components.util.CommandLineManager;
import com.st.library.analyticscore.AnalyticsAPI;
import com.st.library.analyticscore.AnalyticsContext;
import com.st.library.analyticscore.AnalyticsState;
import com.st.microxplorer.maingui.UserPreferencesView;
import com.st.microxplorer.userpreference.UserPreferencesMenuTab;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * adds a collect Analytics data configuration tab to the user preferences dialog
 */
public class AnalyticsUserPreferences implements UserPreferencesMenuTab {
  private static final String ENABLE_ANALYTICS_MESSAGE =
          "Vendor Corp. (as data controller) collects and uses anonymous features usage statistics (directly or by Vendor Corp. affiliates) "
                  + "when you use the application for the purpose of continuously improving the application.";

    private JPanel panel = new JPanel();

    /**
     * Pending choice for the tab. The checkbox listener and the command write it; it is read only
     * when changes are committed.
     */
    private AnalyticsState analyticsState;

    /**
     * Created inside addActivateAnalyticsPanel, so any code that touches it must run after that
     * call in the constructor.
     */
    private JCheckBox analyticsStateCheckbox;

    private AnalyticsContext context;
    static final Logger log = LogManager.getLogger(UserPreferencesView.class); 

    AnalyticsUserPreferences() {
        analyticsState = AnalyticsAPI.getActivationState();
        addActivateAnalyticsPanel(panel);
        // Must follow the panel construction because the command listener dereferences
        // analyticsStateCheckbox.
        initCommands();
    }

    AnalyticsUserPreferences(
            AnalyticsContext context
    ) {
        this.context = context;
        this.analyticsState = context.getActivationState();
        addActivateAnalyticsPanel(panel);
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "General Settings";
    }

    @Override
    public int getTabIndex() {
        return 5;
    }

    @Override
    public ActionListener initializeGui() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // setSelected fires the item listener only when the selection actually changes, so
                // analyticsState is brought back in line with the live state as a side effect.
                analyticsStateCheckbox.setSelected(
                        AnalyticsAPI.getActivationState()
                                .equals(AnalyticsState.ENABLED)
                );
            }
        };
    }

    @Override
    public ActionListener commitChanges() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // ASK_ME_AGAIN is treated like DISABLED: an opt-out record is sent and collection
                // is turned off.
                switch (analyticsState) {
                    case ENABLED:
                        AnalyticsAPI.enable();
                        break;
                    case DISABLED:
                    case ASK_ME_AGAIN:
                        sendOptOutRequest();
                        AnalyticsAPI.disable();
                        break;
                }
            }
        };
    }
                        
    /**
     * Registers the opt-out flag under MxConstants.USER_OPT_OUT and flushes it. commitChanges
     * calls this before AnalyticsAPI.disable, so the record is flushed before collection is
     * switched off.
     */
    public static void sendOptOutRequest() { 
	    AnalyticsAPI.registerData(MxConstants.USER_OPT_OUT, "true");
	    AnalyticsAPI.flushAnalyticsData();
    }


    @Override
    public ActionListener cancelChanges() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                analyticsStateCheckbox.setSelected(
                        AnalyticsAPI.getActivationState()
                                .equals(AnalyticsState.ENABLED)
                );
            }
        };
    }

    private void initializeGuiFromModel() {
        analyticsStateCheckbox = new JCheckBox(
                ENABLE_ANALYTICS_MESSAGE
        );
        // Comparing from the constant side means a null activation state leaves the box unchecked
        // instead of throwing.
        analyticsStateCheckbox.setSelected(
                AnalyticsState.ENABLED
                        .equals(AnalyticsAPI.getActivationState())
        );
        analyticsStateCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Any deselection maps to DISABLED, so ASK_ME_AGAIN can only come from the
                // constructor's initial state, never from the checkbox.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    analyticsState = AnalyticsState.ENABLED;
                } else {
                    analyticsState = AnalyticsState.DISABLED;
                }
            }
        });
    }

    private JPanel getAllowAnalyticsPanel() {
        String text = "<html>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;You can stop the collection of your features usage statistics "
        + "when you use the application at any time <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
        + "with effect for the future or update your preferences via the menu Help > User Preferences > General Settings.<br><br></html>";
        JLabel MainText = new JLabel(text);
        // Creates the checkbox field as a side effect, so it must run before the checkbox is added
        // below.
        initializeGuiFromModel();
        JPanel verticalPanel = new JPanel();
        verticalPanel.setLayout(new BoxLayout(verticalPanel, BoxLayout.PAGE_AXIS));
        verticalPanel.add(analyticsStateCheckbox);
        verticalPanel.add(MainText);
        verticalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return verticalPanel;
    }

    private void addActivateAnalyticsPanel(JPanel parent) {
        parent.setLayout(new BoxLayout(parent, BoxLayout.PAGE_AXIS));
        parent.add(getAllowAnalyticsPanel());
        // Add the two privacy links
        parent.add(new PrivacyPageHelper().getPrivacyLinkPanel());
     }
    
    private void initCommands() {
      // Registered with one expected argument. For example, "user_analytics false" unchecks the
      // box, disables collection immediately and sets the pending state to DISABLED, so a later
      // commit keeps it disabled.
      CommandLineManager.addCommand("user_analytics", "user_analytics <true|false>",1,new CommandLineListener() {
        public boolean onCommandEntered(String args[]) {
          switch(args[0]) {
            case "true":
              analyticsStateCheckbox.setSelected(true);
              AnalyticsAPI.enable();
              analyticsState = AnalyticsState.ENABLED;
              log.debug("analytics enabled");
              break;
            case "false":
              analyticsStateCheckbox.setSelected(false);
              AnalyticsAPI.disable();
              analyticsState = AnalyticsState.DISABLED;
              log.debug("analytics disabled");
              break;
            default:
              // An unrecognized value leaves every state untouched and reports failure by
              // returning false.
              System.out.println("user_analytics: unrecognized argument "+args[0]+". Should be true or false");
              return false;
          }
          return true;
        }
      });
    }
}
