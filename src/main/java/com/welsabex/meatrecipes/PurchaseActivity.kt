/*
 * Shows a premium purchase screen. It first picks a light or dark theme from a stored preference,
 * then connects a Play Billing client and loads prices for two subscriptions and one in-app
 * product into three cards. Tapping a card launches the billing flow for its loaded SkuDetails.
 * Results come back through purchasesUpdatedListener to handlePurchase, which acknowledges the
 * purchase, stores premiumuser=1 and restarts HomeActivity. The restore button builds a fresh
 * client and calls queryPurchases, which checks subscriptions and then in-app purchases; every
 * path needs billingClient connected first, and the skudetails fields stay null until the price
 * queries return.
 */
package com.welsabex.meatrecipes

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics

class PurchaseActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before connectBillingClient runs, because the client builder registers
     * it; the restore button's client reuses the same listener.
     */
    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    /**
     * Replaced whenever a connection is built: at startup, on restore and after a disconnect.
     * Callers dereference it with !!, so it must have been set first.
     */
    var billingClient: BillingClient? = null
    lateinit var monthlyrate: TextView
    lateinit var yearlyrate: TextView
    lateinit var onetimerate: TextView

    /**
     * Each stays null until querySkuDetailsAsync returns a matching SKU; the card click handlers
     * test for null and show a wait message instead of launching the flow.
     */
    var skudetailsmonthly: SkuDetails? = null
    var skudetailsyearly: SkuDetails? = null
    var skudetailsonetime: SkuDetails? = null
    lateinit var monthlycard: CardView
    lateinit var yearlycard: CardView
    lateinit var onetimecard: CardView
    lateinit var freetrialmsg: TextView
    lateinit var managesubscriptionbtn: Button
    /**
     * 1 selects the dark theme, 0 the light one; it is decided from theme_selection before
     * setContentView.
     */
    var themeflag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark. For
        // example, selection 0 on a device in night mode stores DarkTheme under "theme" and sets
        // themeflag to 1. Any other value matches no branch, so themeflag stays 0, the light theme
        // applies and "theme" is not written.
        val themesp = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val selection = themesp.getInt("theme_selection", 0)
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when (selection) {
            0 -> {
                val systemTheemMode =
                    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (systemTheemMode) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        // commit writes synchronously, so "theme" is stored before onCreate
                        // continues.
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    // An undefined night mode is treated as light.
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                }
            }

            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0

            }

            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }

        // setTheme has to run before setContentView so the inflated views pick up the theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)


        }
        setContentView(R.layout.activity_purchase)
        val textView = findViewById<TextView>(R.id.purchase_heading)
        monthlyrate = findViewById<TextView>(R.id.monthlyrate)
        yearlyrate = findViewById<TextView>(R.id.yearlyrate)
        onetimerate = findViewById<TextView>(R.id.onetimerate)
        monthlycard = findViewById<CardView>(R.id.monthlycard)
        yearlycard = findViewById<CardView>(R.id.yearlycard)
        onetimecard = findViewById<CardView>(R.id.onetimecard)
        freetrialmsg = findViewById<TextView>(R.id.freetrialmsg)
        val restore = findViewById<Button>(R.id.button_restore)

        val close = findViewById<ImageView>(R.id.close_button)
        val terms = findViewById<TextView>(R.id.termsofuse)
        managesubscriptionbtn = findViewById<Button>(R.id.managesubscriptionbtn)
        close.setOnClickListener {
            onBackPressed()
        }
        // Purchases are handled only when the result is OK and the list is non-null; cancelled or
        // failed flows are dropped without a message.
        purchasesUpdatedListener =
                PurchasesUpdatedListener { billingResult, purchases ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (purchase in purchases) {
                            handlePurchase(purchase)
                        }
                    }
                }
        // Connecting is asynchronous, so prices appear only after setup and both detail queries
        // finish; cards tapped before then take the null branch below.
        connectBillingClient()
        monthlycard.setOnClickListener {
            if (skudetailsmonthly != null) {
                val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skudetailsmonthly!!)
                        .build()
                // launchBillingFlow reports the final outcome later through
                // purchasesUpdatedListener; the returned response code is not read.
                val responseCode = billingClient!!.launchBillingFlow(this, flowParams).responseCode
            } else {
                Toast.makeText(this, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }
        yearlycard.setOnClickListener {
            if (skudetailsyearly != null) {
                val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skudetailsyearly!!)
                        .build()
                val responseCode = billingClient!!.launchBillingFlow(this, flowParams).responseCode
            } else {
                Toast.makeText(this, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }
        onetimecard.setOnClickListener {
            if (skudetailsonetime != null) {
                val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skudetailsonetime!!)
                        .build()
                val responseCode = billingClient!!.launchBillingFlow(this, flowParams).responseCode
            } else {
                Toast.makeText(this, getString(R.string.please_wait_or_reload), Toast.LENGTH_SHORT).show()
            }
        }
        // Builds a new client with the same listener instead of reusing the existing one, and
        // queries owned purchases once setup reports OK. Exceptions and disconnects are ignored
        // here.
        restore.setOnClickListener {
            try {
                billingClient = BillingClient.newBuilder(this)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build()
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            queryPurchases()
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            } catch (e: Exception) {
            }
        }
        // Opens the store's subscription management page through an implicit view intent.
        managesubscriptionbtn.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivity(i)
        }

        terms.setOnClickListener {
            // A failure to start a viewer for the terms page is caught and ignored.
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.setData(Uri.parse("http://app.example/terms.php"));
                startActivity(i)
            } catch (e: Exception) {
            }
        }
        // Analytics errors are swallowed so the screen still opens; the event name is prefixed
        // with the app name string.
        try {
            // Obtain the FirebaseAnalytics instance.
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PurchaseActivity")
            mFirebaseAnalytics.logEvent(getString(R.string.appname) + "_Purchase_Activity", bundle)
        } catch (e: Exception) {

        }
    }

    /**
     * Called for each purchase, both from purchasesUpdatedListener and from queryPurchases. Only
     * the PURCHASED state grants anything, so a pending purchase is skipped until a later update
     * reports it as purchased.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // The acknowledgement result is not inspected.
            val acknowledgePurchaseResponseListener =
                    AcknowledgePurchaseResponseListener {

                    }
            // Purchases that are already acknowledged, such as restored ones, skip the acknowledge
            // call but still grant premium below.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
            }

            // premiumuser set to 1 is the stored premium flag; queryPurchases writes the same key.
            val editor = this!!.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putInt("premiumuser", 1)
            editor.commit()
            Toast.makeText(this, getString(R.string.congrats_premium_member), Toast.LENGTH_SHORT).show()
            // NEW_TASK together with CLEAR_TASK clears the current task, this activity included,
            // so HomeActivity starts fresh. When one list holds several purchases, this runs once
            // for each of them.
            val intent = Intent(this, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    /**
     * Requires a connected billingClient. It checks subscriptions first and asks for in-app
     * purchases only if none are owned; premiumuser is reset to 0 only when both lists are empty.
     * For example, with no subscription and one in-app purchase, premiumuser becomes 1 and
     * handlePurchase runs for that purchase.
     */
    fun queryPurchases() {
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()

        billingClient!!.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, subscriptionlist ->
            if (subscriptionlist.size > 0) {
                editor.putInt("premiumuser", 1)
                editor.commit()
                // The callback may arrive off the main thread, so the toast is posted with
                // runOnUiThread.
                runOnUiThread {
                    Toast.makeText(
                            this,
                            resources.getString(R.string.sub_restored),
                            Toast.LENGTH_SHORT
                    ).show()
                }
                for (purchase in subscriptionlist) {
                    // handlePurchase acknowledges the purchase if needed and restarts
                    // HomeActivity.
                    handlePurchase(purchase)
                }
            } else {
                // No subscription found, fall back to one-time purchases.
                billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResultt, inapplist ->
                    if (inapplist.size > 0) {
                        editor.putInt("premiumuser", 1)
                        editor.commit()
                        for (purchase in inapplist) {
                            handlePurchase(purchase)
                        }

                    } else {
                        // The flag is cleared only after both queries have returned empty lists.
                        editor.putInt("premiumuser", 0)
                        editor.commit()
                        runOnUiThread {
                            Toast.makeText(
                                    this,
                                    resources.getString(R.string.sub_no_records),
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds a client with the purchase listener and connects it. On an OK setup it runs two
     * independent async queries, one for subscription details and one for in-app details. On a
     * disconnect it ends and replaces the client by calling itself again.
     */
    fun connectBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()

        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    val skuListmonthlyyearly = ArrayList<String>()
                    // These product ids are compared again inside the callbacks below, so a change
                    // here has to be repeated there.
                    skuListmonthlyyearly.add("recipes_monthly3")
                    skuListmonthlyyearly.add("recipes_yearly3")
                    val skuListinapp = ArrayList<String>()
                    skuListinapp.add("recipes_inapp")

                    val params = SkuDetailsParams.newBuilder()
                    // Two builders are needed because each SkuDetailsParams carries a single SKU
                    // type, so subscriptions and in-app products are queried separately.
                    params.setSkusList(skuListmonthlyyearly).setType(BillingClient.SkuType.SUBS)


                    val params1 = SkuDetailsParams.newBuilder()
                    params1.setSkusList(skuListinapp).setType(BillingClient.SkuType.INAPP)

                    billingClient!!.querySkuDetailsAsync(params.build()
                    ) { billingResult, skuDetailsList ->

                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null
                        ) {
                            // Views and fields are updated on the main thread, since the callback
                            // thread is not guaranteed.
                            runOnUiThread() {
                                for (skuDetails in skuDetailsList) {
                                    val sku = skuDetails.sku
                                    if (sku == "recipes_monthly3") {
                                        monthlyrate.text = skuDetails.price + " / " + getString(R.string.month)
                                        skudetailsmonthly = skuDetails
                                    } else if (sku == "recipes_yearly3") {
                                        yearlyrate.text = skuDetails.price + " / " + getString(R.string.year)
                                        skudetailsyearly = skuDetails

                                    }
                                    // freeTrialPeriod is empty when a SKU has no trial. Any SKU in
                                    // the list that has a trial reveals the message, and nothing
                                    // hides it again.
                                    val freetrialperiod = skuDetails.freeTrialPeriod
                                    if (freetrialperiod.length > 0) {
                                        freetrialmsg.visibility = View.VISIBLE
                                    }
                                }
                            }
                        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            runOnUiThread() {
                                Toast.makeText(this@PurchaseActivity, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    billingClient!!.querySkuDetailsAsync(params1.build()
                    ) { billingResult, skuDetailsList ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null
                        ) {

                            runOnUiThread() {
                                for (skuDetails in skuDetailsList) {
                                    val sku = skuDetails.sku
                                    if (sku == "recipes_inapp") {
                                        // The one-time price is shown without a period suffix.
                                        onetimerate.text = skuDetails.price
                                        skudetailsonetime = skuDetails

                                    }

                                }
                            }

                        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            runOnUiThread() {
                                Toast.makeText(this@PurchaseActivity, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                }
            }

            // Reconnects by building a whole new client: the old instance is ended and the field
            // cleared before connectBillingClient reassigns it.
            override fun onBillingServiceDisconnected() {
                billingClient!!.endConnection()
                billingClient = null
                connectBillingClient()

            }
        })

    }
}
