/*
 * Wraps a Google Mobile Ads AdSize in a fixed value type that offers a few named banner sizes and
 * a public constructor for any AdSize. Width, height, equality, hash code and text all come from
 * the wrapped AdSize, so two instances are equal exactly when their AdSize objects are equal.
 */
package unnamed;

import com.google.android.gms.ads.AdSize;

@Deprecated
public final class AdBannerSize {

    /**
     * Each constant wraps an AdSize built from the given width and height, FLUID the library's own.
     * The third argument is not stored.
     */
    public static final AdBannerSize FLUID = new AdBannerSize(AdSize.FLUID);

    // Mobile ads standard sizes.
    public static final AdBannerSize BANNER = new AdBannerSize(320, 50, "mb");
    public static final AdBannerSize MEDIUM_RECTANGLE = new AdBannerSize(300, 250, "as");
    public static final AdBannerSize FULL_BANNER = new AdBannerSize(468, 60, "as");
    public static final AdBannerSize LEADERBOARD = new AdBannerSize(728, 90, "as");
    public static final AdBannerSize WIDE_SKYSCRAPER = new AdBannerSize(160, 600, "as");

    /**
     * Set once in the constructor and read by every method, so a null passed to the public
     * constructor fails only when one of them is first called.
     */
    private final AdSize adSize;
    
    public AdBannerSize(final AdSize adSize) {
        this.adSize = adSize;
    }

    private AdBannerSize(final int width, final int height, final String creativeNetwork) {
        this(new com.google.android.gms.ads.AdSize(width, height));
    }

    @Override
    public final boolean equals(final Object object) {
        // instanceof is false for null, so equals(null) returns false without reading adSize.
        if (!(object instanceof AdBannerSize)) {
            return false;
        }
        final AdBannerSize other = (AdBannerSize) object;
        return adSize.equals(other.adSize);
    }

    @Override
    public final int hashCode() {
        // Uses the same wrapped AdSize as equals, so equal banners get equal hash codes.
        return adSize.hashCode();
    }

    public final int getWidth() {
        return adSize.getWidth();
    }

    public final int getHeight() {
        return adSize.getHeight();
    }

    @Override
    public final String toString() {
        return adSize.toString();
    }
}
