/*
 * Holds one public clip's id, time range, texts and counters. Being Serializable, it can be put in
 * an Intent or a saved Bundle.
 */
package ka;

import java.io.Serializable;

/**
 * A public clip made from an alert.
 */
public class ClipInfo implements Serializable {
    public String clipId, thumbnailUrl, title, description, categoryId;
    public long start, end;
    public int allowPelvilor, views, likes, shared, reports, featured, alertId, comments, downloads, favourite;

    /**
     * Every argument is stored as given, with no checks or defaults; for example, end is not
     * checked against start.
     */
    public ClipInfo(String clipId, long start, long end, String thumbnailUrl, String title, String description,
                    String categoryId, int allowPelvilor, int views, int likes, int shared, int reports, int featured,
                    int alertId, int comments, int downloads, int favourite) {
        this.clipId = clipId;
        this.start = start;
        this.end = end;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.description = description;
        this.categoryId = categoryId;
        this.allowPelvilor = allowPelvilor;
        this.views = views;
        this.likes = likes;
        this.shared = shared;
        this.reports = reports;
        this.featured = featured;
        this.alertId = alertId;
        this.comments = comments;
        this.downloads = downloads;
        this.favourite = favourite;
    }
}
