/*
 * Holds a demo account's email credentials together with a confirmation state that starts as
 * UNKNOWN; emails are compared ignoring case.
 */
package shared.app;

import login.UserCredentialsForDemoEmail;

import utils.MessageUtils;

public class UserDemoMailConfirmation {

   public enum State {
      NEW,
      EXISTING,
      REQUESTED,
      UNKNOWN
   }

   public final UserCredentialsForDemoEmail credentials;
   /**
    * Volatile so a state set on one thread is seen by readers on other threads.
    */
   public volatile State state = State.UNKNOWN;

   public UserDemoMailConfirmation(UserCredentialsForDemoEmail credentials) {
      this.credentials = credentials;
   }

   public boolean emailMatches(String theirEmail) {
      return MessageUtils.equalsIgnoreCaseSafe(theirEmail, credentials.getEmail());
   }

   public boolean isSameEmail(UserDemoMailConfirmation other) {
      return emailMatches(other.credentials.getEmail());
   }

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }
}
