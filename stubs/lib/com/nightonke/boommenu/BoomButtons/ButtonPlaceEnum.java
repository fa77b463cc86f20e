// Stand-in for BoomMenu (com.nightonke:boommenu), which no registry serves: how many buttons a menu has.
package com.nightonke.boommenu.BoomButtons;

public enum ButtonPlaceEnum {
    SC_1,
    SC_2_1,
    SC_3_1,
    SC_4_1,
    SC_5_1
}
