// Stand-in for BoomMenu (com.nightonke:boommenu), which no registry serves: the button passed to
// OnBoomListener.onClicked. Here the buttons are the items of a dialog, so it carries nothing.
package com.nightonke.boommenu.BoomButtons;

public class BoomButton {
}
