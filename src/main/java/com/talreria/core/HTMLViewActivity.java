/*
 * Shows a category's HTML content in a WebView and lets the page ask for a barcode scan. onCreate
 * either reloads the static lastURL or fetches the category's content list, then the content item
 * for each header of an HTML-like type, and loads its markup into the view. Links containing ://qr
 * or ://barcode start CaptureActivity through scanQRCode, and links starting with dfmp go to the
 * base helper's doAction. The scan result travels back through onActivityResult into the static
 * barCode. onResume then passes it to the page's getBarCodeResult function and clears both
 * statics.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import org.json.JSONObject;

import java.util.Iterator;

public class HTMLViewActivity extends MVLBaseAppActivity
{     
   /**
    * Kept so onResume and onBackPressed can reach the view set up in onCreate.
    */
   private WebView htmlWebView;  
   public static String BAR_CODE_RESULT = "BarCodeResult"; 
   private static final int SCAN_QR_CODE_REQUEST = 1;
   public static String LAST_URL = "LastUrl";
   /**
    * When non-null at creation, this URL is loaded directly and no content list is fetched;
    * onResume resets it to null after delivering a scan.
    */
   public static String lastURL = null;  
   /**
    * Set by onActivityResult and read once by onResume.
    */
   public static String barCode = null;  
   
   /**
    * Left empty; this activity builds its view in onCreate instead.
    */
   @Override
   public void initUI(ApplicationConfiguration applicationConfiguration)
         throws Exception
   {     
   }
   
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.html_view);
      
      // The category extra is required; it selects the content list to fetch and is passed on to
      // doAction and to the scanner.
      final String categoryKey = getIntent().getExtras().getString("category");    
      
      final WebView htmlWebview = (WebView) findViewById(R.id.htmlWebview);
      htmlWebView = htmlWebview;
      // Appends the app's own agent token to the WebView default, separated by a semicolon.
      String userAgent = htmlWebview.getSettings().getUserAgentString() + ";" + App.getUserAgent();
      htmlWebview.getSettings().setUserAgentString(userAgent);
      htmlWebview.getSettings().setJavaScriptEnabled(true); 
      htmlWebview.setWebChromeClient(new WebChromeClient() {       
         
      });
      
      htmlWebview.getSettings().setAllowFileAccess(true);
      htmlWebview.getSettings().setLoadsImagesAutomatically(true);
                  
      htmlWebview.setWebViewClient(new WebViewClient()
      {
         @Override
         public void onPageFinished(WebView view, String url)
         {
            super.onPageFinished(view, url);
         }
         
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url)
         {                         
            if(url.toLowerCase().contains("://qr") || url.toLowerCase().contains("://barcode"))
            {               
               scanQRCode(htmlWebview.getUrl());
               return true;
            }
            // dfmp links are app actions, not pages; they are handed to doAction with this
            // screen's category and never loaded.
            if(url.toLowerCase().startsWith("dfmp"))
            {
               getBaseAppActivityHelper().doAction(null, categoryKey, url);
               return true;
            }
            
            return super.shouldOverrideUrlLoading(view, url);
         }
      });                        
      
      if(lastURL != null)
      {
         htmlWebview.loadUrl(lastURL);
      }
      else
      {
     
         try
         {
            // Both lookups report through callbacks, so the view stays blank until an item's
            // callback loads markup.
            BaseAppHelper.getResourceManager().getCategoryContentList(
                  getApplicationConfiguration(), getSessionId(false), categoryKey,
                  false, null, new XmlResourceLoadedCallback<CategoryContentList>()
                  {
                     public void xmlResourceLoaded(CategoryContentList list)
                     {
  
                        Iterator<CategoryContent> content = list
                              .getCategoryContent().iterator();
                        while (content.hasNext())
                        {
  
                           CategoryContent item = content.next();
                           Iterator<ContentHeader> headers = item.getHeaders()
                                 .iterator();
                           while (headers.hasNext())
                           {
                              ContentHeader header = headers.next();
                              // Only headers of these five data types carry page content. Each
                              // match starts its own item fetch into the same WebView, so with
                              // several matches the page whose callback runs last stays shown.
                              if (header.getContentDataType().equals("HTML") 
                                      || 
                                    header.getContentDataType().equals(
                                          "HTMLPushTags") ||
                                    header.getContentDataType().equals(
                                          "ModalHTML" ) ||
                                    header.getContentDataType().equals(
                                          "HTMLUniqueID")
                                    ||
                                    header.getContentDataType().equals(
                                          "SSIDRequired"))   
                                 {
                                 final String cid = header.getCid();
                                 try
                                 {
                                    BaseAppHelper.getResourceManager()
                                          .getContentItem(getSessionId(false),
                                                cid,
                                                new XmlResourceLoadedCallback<ContentItem>()
                                                {
  
                                                   @Override
                                                   public void xmlResourceLoaded(
                                                         ContentItem contentItem)
                                                   {

                                                      // The markup is loaded as UTF-8 HTML without a base
                                                      // URL.
                                                      htmlWebview
                                                            .loadDataWithBaseURL(
                                                                  null,
                                                                  contentItem
                                                                        .getContentDetail(),
                                                                  "text/html",
                                                                  "UTF-8", null);
                                                   }
  
                                                });
                                 }
                                 catch (Exception e)
                                 {
                                    // A failed fetch for one item is printed, and the loop goes on
                                    // to the next header.
                                    e.printStackTrace();
                                 }
                              }
                           }
                        }
  
                     }
  
                  });
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      
         
      }      
      
   }
   
   @Override
   protected void onResume()
   {       
      
      // A pending scan is delivered only once: barCode is cleared right after the call, and
      // lastURL is cleared so that a later fresh start fetches the content list again.
      if(barCode != null)
      {
         // The scanned value is passed as an escaped JS string literal
         htmlWebView.loadUrl("javascript:getBarCodeResult(" + JSONObject.quote(barCode) + ")");
         barCode = null;
         lastURL = null;
      }    
      super.onResume();
   }
   
   /**
    * The page URL travels to the scanner as the LAST_URL extra.
    */
   private void scanQRCode(String pageUrl)
   {
      Intent intent = new Intent(this, CaptureActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      // The category is forwarded so the scanner gets the same key this screen was opened with.
      String category = getIntent().getExtras().getString("category");  
      intent.putExtra("category", category);
      intent.putExtra(LAST_URL, pageUrl);
      startActivityForResult(intent, SCAN_QR_CODE_REQUEST);
    }

   // The scanned text comes back in SCAN_RESULT; onResume, which runs next, hands it to the page
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // Cancelled scans and other request codes leave barCode untouched, so onResume sends
      // nothing.
      if(requestCode == SCAN_QR_CODE_REQUEST && resultCode == RESULT_OK)
      {
         barCode = data.getStringExtra("SCAN_RESULT");
      }
   }
   
   public void onBackPressed()
   {
      // Back walks the WebView history first; only on the first page does it ask before closing.
      if(htmlWebView.canGoBack())
      {
         htmlWebView.goBack();
      }
      else
      {
         // The dialog cannot be dismissed by back or by touching outside; Yes finishes the
         // activity and No just closes the dialog.
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(getResources().getString(R.string.alertCloseWindow))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        finish();
                   }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                          
                     }
                });
         builder.show();  
      }
   }

}
