/*
 * Tracks allocation data requests keyed by request type and account, each with the Runnable
 * listeners waiting for its data. subscribe, run on the controller's account thread, registers a
 * listener and, on a request's first use while connected, builds and sends the matching
 * ApiMessage, moving the request from Initialized to Requested; a request already Received just
 * runs the new listener. onAccountDataUpdated maps an incoming holder's account name and external
 * id back to a request, marks it Received and runs its listeners; an update named "A" instead
 * drops per-account requests and re-sends the rest. Request state lives on the map key itself, so
 * lookups go through findRequest to reach the stored key.
 */
package account;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import control.Control;
import text.CoreUtils;
import utils.DelayedTask;
import utils.ListenerList;
import utils.MessageUtils;
import utils.SimulationState;
import fix.message.ApiMessage;

public class AllocationDataRequestManager {

   /**
    * Maps each DataRequest to its ListenerList; key equality ignores state, so there is one entry
    * per type and account.
    */
   public final Map requests = new ConcurrentHashMap();
   
   /**
    * When switched on, subscribe sends its message through DelayedTask after this simulation's
    * value instead of at once.
    */
   public static final SimulationState.ValueSimulation SIMULATED_DELAY = 
         new SimulationState.ValueSimulation("Simulate Allocations Data Response Delay", null, 5000L);
   
   public static Control getController() {
      return Control.getInstance();
   }
   
   /**
    * Returns the stored key equal to a probe for type and account, because state lives on that
    * instance and a fresh probe would carry Initialized. With no stored match, returns the
    * unstored probe if confirm is set, else null.
    */
   public final DataRequest findRequest(final RequestType type, final Account account, boolean confirm) {
      DataRequest request = new DataRequest(type, account);
      if(requests.keySet().contains(request)) {
         Iterator i = requests.keySet().iterator();
         while(i.hasNext()) {
            DataRequest existing = (DataRequest) i.next();
            if(CoreUtils.objectsEqual(existing, request)) {
               return existing;
            }
         }
      }
      return confirm ? request : null;
   }
   
   public void clearRequests() {
      Control.getInstance().runOnAccountThread(new Runnable() {
         
         @Override
         public void run() {
            requests.clear();
         }
      });
   }
   
   /**
    * Keeps only keys whose account equals Account.GLOBAL; dropped keys lose their listeners too,
    * and are gathered first and removed in a second pass.
    */
   public final void removeNonGlobal() {
      List toRem = new ArrayList();
      Iterator<DataRequest> i = requests.keySet().iterator();
      while(i.hasNext()) {
         DataRequest k = i.next();
         if( ! k.getAccount().equals(Account.GLOBAL) ) {
            toRem.add(k);
         }
      }
      i = toRem.iterator();
      while(i.hasNext()) {
         requests.remove(i.next());
      }
      
   }
   
   public void onHolderUpdated(final AllocationDataHolder holder) {
      // Moves handling onto the account thread, the same one subscribe uses for its map and state
      // changes.
      Control.getInstance().runOnAccountThread(new Runnable() {
         
         @Override
         public void run() {
            onAccountDataUpdated(holder);
         }
      });
   }
      
