/*
 * Builds an in-memory model of screener metadata from one JSON object, parsing scanners, filters,
 * asset classes and default column sets in that order. The constructor drives the parse. Each
 * getOrCreate method stores a parsed entity in a shared HashMap through computeIfAbsent, so a
 * repeated ID yields the first instance instead of a new one. Later steps resolve string or
 * integer references against caches filled by earlier steps: asset classes look up filters and
 * screeners by ID, and default column sets look up asset classes and the columns that filter
 * parsing put into columnCache. References that do not resolve are logged and dropped, while a
 * missing required JSON key aborts the whole parse.
 */
package selvetro;

import app.scanner.ColumnDescriptorBase;
import scanner.ConditionParcel;

import column.WebAppColumnsDescriptorWrapper;

import text.CoreUtils;
import text.Logger;

import utils.MarginPair;
import utils.PrefixedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSelvetroMetadata
{

    /**
     * Caches shared by every parse step and written through computeIfAbsent. That method stores
     * nothing when the factory returns null, so an unresolved column never enters columnCache and
     * is looked up again on its next request.
     */
    public final Map<String, Region>              regionCache      = new HashMap();
    public final Map<String, Filter2>             filterCache      = new HashMap();
    public final Map<String, Screener>            screenerCache    = new HashMap();
    public final Map<Integer, ColumnDescriptorBase>     columnCache      = new HashMap();
    public final Map<String, AssetClass>          assetClassCache  = new HashMap();
    public final Map<String, ConditionParcel>            selectorCache    = new HashMap();
    public final Logger logger;
    /**
     * These lists keep JSON order and are wrapped unmodifiable. A duplicate ID appears twice in a
     * list, but both entries are the same cached instance.
     */
    public final List<Screener> scanners;
    public final List<Filter2> filters;
    public final List<AssetClass> assetClasses;
    /**
     * An entry can be null, because parseDefaultColumns returns null for an asset class code that
     * is not cached and the constructor adds that result as it is.
     */
    public final List<AssetClassColumns> defaultColumns;

    /**
     * Parses the custom selvetro metadata JSON.
     */
    public CustomSelvetroMetadata( JSONObject json, Logger parentLogger ) throws JSONException
    {
        logger = new PrefixedLogger( parentLogger, "CustomSelvetroMetadata");

        {
            // Screeners and filters must be parsed before asset classes, because createAssetClass
            // only reads screenerCache and filterCache. An asset class that names an ID defined
            // nowhere in those sections has that ID logged and skipped.
            List<Screener> list = new ArrayList();
            JSONArray jsonArray = json.getJSONArray( "scanners" );
            for ( int i = 0; i < jsonArray.length(); i++ )
            {
                Screener scanner = getOrCreateScreener( jsonArray.getJSONObject( i ) );
                list.add( scanner );
            }
            scanners = Collections.unmodifiableList( list );
        }

        {
            List<Filter2> list = new ArrayList();
            JSONArray jsonArray = json.getJSONArray( "filters" );
            for ( int i = 0; i < jsonArray.length(); i++ )
            {
                Filter2 filter = getOrCreateFilter( jsonArray.getJSONObject( i ) );
                list.add( filter );
            }
            filters = Collections.unmodifiableList( list );
        }
        {
            // Asset classes go third, after the screener and filter caches are filled. Each
            // entry's filters and scanners arrays are resolved against those caches.
            List<AssetClass> list = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray( "asset_classes" );
            for ( int i = 0; i < jsonArray.length(); i++ )
            {
                AssetClass assetClass = getOrCreateAssetClass( jsonArray.getJSONObject( i ) );
                list.add( assetClass );
            }
            assetClasses = Collections.unmodifiableList( list );
        }
        {
            // Parsed last, because each entry needs its asset class from assetClassCache and its
            // columns from columnCache. The constructor fills columnCache only through
            // createFilter, so a column ID that no filter listed is reported as not found here.
            List<AssetClassColumns> list = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray( "default_columns" );
            for ( int i = 0; i < jsonArray.length(); i++ )
            {
                AssetClassColumns assetClassColumns = parseDefaultColumns( jsonArray.getJSONObject( i ) );
                list.add( assetClassColumns );
            }
            defaultColumns = Collections.unmodifiableList( list );
        }
    }
    
    public List getAssetClasses()
    {
        return assetClasses;
    }
    /**
     * Returns null, without reading any column arrays, when the asset_class code is not in
     * assetClassCache. Column IDs are only looked up in columnCache, never created here, and
     * unresolved IDs are logged and left out. As a result, either list can be shorter than its
     * JSON array.
     */
    public AssetClassColumns parseDefaultColumns( JSONObject json ) throws JSONException
    {
        String code = json.getString( "asset_class" );
        final AssetClass assetClass = assetClassCache.get(code);
        if (assetClass == null)
        {
            return null;
        }
        List<ColumnDescriptorBase> head = new ArrayList<>();
        JSONArray array = json.getJSONArray( "head" );
        for ( int i=0; i<array.length(); i++ )
        {
            JSONObject e = array.getJSONObject(i);
            int id = e.getInt("id");
            final ColumnDescriptorBase col = columnCache.get(id);
            if (col != null)
            {
                head.add(col);
            }
            else
            {
                logger.err( ".createDefaultColum column with ID " + id + " not found. During parsing head columns" );
            }
        }
        List<ColumnDescriptorBase> columns = new ArrayList<>();
        array = json.getJSONArray( "head" );
        for ( int i=0; i<array.length(); i++ )
        {
            JSONObject e = array.getJSONObject(i);
            int id = e.getInt("id");
            final ColumnDescriptorBase col = columnCache.get(id);
            if (col != null)
            {
                columns.add(col);
            }
            else
            {
                logger.err( ".createDefaultColum column with ID " + id + " not found. During parsing head columns" );
            }
        }
        return new AssetClassColumns( assetClass, head, columns );
    }
    /**
     * Pairs an asset class with two column lists. The constructor wraps both lists in unmodifiable
     * views, which still show any later change made to the lists that were passed in.
     */
    public static class AssetClassColumns
    {

        public final AssetClass assetClass;
        public final List<ColumnDescriptorBase> headColumns;
        public final List<ColumnDescriptorBase> headColumnsAlt;

        public AssetClassColumns( AssetClass assetClass,
                                   List<ColumnDescriptorBase> headColumns,
                                   List<ColumnDescriptorBase> headColumnsAlt)
        {
            this.assetClass = assetClass;
            this.headColumns = Collections.unmodifiableList(headColumns);
            this.headColumnsAlt = Collections.unmodifiableList(headColumnsAlt);
        }
    }
    
    /**
     * Keys by the asset_class string, so the first JSON object with a given code builds the
     * AssetClass and later ones return it unchanged. A missing key here propagates as an
     * undeclared JSONException through rethrow. Errors raised inside createAssetClass arrive
     * wrapped in RuntimeException, because the computeIfAbsent function cannot throw checked
     * exceptions.
     */
    public AssetClass getOrCreateAssetClass( JSONObject json ) 
    {
        try
        {
            final String code = json.getString( "asset_class" );
            return assetClassCache.computeIfAbsent(code, key -> createAssetClass( json, code, key ));
        }
        catch ( JSONException e )
        {
            throw rethrow( e );
        }
    }
    
    /**
     * Keys by the id string, so the first definition of an ID wins and later duplicates are
     * ignored. A missing id throws an undeclared JSONException, and parse errors inside
     * createFilter come out as IllegalArgumentException.
     */
    public Filter2 getOrCreateFilter( JSONObject json )
    {
        try
        {
            final String id = json.getString( "id" );
            return filterCache.computeIfAbsent(id, key -> createFilter( json, id, key ));
        }
        catch ( JSONException e )
        {
            throw rethrow( e );
        }
    }

    /**
     * Keys by the id string, so a repeated screener ID returns the first instance. A missing id
     * propagates as an undeclared JSONException.
     */
    public final Screener getOrCreateScreener( JSONObject json )
    {
        try
        {
            final String scannerId = json.getString( "id" );
            return screenerCache.computeIfAbsent(scannerId, key -> createScreener(json, scannerId, key));
        }
        catch ( JSONException e )
        {
            throw rethrow( e );
        }
    }

    /**
     * Equal selector strings share one ConditionParcel, so asset classes with the same selector
     * hold the same object.
     */
    public final ConditionParcel getOrCreateSelector( String selector )
    {
        return selectorCache.computeIfAbsent(selector, key -> createSelector( selector, key ));
    }

    public static ConditionParcel createSelector( String key, String key1 )
    {
        return new ConditionParcel( key );
    }

    /**
     * Both region and region_name are read before the cache lookup, so both keys are required even
     * on a cache hit. For a repeated code, the name from the first asset class wins.
     */
    public final Region getOrCreateRegion( JSONObject json ) throws JSONException
    {
        final String code = json.getString( "region" );
        final String name = json.getString( "region_name" );
        return regionCache.computeIfAbsent(code, key -> createRegion(code, name, key));
    }
    
    public static Region createRegion( String key, String name, String key1 )
    {
        return new Region( key, name );
    }

    /**
     * Keys by the integer id. Filters that list the same column ID share one descriptor, including
     * its scanner_asc, scanner_desc and use_asc values from the first occurrence.
     */
    public ColumnDescriptorBase getOrCreateColumn( JSONObject json ) throws JSONException
    {
        final int id = json.getInt( "id" );
        return columnCache.computeIfAbsent(id, key -> createColumn( id, json, key ));
    }

    /**
     * Returns null when WebAppColumnsDescriptorWrapper has no descriptor for the ID, and callers
     * treat that as a missing column. Optional keys take org.json defaults: scanner_asc and
     * scanner_desc become an empty string, and use_asc becomes false.
     */
    public static ColumnDescriptorBase createColumn( int id, JSONObject json, Integer key )
    {
        WebAppColumnsDescriptorWrapper.ColumnDescriptor column = WebAppColumnsDescriptorWrapper.getColumnByHmdsId( id );
        if (column == null)
        {
            return null;
        } 
        final String scannerAsc = json.optString( "scanner_asc" );
        final String scannerDesc = json.optString( "scanner_desc" );
        final Boolean useAsc = json.optBoolean( "use_asc" );
        return new ColumnDescriptorBase( id, column, scannerAsc, scannerDesc, useAsc );
    }

    /**
     * The filters and scanners arrays hold plain string IDs that are only looked up, never
     * created. The locations array is parsed as trees, and the selector and region go through
     * their caches. selector, asset_class, asset_class_name, region and region_name are required,
     * and has_factors defaults to false. JSONException is wrapped in RuntimeException because this
     * method runs inside computeIfAbsent.
     */
    public final AssetClass createAssetClass( JSONObject json, String assetClass, String key1 )
    {
        try
        {
            List<Filter2> filters = new ArrayList<>();
            Filter2 filter;
            {
                JSONArray jsonArray = json.getJSONArray( "filters" );
                for ( int i=0; i<jsonArray.length(); i++ )
                {
                    // Entries here are ID strings, unlike the top-level filters section, which
                    // holds full filter objects.
                    String id = jsonArray.getString( i );
                    filter = filterCache.get(id);
                    if (filter != null)
                    {
                        filters.add(filter);
                    }
                    else
                    {
                        logger.err( ".getOrCreateAssetClass filter with ID " + id + " not found. Asset class: " + assetClass );
                    }
                }
            }
            List<Screener> scanners = new ArrayList<>();
            Screener scanner;
            {
                JSONArray jsonArray = json.getJSONArray( "scanners" );
                for ( int i=0; i<jsonArray.length(); i++ )
                {
                    String id = jsonArray.getString( i );
                    scanner = screenerCache.get(id);
                    if (scanner != null)
                    {
                        scanners.add(scanner);
                    }
                    else
                    {
                        logger.err( ".getOrCreateAssetClass screener with ID " + id + " not found. Asset class: " + assetClass );
                    }
                }
            }
            List<Location> locations = new ArrayList<>();
            {
                // Unlike filters and scanners, locations are not cached: each asset class gets its
                // own freshly parsed Location trees.
                JSONArray jsonArray = json.getJSONArray( "locations" );
                for ( int i=0; i<jsonArray.length(); i++ )
                {
                    final Location loc = Location.fromJson(jsonArray.getJSONObject( i ));
                    locations.add(loc);
                }
            }
            // The code is read from json again instead of taken from the parameter. Both come from
            // the same asset_class value of this object, so they are equal.
            return new AssetClass(
                    getOrCreateSelector( json.getString( "selector" ) ),
                    json.getString( "asset_class" ),
                    json.getString( "asset_class_name" ),
                    getOrCreateRegion( json ),
                    filters,
                    scanners,
                    locations,
                    json.optBoolean( "has_factors" ) );
        }
        catch ( JSONException e )
        {
            throw new RuntimeException( e );
        }
    }



    

    /**
     * The options array and the rating object are optional, giving an empty list or null. An
     * absent or blank validation gives null, and an unrecognised code gives UNKNOWN. The columns
     * array is required, and its entries go through getOrCreateColumn, so this method is what
     * fills columnCache during construction. group_name, type and code are required, code2 and
     * histogram default to an empty string, and the three flags default to false.
     */
    public final Filter2 createFilter( JSONObject json, String filterId, String key )
    {
        try
        {
            List<OptionPair> options = new ArrayList<>();
            JSONArray array2 = json.optJSONArray("options");
            if (array2 != null)
            {
                for ( int i=0; i<array2.length(); i++ )
                {
                    JSONObject option = array2.getJSONObject( i );
                    options.add(OptionPair.fromJson( option ));
                }
            }
            Rating rating;
            JSONObject j = json.optJSONObject("rating");
            if (j != null)
            {
                rating = Rating.fromJson(j);
            }
            else
            {
                rating = null;
            }
            FilterInputValidation inputValidator;
            final String inputValidation = json.optString( "validation" );
            if ( CoreUtils.isNotBlank( inputValidation ) )
            {
                inputValidator = FilterInputValidation.byCode( inputValidation );
            }
            else
            {
                inputValidator = null;
            }
            List<ColumnDescriptorBase> list3 = new ArrayList<>();
            // Unresolved columns are skipped, so a filter can end up with fewer columns than its
            // JSON lists, or with none.
            final JSONArray columns = json.getJSONArray( "columns" );
            for ( int i=0; i<columns.length(); i++ )
            {
                JSONObject e = columns.getJSONObject(i);
                ColumnDescriptorBase column= getOrCreateColumn(e);
                if (column != null)
                {
                    list3.add(column);
                }
                else
                {
                    // The id is read again only for the log message. getOrCreateColumn already
                    // read it successfully, so this read cannot fail.
                    int id = e.getInt("id");
                    logger.err(".getOrCreateFilter column with ID " + id + " not found. Filter ID: " + filterId );
                }
            }
            // key is the cache key passed in by computeIfAbsent, which equals filterId because
            // both come from the same id value.
            final Filter2 filter = new Filter2( 
                    key, 
                    json.getString("group_name"),
                    FilterType.byCode(json.getString("type")),
                    json.getString("code"),
                    json.optString("code2"),
                    options,
                    rating,
                    json.optBoolean("is_volatility"),
                    json.optBoolean("is_millions"),
                    json.optBoolean("is_thousands"),
                    json.optString("histogram"),
                    inputValidator,
                    list3);
            return filter;
        }
        catch ( JSONException e )
        {
            // Wrapped as IllegalArgumentException rather than rethrown, because the checked
            // exception cannot leave the computeIfAbsent function.
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Resolves each column ID directly from WebAppColumnsDescriptorWrapper, bypassing columnCache.
     * Screener columns are therefore bare descriptors without the scanner_asc, scanner_desc or
     * use_asc settings. Unknown IDs are logged and skipped. Only id and the columns array are read
     * from the screener object.
     */
    public final Screener createScreener( JSONObject json, String scannerId, String key )
    {
        try
        {
            List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns = new ArrayList<>();
            JSONArray columnArray = json.getJSONArray( "columns" );
            for ( int i=0; i<columnArray.length(); i++ )
            {
                JSONObject e = columnArray.getJSONObject( i );
                final int id = e.getInt( "id" );
                WebAppColumnsDescriptorWrapper.ColumnDescriptor column = WebAppColumnsDescriptorWrapper.getColumnByHmdsId( id  );
                if (column == null)
                {
                    logger.err(".getOrCreateScreener column with ID " + id + " not found. Screener ID: " + scannerId );
                }
                else
                {
                    columns.add(column);
                }
            }
            return new Screener( scannerId, columns );
        }
        catch ( JSONException e )
        {
            throw new RuntimeException( e );
        }
    }

    public List getScanners()
    {
        return scanners;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        // T is inferred as RuntimeException at each call site, so callers need no throws clause.
        // Erasure makes the cast a no-op, so the original checked exception propagates unchanged.
        // Declaring a RuntimeException return lets callers write "throw rethrow(e)", which ends
        // the catch branch for flow analysis.
        throw (T) thrown;
    }

    /**
     * Region code and name.
     */
    public static class Region extends MarginPair<String, String>
    {
        public Region( String code, String name )
        {
            super( code, name );
        }
    }

    /**
     * One filter definition as built by createFilter. Only columns is wrapped unmodifiable;
     * options is kept as the list passed in. equals is not overridden, so instances compare by
     * identity, and the filter cache hands out one instance per ID.
     */
    public static class Filter2
    {

        public final String id;
        public final String             groupName;
        public final FilterType         type;
        public final String             code;
        public final String             code2;
        public final List<OptionPair>   options;
        /**
         * Null when the filter JSON had no rating object.
         */
        public final Rating             rating;
        public final Boolean            isVolatility;
        public final Boolean            isMillions;
        public final Boolean            isThousands;
        public final String             histogram;
        /**
         * Null when the JSON had no validation or a blank one. UNKNOWN when the code was not
         * recognised.
         */
        public final FilterInputValidation        validation;

        public final List<ColumnDescriptorBase> columns;

        public Filter2( String id,
                         String groupName,
                         FilterType type,
                         String code,
                         String code2,
                         List<OptionPair> options,
                         Rating rating,
                         Boolean isVolatility,
                         Boolean isMillions,
                         Boolean isThousands,
                         String histogram,
                         FilterInputValidation validation,
                         List<ColumnDescriptorBase> columns )
        {
            this.id = id;
            this.groupName = groupName;
            this.type = type;
            this.code = code;
            this.code2 = code2;
            this.options = options;
            this.rating = rating;
            this.isVolatility = isVolatility;
            this.isMillions = isMillions;
            this.isThousands = isThousands;
            this.histogram = histogram;
            this.validation = validation;
            this.columns = Collections.unmodifiableList( columns );
        }

        /**
         * Argument code goes to the filters request
         */
        public String getCode()
        {
            return code;
        }

        public String getId()
        {
            return id;
        }
    }

    /**
     * Name and value compare with String.equals and must be non-null for equals to work. value2 is
     * compared null-safely. fromJson requires all three keys.
     */
    public static class OptionPair
    {

        public final String name;
        public final String value;
        public final String value2;

        public OptionPair( String name, String value, String value2 )
        {
            this.name = name;
            this.value = value;
            this.value2 = value2;
        }

        public static OptionPair fromJson( JSONObject json ) throws JSONException
        {
            return new OptionPair( json.getString( "name" ), json.getString( "value" ), json.getString( "value2" ) );
        }

        @Override
        public boolean equals( Object o )
        {
            if ( this == o )
            {
                return true;
            }
            if ( o == null || getClass() != o.getClass() )
            {
                return false;
            }
            OptionPair that = (OptionPair) o;
            if ( !name.equals( that.name ) )
            {
                return false;
            }
            if ( !value.equals( that.value ) )
            {
                return false;
            }
            return Objects.equals( value2, that.value2 );
        }

        @Override
        public int hashCode()
        {
            // Hashes the same three fields that equals compares, so equal pairs always produce
            // equal hash codes.
            return Objects.hash( name, value, value2 );
        }
    }

    /**
     * Asset class with its selector, region, filters, selvetro and locations.
     */
    public static class AssetClass
    {

        /**
         * The shared instance from selectorCache, not a per-class copy.
         */
        public final ConditionParcel        selector;

        public final String     assetClassCode;
        public final String     assetClassName;
        public final Region          region;
        public final List<Filter2>   filters;
        public final List<Screener> scanners;
        public final List<Location>  locations;
        /**
         * False when has_factors is absent, because it comes from optBoolean.
         */
        public final Boolean hasFactors;

        public AssetClass( final ConditionParcel selector,
                            final String assetClassCode,
                            final String assetClassName,
                            final Region region,
                            final List<Filter2> filters,
                            final List<Screener> scanners,
                            final List<Location> locations,
                            final Boolean hasFactors )
        {

            this.selector = selector;
            this.assetClassCode = assetClassCode;
            this.assetClassName = assetClassName;
            this.region = region;
            this.filters = Collections.unmodifiableList( filters );
            this.scanners = Collections.unmodifiableList( scanners );
            this.locations = Collections.unmodifiableList( locations );
            this.hasFactors = hasFactors;
        }

        public List<Filter2> getFilters()
        {
            return filters;
        }

        public List<Location> getLocations()
        {
            return locations;
        }

        public ConditionParcel getSelector()
        {
            return selector;
        }
    }

    /**
     * byCode scans values() and matches case-sensitively with String.equals. Any other string,
     * including null, maps to UNKNOWN. For example, "Range" gives UNKNOWN and "range" gives RANGE.
     */
    public static enum FilterType
    {

        RANGE( "range" ),
        SIMPLE( "simple" ),
        UNKNOWN( "unknown" )
        ;

        private final       String     m_code;

        private FilterType( String code )
        {
            m_code = code;
        }

        public static FilterType byCode( final String code )
        {
            for ( FilterType item : values() )
            {
                if ( item.m_code.equals( code ) )
                {
                    return item;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Columns in filter have input which accepts data of specific type
     */
    public static enum FilterInputValidation
    {
        DOUBLE( "double" ),
        INT( "int" ),
        UNKNOWN( "unknown" )
        ;

        private final String m_code;

        private FilterInputValidation( final String code )
        {
            m_code = code;
        }

        /**
         * Performs the same case-sensitive linear lookup as FilterType.byCode. createFilter calls
         * it only for non-blank codes, so UNKNOWN there means an unrecognised code.
         */
        public static FilterInputValidation byCode( final String code )
        {
            for ( FilterInputValidation item : values() )
            {
                if ( item.m_code.equals( code ) )
                {
                    return item;
                }
            }
            return UNKNOWN;
        }
    }


    /**
     * Screener id with its columns.
     */
    public static class Screener
    {

        public final String id;
        /**
         * Descriptors come straight from WebAppColumnsDescriptorWrapper in JSON order, with
         * unknown IDs already dropped.
         */
        public final List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns;

        public Screener( String id, List<WebAppColumnsDescriptorWrapper.ColumnDescriptor> columns )
        {
            this.id = id;
            this.columns = Collections.unmodifiableList( columns );
        }

        public String getId()
        {
            return id;
        }
    }

    /**
     * Location with its nested child locations.
     */
    public static class Location extends MarginPair<String, String>
    {

        /**
         * A shared empty immutable list for a leaf. Otherwise a mutable ArrayList in JSON order,
         * stored as passed.
         */
        public final List<Location> children;

        public Location( final String id, final String name, final List<Location> children )
        {
            super( id, name );
            this.children = children;
        }

        public static Location fromJson( JSONObject json ) throws JSONException
        {
            return parseTree( json );
        }

        /**
         * Recurses depth-first through nested locations arrays, and id and name are required at
         * every level. A missing locations key and an empty array both produce a leaf.
         */
        public static Location parseTree( JSONObject json ) throws JSONException
        {
            JSONArray locations = json.optJSONArray( "locations" );
            String id = json.getString( "id" );
            String name = json.getString( "name" );
            if ( locations != null )
            {
                final int elems = locations.length();
                switch ( elems )
                {
                    case 0:
                        return new Location( id, name, Collections.emptyList() );
                    default:
                        final List<Location> children = new ArrayList<>( elems );
                        for ( int i = 0; i < elems; i++ )
                        {
                            // Each child is parsed recursively before being added, so the whole
                            // subtree is built before its parent Location.
                            children.add( parseTree( locations.getJSONObject( i ) ) );
                        }
                        return new Location( id, name, children );
                }
            }
            return new Location( id, name, Collections.emptyList() );
        }


        public String getId()
        {
            // Throws NullPointerException instead of returning null. ScreenerRequest.getBody calls
            // this method for every selected location.
            return Objects.requireNonNull( super.getFirst() );
        }
    }

    /**
     * fromJson requires the above_options and below_options arrays and all four strings. The
     * option lists are stored as the mutable lists passed in.
     */
    public static class Rating
    {

        public final List<Option> aboveOptions;
        public final List<Option> belowOptions;
        public final String       highYieldAbove;
        public final String       highYieldBelow;
        public final String       investmentGradeAbove;
        public final String       investmentGradeBelow;

        public Rating( List<Option> aboveOptions,
                        List<Option> belowOptions,
                        String highYieldAbove,
                        String highYieldBelow,
                        String investmentGradeAbove,
                        String investmentGradeBelow )
        {
            this.aboveOptions = aboveOptions;
            this.belowOptions = belowOptions;
            this.highYieldAbove = highYieldAbove;
            this.highYieldBelow = highYieldBelow;
            this.investmentGradeAbove = investmentGradeAbove;
            this.investmentGradeBelow = investmentGradeBelow;
        }

        public static Rating fromJson( JSONObject json ) throws JSONException
        {
            List<Option> aboveOptions = new ArrayList<>();
            JSONArray array = json.getJSONArray( "above_options" );
            for ( int i = 0; i < array.length(); i++ )
            {
                JSONObject option = array.getJSONObject( i );
                aboveOptions.add( new Option( option.getString( "name" ), option.getString( "value" ) ) );
            }

            List<Option> belowOptions = new ArrayList<>();
            array = json.getJSONArray( "below_options" );
            for ( int i = 0; i < array.length(); i++ )
            {
                JSONObject option = array.getJSONObject( i );
                belowOptions.add( new Option( option.getString( "name" ), option.getString( "value" ) ) );
            }
            return new Rating( aboveOptions,
                               belowOptions,
                               json.getString( "high_yield_above" ),
                               json.getString( "high_yield_below" ),
                               json.getString( "investment_grade_above" ),
                               json.getString( "investment_grade_below" ) );
        }

        /**
         * A name and value pair read from each option object. Both keys are required.
         */
        public static class Option extends MarginPair<String, String>
        {

            public Option( final String name, final String value )
            {
                super( name, value );
            }
        }

    }
}
