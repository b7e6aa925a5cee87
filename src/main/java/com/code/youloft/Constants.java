package com.code.youloft;

/**
 * Fixed values shared across the game code.
 */
public class Constants {
    /**
     * Ad revenue total, in USD, past which StatisticsManager logs Total_Ads_Revenue_001.
     */
    public static final double adrevenue = 0.01;
}
