package carousel;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * The welcome screen's name for {@link WelcomeCarousel} (same constructor), with the save/restore
 * hooks under the names the screen calls.
 */
public class CarouselController extends WelcomeCarousel {

  public CarouselController(View rootView, ViewPager2 pager, Bundle savedState) {
    super(rootView, pager, savedState);
  }

  public void onSaveState(Bundle bundle) {
    saveState(bundle);
  }

  public void onRestoreState(Bundle bundle) {
    restoreState(bundle);
  }
}
