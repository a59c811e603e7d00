/*
 * Parses two "|"-separated configuration strings into an ordered list of study groups, each
 * holding study settings and their typed parameters. parse seeds a default group under the empty
 * id, then passes the first token of each string to parseMarkerToken. That method dispatches on
 * "#S", "#T" or "#G" and recurses on any marker token a section parser hands back, so several
 * sections can follow each other in one string. Groups from "#G" fill groupsById, studies from
 * "#S" join their group and add it to groups, and "#T" entries fill customTypes. Once both strings
 * are read, linkCustomDefaults gives each mapped choice parameter the custom-type table named by
 * its source; the instance fields accumulate across calls to parse.
 */
package study;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.study.StudyGroup;
import app.study.StudyParameter;
import app.study.StudySettings;
import control.Control;
import text.CoreUtils;
import text.StringSplitter;
import utils.MessageUtils;
import utils.StringHelper;
import utils.StringVector;

public final class MenuDataSource {
  /**
   * When set, parseStudy rewrites two short-title patterns and assigns fixed service ids to one
   * study, selected by name.
   */
  public static boolean testMode = false;
  /**
   * When set, applyConfigInjection replaces one exact parameter definition in the study config
   * before it is parsed.
   */
  public static boolean injectStudyConfig = false;
  /**
   * Maps a custom-type key to an inner Hashtable, which maps the second field of a "#T" entry to
   * its ";"-separated values; filled by addCustomType and read by linkCustomDefaults.
   */
  public Hashtable    customTypes = new Hashtable();
  /**
   * Result list in the order groups first received a study; a group appears at most once because
   * of the contains checks before each add.
   */
  public List         groups = new ArrayList();
  /**
   * Group id to StudyGroup; parse stores the default group under the empty id, and parseStudy
   * falls back to it.
   */
  public Map          groupsById = new HashMap();

  /**
   * Expects "D[min;max;format;step]": the first token loses its two leading characters and the
   * last loses its final "]". For example, "D[0;10;#0.0;0.5]" gives min 0, max 10, format "#0.0"
   * and step 0.5. With fewer than four tokens it returns null, which addStudyParameter logs. A bad
   * number, including an empty step, becomes a RuntimeException.
   */
  public static StudyParameter createDoubleParameter(String key, String title, String type, Hashtable defaults) {
    if (Control.isGlobalPaused()) MessageUtils.logDebug(" DOUBLE_TOKEN [] type="+type);
    StringVector tokens = StringHelper.splitToVector(type,";");
    StudyParameter res = null;
    if (tokens.size()>=4)
      try {
        String minStr = tokens.getItem(0).substring(2);
        String maxStr = tokens.getItem(1);
        String format = tokens.getItem(2);
        String  stepStr = tokens.getItem(3);  stepStr=stepStr.substring(0,stepStr.length()-1);
        // An empty bound means unbounded; -Double.MAX_VALUE is used because Double.MIN_VALUE is
        // the smallest positive double, not the most negative.
        double min = (minStr.length()==0)? -Double.MAX_VALUE : Double.parseDouble(minStr);
        double max = (maxStr.length()==0)? Double.MAX_VALUE : Double.parseDouble(maxStr);
        double step = Double.parseDouble(stepStr);
        if (Control.isGlobalPaused()) MessageUtils.logDebug("  minStr="+minStr+"; maxStr="+maxStr+"; format="+format+"; stepStr="+stepStr+"; stepStr'="+stepStr+"; min="+min+"; max="+max+"; step="+step);
        res = new StudyParameter.DoubleParameter(key,title,defaults, min, max, format, step);
      } catch (NumberFormatException e) {
        throw new RuntimeException("Invalid study parameter type '"+type+"': "+e);
      }
    return res;
  }

