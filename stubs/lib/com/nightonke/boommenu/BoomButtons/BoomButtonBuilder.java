// Stand-in for BoomMenu (com.nightonke:boommenu), which no registry serves: what BoomMenuButton reads
// from the builder of one menu button, its text and its action.
package com.nightonke.boommenu.BoomButtons;

public abstract class BoomButtonBuilder {

    OnBMClickListener listener;
    String normalText;

    public OnBMClickListener getListener() {
        return listener;
    }

    public String getNormalText() {
        return normalText;
    }
}
