/*
 * Bill runs one in-app purchase through Google Play Billing and records it as a key file on the
 * device. SetUp builds a shared BillingClient and starts connecting. Buy looks up the single
 * product and opens the purchase screen on the activity it is given. The result arrives in
 * onPurchasesUpdated, which consumes each completed purchase and calls KeySave. KeySave creates an
 * empty file whose name is derived from the device ID. State lives in static fields, so SetUp must
 * run before Buy, and Buy must run before the callback that reads the saved activity.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.os.StrictMode;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered with setListener(this), so launchBillingFlow results come back to onPurchasesUpdated
 * on this instance.
 */
public class Bill implements PurchasesUpdatedListener,ConsumeResponseListener {
	/**
	 * Product ID queried in Buy; it is the only SKU requested.
	 */
	private static final String GsKey  = "phase.gensaku.key";
	/**
	 * Static fields are shared by every Bill instance; each SetUp call replaces the client.
	 */
	static private BillingClient billingClient;
	static private SkuDetails skuDetails ;
	/**
	 * Activity kept from Buy, because the purchase callback gets none and KeySave needs one.
	 */
	static private Activity acg;
    public void SetUp(final Activity a){
		// Pending purchases are enabled, so purchases can arrive in a state other than PURCHASED;
		// onPurchasesUpdated treats that as incomplete.
		billingClient =  BillingClient.newBuilder(a).setListener(this).enablePendingPurchases().build();
		C.l("billingClient = "+billingClient);
		// Connecting is asynchronous; Buy checks only that a client exists, not that it is
		// connected.
		billingClient.startConnection(new BillingClientStateListener() {
		    @Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				C.l("Logic from ServiceConnection.onServiceConnected should be moved here.");
		    }

		    @Override
			public void onBillingServiceDisconnected() {
				C.l("Logic from ServiceConnection.onServiceDisconnected should be moved here.");
		    }
		});
   }
    public void  Buy(final Activity a){
    	C.l("billingClient = "+billingClient);
    	acg=a;
		if( billingClient == null){
   		 //SetUp has not created a client
   		M.Ctoast("GooglePlayを\n"+"利用出来ません。");
   		return;
    	}
   		// Lifts every StrictMode thread-policy restriction for the calling thread from this point
   		// on.
   		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
   		StrictMode.setThreadPolicy(policy);
		List<String> skuList = new ArrayList<>();
		skuList.add(GsKey);
		final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
		    @Override
			public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetailsList) {
		        // Process the result.
				C.l("Process the result："+billingResult+" "+skuDetailsList);
				// A null or empty list ends the lookup with only a log line, and no purchase
				// screen opens.
				if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
					skuDetails=skuDetailsList.get(0);

					for (int i=0;i<skuDetailsList.size();i++) {
						C.l(i+" "+skuDetailsList.get(0));
		        	}
					BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
					C.l("responseCode待ち---");
					// The returned code is only logged; the actual purchase outcome is delivered
					// later to onPurchasesUpdated.
					int responseCode=billingClient.launchBillingFlow(acg,flowParams).getResponseCode();
			        C.l("responseCode = "+responseCode);
		        }
		    }
		});
    }
	
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode=billingResult.getResponseCode();
		
		C.l("billingResult = "+responseCode );
        C.l("ITEM_ALREADY_OWNED "+ BillingResponseCode.ITEM_ALREADY_OWNED);
		// A single purchase that is not yet PURCHASED stops the whole batch before any consume or
		// key save.
		if ( responseCode == BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					M.Ctoast("未完了");
					return;
				}
			}
		    C.l("購入OK");
			M.Ctoast("購入OK");
			for (Purchase purchase : purchases) {
		        handlePurchase(purchase);
		    }
			// Passing true selects the thank-you wording in KeySave's dialog.
			KeySave(acg,true);
			return;
		}else if (  responseCode == BillingResponseCode.USER_CANCELED ) {
		    C.l("購入キャンセル");
			M.Ctoast("購入キャンセル");
		}else if (  responseCode == BillingResponseCode.ITEM_ALREADY_OWNED)  {
			C.l("既に購入済み");
			M.Ctoast("既に購入済み");
			// Passing false selects the already-purchased wording, and the key file is still
			// written.
			KeySave(acg,false);
		} else {
		    C.l("未完了");
			M.Ctoast("未完了");
		}
	}
	/**
	 * Consuming runs asynchronously; its listener only logs when the result is OK.
	 */
	void handlePurchase(Purchase purchases) {
		ConsumeParams ConsumeParams = com.android.billingclient.api.ConsumeParams.newBuilder()
				.setPurchaseToken(purchases.getPurchaseToken())
				.build();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					// Handle the success of the consume operation.
					C.l("getResponseCode()");
				}
			}
		};
		billingClient.consumeAsync(ConsumeParams, listener);

	}
	public void  consumePurchase(String purchaseToken){
		ConsumeParams consumeParams = 
	             ConsumeParams.newBuilder()
	                            .setPurchaseToken(purchaseToken)
	                            .build();
	}
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
	}
	static void KeySave(Activity a,boolean dlg){
           	   // The key's file name is built from ANDROID_ID through M.enCrypt(MacAddr,10).
           	   String MacAddr = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID); 
           	   String gabageString="";
           	   if (MacAddr !=null){
               	gabageString =M.enCrypt(MacAddr,10);
               	// The directory is created first; the file path joins G.keypath and the name
               	// directly, so G.keypath needs a trailing separator for the file to land inside
               	// it.
               	File dfile =new File(G.keypath);
	      			if (dfile.exists()==false) {
	      				dfile.mkdirs();
	      			}
        			try {
        				// Opening and closing the stream leaves an empty file; only its name
        				// carries information.
        				FileOutputStream fos = new FileOutputStream(G.keypath+gabageString);
        				fos.close();
        				M.mesgDB(a,
        						((!dlg)?"既にご購入済みです。":"ご購入、ありがとうございました。")
        						+"\n\n登録Keyを保存しました。\n次の起動時から全機能制限が解除されます。");
        				// Both G counters are reset to zero only after the file was created and
        				// the dialog shown.
        				G.dSec=0;
        				G.dDwl=0;
        			} catch (IOException e) {
        			}
           	   }else{
           		   // Without a device ID, no file is written and G.free is set to false.
           		   G.free=false;
           	   }
	}
}