  /**
   * Expects "I[min;max]". For example, "I[1;1000]" splits into "I[1" and "1000]", giving min 1 and
   * max 1000, while "I[;]" leaves both ends unbounded. Fewer than two tokens returns null, and
   * tokens beyond the second are ignored.
   */
  public static StudyParameter createIntegerParameter(String key, String title, String type, Hashtable defaults) {
    if (Control.isGlobalPaused()) MessageUtils.logDebug(" INTEGER_TOKEN [] type="+type);
    StringVector tokens = StringHelper.splitToVector(type,";");
    StudyParameter res = null;
    if (tokens.size()>=2)
      try {
        String minStr = tokens.getItem(0).substring(2);
        String maxStr = tokens.getItem(1); maxStr=maxStr.substring(0,maxStr.length()-1);
        int min = (minStr.length()==0)? Integer.MIN_VALUE : Integer.parseInt(minStr);
        int max = (maxStr.length()==0)? Integer.MAX_VALUE : Integer.parseInt(maxStr);
        if (Control.isGlobalPaused()) MessageUtils.logDebug("  minStr="+minStr+"; maxStr="+maxStr+"; maxStr'="+maxStr+"; min="+min+"; max="+max);
        res = new StudyParameter.IntParameter(key,title,defaults, min, max);
      } catch (NumberFormatException e) {
        throw new RuntimeException("Invalid study parameter type '"+type+"'"+e);
      }
    return res;
  }

  /**
   * The order of the checks matters: "I[...]" is tested before a bare "I", and any other type
   * starting with "I" falls through to the mapped choice branch. Any "D" type not ending in "]"
   * becomes a plain double with format "#0.0#" and step 0.1. Every remaining type string is handed
   * whole to MappedChoiceParameter.
   */
  public static void addStudyParameter(String key, String title, String type, Hashtable defaults, StudySettings studySettings) {
    boolean isLogging = Control.isGlobalPaused();
    if (isLogging) MessageUtils.logDebug("addStudyParameter() code="+key+"; name="+title+"; type="+type);
    StudyParameter param = null;
    if (type.startsWith("I") && type.endsWith("]")) {
      param = createIntegerParameter(key,title,type,defaults);
    } else if (type.equals("I")) { // simple integer
      if (isLogging) MessageUtils.logDebug(" INTEGER_TOKEN");
      param = new StudyParameter.IntParameter(key,title,defaults, Integer.MIN_VALUE, Integer.MAX_VALUE);
    } else if (type.startsWith("D") && type.endsWith("]")) {
      param = createDoubleParameter(key,title,type,defaults);
    } else if (type.startsWith("D")) { // simple double
      if (isLogging) MessageUtils.logDebug(" DOUBLE_TOKEN");
      param = new StudyParameter.DoubleParameter(key,title,defaults, -Double.MAX_VALUE, Double.MAX_VALUE, "#0.0#", 0.1);
    } else {
      param = new StudyParameter.MappedChoiceParameter(key,title,defaults,type);
    }
    if (param!=null)
      studySettings.addParameter(param);
    else
      MessageUtils.logError("unexpected StudyParameter definition: code="+key+", name="+title+", type="+type+", defaults="+defaults);
  }

  public static String applyConfigInjection(String studyConfig) {
    // The replacement is an exact substring match, so any other spelling of the definition is left
    // as it is.
    if (injectStudyConfig) {
      MessageUtils.logError("studyConfig injected");
      studyConfig=studyConfig.replace("PRD/Period/I[1;1000]/*:9",  "PRD/Period/I[5;1000]/*:9");
    }
    return studyConfig;
  }

  public static void parseStudyParameter(String token, StudySettings studySettings) {
    if (Control.isGlobalPaused()) MessageUtils.logDebug("parseStudyParameter() config: "+token);
    StringVector tokens = StringHelper.splitToVector(token,"/");
    if (tokens.size()>=4) {
      String key = tokens.getItem(0);
      String title = tokens.getItem(1);
      String type = tokens.getItem(2);
      String defaultsStr =tokens.getItem(3);
      if (Control.isGlobalPaused()) MessageUtils.logDebug("  code: "+key+"; name: "+title+"; type: "+type+"; defaultsStr: "+defaultsStr);
      Hashtable defaults = parseDefaults(defaultsStr);
      addStudyParameter(key,title,type,defaults, studySettings);
    } else
      MessageUtils.logError("unexpected Parameter definition: '"+token+"'");
  }

