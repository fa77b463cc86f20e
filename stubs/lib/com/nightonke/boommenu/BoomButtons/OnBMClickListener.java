// Stand-in for BoomMenu (com.nightonke:boommenu), which no registry serves: the action of one menu button.
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {

    void onBoomButtonClick(int index);
}
