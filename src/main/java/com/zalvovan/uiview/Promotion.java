package com.zalvovan.uiview;

/**
 * The SDK's promotion popups: whether one is open now. PromotionDialog clears it when its last entry closes.
 */
public class Promotion {
    private static final Promotion instance = new Promotion();

    /**
     * Starts false, and only setIsCalledPromotion changes it. This class has no getter.
     */
    private boolean isCalledPromotion = false;

    public static Promotion getInstance() {
        return instance;
    }

    public void setIsCalledPromotion(boolean isCalledPromotion) {
        this.isCalledPromotion = isCalledPromotion;
    }
}
