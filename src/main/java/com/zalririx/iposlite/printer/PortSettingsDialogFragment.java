package com.zalririx.iposlite.printer;

/**
 * Text input for the StarIO port settings; "OK" returns what was typed as "intent_key_port_settings".
 */
public class PortSettingsDialogFragment extends PortNameDialogFragment {

    public static PortSettingsDialogFragment newInstance(String tag, String portSettings) {
        return withInput(new PortSettingsDialogFragment(), tag, "Port Settings", "intent_key_port_settings", portSettings);
    }
}
