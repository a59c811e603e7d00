package weblinks

/**
 * The trades screen's name for the links cache of the user access rights ([app.uar.UarDataManager]:
 * getOrRequestLinks(linkType, listener) serves cached links or requests them).
 */
typealias LinksManager = app.uar.UarDataManager