  public static Hashtable parseDefaults(String defaultsStr) {
    StringVector defaults = StringHelper.splitToVector(defaultsStr,";");
    return toDefaultsTable(defaults);
  }

  /**
   * Each item splits at its first ":", so "a:b:c" maps "a" to "b:c". Items without a colon are
   * skipped, and a repeated key keeps the later value.
   */
  public static Hashtable toDefaultsTable(StringVector defaults) {
    Hashtable table = new Hashtable();
    for (int i = 0; i<defaults.size(); i++) {
      String defaultItem = defaults.getItem(i);
      int pos = defaultItem.indexOf(":");
      if (pos!=-1) {
        String study = defaultItem.substring(0,pos);
        String val = defaultItem.substring(pos+1);
        table.put(study, val);
      }
    }
    return table;
  }

  /**
   * Creates the inner table on first use of a key; a repeated value under the same key replaces
   * the earlier data list.
   */
  public final void addCustomType(String ourKey, String value, StringVector data) {
    Hashtable table = (Hashtable)customTypes.get(ourKey);
    if (table==null) {
      table = new Hashtable();
      customTypes.put(ourKey,table);
    }
    table.put(value,data);
  }

  /**
   * Only the first token of each string is tested as a marker. If it is not "#S", "#T" or "#G",
   * parseMarkerToken logs it and the rest of that string is skipped. A blank groupsConfig is
   * skipped, but studyConfig is tokenized without that check.
   */
  public List parse(String groupsConfig, String studyConfig) {
    if (Control.isGlobalPaused()) {
      MessageUtils.logDebug("StudiesConfigParser.parse()");
      MessageUtils.logDebug(" groupConfig="+groupsConfig);
      MessageUtils.logDebug(" studyConfig="+studyConfig);
    }
    // Registered before either string is read, so studies naming an unknown group have somewhere
    // to go.
    StudyGroup defaultGroup = new StudyGroup("","");
    groupsById.put("",defaultGroup);
    if (CoreUtils.isNotBlank(groupsConfig)) {
      StringSplitter tokenizer = new StringSplitter(groupsConfig,"|");
      if (tokenizer.hasMoreTokens()) {
        String groupsToken = tokenizer.nextToken();
        parseMarkerToken(tokenizer,groupsToken);
      }
    }
    // Groups are parsed before studies so that parseStudy can resolve group codes through
    // groupsById.
    studyConfig = applyConfigInjection(studyConfig);
    StringSplitter tokenizer2 = new StringSplitter(studyConfig,"|");
      if (tokenizer2.hasMoreTokens()) {
        String studyType = tokenizer2.nextToken();
        parseMarkerToken(tokenizer2,studyType);
      }
    // parseStudy normally adds the default group already when a study falls back to it; the
    // contains check prevents a second copy.
    if (!defaultGroup.getStudies().isEmpty() && !groups.contains(defaultGroup))
      groups.add(defaultGroup);
    // Linking waits until both strings are read, so "#T" sections are found whether they came
    // before or after the studies using them.
    linkCustomDefaults();
    return groups;
  }

  /**
   * Token form is "key/value/a;b;c"; the third field is split on ";" into the data list. Fewer
   * than three parts are logged and dropped.
   */
  public final void parseCustomType(String token) {
    if (Control.isGlobalPaused()) MessageUtils.logDebug("parseCustomType() token="+token);
    StringVector tokens = StringHelper.splitToVector(token,"/");
    if (tokens.size()>=3) {
      String key = tokens.getItem(0);
      String value = tokens.getItem(1);
      String values = tokens.getItem(2);
      if (Control.isGlobalPaused()) MessageUtils.logDebug(" code="+key+"; secType="+value+"; valuesStr="+values);
      StringVector data = StringHelper.splitToVector(values,";");
      addCustomType(key, value, data);
    } else
      MessageUtils.logError("unexpected Custom Type definition: '"+token+"'");
  }

