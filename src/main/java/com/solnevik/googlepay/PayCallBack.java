/*
 * Callbacks for a Play Billing purchase flow: the purchases made, a failure code as text, and the
 * acknowledge result for each purchase.
 */
package com.solnevik.googlepay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PayCallBack {
    void onPaySuccess(List<Purchase> list);

    void onPayFail(String code);

    void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult);
}
