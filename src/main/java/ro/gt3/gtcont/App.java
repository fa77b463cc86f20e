/*
 * Runs once when the app process starts and prepares the shared state that the screens read. It
 * opens the private "mainPrefs" store, gets the OPTIONS and TOOLS singletons, registers the
 * Ionicons font with Iconify and hands this context to ServerRPC. It then restores the login flag
 * and, when logged in, the saved server settings and current site. The static nested classes are
 * mutable holders that other classes read and write directly; for example ComplexOperationsAdapter
 * reads Status.OpComplexWithVAT and Status.OpMode, and DocumentPrintActivity reads Status.Module
 * and Status.OpId.
 */
package ro.gt3.gtcont;

import android.app.Application;
import android.content.SharedPreferences;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application { 

    /**
     * Static, so it can be reached without an App instance; it is set in onCreate, before any
     * activity runs.
     */
    public static SharedPreferences appPrefs;
    public TOOLS Tools;
    public OPTIONS Options;
    /**
     * Holds the parsed "serverSettings" preference; onCreate always sets it to a JSON object,
     * empty when not logged in or when parsing fails.
     */
    public static JSONObject serverSettings;
    
    public static class Resources {
    	public static int tablerowDef;
    }

    public static class DocumentMenu {
    	public static PiecePlaceEnum iconEnum;
    	public static ButtonPlaceEnum actionsEnum;
    	public static IoniconsIcons[] itemIcons;
    	public static String[] itemActions;
    	public static String[] itemNames;
    	public static OnBMClickListener[] listeners;
    }
    
    /**
     * Mutable context of the current screen and operation, shared through static fields rather
     * than passed between components.
     */
    public static class Status {
    	public static String Module = "main";
    	public static String Title = "";
    	public static String DocumentName = "";
    	public static int Position = 0;
    	public static String OpId = ""; 
    	public static int OpType = 0;
    	public static int OpMode = 0;
    	public static boolean OpComplexWithVAT = true;
    	public static String[] OpComplexSkipFields = {};
    	public static String partnerTypeFilter = "%";
    	public static String SiteName = "CENTRALĂ";
    	public static String SiteID = "";
    	public static ArrayList<HashMap<String, String>> operationDefs = new ArrayList<HashMap<String, String>>();
    	public static String operationSubmitAddName = "";
    	public static String operationSubmitModName = "";
    	public static String operationIdName = "";
    	public static int menuGroup = 0;
    	public static int menuChild = 0;
    }

    /**
     * Distinct integer codes spaced ten apart, so no two selections share a value.
     */
    public static class RequestCodes {
    	public static int PARTNER_SELECT = 10;
    	public static int ITEM_SELECT = 20;
    	public static int DELEGATE_SELECT = 30;
    	public static int CURRENCY_SELECT = 40;
    	public static int SITE_SELECT = 50;
    	public static int FAST_INVOICING = 60;
    	public static int GROUP_SELECT = 70;
    }

    @Override
    public void onCreate() 
    { 
        super.onCreate(); 
        
        // MODE_PRIVATE keeps the preferences readable only by this app.
        appPrefs = getSharedPreferences("mainPrefs", MODE_PRIVATE);
        Options = OPTIONS.getInstance();
        Tools = TOOLS.getInstance();
        
        //fonts definition
        Iconify.with(new IoniconsModule());
        
        // Init the HTTPCLIENT
        ServerRPC.set(this);
        
        // Reset first so serverSettings is never null, even on the not-logged-in path.
        serverSettings = new JSONObject();
        if (appPrefs.getBoolean("logged", false)) 
        {
            Options.setLogged(true);
            try 
            {
                // optString returns an empty string for a missing key, so a stored "{}" leaves
                // SiteID and SiteName empty rather than throwing.
                serverSettings = new JSONObject(appPrefs.getString("serverSettings", "{}"));
                Status.SiteID = serverSettings.optString("siteId");
                Status.SiteName = serverSettings.optString("siteName");
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
                // On corrupt stored JSON the site ID becomes "0", unlike the empty ID that results
                // when the key is simply absent.
                serverSettings = new JSONObject();
                Status.SiteID = "0";
                Status.SiteName = "";
            }
        }
        else 
        {
            Options.setLogged(false);
        }
    }

} //END of APP CLASS
