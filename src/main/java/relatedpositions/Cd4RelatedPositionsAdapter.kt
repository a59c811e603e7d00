package relatedpositions

/**
 * The contract details 4 related positions section's name for its header-row adapter
 * ([related.positions.RelatedPositionsTableModel]: same constructor, builds the CD4 related
 * positions table model).
 */
typealias Cd4RelatedPositionsAdapter = related.positions.RelatedPositionsTableModel
