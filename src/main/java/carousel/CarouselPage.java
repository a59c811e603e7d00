/*
 * Describes the pages of a welcome carousel. Each page holds image, title, description and
 * optional comment resource ids, plus visibility flags that anonymous subclasses override. Three
 * page sets are kept as static arrays, and getPagesForMode picks one from feature flags. Several
 * pages read their flags from boolean resources through getAppResources, which caches the
 * application context's Resources on first use. Only INTRO_PAGE_5 reports itself as the final
 * page, so IMPACT_PAGES is the only set with one.
 */
package carousel;

import android.content.res.Resources;

import app.config.AppServices;
import control.AllowedFeatures;
import control.Control;
import sab.gt.app.R;

public class CarouselPage {

    public static final CarouselPage INTRO_PAGE_1 = new CarouselPage(R.drawable.welcome_1, R.string.IMPACT_WELCOME_CAROUSEL_TITLE1, R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION1);
    /**
     * Shows only the image: title and description are hidden.
     */
    public static final CarouselPage INTRO_PAGE_2 = new CarouselPage(R.drawable.welcome_2, R.string.IMPACT_WELCOME_CAROUSEL_TITLE2, R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION2) {
        @Override
        public boolean isTitleVisible() {
            return false;
        }
        @Override
        public boolean isDescriptionVisible() {
            return false;
        }
    };
    public static final CarouselPage INTRO_PAGE_3 = new CarouselPage(R.drawable.welcome_3, R.string.IMPACT_WELCOME_CAROUSEL_TITLE3, R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION3);
    public static final CarouselPage INTRO_PAGE_4 = new CarouselPage(R.drawable.welcome_4, R.string.IMPACT_WELCOME_CAROUSEL_TITLE4, R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION4);
    /**
     * Hides its title and is the final page, on which the adapter shows the arrow.
     */
    public static final CarouselPage INTRO_PAGE_5 = new CarouselPage(R.drawable.welcome_5, R.string.IMPACT_WELCOME_CAROUSEL_TITLE5, R.string.IMPACT_WELCOME_CAROUSEL_DESCRIPTION5_2) {
        @Override
        public boolean isTitleVisible() {
            return false;
        }

        @Override
        public boolean isFinalPage() {
            return true;
        }
    };

    /**
     * Array order is display order; the adapter loops over it.
     */
    public static final CarouselPage[] IMPACT_PAGES = {INTRO_PAGE_1, INTRO_PAGE_2, INTRO_PAGE_3, INTRO_PAGE_4, INTRO_PAGE_5};

    /**
     * Filled lazily by getAppResources and kept for the life of the process, so later configuration
     * changes do not refresh it.
     */
    public static Resources resources = null;
    public static final CarouselPage GLOBAL_PAGE_1 = new CarouselPage(R.drawable.global_welcome_1,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_TITLE, R.string.GLOBAL_TRADER_WELCOME_INTRO_DESCRIPTION_,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT) {
        @Override
        public boolean isTitleVisible() {
            // Read from a boolean resource on every call rather than fixed at construction.
            return getAppResources().getBoolean(R.bool.carousel_page1_title_light);
        }
        @Override
        public boolean isDescriptionVisible() {
            return getAppResources().getBoolean(R.bool.carousel_page1_descr_light);
        }
        @Override
        public boolean isCommentVisible() {
            return getAppResources().getBoolean(R.bool.carousel_page1_comment_light);
        }
    };

    /**
     * The title is chosen once, when the class is initialized, from Control.isMobileBuild().
     */
    public static final CarouselPage GLOBAL_PAGE_2 = new CarouselPage(R.drawable.global_welcome_2,
            Control.isMobileBuild() ? R.string.GLOBAL_TRADER_WELCOME_INTRO_TITLE_2_WL :  R.string.GLOBAL_TRADER_WELCOME_INTRO_TITLE_2,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_DESCRIPTION_2_, R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT_2) {
        @Override
        public boolean isTitleVisible() {
            return getAppResources().getBoolean(R.bool.carousel_page2_title_light);
        }
        @Override
        public boolean isDescriptionVisible() {
            return getAppResources().getBoolean(R.bool.carousel_page2_descr_light);
        }
        @Override
        public boolean isCommentVisible() {
            return getAppResources().getBoolean(R.bool.carousel_page2_comment_light);
        }
    };