  /**
   * Consumes custom-type entries until a token starting with "#" and returns it so the caller can
   * dispatch the next section; returns null when the tokenizer runs out.
   */
  public final String parseCustomTypes(StringSplitter tokenizer) {
    boolean isLogging = Control.isGlobalPaused();
    if (isLogging) MessageUtils.logDebug("parseCustomTypes()");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (isLogging) MessageUtils.logDebug(" token="+token);
      if (token.startsWith("#")) {
        return token;
      }
      parseCustomType(token);
    }
    return null;
  }

  /**
   * Reads id/name pairs to the end of the tokenizer and returns no marker, so a "#G" section must
   * be the last in its string. An unpaired trailing id is dropped, and a repeated id replaces the
   * earlier group. Groups are not added to groups here, only once a study refers to them.
   */
  public final void parseGroups(StringSplitter tokenizer) {
    boolean isLogging = Control.isGlobalPaused();
    if (isLogging) MessageUtils.logDebug(" parseGroups()");
    while (tokenizer.hasMoreTokens()) {
      String groupId = tokenizer.nextToken();
      if (isLogging) MessageUtils.logDebug(" groupId="+groupId);
      if (tokenizer.hasMoreTokens()) {
        String groupName = tokenizer.nextToken();
        if (isLogging) MessageUtils.logDebug("  groupName="+groupName);
        StudyGroup group = new StudyGroup(groupId,groupName);
        groupsById.put(groupId,group);
      }
    }
  }

  public final void parseMarkerToken(StringSplitter tokenizer, String token) {
    boolean isLogging = Control.isGlobalPaused();
    String res;
    if (token.equals("#S")) {
      if (isLogging) MessageUtils.logDebug("STUDY_TOKEN");
      res = parseSupportedStudyAndParameters(tokenizer);
    } else if (token.equals("#T")) {
      if (isLogging) MessageUtils.logDebug("CUSTOM_TYPE_TOKEN");
      res = parseCustomTypes(tokenizer);
    } else if (token.equals("#G")) {
      if (isLogging) MessageUtils.logDebug("GROUP_TOKEN");
      parseGroups(tokenizer);
      res = null;
    } else {
      MessageUtils.logError("unsupported MarkerToken='"+token+"'");
      res = null;
    }
    // Recursion depth grows by one for each further section in the same string.
    if (res!=null)
      parseMarkerToken(tokenizer,res);
  }

  /**
   * Token form is "code/name/description/shortDescription[/depth[/group[/serviceIds]]]". A
   * non-numeric depth throws NumberFormatException from Integer.parseInt, which is not caught
   * here. Fewer than four parts logs an error and returns null.
   */
  public final StudySettings parseStudy(String token) { // fill StudySettings & return it
    if (Control.isGlobalPaused()) MessageUtils.logDebug("parseStudy() token="+token);
    StringVector studyData = StringHelper.splitToVector(token,"/");
    StudySettings studySettings = null;
    int size = studyData.size();
    if (size>=4) {
      int depth = 0;
      String codeNameStr = studyData.getItem(0);
      String nameStr = studyData.getItem(1);
      String name = nameStr;
      String title = studyData.getItem(2);
      String shortTitle = studyData.getItem(3);
      if (Control.isGlobalPaused()) MessageUtils.logDebug(" code="+codeNameStr+"; name="+name+"; description="+title+"; shortDescription="+shortTitle);
      if (testMode) {
        if (shortTitle.contains("ChiOsc(%PSA%,%PFA%)")) shortTitle = shortTitle.replace("ChiOsc(%PSA%,%PFA%)","ChiOsc(%PSA%[,%PFA%])");
        if(shortTitle.contains("CMF(%PRD%)"))shortTitle=shortTitle.replace("CMF(%PRD%)","CMF([%PRD%])");
      }
      String depthStr = "";
      String groupCode = "";
      String serviceIds = null;
      if (size>4) {
        depthStr = studyData.getItem(4);
        if (Control.isGlobalPaused()) MessageUtils.logDebug(" worstLineAttributeStr="+depthStr);
        depth = Integer.parseInt(depthStr);
        if (size>5) {
          groupCode = studyData.getItem(5);
          if (Control.isGlobalPaused()) MessageUtils.logDebug(" group="+groupCode);
          if (size>6) {
            serviceIds = studyData.getItem(6);
            if (Control.isGlobalPaused()) MessageUtils.logDebug(" serviceIds="+serviceIds);
          }
        }
      }
      if (testMode) if (name.equals("Accumulation Swing Index")) serviceIds = "123;234";
      // An unknown or omitted group code resolves to the default group under the empty id after a
      // warning; an omitted code is the empty string, which finds it directly.
      StudyGroup group = (StudyGroup)groupsById.get(groupCode);
      if (group==null) {
        MessageUtils.logWarning("study group '"+groupCode+"' not found");
        group = (StudyGroup)groupsById.get("");
      }
      // Name, description and short title pass through decodeHexEscapes, but the code does not.
      studySettings = new StudySettings(codeNameStr,StringHelper.decodeHexEscapes(name),StringHelper.decodeHexEscapes(title),StringHelper.decodeHexEscapes(shortTitle),depth,group, serviceIds);
      group.addStudy(studySettings);
      if (!groups.contains(group))
        groups.add(group);
    } else
      MessageUtils.logError("unexpected Custom Type definition: '"+token+"'");
    return studySettings;
  }

  /**
   * Each "#S" section holds one study token followed by its parameter tokens, up to the next
   * marker, so another study needs its own "#S". If parseStudy returns null, null is returned and
   * the remaining tokens of that string are never read.
   */
  public final String parseSupportedStudyAndParameters(StringSplitter tokenizer) {
    boolean isLogging = Control.isGlobalPaused();
    if (isLogging) MessageUtils.logDebug("parseSupportedStudyAndParameters()");
    String studyParamType = null;
    if (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (isLogging) MessageUtils.logDebug(" token="+token);
      StudySettings studySettings = parseStudy(token);
      if (studySettings!=null)
        while (tokenizer.hasMoreTokens()) {
          String configToken = tokenizer.nextToken();
          if (isLogging) MessageUtils.logDebug(" config="+configToken);
          if (configToken.startsWith("#")) {
            studyParamType = configToken;
            if (isLogging) MessageUtils.logDebug("  TOKEN_START");
            break;
          }
          parseStudyParameter(configToken,studySettings);
        }
    }
    return studyParamType;
  }

  /**
   * Every mapped choice parameter receives the table stored under its source key; when no custom
   * type has that key, the lookup yields null and that null is passed on.
   */
  public final void linkCustomDefaults() {
    for (Iterator groupIter = groups.iterator(); groupIter.hasNext();) {
      StudyGroup group = (StudyGroup)groupIter.next();
      for (Iterator studyIter = group.getStudies().iterator(); studyIter.hasNext();) {
        StudySettings studyMenuItem = (StudySettings)studyIter.next();
        for (Iterator paramIter = studyMenuItem.getParameters().iterator(); paramIter.hasNext();) {
          StudyParameter param = (StudyParameter)paramIter.next();
          // type 4 is a mapped choice parameter
          if (param.getType()==4) {
            StudyParameter.MappedChoiceParameter mappedParam = (StudyParameter.MappedChoiceParameter)param;
            String key = mappedParam.getSource();
            Hashtable choiceMap = (Hashtable)customTypes.get(key);
            mappedParam.setChoicesBySecType(choiceMap);
          }
        }
      }
    }
  }
}
