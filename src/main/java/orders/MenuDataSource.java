package orders;

/**
 * The attachments of an order record: its rule sets, its first secondary tag and its description,
 * written back into an order message by OrderRecord.writeAttachments.
 */
public class MenuDataSource {

	public final String ruleSets;
	public final String secondaryTags;
	public final String description;

	public MenuDataSource(String description) {
		this(null, null, description);
	}

	public MenuDataSource(String ruleSets, String secondaryTags, String description) {
		this.ruleSets = ruleSets;
		this.secondaryTags = secondaryTags;
		this.description = description;
	}

	public String getRuleSets() {
		return ruleSets;
	}

	public String getSecondaryTags() {
		return secondaryTags;
	}

	public String getDescription() {
		return description;
	}
}
