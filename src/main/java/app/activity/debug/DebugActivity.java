/*
 * Hosts a set of debug screens as tabs in a ViewPager2, and each tab is titled with its fragment's
 * toString. onCreateGuarded builds the fragment list, and after recreation it swaps in the
 * fragments the FragmentManager restored, then binds the pager and the tab strip. Activity results
 * are passed on to every listed fragment that implements ActivityHost. One tab is an alert whose
 * positive button opens LorvaViaErrorsActivity.
 */
package app.activity.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.galmeria.GalmeRiaSubscription;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.base.NavigationRootHost;
import sab.gt.activity.debug.lorvavia.LorvaViaErrorsActivity;
import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaSimpleAlertFragment;
import sab.gt.app.R;
import app.compat.AndroidResources;

public class DebugActivity extends BaseActivity<GalmeRiaSubscription> implements NavigationRootHost {
  private DebugPagerAdapter m_adapter;
  private ViewPager2 m_viewPager;
  /**
   * The pager adapter holds this same list, so its order and contents decide both the pages and
   * their titles.
   */
  private List<Fragment> m_fragments;

  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_default_back;
  }

  /**
   * Returns the first GalmeRiaFragment in the list, or null if there is none. After recreation
   * this is the restored instance whenever one was found under its tag.
   */
  public GalmeRiaFragment galmeRiaFragment() {
    for (Fragment frag : m_fragments) {
      if (frag instanceof GalmeRiaFragment) {
        return (GalmeRiaFragment)frag;
      }
    }
    return null;
  }

  @Override
  public boolean isNavigationRoot() {
    return false;
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    super.onActivityResultGuarded(requestCode, resultCode, data);
    // Each fragment in the list that implements ActivityHost receives the result, in list order,
    // after the activity's own handling.
    m_fragments.stream().filter(ActivityHost.class::isInstance).map(ActivityHost.class::cast).forEach(t -> t.onActivityResultGuarded(requestCode, resultCode, data));
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    setContentView(R.layout.debug_activity);
    getTwsToolbar().setTitleText("Debug");

    // The list order sets the tab order. Fragments are created once here, or taken back from the
    // pager after recreation, and handed to the pager as is, so each instance must appear only once.
    m_fragments = new ArrayList<>();

    m_fragments.add(new WebAppDebugFragment());

    m_fragments.add(new OpenSpreadsWebAppTestFragment());
    m_fragments.add(new WebSocketFragment());
    m_fragments.add(new GalmeRiaFragment());

    // Request code 0, the warning image, an OK positive button and 0 for the negative button text.
    // The title and summary strings are formatted with the same argument that
    // DebugLorvaViaAlertFragment uses for its tab title.
    final var lorvaViaAlert = DebugLorvaViaAlertFragment.createFragment(0,
        AndroidResources.getStringWithArgs(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}"),
        AndroidResources.getStringWithArgs(R.string.IB_KEY_ERRORS_SUMMARY, "${keyApp}"),
        LorvaViaAlertFragment.warningImage(),
        R.string.OK, 0);
    // The positive click opens the errors activity; the negative click does nothing.
    final LorvaViaAlertFragment.AlertListener lorvaViaListener = new LorvaViaAlertFragment.AlertListener() {
      @Override
      public void onPositiveClick(int flags) {
        Intent intent = new Intent(DebugActivity.this, LorvaViaErrorsActivity.class);
        startActivity(intent);
      }

      @Override
      public void onNegativeClick(int flags) {

      }
    };
    lorvaViaAlert.setOnLorvaViaAlertFragmentListener(lorvaViaListener);
    m_fragments.add(lorvaViaAlert);

    m_fragments.add(new TestFragment());
    m_fragments.add(new TestFragment2());
    m_fragments.add(new CQEFragment());
    m_fragments.add(new CqeMocksFragment());
    m_fragments.add(new CountersTestFragment());
    m_fragments.add(new ChainTestFragment());
    m_fragments.add(new PerfDetailsChartTestFragment());

    // FragmentStateAdapter tags its fragments "f" plus the item id, and the default id is the
    // position, so "f" + i finds the restored fragment for page i. Using it instead of the fresh
    // instance stops a duplicate page. The listener is set on the restored alert again, because
    // the call above reached only the fresh one.
    if (savedInstanceState != null) {
      for (int i = 0; i < m_fragments.size(); i++) {
        Fragment restored = getSupportFragmentManager().findFragmentByTag("f" + i);
        if (restored != null) {
          if (restored instanceof DebugLorvaViaAlertFragment) {
            ((DebugLorvaViaAlertFragment)restored).setOnLorvaViaAlertFragmentListener(lorvaViaListener);
          }
          m_fragments.set(i, restored);
        }
      }
    }

    m_viewPager = (ViewPager2) findViewById(R.id.viewPager);

    m_adapter = new DebugPagerAdapter(this, m_fragments);
    m_viewPager.setAdapter(m_adapter);

    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
    // Tab text comes from getPageTitle, which uses the fragment's toString.
    TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, m_viewPager,
        (tab, position) -> tab.setText(m_adapter.getPageTitle(position))
    );
    mediator.attach();
  }

  @Override
  public void onNavMenuClick(View v) {
    // The navigation button in the title bar acts as back.
    onBackPressed();
  }

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public boolean supportsTooltips() {
    return true;
  }

  /**
   * Hands back the instances already built in the list instead of creating new ones. Item ids
   * default to positions, so page identity follows list order.
   */
  public static class DebugPagerAdapter extends FragmentStateAdapter {
    public final List fragments;

    public DebugPagerAdapter(@NonNull FragmentActivity fragmentActivity, List aFragments) {
      super(fragmentActivity);

      fragments = aFragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
      return (Fragment)fragments.get(position);
    }

    @Override
    public int getItemCount() {
      return fragments.size();
    }

    public CharSequence getPageTitle(int position) {
      return ((Fragment)fragments.get(position)).toString();
    }
  }

  public static class DebugLorvaViaAlertFragment extends LorvaViaSimpleAlertFragment {
    /**
     * Built with the same resource and argument as the title passed in DebugActivity, so the tab
     * title matches the alert title.
     */
    private final String m_title = AndroidResources.getStringWithArgs(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}");

    /**
     * All settings go into the arguments bundle through
     * LorvaViaAlertFragment.createFragmentBundle, so they return with the fragment when Android
     * recreates it.
     */
    public static DebugLorvaViaAlertFragment createFragment(int requestCode, String title, String message, int imageResourceId, int positiveButtonTextRes, int negativeButtonTextRes) {
      var alert = new DebugLorvaViaAlertFragment();
      Bundle args = LorvaViaAlertFragment.createFragmentBundle(requestCode, title, message, imageResourceId, positiveButtonTextRes, negativeButtonTextRes);
      alert.setArguments(args);

      return alert;
    }

    @Override
    public String toString() {
      return m_title;
    }
  }
}
