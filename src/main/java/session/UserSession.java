/*
 * Mutable record of one login session: credentials, connection environment, farm, timestamp and
 * connection flags. withTokens derives a copy rather than changing this session, and toString
 * builds a log line with logins passed through StringHelper.encryptValue.
 */
package session;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.Environment2;

import login.UserCredentials;

import text.CoreUtils;

import utils.MessageUtils;
import utils.StringHelper;

public class UserSession{
	public String farm;
	public boolean compete;
	public boolean connected = false;
	public boolean paperConnected;
	public long timestamp;
	public Environment2 connection;
	public UserCredentials user;

	public UserSession(UserCredentials user, boolean compete, Environment2 connection, boolean connected, boolean paperConnected){
		// Stamps the session with the current time.
		this(user, System.currentTimeMillis(), compete, connection, connected, paperConnected);
	}

	public UserSession(UserCredentials user, long timestamp, boolean compete, Environment2 connection, boolean connected, boolean paperConnected){
		this.user = user;
		this.timestamp = timestamp;
		this.compete = compete;
		this.connection = connection;
		// connected is kept only when user is the EMPTY_CREDENTIALS instance itself (reference
		// test); any other user starts disconnected.
		this.connected = user==UserCredentials.EMPTY_CREDENTIALS?connected:false;
		this.paperConnected = paperConnected;
	}

	/**
	 * Copies every field, including farm, which the other constructors leave null.
	 */
	public UserSession(UserSession other){
		user = other.user;
		timestamp = other.timestamp;
		compete = other.compete;
		connection = other.connection;
		farm = other.farm;
		connected = other.connected;
		paperConnected = other.paperConnected;
	}

	public void setCompete(boolean compete){
		this.compete = compete;
	}

	public boolean isCompete() {
		return compete;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isPaperConnected() {
		return paperConnected;
	}

	public String getFarm(){
		return farm;
	}

	public void setFarm(String farm){
		this.farm = farm;
	}

	/**
	 * Returns a copy whose credentials keep this login and paper flag but take the loaded token
	 * data, passing null for the second argument; this session is left unchanged.
	 */
	public UserSession withTokens(LoadedTokenDataList loadedData) {
		UserSession ret = new UserSession(this);
		ret.user = new UserCredentials(user.getLogin(),  null, loadedData, user.isPaper());
		MessageUtils.logWithFlag("localSwitchToTokens:" + ret, true);
		return ret;
	}

	public long getTimestamp(){
		return timestamp;
	}

	/**
	 * Connecting ends the compete state.
	 */
	public void markConnected(){
		connected = true;
		compete = false;
	}

	public void touch(){
		this.timestamp = System.currentTimeMillis();
	}

	public void markDisconnected(){
		connected = false;
	}

	public UserCredentials getUser() {
		return user;
	}

	public Environment2 getConnection() {
		return connection;
	}

	public String toString(){
		// Example: farm "f1", connected and not compete gives a line starting
		// "farm=f1;user[trading mode=" and ending " connected]"; the farm part is dropped when
		// farm is empty.
		return new StringBuilder(CoreUtils.isNotEmpty(farm)? "farm="+farm+";":"").
			append("user[").
			append("trading mode=").append(user.isPaper()? "PAPER;" : "LIVE;").
			append(StringHelper.encryptValue(user.getLogin())).
			append(user.hasPaperLogin()? " paperUser="+StringHelper.encryptValue(user.getLogin())+"(simulated trading)":"").
			append(CoreUtils.isNotEmpty(user.getAliasLogin())? " user name from alias="+StringHelper.encryptValue(user.getAliasLogin()):"").
			append(" id=").
			append(this.timestamp).
			append(" type=").
			append(this.connection).
			append(" token=").
			append(user.getToken()).
			append(connected? " connected":"").
			append(compete? " compete":"").
			append("]").
			toString();
	}

}
