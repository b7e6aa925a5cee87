/*
 * Callback for a purchase query: the purchases found, or no data.
 */
package com.solnevik.googlepay;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface QueryPurchasesListener {
    void onSuccess(List<Purchase> list);

    void onNoData();
}
