/*
 * Creates the DirectDebitController for the direct debit flow and passes host pause and resume to
 * it. A config button set before the controller exists is stored and given to the controller when
 * it is created.
 */
package activity.lorvavia.directdebit;

import android.os.Bundle;
import android.view.View;

import app.directdebit.TransactionRequestManager;
import sab.gt.activity.lorvavia.LorvaViaHostFragment;

/**
 * A direct debit host fragment that passes lifecycle events to its controller
 */
public class LorvaViaDdHostFragment extends LorvaViaHostFragment<DirectDebitController, TransactionRequestManager>
{
   /**
    * Held so a controller created after setConfigBtn still receives the button.
    */
   private View m_configBtn;

   @Override
   public DirectDebitController createController(Bundle config, int initialState)
   {
      DirectDebitController controller = new DirectDebitController(config, this, initialState, this.getArguments());
      if(m_configBtn != null)
      {
         controller.setConfigButton(m_configBtn);
      }
      return controller;
   }

   @Override
   public String loggerName()
   {
      return "LorvaViaDdHostFragment";
   }

   @Override
   public void onPauseGuarded()
   {
      // The controller is paused before the base class pauses, and on resume it resumes after the
      // base class.
      DirectDebitController controller = controller();
      if(controller != null)
      {
         controller.onHostPause();
      }
      else
      {
         // A missing controller is logged and the base pause still runs.
         logger().err(".onPauseGuarded Controller is null");
      }
      super.onPauseGuarded();
   }

   @Override
   public void onResumeGuarded()
   {
      super.onResumeGuarded();

      DirectDebitController controller = controller();
      if(controller != null)
      {
         controller.onHostResume();
      }
      else
      {
         logger().err(".onResumeGuarded Controller is null");
      }
   }

   /**
    * Set the configuration button.
    * 
    * @param v the button
    */
   public void setConfigBtn(View v)
   {
      m_configBtn = v;
      // If the controller does not exist yet, createController applies the stored button.
      DirectDebitController controller = controller();
      if(controller != null)
      {
         controller.setConfigButton(v);
      }
   }
}
