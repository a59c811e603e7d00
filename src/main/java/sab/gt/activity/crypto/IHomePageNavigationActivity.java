/*
 * Contract a host activity implements so intro dialogs can switch it to its home page, switch
 * back, or scroll to a section.
 */
package sab.gt.activity.crypto;

public interface IHomePageNavigationActivity {

	enum HomepageSection {
		/**
		 * The JSON action asks the home page to scroll to the crypto watchlist widget.
		 */
		CryptoWatchlist("{\"action\":\"scroll_to_widget\",\"data\":{\"widget\":\"cryptoWatchlist\"}}");

		private final String m_action;

		HomepageSection(String action) {
			this.m_action = action;
		}

		public String action() {
			return m_action;
		}
	}

	void switchFragmentToHomePage();
	void scrollToHomePageSection(HomepageSection section);
	void switchFragmentBack();

}
