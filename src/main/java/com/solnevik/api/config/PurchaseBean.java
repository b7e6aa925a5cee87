/*
 * A plain holder with one field for each key of the purchase record, so fastjson can map the JSON
 * onto it through the getters and setters. It has no logic and checks nothing. Each field stays at
 * null, 0 or false until it is set.
 */
package com.solnevik.api.config;

/**
 * Play's purchase JSON, as fastjson reads and writes it.
 */
public class PurchaseBean {
    private String orderId;
    private String packageName;
    private String productId;
    /**
     * Stored as a long because Play gives the purchase time in milliseconds since the epoch, which
     * overflows an int.
     */
    private long purchaseTime;
    /**
     * Holds Play's numeric state code as the int that appears in the JSON.
     */
    private int purchaseState;
    private String purchaseToken;
    /**
     * Number of units bought in this purchase, as Play reports it.
     */
    private int quantity;
    private boolean acknowledged;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
