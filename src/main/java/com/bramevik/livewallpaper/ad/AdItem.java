/*
 * Plain holder for one ad entry parsed from the ad service's JSON.
 */
package com.bramevik.livewallpaper.ad;

public class AdItem {
    public String name;
    public String icon;
    public String info;
    public String packageName;
    public String gpUrl;
    public String webUrl;
}
