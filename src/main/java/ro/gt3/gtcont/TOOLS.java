/*
 * Static helpers for a screen: convert dp and sp sizes to pixels, show a loading dialog that the
 * user cannot cancel and close it 200 ms later, show a one-button message box, and turn numbers
 * into strings. Every nf overload ends in nf(Double, int). The number of decimals and both
 * separators come from the "defines" object in App.serverSettings, read fresh on each call. When
 * that lookup throws, the code uses 2 decimals, "," and ".". The callback interfaces and the
 * eagerly built singleton sit beside these static methods.
 */
package ro.gt3.gtcont;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TOOLS {

    private static TOOLS ourInstance = new TOOLS();

    public interface voidCallback {
        void onOk();
    }

    public interface objectCallback {
        void onOk(Object o);
    }

    public interface stringCallback {
        void onOk(String str);
    }

    public static TOOLS getInstance() {
        return ourInstance;
    }

    private TOOLS() {
    }

    /**
     * The float result is cast to int, so the fraction is dropped: 10 dp at density 1.5 gives 15,
     * and 3 dp at 1.5 gives 4 (from 4.5).
     */
    public static int dpToPixels(float size, Context newCtx){
        DisplayMetrics dm = newCtx.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, dm);
    }

    public static int spToPixels(float size, Context newCtx){
        DisplayMetrics dm = newCtx.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, dm);
    }

    static Dialog getLoadingScreen(Context ctx, boolean show){
        // The dialog cannot be cancelled by touch or back, so the caller must keep the returned
        // instance and close it, for example through hideLoading.
        Dialog dialog = new Dialog(ctx, R.style.TransparentProgressDialog);
        dialog.setTitle("");
        dialog.setContentView(R.layout.loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if(show)dialog.show();
        return dialog;
    }

    public static void hideLoading(final Dialog loading){
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, usually the main thread. Any exception from dismiss, such as an already closed
        // window, is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    loading.dismiss();
                }catch (Exception e){}
            }
        }, 200);
    }

    public static void messageBox(Context ctx, String message){
        try {
            // The cast fails for a Context that is not an Activity. The catch then swallows it and
            // no box appears.
            AlertDialog alertDialog = new AlertDialog.Builder((Activity) ctx).create();
            alertDialog.setTitle(null);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }catch (Exception e){}
    }

    public static String nf(float value) {
        // The float is widened to double. The decimal count then comes from the server setting,
        // not from the caller.
        return nf(Double.valueOf(value));
    }

    public static String nf(int value) {
        return nf(Double.valueOf(value));
    }

    public static String nf(Double value) {
        int decimale = 2;
        try {
            // If "defines" is missing, or NUMBER_OF_DECIMALS is absent or not an integer, the call
            // throws and decimale stays 2.
            decimale = Integer.parseInt(App.serverSettings.optJSONObject("defines").optString("NUMBER_OF_DECIMALS"));
        } catch (Exception e) {
        }
        return nf(value, decimale);
    }

    /**
     * Text that does not parse is formatted as zero with the requested decimals, for example "abc"
     * with 2 gives "0.00".
     */
    public static String nf(String value, int decimale) {
        try {
            return nf(Double.valueOf(Double.parseDouble(value)), decimale);
        } catch (Exception e) {
            return nf(Double.valueOf(0), decimale);
        }
    }

    public static String nf(String value) {
        try {
            return nf(Double.valueOf(Double.parseDouble(value)));
        } catch (Exception e) {
            return nf(Double.valueOf(0.0d));
        }
    }

    public static String nf(Double value, int decimale) {
        String TS;
        String DS;
        String zro;
        try {
            // optString returns "" for an absent key. An empty TS therefore turns off grouping
            // instead of falling back to ",". Only the first character of each separator is used.
            TS = App.serverSettings.optJSONObject("defines").optString("THOUSANDS_SEPARATOR");
            DS = App.serverSettings.optJSONObject("defines").optString("DECIMAL_SEPARATOR");
        } catch (Exception e) {
            TS = ",";
            DS = ".";
        }
        zro = "";
        for(int i=0;i<decimale;i++){zro += "0";}
        // the pattern takes the standard separators; the server's separators are the symbols it prints
        String group = TS.length() > 0 ? "," : "";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if (TS.length() > 0) symbols.setGroupingSeparator(TS.charAt(0));
        if (DS.length() > 0) symbols.setDecimalSeparator(DS.charAt(0));
        // With decimale 2, TS "." and DS "," the pattern is "###,###,###,##0.00". 1234.5 then
        // prints as "1.234,50". The digit count after the last comma makes the group size 3.
        DecimalFormat formatter = new DecimalFormat("###" + group + "###" + group + "###" + group + "##0" + (DS.length() > 0 ? "." : "") + zro, symbols);
        return formatter.format(value);
    }
}
