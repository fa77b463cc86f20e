/*
 * Shows a two-button confirmation dialog as soon as it is constructed. The first constructor
 * passes an Object payload to a TOOLS.objectCallback, the second passes a String payload to a
 * TOOLS.stringCallback. The positive button dismisses the dialog and then calls onOk with the
 * payload; the negative button only dismisses it. The builder and the dialog stay in public
 * fields.
 */
package ro.gt3.gtcont;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmBox
{

	public AlertDialog.Builder builder;
	public AlertDialog ad;

	public ConfirmBox(Context ctx, String message, final TOOLS.objectCallback okCallback, String okText, String cancelText, final Object data) 
	{
		this.builder = new AlertDialog.Builder(ctx);
		this.builder.setMessage(message);
		this.builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				dialog.dismiss();
				okCallback.onOk(data);
			}
		});

		this.builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Uses the ad field, which is assigned before show, so it already holds the dialog
				// by the time any button can be pressed.
				ad.dismiss();
			}
		});
		this.ad = this.builder.create();
		this.ad.show();
	}
    
	public ConfirmBox(Context ctx, String message, final TOOLS.stringCallback okCallback, String okText, String cancelText, final String data) 
	{
		this.builder = new AlertDialog.Builder(ctx);
		this.builder.setMessage(message);
		this.builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				dialog.dismiss();
				okCallback.onOk(data);
			}
		});

		this.builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				ad.dismiss();
			}
		});
		this.ad = this.builder.create();
		this.ad.show();
	}
    
}
