package com.cc.chiChaoKeJi.ciche.mvp.entity;

import java.util.List;

/**
 * Banner list answered by the banner server; only the first item's picture is shown.
 */
public class BannerResult {
    /**
     * There is no setter: only deserialization sets this, and it stays null when not filled. Check
     * it before reading the first item.
     */
    private List<BannerItemResult> stories;

    public List<BannerItemResult> getStories() {
        return stories;
    }

    public static class BannerItemResult {
        private String picUrl;

        public String getPicUrl() {
            return picUrl;
        }
    }
}
