// Stand-in for BoomMenu (com.nightonke:boommenu), which no registry serves: the dots drawn on the button,
// one per menu button.
package com.nightonke.boommenu.Piece;

public enum PiecePlaceEnum {
    DOT_1(1),
    DOT_2_1(2),
    DOT_3_1(3),
    DOT_4_1(4),
    DOT_5_1(5);

    private final int pieceNumber;

    PiecePlaceEnum(int pieceNumber) {
        this.pieceNumber = pieceNumber;
    }

    public int pieceNumber() {
        return pieceNumber;
    }
}
