// Stands in for com.youth.banner.listener.OnBannerListener of the banner library 1.4 (not served).
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