    public static final CarouselPage GLOBAL_PAGE_3 = new CarouselPage(R.drawable.global_welcome_3,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_TITLE_3, R.string.GLOBAL_TRADER_WELCOME_INTRO_DESCRIPTION_3,
            R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT_3)  {
        @Override
        public boolean isTitleVisible() {
            return getAppResources().getBoolean(R.bool.carousel_page3_title_light);
        }
        @Override
        public boolean isDescriptionVisible() {
            return getAppResources().getBoolean(R.bool.carousel_page3_descr_light);
        }
        @Override
        public boolean isCommentVisible() {
            return getAppResources().getBoolean(R.bool.carousel_page3_comment_light);
        }
    };

    public static final CarouselPage[] GLOBAL_PAGES = {GLOBAL_PAGE_1, GLOBAL_PAGE_2, GLOBAL_PAGE_3};

    /**
     * Partner pages override nothing, so title, description and comment all report visible and
     * none is final.
     */
    public static final CarouselPage PARTNER_PAGE_1 = new CarouselPage(R.drawable.global_welcome_1,
            R.string.HSBC_WELCOME_TITLE, R.string.HSBC_WELCOME_DESCRIPTION, R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT);
    public static final CarouselPage PARTNER_PAGE_2 = new CarouselPage(R.drawable.global_welcome_2,
            R.string.HSBC_WELCOME_TITLE_2, R.string.HSBC_WELCOME_DESCRIPTION_2, R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT);
    public static final CarouselPage PARTNER_PAGE_3 = new CarouselPage(R.drawable.global_welcome_3,
            R.string.HSBC_WELCOME_TITLE_3, R.string.HSBC_WELCOME_DESCRIPTION_3, R.string.GLOBAL_TRADER_WELCOME_INTRO_COMMENT);


    public static final CarouselPage[] PARTNER_PAGES = {PARTNER_PAGE_1, PARTNER_PAGE_2, PARTNER_PAGE_3};

    public static CarouselPage[] getPagesForMode() {
        // isImpactOnly is checked before isNonStandardBuild, so a build that reports both gets
        // PARTNER_PAGES; with neither, IMPACT_PAGES is returned.
        if (AllowedFeatures.isImpactOnly()) {
            return PARTNER_PAGES;
        } else if (AllowedFeatures.isNonStandardBuild()) {
            return GLOBAL_PAGES;
        }  else {
            return IMPACT_PAGES;
        }
    }

    public static Resources getAppResources() {
        // The first call needs AppServices to already hold a context.
        if (resources == null) {
            resources = AppServices.instance().getContext().getResources();
        }
        return resources;
    }

    public final int imageResId;
    public final int titleResId;
    public final int descriptionResId;

    public int getCommentResId() {
        return commentResId;
    }

    public final int commentResId;

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public CarouselPage(int imageResId, int titleResId, int descriptionResId) {
        // Stores -1 as commentResId; isCommentVisible still returns true unless overridden.
        this(imageResId, titleResId, descriptionResId, -1);
    }

    public CarouselPage(int imageResId, int titleResId, int descriptionResId, int commentResId) {
        this.imageResId = imageResId;
        this.titleResId = titleResId;
        this.descriptionResId = descriptionResId;
        this.commentResId = commentResId;
    }

    /**
     * Defaults: every part is visible and the page is not final; the static pages override these.
     */
    public boolean isTitleVisible() {
        return true;
    }

    public boolean isCommentVisible() {
        return true;
    }

    public boolean isDescriptionVisible() {
        return true;
    }

    public boolean isFinalPage() {
        return false;
    }

}