   public final void onAccountDataUpdated(final AllocationDataHolder holder) {
      final String accountName = holder.getAccountName();
      final String externalId = holder.getExternalId();
      DataRequest query = null;
      // An empty external id means global models, otherwise sub-models of the resolved account; an
      // unresolved id is logged and leaves query null, so the later branches decide.
      if(AllocationMessages.isModelsAccountName( accountName )) {
         Account account = accountOf(externalId);
         if(CoreUtils.isEmpty(externalId) || account != null) {
            query = findRequest(
               CoreUtils.isEmpty(externalId) ? RequestType.GLOBAL_MODELS : RequestType.SUB_MODELS, account, false);
         } else {
            MessageUtils.logError(String.format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s"
                  , externalId, holder));
         }
      } else if( AppLimits.isGroupsUpdate(accountName)) {
         query = findRequest(RequestType.GROUPS_PROFILES, Account.GLOBAL, false);
      } else if( AllocationMessages.isSubAccountsAccountName(accountName)) {
         Account account = accountOf(externalId);
         if( ! CoreUtils.isEmpty(externalId) && account == null ) {
            MessageUtils.logError(String.format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s"
                  , externalId, holder));
         }         
         // An unresolved id still reaches this lookup with a null account, matching only a request
         // stored with a null account.
         query = findRequest(RequestType.SUB_ACCOUNTS, account, false);
      } 
      if( query != null ) {
         // Marked Received even with no listeners, so a later subscribe runs its listener at once
         // without sending again.
         query.setState(RequestState.Received);
         ListenerList listeners = (ListenerList) requests.get(query);
         if(! MessageUtils.isEmptyCollection(listeners) ) {
            runImmediately(listeners);
         } else {
            MessageUtils.logWithFlag(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring '%s' since no actual listeners.", holder), true);
         }
      } else if( CoreUtils.stringsEqual("A", accountName) ) { // re-login: drop non-global requests and re-send the remaining ones
         removeNonGlobal();
         List pendingRequests = new ArrayList(requests.keySet());
         final Iterator<DataRequest> ii = pendingRequests.iterator();
         while(ii.hasNext()) {
            DataRequest request = ii.next();
            // Reset so that subscribe, reached through requestData with no new listener, finds the
            // stored key Initialized and sends again; existing listeners stay attached.
            request.setState(RequestState.Initialized);
            requestData(request.type, request.account, null);
         }
         if( ! MessageUtils.isEmptyCollection(pendingRequests) && MessageUtils.hasExtLog() ) {
            MessageUtils.logInfo(String.format("AllocationDataRequestManager.onAccountDataUpdated-relogin re-requested %s", pendingRequests));
         }
      } else {
         MessageUtils.logWithFlag(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring %s", holder), true);
      }
   }
   
   /**
    * Runs each element synchronously on the calling thread; every element must be a Runnable.
    */
   public static void runImmediately(final ListenerList listeners) {
      listeners.forEachElement(new ListenerList.ElementAction() {
         @Override
         public void onElement(Object o) {
            final Runnable element = (Runnable) o;
            element.run();
         }
      });
   }

   public enum RequestType {
      GLOBAL_MODELS,
      GROUPS_PROFILES,
      SUB_ACCOUNTS,
      SUB_MODELS
   }
   
   /**
    * Initialized until a message is sent, Requested while the reply is awaited, Received once an
    * update arrives.
    */
   public enum RequestState {
      Initialized,
      Requested,
      Received,
   }
  
   /**
    * state takes no part in equals or hashCode, so it can change while the object is a map key.
    */
   public static class DataRequest {
      public final RequestType type;
      public final Account account;
     
      public RequestState state;

      
      public DataRequest(RequestType type, Account account) {
         this.state = RequestState.Initialized;
         this.type = type;
         this.account = account;
      }

      public Account getAccount() {
         return account;
      }
      
      public final void setState(RequestState state) {
         this.state = state;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         final DataRequest that = (DataRequest) o;

         if ( type != that.type ) return false;
         else if( ! CoreUtils.objectsEqual(account, that.account) ) return false;
         
         return true;
      }

      @Override
      public int hashCode() {
         int result;
         result = type.hashCode();
         // Type hash plus the hash of the account's identity; a null account adds 0.
         result += account != null ? account.getIdentity().hashCode() : 0;
         return result;
      }

      @Override
      public String toString() {
         // Gives, for example, "GLOBAL_MODELS-" when the account is null.
         return "" + type + "-" + (account != null ? account.toString() : "");
      }
   }
   
   public void subscribeGlobal(RequestType type, Runnable listener) {
      requestData(type, Account.GLOBAL, listener);
   }
   
   public void subscribe(final RequestType type, final Account account, final Runnable listener, final BooleanCallback result) {
      getController().runOnAccountThread(new Runnable() {

         @Override
         public void run() {
            DataRequest request = findRequest(type, account, true);
            if(request == null) {
               result.onResult(false);
               return;
            }
            // The first subscriber creates the list; the same listener is never added twice.
            ListenerList listeners = (ListenerList) requests.get(request);
            if(listeners == null) {
               listeners = new ListenerList();
               requests.put(request, listeners);
            }
            if(listener != null && !listeners.contains(listener)) {
               listeners.add(listener);
            }
            // Only the new listener runs, right away, and result is not called.
            if(request.state == RequestState.Received) {
               if(listener != null) {
                  ListenerList temp = new ListenerList();
                  temp.add(listener);
                  runImmediately(temp);
               }
               return;
            }
            // A Requested request skips this block: the listener waits for the update and result
            // is not called.
            if(request.state == RequestState.Initialized) {
               Control nc = getController();
               if( nc.isConnected() ) {
                  ApiMessage message = null;
                  if(request.type == RequestType.GLOBAL_MODELS) {
                     message = AllocationMessages.globalModelsMessage();
                  } else if(request.type == RequestType.GROUPS_PROFILES) {
                     message = new AppLimits();
                  } else if (request.type == RequestType.SUB_ACCOUNTS) {
                     // Sub-accounts need a non-global account that has sub-accounts; sub-models
                     // need a non-global account and subscriptions in the store; otherwise no
                     // message is built.
                     if(account != null && ! Account.isGlobal(account) && account.hasSubAccounts()) {
                        message = AllocationMessages.subAccountsMessage(account.getAccountId());  
                     }
                  } else if (request.type == RequestType.SUB_MODELS) {
                     if( account != null && ! Account.isGlobal(account) && nc.getSubscriptionStore().hasSubscriptions()) {
                        message = AllocationMessages.subModelsMessage(account.getAccountId());  
                     } 
                  }
                  if(message != null) {
                     // Set before sending, so a subscribe arriving before the reply only adds its
                     // listener.
                     request.setState(RequestState.Requested);
                     ApiMessage toSend = message;
                     if( SIMULATED_DELAY.isOn() ) {
                        DelayedTask.schedule("AllocationDataRequestManager.notifyDataUpdate pacer", SIMULATED_DELAY.getValue(), new TimerTask() {
                           
                           @Override
                           public void run() {
                              nc.sendMessage(toSend, null);
                           }
                        });
                     } else {
                        nc.sendMessage(toSend, null);
                     }
                     if(result != null) {
                        result.onResult(true);
                     }
                     return;
                  }
               }
               // Not connected or no message: the whole entry, including listeners just added, is
               // removed so the next subscribe starts over.
               requests.remove(request);
               if(result != null) {
                  result.onResult(false);
               }
            }
         }
      });
   }
   
   public void requestData(final RequestType type, final Account account, final Runnable listener) {
      // Passes no result callback, so the outcome is not reported.
      subscribe(type, account, listener, null);
   }

   public void request(final RequestType type, final Account account, final Runnable listener) {
      requestData(type, account, listener);
   }

   /**
    * Forgets the per-account requests (the global ones stay), then tells the listener: the rows it
    * rebinds ask for their sub-allocations again.
    */
   public void reload(final Runnable listener) {
      Control.getInstance().runOnAccountThread(new Runnable() {

         @Override
         public void run() {
            removeNonGlobal();
            listener.run();
         }
      });
   }
   
   /**
    * Runs on the caller's thread and removes the listener from every request, keeping entries
    * whose lists become empty so their state survives; true if any list held it.
    */
   public boolean unSubscribe(final Runnable listener) {
      Iterator i = requests.values().iterator();
      boolean result = false;
      while(i.hasNext()) {
         ListenerList listeners = (ListenerList) i.next();
         boolean removed = listeners.remove(listener);
         if(removed) {
            result = true;
         }
      }
      // With extended logging, counts and lists the listeners that remain.
      if(MessageUtils.hasExtLog()) {
         StringBuilder sb = new StringBuilder();
         int c = 0;
         i = requests.keySet().iterator();
         while(i.hasNext() ) {
            DataRequest kk = (DataRequest) i.next();
            ListenerList k = (ListenerList) requests.get(kk);
            if(! MessageUtils.isEmptyCollection(k)) {
               c += k.size();
               sb.append(kk + "=" + k);
            }
         }
         MessageUtils.logInfo(String.format("AllocationDataRequestManager.unSubscribe current listeners(%s):", c) + sb.toString());
      }
      return result;
   }
   
   
   /**
    * A null account means global; removes the entry with its listeners and is true only if a
    * mapping was actually removed.
    */
   public boolean cancelRequest(RequestType type, Account account) {
      DataRequest request = findRequest(type, account == null ? Account.GLOBAL : account, false);
      return request != null ? requests.remove(request) != null : false;
   }
   
   /**
    * An empty id gives GLOBAL; otherwise looks up by id or name, then by code, and returns null
    * when both fail.
    */
   public static Account accountOf( String externalId) {
      Account account = null;
      if( CoreUtils.isEmpty( externalId ) ) {
         account = Account.GLOBAL;
      } else {
         account = AllocationDataHolder.findAccountByIdOrName(externalId);
         if(account == null) {
            account = AllocationDataHolder.findAccountByCode(externalId);
         }
      }
      return account;
   }
   
   public interface BooleanCallback {
      void onResult(boolean result);
   }
   
}
