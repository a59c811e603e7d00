package app.model2

import app.tablemodel.ListItem
import cynefen.CarbonLibraryService.CarbonLibrary
import cynefen.CarbonLibraryService.TransactionItem

/**
 * One row of the carbon transaction history: the transaction, and the carbon library whose offset
 * types describe it (null until the library has arrived). A list row of the history table.
 */
class DataPair(val primary: TransactionItem?, val secondary: CarbonLibrary?) : ListItem()
