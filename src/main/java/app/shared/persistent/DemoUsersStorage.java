/*
 * Saves a single demo user's login as an encrypted list of four strings: email, password,
 * remember-me flag and login type code. saveUser replaces whatever was stored, and it drops the
 * password unless the app config allows storing it. createItem turns a stored record back into
 * credentials, and toRecord does the reverse.
 */
package app.shared.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.UserCredentialsForDemoEmail;

public class DemoUsersStorage extends EncryptedStorage {

	public DemoUsersStorage() {
		super("");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List splitItem(Object item) {
		return toRecord((UserCredentialsForDemoEmail)item);
	}

	@Override
	public String encryptKey(String s) {
		// Returns the same key whatever argument is passed, so every instance of this storage uses
		// one key.
		return "DemoUsersStorage";
	}

	@Override
	public UserCredentialsForDemoEmail createItem(List values) {
        // Tolerates short records: missing email, password or type code come back as null, and a
        // missing remember-me flag comes back as false.
        final int N = values.size();
		return new UserCredentialsForDemoEmail(N>0 ? (String)values.get(0) : null,
				 N>1 ? (String)values.get(1) : null,
				 null,
				 N>2 && Boolean.parseBoolean((String)values.get(2)),
				 UserCredentialsForDemoEmail.UserEmailLoginType.findByCode(N>3 ? (String)values.get(3) : null));
	}

	public List toRecord(UserCredentialsForDemoEmail item) {
		return new ArrayList(Arrays.asList(
			item.getEmail(),
			item.getPassword(),
			Boolean.toString(item.getRememberMe()),
			item.getLoginType().code()));
	}

	public boolean saveUser(UserCredentialsForDemoEmail login) {
		if(login==null)
		{
			return false;
		}
		List items = getItems();
		items.clear();
		// Keeps only one user, replacing any earlier one. When AppConfig says demo passwords are
		// not stored, the saved copy has a null password and keeps only the email and remember-me
		// flag.
		items.add(!AppConfig.instance.getStoreDemoPwd()?
			new UserCredentialsForDemoEmail(login.getEmail(), null, null, login.getRememberMe()) : login);
		return true;
    }

	/** @return password, if email is found. Null otherwise. */
	public String findPasswordByEmail(String email) {
		// Scans the stored users and returns the first exact email match; a null email never
		// matches, so it returns null.
		for(UserCredentialsForDemoEmail item : ((List<UserCredentialsForDemoEmail>)getItems())) {
			if(email!=null && email.equals(item.getEmail())) {
				return item.getPassword();
			}
		}
		return null;
	}

	public List getUsers() {
		return getItems();
	}

	public void setUsers(List userRecords) {
		setItems(userRecords);
    }
}
