/*
 * A WebView URL paired with a display form used only by toString, plus a reload flag. The setters
 * return this so calls can be chained.
 */
package webdriver;

public class WebViewUrlSpec {

	public String url;
	public final String displayUrl;
	/**
	 * Defaults to false until setReloadRequired changes it.
	 */
	public boolean reloadRequired;

	public WebViewUrlSpec(String url) {
		this(url, url); // displayUrl is same as url by default
	}

	public WebViewUrlSpec(String url, String displayUrl) {
		this.displayUrl = displayUrl;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Changes only url. displayUrl keeps its constructor value, so toString may still show the old
	 * address.
	 */
	public WebViewUrlSpec setUrl(String url) {
		this.url = url;
		return this;
	}

	public WebViewUrlSpec setReloadRequired(boolean reloadRequired) {
		this.reloadRequired = reloadRequired;
		return this;
	}

	public boolean isReloadRequired() {
		return reloadRequired;
	}

	@Override
	public String toString() {
		return String.format("[URL=%s, %s ]", displayUrl, reloadRequired ? "Reload is REQUIRED" : "Do NOT reload WebView");
	}

}
