/* Stand-in for the SIX TIM API (card terminal SDK): data of the card used. */
package com.six.timapi;

public class CardData {
    private final String brandName;
    private final String tenderName;
    private final String aid;

    CardData(String brandName, String tenderName, String aid) {
        this.brandName = brandName;
        this.tenderName = tenderName;
        this.aid = aid;
    }

    public String getBrandName() { return brandName; }
    public String getTenderName() { return tenderName; }
    public String getAid() { return aid; }
}
