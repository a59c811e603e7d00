package version;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * BuildVersion is a value class which presents a major-minor build version
 */
public class BuildVersion {
	   public final long major;
	   public final long minor;

	   /**
	    * Creates a build version
	    */
	   public BuildVersion(long major, long minor) {
	     this.major=major;
	     this.minor=minor;
	   }

	/**
	 * @param buildVersion - build version to check
	 * @param compareToBuildVersion - build version to compare against
	 * @return true if buildVersion is less than or equal to compareToBuildVersion
	 */
	public static boolean isVersionAtMost(final String buildVersion, final String compareToBuildVersion) {

		// Empty input on either side counts as "not at most" and is logged.
		if(CoreUtils.isEmpty(buildVersion) || CoreUtils.isEmpty(compareToBuildVersion)) {
			MessageUtils.logWarning("Unable to compare build versions! buildVersion:"+buildVersion+" compateToBuildVersion:"+compareToBuildVersion);

			return false;
		}
		// Identical strings are equal before parsing, so "1.x" vs "1.x" is true even if
		// unparsable.
		if(CoreUtils.stringsEqual(buildVersion, compareToBuildVersion))
			return true;
		try {
			return parse(buildVersion).isAtMost(parse(compareToBuildVersion));
		} catch(Exception ignore) {
			return false;
		}

	}

	   public static BuildVersion parse(String buildVersion) {
	      StringBuffer major = new StringBuffer();
	      StringBuffer minor = new StringBuffer();

	      boolean parsingMajor=true;
	      // Digits before the first non-digit form major; all later digits join into minor, e.g.
	      // "12.3.4" gives 12 and 34.
	      for (int i=0; buildVersion!=null && i<buildVersion.length(); i++) {
	          char c=buildVersion.charAt(i);
	          if(Character.isDigit(c)){
	              if(parsingMajor)
	                  major.append(c);
	              else
	                  minor.append(c);
	          }else{
	              parsingMajor=false;
	          }
	      }
	      // A part with no digits, or one that overflows a long, stays Long.MIN_VALUE, which sorts
	      // below every real number.
	      long lMajor=Long.MIN_VALUE;
	      long lMinor=Long.MIN_VALUE;
	      try{lMajor=Long.parseLong(major.toString());}catch(Exception ignore){}
	      try{lMinor=Long.parseLong(minor.toString());}catch(Exception ignore){}
	      return new BuildVersion(lMajor, lMinor);
	   }

	   /**
	    * @param bundleVersion another bundler version to check against
	    * @return true if this bundler version is older or equal to another
	    */
	   public boolean isAtMost(BuildVersion bundleVersion) {
	     if(bundleVersion==null)
	        return false;
	     // Major decides first; minor only breaks a tie, e.g. 2-9 is at most 3-0.
	     return
	     major>bundleVersion.major?
	     false:
	     major<bundleVersion.major?
	     true:
	     minor<=bundleVersion.minor;
	   }

	   public boolean equals(Object other){
	     if(other instanceof BuildVersion){
	        BuildVersion that=(BuildVersion)other;
	        return major==that.major && minor==that.minor;
	     }
	     return false;
	   }

	   public int hashCode(){
	     // Sums can collide, e.g. 1-2 and 2-1 share a hash; equals still separates them.
	     return (int)(major+minor);
	   }

	   public String toString() {
	     // A zero or max-long part prints as "*".
	     return (MessageUtils.isZeroOrMaxLong(major)?"*":major)+"-"+(MessageUtils.isZeroOrMaxLong(minor)?"*":minor);
	   }
}
