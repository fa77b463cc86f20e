// Stand-in for BoomMenu (com.nightonke:boommenu), which no registry serves: a round button showing one
// dot per menu button. boom(), or a tap on it, lists the buttons' texts in a plain AlertDialog; choosing
// one calls OnBoomListener.onClicked and that button's OnBMClickListener, then the dialog closes.
package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends FrameLayout {

    private final List<BoomButtonBuilder> builders = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnBoomListener onBoomListener;
    private PiecePlaceEnum piecePlaceEnum;
    private AlertDialog dialog;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        setClickable(true);
        setWillNotDraw(false);
    }

    public void setOnBoomListener(OnBoomListener onBoomListener) {
        this.onBoomListener = onBoomListener;
    }

    // The dialog lists the buttons one under another, whatever the place.
    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
        invalidate();
    }

    public PiecePlaceEnum getPiecePlaceEnum() {
        return piecePlaceEnum;
    }

    public void clearBuilders() {
        builders.clear();
    }

    public void addBuilder(BoomButtonBuilder builder) {
        builders.add(builder);
    }

    // A tap booms even after setOnClickListener(null), which leaves the view clickable.
    @Override
    public boolean performClick() {
        super.performClick();
        boom();
        return true;
    }

    public void boom() {
        if (builders.isEmpty() || (dialog != null && dialog.isShowing())) {
            return;
        }
        if (onBoomListener != null) {
            onBoomListener.onBoomWillShow();
        }
        String[] texts = new String[builders.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = builders.get(i).getNormalText();
        }
        final List<BoomButtonBuilder> shown = new ArrayList<>(builders);
        dialog = new AlertDialog.Builder(getContext())
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int index) {
                        if (onBoomListener != null) {
                            // onClicked gets a new, empty BoomButton here, not the clicked
                            // button's view that the library passes.
                            onBoomListener.onClicked(index, new BoomButton());
                        }
                        OnBMClickListener listener = shown.get(index).getListener();
                        if (listener != null) {
                            listener.onBoomButtonClick(index);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (onBoomListener != null) {
                            onBoomListener.onBackgroundClick();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (onBoomListener != null) {
                            // Both hide callbacks come back to back on dismiss. The library calls
                            // them before and after its hide animation.
                            onBoomListener.onBoomWillHide();
                            onBoomListener.onBoomDidHide();
                        }
                    }
                })
                .create();
        // No show animation runs here, so onBoomDidShow follows show() at once. In the library it
        // comes only after the buttons finish their showing animation.
        dialog.show();
        if (onBoomListener != null) {
            onBoomListener.onBoomDidShow();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.8f;
        paint.setColor(0xff205c9b);
        canvas.drawCircle(cx, cy, radius, paint);
        int dots = piecePlaceEnum == null ? 0 : piecePlaceEnum.pieceNumber();
        float dotRadius = radius / 8;
        float step = dotRadius * 2.5f;
        float x = cx - step * (dots - 1) / 2;
        paint.setColor(0xffffffff);
        for (int i = 0; i < dots; i++) {
            canvas.drawCircle(x + i * step, cy, dotRadius, paint);
        }
    }
}
