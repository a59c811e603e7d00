/*
 * Keeps a row of page dots in step with a pager and forwards taps to a navigator. The constructor
 * binds the next and previous buttons, and updateIndicator rebuilds one clickable image per page
 * whenever the selection or count changes. Subclasses supply the icon and padding.
 */
package pager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import sab.gt.app.R;

public abstract class PageIndicator {
   public PageNavigator listener;
   public int selectedIndex=-1;
   public int pageCount=-1;
   public final Activity activity;
   public ViewGroup indicatorContainer;

   public interface PageNavigator {
      void showNextPage();

      void showPrevPage();

      void gotoPage(int index);
   }

   public PageIndicator(Activity activity, PageNavigator listener) {
      this.activity=activity;
      this.listener=listener;
      indicatorContainer=(ViewGroup)activity.findViewById(R.id.page_indicator);
      activity.findViewById(R.id.next_page).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // Reads the listener field at click time, so a later reassignment of listener takes
            // effect without rebinding.
            PageIndicator.this.listener.showNextPage();
         }
      });
      activity.findViewById(R.id.prev_page).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            PageIndicator.this.listener.showPrevPage();
         }
      });
   }

   /**
    * Creates, removes or updates page indicator if needed
    */
   public void updateIndicator(final int selectedIndex, int pageCount) {
      // Starting values of -1 make the first call rebuild for any real state; a repeated call with
      // the same pair leaves the views untouched.
      if(selectedIndex==this.selectedIndex && pageCount==this.pageCount)
         return;
      this.selectedIndex=selectedIndex;
      this.pageCount=pageCount;
      indicatorContainer.removeAllViews();
      for(int i=0; i<pageCount; i++) {
         ImageView imageView=new ImageView(activity);
         // With selectedIndex 1 and pageCount 3, the second view gets the active icon; an index
         // outside 0..pageCount-1 leaves every dot inactive.
         imageView.setImageResource(getIconResId(i==selectedIndex));
         int padding=getPadding();
         imageView.setPadding(padding, padding, padding, padding);
         indicatorContainer.addView(imageView);
         final int index=i;
         imageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               listener.gotoPage(index);
            }
         });
      }
   }

   public abstract int getIconResId(boolean isActiveIndex);

   public abstract int getPadding();
}
