// Stand-in for BoomMenu (com.nightonke:boommenu), which no registry serves: the builder of a menu button
// with a text. The menu lists the texts only, so the icon and its padding are accepted and not shown.
package com.nightonke.boommenu.BoomButtons;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextOutsideCircleButton {

    public static class Builder extends BoomButtonBuilder {

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder normalImageDrawable(Drawable drawable) {
            return this;
        }

        public Builder normalText(String text) {
            this.normalText = text;
            return this;
        }

        public Builder imagePadding(Rect padding) {
            return this;
        }
    }
}
