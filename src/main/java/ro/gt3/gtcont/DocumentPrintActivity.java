/*
 * Shows the printable form of the current document. It opens a loading dialog, posts a "print"
 * request for App.Status.Module with the current operation ID when there is one, and renders the
 * returned HTML in a WebView. Zoom controls and JavaScript are on so the server page can scale and
 * run scripts. On failure it closes the loading dialog and shows a message instead.
 */
package ro.gt3.gtcont;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public class DocumentPrintActivity extends AppCompatActivity {


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_print);
		
		final WebView wb = (WebView) findViewById(R.id.wb);
		WebChromeClient wcc = new WebChromeClient();
		wb.setWebChromeClient(wcc);
		
		wb.getSettings().setBuiltInZoomControls(true);
		wb.getSettings().setJavaScriptEnabled(true);
		
		// The loading dialog is hidden in both the success and the failure callback, so it never
		// stays open after the request ends.
		final Dialog loading = TOOLS.getLoadingScreen(this, false);
		loading.show();
		
		RequestParams requestParams = new RequestParams();
				
		String withId = "";
		
		if (!App.Status.OpId.equals(""))
		{
			 // Example: Module "main" with OpId "" posts "main?print"; with OpId "5" it posts
			 // "main?print&id=5".
			 withId = "&id=" + App.Status.OpId;
		}
		
		
		ServerRPC.post(App.Status.Module + "?print" + withId, requestParams, new AsyncHttpResponseHandler() {
					
				    @Override
				    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
				    {
			    		String response = "";
						try 
						{
							// UTF-8 support is required on every Java platform, so this decode
							// does not fail in practice; if it did, an empty page would be shown.
							response = new String(responseBody, "UTF-8");
						} 
						catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
						}
				    	// Using the server's BASE_URL as the base lets relative links and
				    	// resources in the returned HTML resolve against the server.
				    	wb.loadDataWithBaseURL(ServerRPC.BASE_URL, response, "text/html", "UTF-8", "");
						TOOLS.hideLoading(loading);
				    }

				    @Override
				    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
				    {
				    	TOOLS.hideLoading(loading);
				    	TOOLS.messageBox(DocumentPrintActivity.this, "Documentul nu a putut fi încărcat!");
				    }
		});
	}

}
