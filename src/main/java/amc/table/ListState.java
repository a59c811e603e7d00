package amc.table;

/**
 * States a list view can show.
 */
public enum ListState {
    /**
     * List state: list is empty.
     */
    EMPTY, 
    
    /**
     * List state: list is loading.
     */
    LOADING, 
    
    /**
     * List state: list has some info.
     */
    LOADED, 
    
    /**
     * List state: list has an error.
     */
    ERROR;
}
